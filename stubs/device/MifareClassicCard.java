// Stand-in for a device: a MIFARE Classic 1K card held to the phone.
package device;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.Arrays;

// 64 blocks of 16 bytes; each sector's trailer holds key A (bytes 0-5) and key B (bytes 10-15)
public class MifareClassicCard extends INfcTag.Default {
    private final byte[] uid;
    /**
     * Block 0 starts zeroed and can be written, unlike the read-only manufacturer block of a real
     * card.
     */
    private final byte[][] blocks = new byte[64][16];
    private int sector = -1; // the sector last authenticated

    public MifareClassicCard(byte[] uid) {
        this.uid = uid;
        for (int block = 3; block < 64; block += 4) {
            Arrays.fill(blocks[block], (byte) 0xFF);
        }
    }

    public Tag tag() {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x08);
        nfcA.putByteArray("atqa", new byte[] {4, 0});
        int[] techs = {TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC};
        return new Tag(uid, techs, new Bundle[] {nfcA, null}, 1, 1, this);
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
        int block = data[1] & 0xFF, key = data[0] == 0x60 ? 0 : 10;
        boolean ok = block / 4 == sector;
        byte[] answer = {};
        if (data[0] == 0x60 || data[0] == 0x61) {
            // Keys are compared as plain bytes against the trailer, without a real card's
            // encrypted handshake.
            ok = Arrays.equals(data, 6, 12, blocks[block | 3], key, key + 6);
            sector = ok ? block / 4 : -1;
        } else if (data[0] == 0x30) {
            answer = blocks[block].clone();
        } else if (ok &= data[0] == (byte) 0xA0) {
            System.arraycopy(data, 2, blocks[block], 0, 16);
        }
        return new TransceiveResult(ok ? TransceiveResult.RESULT_SUCCESS : TransceiveResult.RESULT_FAILURE, answer);
    }
}
