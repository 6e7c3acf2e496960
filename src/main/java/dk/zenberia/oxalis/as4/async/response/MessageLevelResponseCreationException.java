/*
 * Thrown by MessageLevelResponseFactory when a rejecting Message Level Response cannot be built.
 */
package dk.zenberia.oxalis.as4.async.response;

public class MessageLevelResponseCreationException extends Exception {
    public MessageLevelResponseCreationException(String message) {
        super(message);
    }

    public MessageLevelResponseCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
