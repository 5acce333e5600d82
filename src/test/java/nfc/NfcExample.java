package nfc;

import codec.ByteBufferCodec;
import codec.StringCodec;
import payload.Payload;

import org.junit.Test;

// The example: the app's calls of each job, as the tests make them, printed with their answers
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
