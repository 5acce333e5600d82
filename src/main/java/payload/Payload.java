/*
 * Wraps bytes, kept as passed without copying, and shows them as UTF-8 text.
 */
package payload;

import java.nio.charset.StandardCharsets;

public final class Payload {
    private final byte[] bytes;

    public Payload(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public String toString() {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
