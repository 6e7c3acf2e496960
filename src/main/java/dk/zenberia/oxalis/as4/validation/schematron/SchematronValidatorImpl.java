package dk.zenberia.oxalis.as4.validation.schematron;

import com.google.inject.Provider;

import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfig;
import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfigResolver;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;
import dk.zenberia.oxalis.as4.util.SBDPayloadExtractor;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;

// TODO skeleton
public class SchematronValidatorImpl implements SchematronValidator {
    public SchematronValidatorImpl(DocumentTypeConfigResolver documentTypeConfigResolver, SchematronTransformerFactory schematronTransformerFactory, SBDPayloadExtractor payloadExtractor, Provider<DocumentBuilder> documentBuilderProvider) {
    }

    @Override
    public ValidationResult validate(Document sbd, DocumentTypeConfig documentTypeConfig, SBDMessageContext messageContext) {
        throw new UnsupportedOperationException();
    }
}
