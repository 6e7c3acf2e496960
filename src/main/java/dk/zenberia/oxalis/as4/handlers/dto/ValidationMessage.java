/*
 * Holds one validation finding as plain strings, built either from raw values or from an
 * ErrorCodes entry whose message template is filled with the given parameters.
 */
package dk.zenberia.oxalis.as4.handlers.dto;

import dk.zenberia.oxalis.as4.error.ErrorCodes;

/**
 * One finding of a validation: its error code, its text and where in the document it was found.
 */
public class ValidationMessage {
    private final String code;
    private final String message;
    private final String location;

    public ValidationMessage(String code, String message, String location) {
        this.code = code;
        this.message = message;
        this.location = location;
    }

    /**
     * Copies the code string and the formatted text, so the result no longer refers to the enum;
     * location may be null.
     */
    public static ValidationMessage fromErrorCode(ErrorCodes errorCode, String location, Object... params) {
        return new ValidationMessage(errorCode.getErrorCode(), errorCode.formatErrorMessage(params), location);
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return location == null ? message : message + " (" + location + ")";
    }
}
