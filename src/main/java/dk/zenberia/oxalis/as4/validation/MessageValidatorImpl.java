package dk.zenberia.oxalis.as4.validation;

import com.google.inject.Provider;

import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfig;
import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfigResolver;
import dk.zenberia.oxalis.as4.error.ErrorCodes;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.persistence.model.MessageDirection;
import dk.zenberia.oxalis.as4.persistence.model.MessageLog;
import dk.zenberia.oxalis.as4.persistence.model.NemhandelLog;
import dk.zenberia.oxalis.as4.util.DataPairs;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;
import dk.zenberia.oxalis.as4.validation.schema.SchemaValidator;
import dk.zenberia.oxalis.as4.validation.schematron.SchematronValidator;
import dk.zenberia.oxalis.as4.validation.signature.SignatureValidator;
import dk.zenberia.oxalis.as4.validation.version.VersionValidator;

import java.io.ByteArrayInputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import network.oxalis.api.model.Direction;

import org.apache.cxf.helpers.MapNamespaceContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * MessageValidatorImpl.
 * <p>
 * Delegates the validation of messages
 */
public class MessageValidatorImpl implements MessageValidator {
    /**
     * The logger is registered under the interface name, so this class's output appears under
     * MessageValidator.
     */
    private static final Logger logger = LoggerFactory.getLogger(MessageValidator.class);
    /**
     * Whole-string match of exactly two uppercase ASCII letters or digits. "DK" passes, while
     * "dk", "D" and " DK" fail, because the text is not trimmed.
     */
    private static final Pattern COUNTRY_CODE_PATTERN = Pattern.compile("[A-Z0-9][A-Z0-9]");
    private final DocumentTypeConfigResolver documentTypeConfigResolver;
    private final SchemaValidator schemaValidator;
    private final SchematronValidator schematronValidator;
    private final Provider<DocumentBuilder> documentBuilderProvider;
    private final SignatureValidator signatureValidator;
    private final VersionValidator versionValidator;

    public MessageValidatorImpl(DocumentTypeConfigResolver documentTypeConfigResolver, SchemaValidator schemaValidator, SchematronValidator schematronValidator, Provider<DocumentBuilder> documentBuilderProvider, SignatureValidator signatureValidator, VersionValidator versionValidator) {
        this.documentTypeConfigResolver = documentTypeConfigResolver;
        this.schemaValidator = schemaValidator;
        this.schematronValidator = schematronValidator;
        this.documentBuilderProvider = documentBuilderProvider;
        this.signatureValidator = signatureValidator;
        this.versionValidator = versionValidator;
    }


