// Stand-in for the Flutter engine.
package io.flutter.embedding.engine.plugins.lifecycle;

import androidx.lifecycle.Lifecycle;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public final class FlutterLifecycleAdapter {
    public static Lifecycle getActivityLifecycle(ActivityPluginBinding binding) {
        // Returns the Lifecycle as it is; Flutter's adapter unwraps a hidden reference.
        return binding.getLifecycle();
    }
}
