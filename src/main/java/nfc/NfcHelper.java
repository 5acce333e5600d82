/*
 * Wraps the device's NFC adapter and one MIFARE Classic tag at a time. getTagId takes a tag from a
 * delivered intent and keeps it in tag. card() connects to that tag on first use and caches the
 * connection in mifare until a different Tag object arrives. readSector and writeSector
 * authenticate the sector before touching its blocks, so without a delivered tag every card call
 * fails with NO_TAG.
 */
package nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;

import java.io.IOException;
import java.util.Arrays;

public class NfcHelper {
    /**
     * 16 bytes, the size of one MIFARE Classic block.
     */
    private static final int BLOCK = MifareClassic.BLOCK_SIZE;
    private final Context context;
    /**
     * The tag last delivered by getTagId; mifare is its connected technology and stays null until
     * card() connects.
     */
    private Tag tag;
    private MifareClassic mifare;

    public NfcHelper(Context context) {
        this.context = context;
    }

    public boolean isAvailable() {
        return NfcAdapter.getDefaultAdapter(context) != null;
    }

    public boolean isEnabled() {
        return isAvailable() && NfcAdapter.getDefaultAdapter(context).isEnabled();
    }

    public boolean isSupported(Activity activity) {
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }

    public void enableForegroundDispatch(Activity activity) throws NfcException {
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // SINGLE_TOP sends tag intents to the running activity instead of a new one. The
        // PendingIntent is mutable so the system can add the tag extra, and null filters and tech
        // lists let every tag through.
        adapter().enableForegroundDispatch(activity, PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE), null, null);
    }

    public void disableForegroundDispatch(Activity activity) throws NfcException {
        adapter().disableForegroundDispatch(activity);
    }

    public String getTagId(Intent intent) {
        Tag found = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag.class);
        // This compares references: the same Tag object keeps the open connection, while a new one
        // drops it so card() connects afresh.
        if (found != null && found != tag) {
            tag = found;
            mifare = null;
        }
        // An intent without a tag gives null and leaves the remembered tag as it was.
        return found == null ? null : CryptoUtil.toHex(found.getId());
    }

    public String getCurrentTagId() throws NfcException {
        return tag == null ? null : CryptoUtil.toHex(tag.getId());
    }

    public boolean authenticate(char type, int sector, byte[] key) throws NfcException {
        try {
            // Any type other than 'A' uses key B.
            return type == 'A' ? card().authenticateSectorWithKeyA(sector, key) : card().authenticateSectorWithKeyB(sector, key);
        } catch (IOException err) {
            throw new NfcException("IO_ERROR", err.getMessage());
        }
    }

    public byte[] readSector(char type, int sector, byte[] key) throws NfcException {
        // A refused key throws AUTH_FAILED; on success mifare is connected, because authenticate
        // went through card().
        int first = authenticated(type, sector, key);
        // For example, sector 1 of a 1K card has 4 blocks, so 64 bytes including its trailer.
        byte[] data = new byte[mifare.getBlockCountInSector(sector) * BLOCK];
        try {
            for (int i = 0; i < data.length; i += BLOCK) {
                // Block numbers count from the sector's first block: for sector 1, which starts at
                // block 4, offset 32 reads block 6.
                System.arraycopy(mifare.readBlock(first + i / BLOCK), 0, data, i, BLOCK);
            }
        } catch (IOException err) {
            throw new NfcException("IO_ERROR", err.getMessage());
        }
        return data;
    }

    public void writeSector(char type, int sector, byte[] key, byte[] data) throws NfcException {
        int first = authenticated(type, sector, key);
        // Shorter data writes only the leading blocks, so 16 bytes for sector 1 changes block 4
        // alone.
        if (data.length % BLOCK != 0 || data.length > mifare.getBlockCountInSector(sector) * BLOCK) {
            throw new NfcException("INVALID_ARGUMENT", "data must be whole blocks that fit in the sector");
        }
        try {
            for (int i = 0; i < data.length; i += BLOCK) {
                mifare.writeBlock(first + i / BLOCK, Arrays.copyOfRange(data, i, i + BLOCK));
            }
        } catch (IOException err) {
            throw new NfcException("IO_ERROR", err.getMessage());
        }
    }

    private NfcAdapter adapter() throws NfcException {
        if (!isAvailable()) {
            throw new NfcException("NFC_UNAVAILABLE", "NFC is not available");
        }
        return NfcAdapter.getDefaultAdapter(context);
    }

    private MifareClassic card() throws NfcException, IOException {
        if (tag == null) {
            throw new NfcException("NO_TAG", "no tag connected");
        }
        if (mifare == null) {
            MifareClassic card = MifareClassic.get(tag);
            if (card == null) {
                throw new NfcException("NOT_MIFARE_CLASSIC", "tag is not MIFARE Classic");
            }
            // If connect throws, mifare stays null and the next call tries again.
            card.connect();
            mifare = card;
        }
        return mifare;
    }

    private int authenticated(char type, int sector, byte[] key) throws NfcException {
        if (!authenticate(type, sector, key)) {
            throw new NfcException("AUTH_FAILED", "the card refused the key");
        }
        return mifare.sectorToBlock(sector);
    }
}
