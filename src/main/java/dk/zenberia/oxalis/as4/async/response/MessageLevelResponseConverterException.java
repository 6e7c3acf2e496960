/*
 * Thrown by MessageLevelResponseConverter when an MLR cannot be turned into an OIOUBL
 * ApplicationResponse.
 */
package dk.zenberia.oxalis.as4.async.response;

public class MessageLevelResponseConverterException extends Exception {
    public MessageLevelResponseConverterException(String message) {
        super(message);
    }

    public MessageLevelResponseConverterException(String message, Throwable cause) {
        super(message, cause);
    }
}
