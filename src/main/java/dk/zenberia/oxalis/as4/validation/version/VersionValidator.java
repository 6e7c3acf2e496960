package dk.zenberia.oxalis.as4.validation.version;

import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.persistence.model.Message;

public interface VersionValidator {

    /**
     * @return a result with an error when the message's document type is outdated
     */
    ValidationResult isVersionValid(Message message);
}