    /**
     * Will delegate the validation to the version, schema, schematron and signature validators
     *
     * @param msg            Message that should be validated
     * @param validationType the context that the validation is done within, should validation be synchronous or asynchronous, null equals ALL
     * @param messageContext the SBDMessageContext {@link SBDMessageContext}
     * @return a tuple of a list of the created message logs and the validation result
     * @throws ValidationException if the validation itself fails. This does not include if the actual document is invalid or not, however the result contains this attribute
     */
    @Override
    public DataPairs.Tuple2<List<MessageLog>, ValidationResult> validate(Message msg, ValidationType validationType, SBDMessageContext messageContext) throws ValidationException {
        // A null message yields null rather than an empty tuple, so callers must check for it.
        if (msg == null) {
            logger.debug("validate has been called, but message was null");
            return null;
        }
        if (validationType == null) {
            validationType = ValidationType.ALL;
        }

        // The message counts as C2 (outgoing) if either the stored message or the context says
        // OUT. This runs outside the try block, so a null direction throws an unwrapped
        // NullPointerException.
        boolean isC2 = msg.getDirection().equals(MessageDirection.OUT) || (messageContext != null && messageContext.getDirection().equals(Direction.OUT));

        List<MessageLog> messageLogList = new LinkedList<>();

        ValidationResult result = new ValidationResult();
        result.setMessageUuid(msg.getMessageUuid());
        result.setValidationType(validationType);
        NemhandelLog.WithMDC.setMessageUuid(msg.getMessageUuid());
        NemhandelLog.WithMDC.setTransmissionId(msg.getTransmissionId());

        logger.info("Validation has been called");

        // Lets see if we should even care to start the validation
        // If the result is NOT valid (e. g. errors) then this is non-empty
        if (isC2) {
            // should be fine, as we are dealing with a C2 message now
            ValidationResult versionValidationResult = versionValidator.isVersionValid(msg);
            // The version gate applies to C2 only. It returns before parsing, so no schema,
            // schematron or signature logs are produced.
            if (versionValidationResult != null && versionValidationResult.hasErrors()) {
                // Okay, then return this immediately
                result.addAll(versionValidationResult);
                // The result keeps every version error, but only the first one becomes a message
                // log entry.
                messageLogList.add(NemhandelLog.createMessageLog(msg, versionValidationResult.getErrors().get(0)));
                return new DataPairs.Tuple2<>(messageLogList, result);
            }
        }

        try (ByteArrayInputStream bis = new ByteArrayInputStream(msg.getMessageContent().getData())) {
            // A builder is fetched per call because DocumentBuilder is not thread-safe and this
            // validator is a singleton.
            DocumentBuilder documentBuilder = documentBuilderProvider.get();
            Document document = documentBuilder.parse(bis);
            DocumentTypeConfig documentTypeConfig = documentTypeConfigResolver.getDocumentTypeConfig(document);
            // This exception passes through the ValidationException catch below unchanged.
            if (documentTypeConfig == null) {
                throw new ValidationException(
                        "No suitable configuration found for document type. Cannot perform validation of message " + msg.getId());
            }

            // The schema stage and the country-scope check run only for ALL or SYNCHRONOUS. An
            // ASYNCHRONOUS call skips both.
            if (ValidationType.ALL.equals(validationType) || ValidationType.SYNCHRONOUS.equals(validationType)) {
                // Times to do schemavalidation
                logger.info("Starting schemavalidation as the validation type was [{}]", validationType);
                messageLogList.add(NemhandelLog.createMessageLogOr(isC2, msg, ErrorCodes.C2_SCHEMA_VALIDATION_INIT, ErrorCodes.C3_SCHEMA_VALIDATION_INIT));
                ValidationResult schemaResult = schemaValidator.validate(document, documentTypeConfig, messageContext);
                result.addAll(schemaResult);
                // This runs after schema validation, so a missing country scope and schema errors
                // end up in the same result.
                validateCountryScope(document, result, isC2);
                // The schema stage is the first, so the result so far holds only its findings.
                createMessageLogsFromResults(result, msg, messageLogList);
                messageLogList.add(NemhandelLog.createMessageLogOr(isC2, msg, ErrorCodes.C2_SCHEMA_VALIDATION_DONE, ErrorCodes.C3_SCHEMA_VALIDATION_DONE));
            }
            if (ValidationType.ALL.equals(validationType) || ValidationType.ASYNCHRONOUS.equals(validationType)) {
                // Now lets check if we can do the schematronvalidation, refrain from doing schematronvalidation if we have errors, but if the document does not know of any schematron documents, then just spare us the effort
                if (documentTypeConfig.getSchematronDocuments() != null && !documentTypeConfig.getSchematronDocuments().isEmpty()) {
                    // Any earlier error, including a country-scope error under ALL, skips
                    // schematron entirely.
                    if (!result.hasErrors()) {
                        logger.info("Starting schematronvalidation as the validation type was [{}]", validationType);
                        messageLogList.add(NemhandelLog.createMessageLogOr(isC2, msg, ErrorCodes.C2_SCHEMATRON_VALIDATION_INIT, ErrorCodes.C3_SCHEMATRON_VALIDATION_INIT));
                        ValidationResult schematronResult = schematronValidator.validate(document, documentTypeConfig, messageContext);
                        result.addAll(schematronResult);
                        createMessageLogsFromResults(schematronResult, msg, messageLogList);
                        messageLogList.add(NemhandelLog.createMessageLogOr(isC2, msg, ErrorCodes.C2_SCHEMATRON_VALIDATION_DONE, ErrorCodes.C3_SCHEMATRON_VALIDATION_DONE));
                    }
                }

                // If we have no errors and this is not a MLR message, then lets check the signature
                if (!result.hasErrors()) {
                    // Internal message level responses skip the signature check. A null context
                    // means the signature is always checked.
                    if (messageContext == null || !messageContext.isInternalMessageLevelResponse()) {
                        messageLogList.add(NemhandelLog.createMessageLogOr(isC2, msg, ErrorCodes.C2_SIGNATURE_VALIDATION_INIT, ErrorCodes.C3_SIGNATURE_VALIDATION_INIT));
                        // signaturevalidation
                        logger.info("Starting signaturevalidation as everything has been ok");
                        // The signature validator receives the raw message, not the parsed
                        // document.
                        ValidationResult signatureResult = signatureValidator.validate(msg, messageContext);
                        result.addAll(signatureResult);
                        createMessageLogsFromResults(signatureResult, msg, messageLogList);
                        messageLogList.add(NemhandelLog.createMessageLogOr(isC2, msg, ErrorCodes.C2_SIGNATURE_VALIDATION_DONE, ErrorCodes.C3_SIGNATURE_VALIDATION_DONE));
                    }
                }
            }

            // Have all the validation done, lets check
            return DataPairs.tuple(messageLogList, result);
        } catch (ValidationException e) {
            throw e;
        } catch (Exception e) {
            // Parse failures, IO errors and runtime exceptions from the validators are all wrapped
            // with the message id.
            throw new ValidationException("Error while validating message " + msg.getId(), e);
        }
    }

