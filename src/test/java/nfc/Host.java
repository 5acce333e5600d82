/*
 * Plays both the Flutter engine and the Dart side around NfcPlugin under Robolectric. The
 * constructor sets up NFC on the device and builds an activity. It then attaches the plugin, whose
 * channels store their handlers in the map-backed messenger, and listens for tag events. call()
 * hands one method call to the stored handler, with Host itself as the Result, and returns the
 * text left in answer.
 */
package nfc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import androidx.lifecycle.*;

import device.MifareClassicCard;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.*;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import io.flutter.plugin.common.MethodChannel.*;

import java.util.*;

import org.robolectric.*;

// The app's host: the engine's part and the Dart side's calls
class Host implements LifecycleOwner, Result {
    /**
     * When true, print echoes each call and each event to standard output.
     */
    static boolean printing; // for the example
    final BinaryMessenger messenger = new BinaryMessenger();
    /**
     * createUnsafe skips the main-thread checks of a normal registry.
     */
    final LifecycleRegistry lifecycle = LifecycleRegistry.createUnsafe(this);
    final NfcPlugin plugin = new NfcPlugin();
    final ActivityPluginBinding binding;
    /**
     * events holds every tag event so far, joined into one string.
     */
    String events = "", answer;

    Host(boolean nfc, Intent launch) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, nfc);
        if (nfc) {
            shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        }
        Activity activity = Robolectric.buildActivity(Activity.class, launch).setup().get();
        lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        binding = new ActivityPluginBinding(activity, lifecycle);
        plugin.onAttachedToEngine(new FlutterPluginBinding(app, messenger));
        // After both attachments, the event channel's handler is looked up by name; its onListen
        // gets a sink that appends each event to events.
        plugin.onAttachedToActivity(binding);
        ((StreamHandler) messenger.get("ru.frisbi24.flutter_tag_events")).onListen(null, event -> print("tag event: " + (events += event)));
    }

    Host() {
        this(true, null);
    }

    static Intent tagIntent(String uid) {
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
        return intent.putExtra(NfcAdapter.EXTRA_TAG, new MifareClassicCard(CryptoUtil.fromHex(uid)).tag());
    }

    String call(String method, Object... arguments) {
        Map<String, Object> map = new HashMap<>();
        // Arguments alternate name and value, so call("m", "sector", 1) sends {sector=1}; an odd
        // count throws.
        for (int i = 0; i < arguments.length; i += 2) {
            map.put((String) arguments[i], arguments[i + 1]);
        }
        // answer is reset first, so a handler that replies later leaves "no answer" here.
        answer = "no answer";
        ((MethodCallHandler) messenger.get("ru.frisbi24.flutter_ecard")).onMethodCall(new MethodCall(method, map), this);
        print(method + Arrays.toString(arguments) + ": " + answer);
        return answer;
    }

    static void print(String line) {
        if (printing) {
            System.out.println(line);
        }
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    public void success(Object result) {
        // String concatenation turns a null result into "null", which is what void calls answer.
        answer = "" + result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        // The details are dropped, and the answer reads "CODE: message".
        answer = errorCode + ": " + errorMessage;
    }

    @Override
    public void notImplemented() {
        answer = "not implemented";
    }
}
