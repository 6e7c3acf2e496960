/*
 * Checks the business document of an SBD against the XSD of its document type. The message
 * direction picks SENDER or RECEIVER error and warning codes. SchemaResolver supplies the cached
 * Schema, and SBDPayloadExtractor lifts the payload, which is turned into bytes and checked as a
 * stream. An anonymous ErrorHandler adds each SAX finding to a ValidationResult, which is returned
 * even when it holds errors.
 */
package dk.zenberia.oxalis.as4.validation.schema;

import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfig;
import dk.zenberia.oxalis.as4.error.ErrorCodes;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationMessage;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.util.DocumentUtil;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;
import dk.zenberia.oxalis.as4.util.SBDPayloadExtractor;
import dk.zenberia.oxalis.as4.validation.ValidationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Validates the business document inside an SBD against the XSD of its document type, collecting
 * every error and warning.
 */
public class SchemaValidatorImpl implements SchemaValidator {
    private final SchemaResolver schemaResolver;
    private final SBDPayloadExtractor payloadExtractor;

    public SchemaValidatorImpl(SchemaResolver schemaResolver, SBDPayloadExtractor payloadExtractor) {
        this.schemaResolver = schemaResolver;
        this.payloadExtractor = payloadExtractor;
    }

    @Override
    public ValidationResult validate(Document sbd, DocumentTypeConfig documentTypeConfig, SBDMessageContext messageContext) throws ValidationException {
        // A null context counts as inbound, so RECEIVER_XSD_ERROR and RECEIVER_XSD_WARNING are
        // used.
        boolean outbound = messageContext != null && messageContext.isOutbound();
        ErrorCodes errorCode = outbound ? ErrorCodes.SENDER_XSD_ERROR : ErrorCodes.RECEIVER_XSD_ERROR;
        ErrorCodes warningCode = outbound ? ErrorCodes.SENDER_XSD_WARNING : ErrorCodes.RECEIVER_XSD_WARNING;
        ValidationResult result = new ValidationResult();

        Schema schema;
        byte[] payload;
        try {
            schema = schemaResolver.getSchema(documentTypeConfig);
            // Validated as text rather than DOM, so that findings carry a line and column of the
            // business document.
            payload = DocumentUtil.toByteArray(payloadExtractor.extractPayload(sbd));
        } catch (SAXException | TransformerException e) {
            // An IllegalArgumentException is not caught here and passes on unchecked. It comes
            // from the extractor (no SBD, or no business document) or from a schema path missing
            // from the classpath.
            throw new ValidationException("Could not prepare schema validation of " + documentTypeConfig.getSchemaPath(), e);
        }

        // A new Validator is made on each call. The Schema from the resolver's cache is shared
        // across calls, while a Validator holds parse state and is not safe to share between
        // threads.
        Validator validator = schema.newValidator();
        validator.setErrorHandler(new ErrorHandler() {
            @Override
            public void warning(SAXParseException exception) {
                result.addWarning(toMessage(warningCode, exception));
            }

            @Override
            public void error(SAXParseException exception) {
                result.addError(toMessage(errorCode, exception));
            }

            @Override
            public void fatalError(SAXParseException exception) throws SAXException {
                result.addError(toMessage(errorCode, exception));
                // Rethrowing stops validation, because parsing cannot go on after a fatal error
                // such as malformed XML. The finding is already in the result.
                throw exception;
            }
        });
        // The SAXParseException catch must come before SAXException, its superclass. A recorded
        // fatal error then returns the partial result instead of becoming a ValidationException.
        try {
            validator.validate(new StreamSource(new ByteArrayInputStream(payload)));
        } catch (SAXParseException e) {
            // A fatal error, already in the result
        } catch (SAXException | IOException e) {
            throw new ValidationException("Schema validation failed", e);
        }
        return result;
    }

    private static ValidationMessage toMessage(ErrorCodes code, SAXParseException exception) {
        return ValidationMessage.fromErrorCode(code, exception.getLineNumber() + ":" + exception.getColumnNumber(), exception.getMessage());
    }
}
