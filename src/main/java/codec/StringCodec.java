/*
 * encode casts its object to Payload and returns its toString text, so any other argument type
 * throws ClassCastException; the reader goes unused.
 */
package codec;

import payload.Payload;

import message.MessageReader;

public final class StringCodec implements MessageCodec {
    @Override
    public Object encode(Object obj, MessageReader reader) {
        return toText((Payload) obj, reader);
    }
    
    public String toText(Payload data, MessageReader reader) {
        return data.toString();
    }
}
