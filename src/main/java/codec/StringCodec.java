package codec;

import payload.Payload;

import message.MessageReader;

public final class StringCodec implements MessageCodec {
    @Override
    public Object encode(Object obj, MessageReader reader) {
        Payload data = (Payload) obj;
        return toText(data, reader);
    }
    
    public String toText(Payload data, MessageReader reader) {
        return data.toString();
    }
}