    /**
     * The document must carry an SBD scope of type COUNTRY_C1 whose identifier matches
     * COUNTRY_CODE_PATTERN. A missing node, a bad value and an XPath failure all give the same
     * error, with the C2 or C3 code chosen by direction.
     */
    private void validateCountryScope(Document document, ValidationResult result, boolean isC2) {
        // A fresh XPath is built per call because XPath objects are not thread-safe.
        final XPath xpath = XPathFactory.newInstance().newXPath();
        final MapNamespaceContext ns = new MapNamespaceContext();
        ns.addNamespace("sbd", "http://www.unece.org/cefact/namespaces/StandardBusinessDocumentHeader");
        xpath.setNamespaceContext(ns);
        final String xpathExpression = "/sbd:StandardBusinessDocument/sbd:StandardBusinessDocumentHeader/sbd:BusinessScope/sbd:Scope[sbd:Type='COUNTRY_C1']/sbd:InstanceIdentifier";
        try {
            // NODE returns only the first matching Scope in document order, so later COUNTRY_C1
            // scopes are never checked.
            Node node = (Node) xpath.compile(xpathExpression).evaluate(document, XPathConstants.NODE);
            if (node != null) {
                String value = node.getTextContent();
                if (value != null) {
                    if (COUNTRY_CODE_PATTERN.matcher(value).matches()) {
                        return; // Valid country code
                    }
                }
            }
        } catch (XPathExpressionException e) {
            logger.warn("Error evaluating xpath expression {}: {}", xpathExpression, e.getMessage());
            // And ignore, we will default to an error
        }
        if (isC2) {
            result.addError(ErrorCodes.SENDER_MISSING_COUNTRY_C1_SCOPE_C2.getErrorCode(), ErrorCodes.SENDER_MISSING_COUNTRY_C1_SCOPE_C2.getErrorMessage());
        } else {
            result.addError(ErrorCodes.SENDER_MISSING_COUNTRY_C1_SCOPE_C3.getErrorCode(), ErrorCodes.SENDER_MISSING_COUNTRY_C1_SCOPE_C3.getErrorMessage());
        }

    }

    /**
     * Errors are appended before warnings, each mapped one-to-one to a log entry.
     */
    private void createMessageLogsFromResults(ValidationResult result, Message msg, List<MessageLog> mutableList) {
        if (result.hasErrors()) {
            mutableList.addAll(result.getErrors().stream().map(l -> NemhandelLog.createMessageLog(msg, l)).collect(Collectors.toList()));
        }
        if (result.hasWarnings()) {
            mutableList.addAll(result.getWarnings().stream().map(l -> NemhandelLog.createMessageLog(msg, l)).collect(Collectors.toList()));
        }
    }
}
