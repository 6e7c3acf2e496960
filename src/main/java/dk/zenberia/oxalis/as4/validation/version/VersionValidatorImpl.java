package dk.zenberia.oxalis.as4.validation.version;

import com.google.inject.Injector;

import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.persistence.model.Message;

// TODO skeleton
public class VersionValidatorImpl implements VersionValidator {
    public VersionValidatorImpl(Injector injector) {
    }

    @Override
    public ValidationResult isVersionValid(Message message) {
        throw new UnsupportedOperationException();
    }
}
