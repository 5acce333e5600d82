/*
 * encode casts its object to byte[] and wraps it in a ByteBuffer backed by that same array; the
 * reader goes unused.
 */
package codec;

import java.nio.ByteBuffer;

import message.MessageReader;

public final class ByteBufferCodec implements MessageCodec {
    @Override
    public Object encode(Object obj, MessageReader reader) {
        return toByteBuffer((byte[]) obj, reader);
    }
    
    public ByteBuffer toByteBuffer(byte[] data, MessageReader reader) {
        return ByteBuffer.wrap(data);
    }
}
