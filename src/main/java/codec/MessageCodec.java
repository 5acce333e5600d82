/*
 * Single-method contract that turns an object into an encoded form, given a MessageReader.
 */
package codec;

import message.MessageReader;

public interface MessageCodec {
    Object encode(Object obj, MessageReader reader);
}
