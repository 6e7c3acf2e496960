/*
 * Checked error for transfer delegation building; because it extends Throwable rather than
 * RuntimeException, callers must catch or declare it. Its constructors pass straight to
 * Throwable's.
 */
package dk.zenberia.oxalis.as4.signature;

public class TransferDelegationException extends Throwable {
    public TransferDelegationException() {
        super();
    }

    public TransferDelegationException(String message) {
        super(message);
    }

    public TransferDelegationException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransferDelegationException(Throwable cause) {
        super(cause);
    }

    public TransferDelegationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
