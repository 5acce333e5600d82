/*
 * Converts between bytes and uppercase hex, and decrypts hex data with AES-CBC without padding,
 * using the UTF-8 bytes of the key and IV strings.
 */
package nfc;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtil {
    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    public static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i++) {
            int digit = Character.digit(hex.charAt(i), 16);
            // An odd length fails on the first character, so "ABC" throws at once while "" gives
            // an empty array.
            if (digit < 0 || hex.length() % 2 != 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            // The high nibble comes first: "A5" ORs in 0xA0 at i=0, then 0x05 at i=1, giving 0xA5.
            bytes[i / 2] |= digit << (i % 2 == 0 ? 4 : 0);
        }
        return bytes;
    }

    public static byte[] decrypt(String key, String iv, String data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        // The key must be 16, 24 or 32 bytes, the IV 16 bytes and the data whole 16-byte blocks,
        // or a GeneralSecurityException results.
        return cipher.doFinal(fromHex(data));
    }

    public static String extractKey(byte[] decrypted) {
        return toHex(Arrays.copyOf(decrypted, 6));
    }
}
