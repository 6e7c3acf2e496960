package dk.zenberia.oxalis.as4.handlers;

/**
 * A message could not be signed, validated or sent. Carries the message uuid and the error code.
 */
public class OutboundException extends Exception {
    private final String messageUuid;
    private final String errorCode;

    public OutboundException(String messageUuid, String errorCode, String message) {
        this(messageUuid, errorCode, message, null);
    }

    public OutboundException(String messageUuid, String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.messageUuid = messageUuid;
        this.errorCode = errorCode;
    }

    public String getMessageUuid() {
        return messageUuid;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
