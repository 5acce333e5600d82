package codec;

import java.nio.ByteBuffer;

import message.MessageReader;

public final class ByteBufferCodec implements MessageCodec {
    @Override
    public Object encode(Object obj, MessageReader reader) {
        byte[] data = (byte[]) obj;
        return toByteBuffer(data, reader);
    }
    
    public ByteBuffer toByteBuffer(byte[] data, MessageReader reader) {
        return ByteBuffer.wrap(data);
    }
}
