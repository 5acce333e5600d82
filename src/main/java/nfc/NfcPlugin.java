/*
 * Bridges Flutter's method and event channels to NfcHelper and CryptoUtil on Android.
 * onAttachedToEngine must run first, since it creates nfcHelper, which every handler uses.
 * onMethodCall dispatches by name to handler methods that each answer their Result once, except
 * openSettings, whose Result waits in pendingResults until onActivityResult. Tag IDs from new
 * intents go to the sink set by onListen. foregroundActive records the Dart side's request for
 * foreground dispatch, so attach and resume can turn it back on and pause can turn it off.
 * decryptData and decryptKey work only after setDecryptionKey has stored a key.
 */
package nfc;

import android.content.Intent;
import android.provider.Settings;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.plugins.lifecycle.FlutterLifecycleAdapter;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.common.PluginRegistry.NewIntentListener;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

public class NfcPlugin implements
        FlutterPlugin,
        MethodCallHandler,
        StreamHandler,
        ActivityAware,
        NewIntentListener,
        ActivityResultListener,
        LifecycleObserver {

    /**
     * Null while no Activity is attached; handlers that need an Activity check it and answer
     * differently when it is missing.
     */
    public ActivityPluginBinding activityBinding;
    public MethodChannel methodChannel;
    public EventChannel eventChannel;
    public EventSink eventSink;
    public NfcHelper nfcHelper;
    /**
     * Kept across activity detach and reattach, so onAttachedToActivity and onResume can restore
     * dispatch that Dart enabled earlier.
     */
    public boolean foregroundActive = false;
    // Results waiting for the NFC settings screen to return
    public final List<Result> pendingResults = new ArrayList<>();

    /**
     * Stays null until setDecryptionKey stores one; while it is null the decrypt handlers answer
     * NO_KEY_SET, and once set it is kept until replaced.
     */
    public String decryptionKey = null;
    // Fixed IV used together with the decryption key
    public final String iv = "0000000000000000";
    /**
     * Request code passed to startActivityForResult in openSettings and matched in
     * onActivityResult, so results of other activities pass through untouched.
     */
    public static final int SETTINGS_REQUEST = 4711;

    /**
     * type is 'A' or 'B', picked by onMethodCall from the method name; sector and key come from
     * CallArgs, and an NfcException becomes a channel error carrying its own code.
     */
    public final void authenticateSector(char type, MethodCall call, Result result) {
        try {
            boolean success = nfcHelper.authenticate(type, CallArgs.sectorOf(call), CallArgs.keyOf(call));
            result.success(success);
        } catch (NfcException err) {
            result.error(err.getCode(), err.getMessage(), null);
        }
    }

    /**
     * The key check runs before decrypting; the decrypted bytes go back as a hex string, and any
     * GeneralSecurityException becomes SECURITY_ERROR.
     */
    public final void decryptData(MethodCall call, Result result) {
        String data = call.argument("data");
        if (decryptionKey == null) {
            result.error("NO_KEY_SET", "call setDecryptionKey before", null);
            return;
        }
        try {
            byte[] decrypted = CryptoUtil.decrypt(decryptionKey, iv, data);
            result.success(CryptoUtil.toHex(decrypted));
        } catch (GeneralSecurityException err) {
            result.error("SECURITY_ERROR", err.getMessage(), null);
        }
    }

    /**
     * Same path as decryptData, but it reads the "key" argument and returns what
     * CryptoUtil.extractKey derives from the decrypted bytes instead of hex.
     */
    public final void decryptKey(MethodCall call, Result result) {
        String data = call.argument("key");
        if (decryptionKey == null) {
            result.error("NO_KEY_SET", "call setDecryptionKey before", null);
            return;
        }
        try {
            byte[] decrypted = CryptoUtil.decrypt(decryptionKey, iv, data);
            result.success(CryptoUtil.extractKey(decrypted));
        } catch (GeneralSecurityException err) {
            result.error("SECURITY_ERROR", err.getMessage(), null);
        }
    }

    /**
     * Succeeds without touching NFC when no Activity is attached.
     */
    public final void disableForegroundDispatch(MethodCall call, Result result) {
        if (activityBinding != null) {
            try {
                nfcHelper.disableForegroundDispatch(activityBinding.getActivity());
                result.success(null);
            } catch (NfcException err) {
                result.error(err.getCode(), err.getMessage(), null);
            }
        } else {
            result.success(null);
        }
        // Cleared even when disabling threw, so a later onResume or attach will not turn dispatch
        // back on.
        foregroundActive = false;
    }

    public final void enableForegroundDispatch(MethodCall call, Result result) {
        // Set before the Activity check, so a call made while detached still succeeds and dispatch
        // is actually enabled on the next attach or resume.
        foregroundActive = true;
        if (activityBinding != null) {
            try {
                nfcHelper.enableForegroundDispatch(activityBinding.getActivity());
                result.success(null);
            } catch (NfcException err) {
                result.error(err.getCode(), err.getMessage(), null);
            }
        } else {
            result.success(null);
        }
    }

    /**
     * A null ID from the helper means no tag is connected and is answered as NO_TAG, separately
     * from helper failures.
     */
    public final void getCurrentTag(MethodCall call, Result result) {
        try {
            String tagID = nfcHelper.getCurrentTagId();
            if (tagID != null) {
                result.success(tagID);
                return;
            }
            result.error("NO_TAG", "no tag connected", null);
        } catch (NfcException err) {
            result.error(err.getCode(), err.getMessage(), null);
        }
    }

    /**
     * Reads the tag ID from the Intent that started the Activity rather than from a live
     * connection; answers NO_TAG when that intent has none and NO_ACTIVITY when detached.
     */
    public final void getLaunchTag(MethodCall call, Result result) {
        if (activityBinding != null) {
            String tagID = nfcHelper.getTagId(activityBinding.getActivity().getIntent());
            if (tagID != null) {
                result.success(tagID);
                return;
            }
            result.error("NO_TAG", "no tag connected", null);
            return;
        }
        result.error("NO_ACTIVITY", "unable to get current activity", null);
    }

    public final void openSettings(MethodCall call, Result result) {
        if (activityBinding != null) {
            // The Result is stored instead of answered; onActivityResult completes it when the
            // settings screen returns, and repeated calls each queue their own Result.
            pendingResults.add(result);
            Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
            activityBinding.getActivity().startActivityForResult(intent, SETTINGS_REQUEST);
            return;
        }
        result.error("NO_ACTIVITY", "unable to get current activity", null);
    }

    /**
     * The sector bytes read with the chosen key type go back to Dart as a hex string.
     */
    public final void readSector(char type, MethodCall call, Result result) {
        try {
            byte[] data = nfcHelper.readSector(type, CallArgs.sectorOf(call), CallArgs.keyOf(call));
            result.success(CryptoUtil.toHex(data));
        } catch (NfcException err) {
            result.error(err.getCode(), err.getMessage(), null);
        }
    }

    public final void setDecryptionKey(MethodCall call, Result result) {
        String key = call.argument("key");
        // A missing key leaves any earlier key in place.
        if (key == null) {
            result.error("INVALID_ARGUMENT", "key not provided", null);
            return;
        }
        this.decryptionKey = key;
        result.success(null);
    }

    /**
     * The bytes to write come from CallArgs.dataOf along with sector and key; success carries no
     * value.
     */
    public final void writeSector(char type, MethodCall call, Result result) {
        try {
            nfcHelper.writeSector(type, CallArgs.sectorOf(call), CallArgs.keyOf(call), CallArgs.dataOf(call));
            result.success(null);
        } catch (NfcException err) {
            result.error(err.getCode(), err.getMessage(), null);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every queued Result succeeds with null whatever resultCode the settings screen returned;
        // the list is cleared after the loop so each is answered only once, and true marks the
        // result as consumed.
        if (requestCode == SETTINGS_REQUEST) {
            for (Result result : pendingResults) {
                result.success(null);
            }
            pendingResults.clear();
            return true;
        }
        return false;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
        activityBinding = activityPluginBinding;
        // Listeners are registered on this binding so onDetachedFromActivity can remove them from
        // the same object.
        activityPluginBinding.addOnNewIntentListener(this);
        activityBinding.addActivityResultListener(this);

        Lifecycle lifecycle = FlutterLifecycleAdapter.getActivityLifecycle(activityPluginBinding);
        lifecycle.addObserver(this);

        // Dispatch is tied to an Activity, so a request made earlier is applied again here;
        // failures are only printed because there is no Result to report them to.
        if (foregroundActive) {
            try {
                if (nfcHelper.isSupported(activityBinding.getActivity())) {
                    nfcHelper.enableForegroundDispatch(activityBinding.getActivity());
                }
            } catch (NfcException err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * The channel names must match the ones used on the Dart side.
     */
    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "ru.frisbi24.flutter_ecard");
        methodChannel.setMethodCallHandler(this);

        eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "ru.frisbi24.flutter_tag_events");
        eventChannel.setStreamHandler(this);

        // Built from the application context so one helper serves every Activity attached to this
        // engine.
        nfcHelper = new NfcHelper(flutterPluginBinding.getApplicationContext());
    }

    @Override
    public void onCancel(Object arguments) {
        // With the sink gone, onNewIntent still claims tag intents but emits nothing.
        eventSink = null;
    }

    @Override
    public void onDetachedFromActivity() {
        // The null guard makes a second detach a no-op, since the binding is dropped at the end.
        if (activityBinding != null) {
            activityBinding.removeActivityResultListener(this);
            activityBinding.removeOnNewIntentListener(this);

            Lifecycle lifecycle = FlutterLifecycleAdapter.getActivityLifecycle(activityBinding);
            lifecycle.removeObserver(this);

            activityBinding = null;
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change is handled as a full detach;
        // onReattachedToActivityForConfigChanges then registers everything again through
        // onAttachedToActivity.
        onDetachedFromActivity();
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding flutterPluginBinding) {
        // Unhooking both handlers stops the channels from reaching this instance after the engine
        // is gone.
        methodChannel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
        nfcHelper = null;
    }

    @Override
    public void onListen(Object arguments, EventSink eventSink) {
        this.eventSink = eventSink;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, Result result) {
        // The WithKeyA and WithKeyB variants share one handler and differ only in the type
        // character passed to it; unknown names answer notImplemented.
        switch (methodCall.method) {
            case "getCurrentTag":
                getCurrentTag(methodCall, result);
                break;
            case "getLaunchTag":
                getLaunchTag(methodCall, result);
                break;
            case "decryptData":
                decryptData(methodCall, result);
                break;
            case "openSettings":
                openSettings(methodCall, result);
                break;
            case "authenticateSectorWithKeyA":
                authenticateSector('A', methodCall, result);
                break;
            case "authenticateSectorWithKeyB":
                authenticateSector('B', methodCall, result);
                break;
            case "enableForegroundDispatch":
                enableForegroundDispatch(methodCall, result);
                break;
            case "disableForegroundDispatch":
                disableForegroundDispatch(methodCall, result);
                break;
            case "setDecryptionKey":
                setDecryptionKey(methodCall, result);
                break;
            case "isAvailable":
                result.success(nfcHelper.isAvailable());
                break;
            case "isSupported":
                // Reports false while no Activity is attached instead of asking the helper.
                result.success(activityBinding != null && nfcHelper.isSupported(activityBinding.getActivity()));
                break;
            case "writeSectorWithKeyA":
                writeSector('A', methodCall, result);
                break;
            case "writeSectorWithKeyB":
                writeSector('B', methodCall, result);
                break;
            case "readSectorWithKeyA":
                readSector('A', methodCall, result);
                break;
            case "readSectorWithKeyB":
                readSector('B', methodCall, result);
                break;
            case "decryptKey":
                decryptKey(methodCall, result);
                break;
            case "isEnabled":
                result.success(nfcHelper.isEnabled());
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        // Returns true whenever the intent carries a tag, marking it handled even if no Dart
        // listener is active, in which case the ID is dropped.
        String tagID = nfcHelper.getTagId(intent);
        if (tagID != null) {
            if (eventSink != null) {
                eventSink.success(tagID);
            }
            return true;
        }
        return false;
    }

    /**
     * Disables dispatch without checking foregroundActive and leaves the flag set, so onResume
     * restores dispatch when the Activity comes back.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        try {
            if (nfcHelper.isSupported(activityBinding.getActivity())) {
                nfcHelper.disableForegroundDispatch(activityBinding.getActivity());
            }
        } catch (NfcException err) {
            err.printStackTrace();
        }
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding activityPluginBinding) {
        onAttachedToActivity(activityPluginBinding);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        // Only re-enables when Dart asked for foreground dispatch; a failure is printed and the
        // Activity keeps running without it.
        if (foregroundActive) {
            try {
                if (nfcHelper.isSupported(activityBinding.getActivity())) {
                    nfcHelper.enableForegroundDispatch(activityBinding.getActivity());
                }
            } catch (NfcException err) {
                err.printStackTrace();
            }
        }
    }
}
