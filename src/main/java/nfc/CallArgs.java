/*
 * Pulls typed arguments out of a Flutter MethodCall and turns a missing or malformed one into an
 * NfcException with code INVALID_ARGUMENT. Hex strings are decoded by CryptoUtil.fromHex, and a
 * key must decode to exactly six bytes.
 */
package nfc;

import io.flutter.plugin.common.MethodCall;

public final class CallArgs {
    public static int sectorOf(MethodCall call) throws NfcException {
        // The instanceof test also rejects null, so the unboxing on return never throws.
        if (!(call.argument("sector") instanceof Integer)) {
            throw new NfcException("INVALID_ARGUMENT", "sector not provided");
        }
        return call.argument("sector");
    }

    public static byte[] keyOf(MethodCall call) throws NfcException {
        byte[] key = dataOf(call, "key");
        if (key.length != 6) {
            throw new NfcException("INVALID_ARGUMENT", "key must be 6 bytes");
        }
        return key;
    }

    public static byte[] dataOf(MethodCall call) throws NfcException {
        return dataOf(call, "data");
    }

    private static byte[] dataOf(MethodCall call, String name) throws NfcException {
        String hex = call.argument(name);
        if (hex == null) {
            throw new NfcException("INVALID_ARGUMENT", name + " not provided");
        }
        try {
            return CryptoUtil.fromHex(hex);
        } catch (IllegalArgumentException err) {
            // fromHex rejects odd lengths and non-hex characters, and both give this one message,
            // for example "key is not hex".
            throw new NfcException("INVALID_ARGUMENT", name + " is not hex");
        }
    }
}
