/*
 * Carries a failed outbound validation together with the log entries it produced, so the sending
 * code can store those entries against the message instead of one generic error entry.
 */
package dk.zenberia.oxalis.as4.handlers;

import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.persistence.model.MessageLog;

import java.util.List;

/**
 * An outbound message failed validation. Its code is that of the first error.
 */
public class OutboundValidationException extends OutboundException {
    private final List<MessageLog> messageLogs;

    public OutboundValidationException(ValidationResult validationResult, List<MessageLog> messageLogs) {
        // The code is taken from the first error, so the validation result must hold at least one
        // error when this is built.
        super(validationResult.getMessageUuid(), validationResult.getErrors().get(0).getCode(), validationResult.toString());
        this.messageLogs = messageLogs;
    }

    public List<MessageLog> getMessageLogs() {
        return messageLogs;
    }
}
