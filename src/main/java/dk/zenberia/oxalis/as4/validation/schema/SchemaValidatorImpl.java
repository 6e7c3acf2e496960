package dk.zenberia.oxalis.as4.validation.schema;

import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfig;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;
import dk.zenberia.oxalis.as4.util.SBDPayloadExtractor;

import org.w3c.dom.Document;

// TODO skeleton
public class SchemaValidatorImpl implements SchemaValidator {
    public SchemaValidatorImpl(SchemaResolver schemaResolver, SBDPayloadExtractor payloadExtractor) {
    }

    @Override
    public ValidationResult validate(Document sbd, DocumentTypeConfig documentTypeConfig, SBDMessageContext messageContext) {
        throw new UnsupportedOperationException();
    }
}
