package dk.zenberia.oxalis.as4.validation.version;

import com.google.inject.Injector;

import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfig;
import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfigResolver;
import dk.zenberia.oxalis.as4.error.ErrorCodes;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationMessage;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.persistence.model.Message;

import java.util.Optional;

import network.oxalis.vefa.peppol.common.lang.PeppolParsingException;
import network.oxalis.vefa.peppol.common.model.DocumentTypeIdentifier;

/**
 * Refuses a message whose document type the settings mark outdated.
 */
public class VersionValidatorImpl implements VersionValidator {
    /**
     * Built while the injector is created, so the resolver and cache are taken from it on use.
     */
    private final Injector injector;

    public VersionValidatorImpl(Injector injector) {
        this.injector = injector;
    }

    @Override
    public ValidationResult isVersionValid(Message message) {
        ValidationResult result = new ValidationResult();
        String documentIdentifier;
        try {
            documentIdentifier = DocumentTypeIdentifier.parse(message.getDocumentTypeId()).getIdentifier();
        } catch (PeppolParsingException e) {
            // Not a version matter; the sender rejects an identifier it cannot parse.
            return result;
        }
        injector.getInstance(VersionCache.class)
                .getOutdatedMessage(documentIdentifier, this::outdatedMessage)
                .ifPresent(text -> result.addError(ValidationMessage.fromErrorCode(ErrorCodes.VERSION_VALIDATION_MANDATORY_VERSION_OUTDATED, null, text)));
        return result;
    }

    private Optional<String> outdatedMessage(String documentIdentifier) {
        DocumentTypeConfig documentTypeConfig = injector.getInstance(DocumentTypeConfigResolver.class).getDocumentTypeConfig(documentIdentifier);
        if (documentTypeConfig == null || !documentTypeConfig.isOutdated()) {
            return Optional.empty();
        }
        return Optional.of(documentTypeConfig.getOutdatedMessage() != null ? documentTypeConfig.getOutdatedMessage() : "Document type " + documentIdentifier + " is outdated");
    }
}
