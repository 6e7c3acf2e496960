package dk.zenberia.oxalis.as4.validation.signature;

import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;
import dk.zenberia.oxalis.as4.validation.ValidationException;

public interface SignatureValidator {

    ValidationResult validate(Message message, SBDMessageContext messageContext) throws ValidationException;
}
