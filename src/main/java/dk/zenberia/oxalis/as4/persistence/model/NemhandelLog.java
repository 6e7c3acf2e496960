package dk.zenberia.oxalis.as4.persistence.model;

import dk.zenberia.oxalis.as4.error.ErrorCodes;
import dk.zenberia.oxalis.as4.error.Level;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationMessage;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Creates the log entries of a message and writes each one to the application log as well.
 */
public final class NemhandelLog {
    private static final Logger logger = LoggerFactory.getLogger(NemhandelLog.class);

    private NemhandelLog() {
    }

    public static MessageLog createMessageLog(Message message, ErrorCodes errorCode) {
        return createMessageLog(message, errorCode, errorCode.formatErrorMessage());
    }

    public static MessageLog createMessageLog(Message message, ErrorCodes errorCode, String text) {
        return log(new MessageLog(message, errorCode.getErrorCode(), errorCode.getLevel(), text));
    }

    /**
     * The level is that of the error code the validation message names; an unknown code counts as
     * an error.
     */
    public static MessageLog createMessageLog(Message message, ValidationMessage validationMessage) {
        ErrorCodes errorCode = ErrorCodes.getByCode(validationMessage.getCode());
        Level level = errorCode != null ? errorCode.getLevel() : Level.ERROR;
        return log(new MessageLog(message, validationMessage.getCode(), level, validationMessage.getMessage()));
    }

    /**
     * @return the entry of the C2 code when isC2, else of the C3 code
     */
    public static MessageLog createMessageLogOr(boolean isC2, Message message, ErrorCodes c2Code, ErrorCodes c3Code) {
        return createMessageLog(message, isC2 ? c2Code : c3Code);
    }

    public static MessageLog createMessageLog(EntityManager em, Message message, ErrorCodes errorCode) {
        MessageLog messageLog = createMessageLog(message, errorCode);
        messageLog.persist(em);
        return messageLog;
    }

    public static MessageLog createMessageLog(EntityManager em, Message message, ErrorCodes errorCode, String text) {
        MessageLog messageLog = createMessageLog(message, errorCode, text);
        messageLog.persist(em);
        return messageLog;
    }

    private static MessageLog log(MessageLog messageLog) {
        switch (messageLog.getLevel()) {
            case ERROR:
                logger.error(messageLog.getText());
                break;
            case WARNING:
                logger.warn(messageLog.getText());
                break;
            default:
                logger.info(messageLog.getText());
        }
        return messageLog;
    }

    /**
     * The message uuid and transmission id of the current thread's work, in slf4j's MDC.
     */
    public static final class WithMDC {
        public static final String MESSAGE_UUID = "messageUuid";
        public static final String TRANSMISSION_ID = "transmissionId";

        private WithMDC() {
        }

        public static void cleanMDC() {
            MDC.clear();
        }

        public static void setMessageUuid(String messageUuid) {
            setCustomMDC(MESSAGE_UUID, messageUuid);
        }

        public static void setTransmissionId(String transmissionId) {
            setCustomMDC(TRANSMISSION_ID, transmissionId);
        }

        /**
         * A null value removes the key.
         */
        public static void setCustomMDC(String key, String value) {
            if (value == null) {
                MDC.remove(key);
            } else {
                MDC.put(key, value);
            }
        }
    }
}
