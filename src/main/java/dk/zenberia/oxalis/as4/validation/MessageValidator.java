/*
 * Checks a message in the parts chosen by the ValidationType and returns a pair: MessageLog
 * entries and a ValidationResult. A ValidationException means the check itself could not run.
 */
package dk.zenberia.oxalis.as4.validation;

import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.persistence.model.MessageLog;
import dk.zenberia.oxalis.as4.util.DataPairs;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;

import java.util.List;

public interface MessageValidator {

    DataPairs.Tuple2<List<MessageLog>, ValidationResult> validate(Message msg, ValidationType validationType, SBDMessageContext messageContext) throws ValidationException;
}
