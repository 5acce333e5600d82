/*
 * Checks that ByteBufferCodec encodes bytes as a ByteBuffer equal to one wrapping them, and that
 * StringCodec turns a Payload back into its text.
 */
package codec;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

import payload.Payload;

public class CodecTest {
    final byte[] bytes = "Hello".getBytes();

    @Test
    public void byteBufferCodec() {
        assertEquals(ByteBuffer.wrap(bytes), new ByteBufferCodec().encode(bytes, null));
    }

    @Test
    public void stringCodec() {
        assertEquals("Hello", new StringCodec().encode(new Payload(bytes), null));
    }
}
