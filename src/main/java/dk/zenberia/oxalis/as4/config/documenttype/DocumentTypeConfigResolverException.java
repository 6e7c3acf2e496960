/*
 * Thrown by DocumentTypeConfigResolver when an SBD carries no DOCUMENTID scope.
 */
package dk.zenberia.oxalis.as4.config.documenttype;

public class DocumentTypeConfigResolverException extends Exception {
    public DocumentTypeConfigResolverException(String message) {
        super(message);
    }

    public DocumentTypeConfigResolverException(String message, Throwable cause) {
        super(message, cause);
    }
}
