/*
 * Exercises NfcPlugin end to end through Host, with Robolectric standing in for Android and the
 * simulated MIFARE card for tags, and compares the text answers Host records. Every test builds a
 * fresh Host, so no tag, key or dispatch state carries over.
 */
package nfc;

import static androidx.lifecycle.Lifecycle.Event.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.nfc.NfcAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NfcPluginTest {
    /**
     * KEY matches the all-FF trailers of a new card, WRONG matches no key, and DATA is exactly one
     * 16-byte block.
     */
    static final String KEY = "FFFFFFFFFFFF", WRONG = "A0A1A2A3A4A5", DATA = "00112233445566778899AABBCCDDEEFF";

    @Test
    public void availability() {
        Host host = new Host();
        assertEquals("truetruetrue", host.call("isAvailable") + host.call("isEnabled") + host.call("isSupported"));
    }

    @Test
    public void availabilityWithoutNfc() {
        Host host = new Host(false, null);
        assertEquals("falsefalsefalse", host.call("isAvailable") + host.call("isEnabled") + host.call("isSupported"));
        assertEquals("NFC_UNAVAILABLE: NFC is not available", host.call("enableForegroundDispatch"));
    }

    @Test
    public void foregroundDispatch() {
        Host host = new Host();
        Activity activity = host.binding.getActivity();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        assertEquals("null", host.call("enableForegroundDispatch"));
        host.lifecycle.handleLifecycleEvent(ON_PAUSE);
        assertEquals(activity, shadowOf(adapter).getDisabledActivity());
        // Enabling with no activity clears the shadow's record, so the next check proves that
        // ON_RESUME enabled dispatch again.
        adapter.enableForegroundDispatch(null, null, null, null); // forgets the activity
        host.lifecycle.handleLifecycleEvent(ON_RESUME);
        assertEquals(activity, shadowOf(adapter).getEnabledActivity());
        assertEquals("null", host.call("disableForegroundDispatch"));
        host.plugin.onDetachedFromActivity();
        // After detaching, both calls still answer null instead of failing.
        assertEquals("nullnull", host.call("enableForegroundDispatch") + host.call("disableForegroundDispatch"));
    }

    @Test
    public void tags() {
        Host host = new Host();
        assertEquals("NO_TAG: no tag connected", host.call("getCurrentTag"));
        assertEquals("NO_TAG: no tag connected", host.call("authenticateSectorWithKeyA", "sector", 0, "key", KEY));
        host.binding.onNewIntent(Host.tagIntent("01020304"));
        // The id arrives twice: once on the event channel and once from getCurrentTag.
        assertEquals("0102030401020304", host.events + host.call("getCurrentTag"));
        assertEquals("01020304", new Host(true, Host.tagIntent("01020304")).call("getLaunchTag"));
    }

    @Test
    public void sectors() {
        Host host = new Host();
        host.binding.onNewIntent(Host.tagIntent("01020304"));
        assertEquals("true", host.call("authenticateSectorWithKeyA", "sector", 1, "key", KEY));
        // A refused key answers false here, while the read and write calls turn it into
        // AUTH_FAILED.
        assertEquals("false", host.call("authenticateSectorWithKeyB", "sector", 1, "key", WRONG));
        assertEquals("null", host.call("writeSectorWithKeyA", "sector", 1, "key", KEY, "data", DATA));
        // Sector 1 reads as 64 bytes; the first 34 hex digits are the written block 4 and the
        // first byte of block 5, which is still zero.
        assertEquals(DATA + "00", host.call("readSectorWithKeyB", "sector", 1, "key", KEY).substring(0, 34));
        assertEquals("AUTH_FAILED: the card refused the key", host.call("readSectorWithKeyA", "sector", 1, "key", WRONG));
        // With neither key nor data given, the error names the key, so the key is checked first.
        assertEquals("INVALID_ARGUMENT: key not provided", host.call("writeSectorWithKeyB", "sector", 1));
    }

    @Test
    public void decryption() {
        Host host = new Host();
        String encrypted = "A17B11E8B4709D7599B4D904F9B6D9C9"; // by openssl, under the key set below
        assertEquals("NO_KEY_SET: call setDecryptionKey before", host.call("decryptData", "data", encrypted));
        assertEquals("null", host.call("setDecryptionKey", "key", "0123456789abcdef"));
        // The 16-byte block decrypts to WRONG followed by the bytes B0 to B9; decryptKey keeps
        // only the first six.
        assertEquals(WRONG + "B0B1B2B3B4B5B6B7B8B9", host.call("decryptData", "data", encrypted));
        assertEquals(WRONG, host.call("decryptKey", "key", encrypted));
        host.call("setDecryptionKey", "key", "short");
        // A 5-byte key fits no AES size. Only the code is compared, because the message comes from
        // the crypto provider.
        assertEquals("SECURITY_ERROR", host.call("decryptKey", "key", encrypted).split(":")[0]);
    }

    @Test
    public void openSettingsCompletesOnReturn() {
        Host host = new Host();
        assertEquals("no answer", host.call("openSettings"));
        // Any result for the request, here code 0, completes the pending openSettings call with
        // null.
        host.binding.onActivityResult(shadowOf(host.binding.getActivity()).getNextStartedActivityForResult().requestCode, 0, null);
        assertEquals("null", host.answer);
        assertEquals("not implemented", host.call("scanTag"));
    }
}
