/*
 * An empty interface that declares no methods or constants.
 */
package message;

public interface MessageReader {
}
