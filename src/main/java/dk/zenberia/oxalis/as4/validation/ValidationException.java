package dk.zenberia.oxalis.as4.validation;

/**
 * The validation itself failed; an invalid document is a result, not this exception.
 */
public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
