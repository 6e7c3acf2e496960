/*
 * Collects the errors and warnings found for one message. A message counts as failed when
 * hasErrors is true, and addAll merges the findings of another validation step into this one.
 */
package dk.zenberia.oxalis.as4.handlers.dto;

import dk.zenberia.oxalis.as4.validation.ValidationType;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors and warnings that the validation of one message found.
 */
public class ValidationResult {
    private String messageUuid;
    private ValidationType validationType;
    /**
     * Both lists are returned live by their getters, so a caller adding to them changes this
     * result.
     */
    private final List<ValidationMessage> errors = new ArrayList<>();
    private final List<ValidationMessage> warnings = new ArrayList<>();

    public void addError(ValidationMessage error) {
        errors.add(error);
    }

    public void addError(String code, String message) {
        // Raw code and text with no location, so toString of this finding shows the text alone.
        errors.add(new ValidationMessage(code, message, null));
    }

    public void addWarning(ValidationMessage warning) {
        warnings.add(warning);
    }

    /**
     * A null argument is ignored, and only the other result's findings are copied, not its uuid or
     * validation type.
     */
    public void addAll(ValidationResult other) {
        if (other != null) {
            errors.addAll(other.errors);
            warnings.addAll(other.warnings);
        }
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public boolean hasWarnings() {
        return !warnings.isEmpty();
    }

    public List<ValidationMessage> getErrors() {
        return errors;
    }

    public List<ValidationMessage> getWarnings() {
        return warnings;
    }

    public String getMessageUuid() {
        return messageUuid;
    }

    public void setMessageUuid(String messageUuid) {
        this.messageUuid = messageUuid;
    }

    public void setValidationType(ValidationType validationType) {
        this.validationType = validationType;
    }

    @Override
    public String toString() {
        // This text becomes the message of OutboundValidationException, so the whole result shows
        // wherever that message is logged.
        return "ValidationResult{messageUuid=" + messageUuid + ", validationType=" + validationType
                + ", errors=" + errors + ", warnings=" + warnings + "}";
    }
}
