/*
 * Reruns every NfcPluginTest test with printing on, so each call appears with its answer. It also
 * adds a test that prints what both codecs make of one string.
 */
package nfc;

import codec.ByteBufferCodec;
import codec.StringCodec;
import payload.Payload;

import org.junit.Test;

// The example: the tests' calls, printed with their answers
public class NfcExample extends NfcPluginTest {
    {
        Host.printing = true;
    }

    @Test
    public void codecs() {
        byte[] bytes = "Hello, codec".getBytes();
        Host.print("ByteBufferCodec: " + new ByteBufferCodec().encode(bytes, null));
        Host.print("StringCodec: " + new StringCodec().encode(new Payload(bytes), null));
    }
}
