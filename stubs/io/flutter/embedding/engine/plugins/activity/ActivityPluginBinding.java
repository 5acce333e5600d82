// Stand-in for the Flutter engine.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.lifecycle.Lifecycle;

import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.common.PluginRegistry.NewIntentListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Flutter's ActivityPluginBinding is an interface that the engine implements. This is a class with
 * a public constructor and dispatch methods, and getLifecycle returns the Lifecycle itself, not a
 * hidden wrapper.
 */
public class ActivityPluginBinding {
    private final Activity activity;
    private final Lifecycle lifecycle;
    private final List<NewIntentListener> intentListeners = new ArrayList<>();
    private final List<ActivityResultListener> resultListeners = new ArrayList<>();

    public ActivityPluginBinding(Activity activity, Lifecycle lifecycle) {
        this.activity = activity;
        this.lifecycle = lifecycle;
    }

    public Activity getActivity() {
        return activity;
    }

    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    public void addOnNewIntentListener(NewIntentListener listener) {
        intentListeners.add(listener);
    }

    public void removeOnNewIntentListener(NewIntentListener listener) {
        intentListeners.remove(listener);
    }

    public void addActivityResultListener(ActivityResultListener listener) {
        resultListeners.add(listener);
    }

    public void removeActivityResultListener(ActivityResultListener listener) {
        resultListeners.remove(listener);
    }

    public void onNewIntent(Intent intent) {
        intentListeners.forEach(listener -> listener.onNewIntent(intent));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        resultListeners.forEach(listener -> listener.onActivityResult(requestCode, resultCode, data));
    }
}
