/*
 * A checked exception that carries a string error code, such as NO_TAG, beside its message.
 */
package nfc;

public class NfcException extends Exception {
    private final String code;

    public NfcException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
