/*
 * Checks the Nemhandel e-Delivery data-layer signature that an SBD carries as a Base64 ASiC
 * container inside a dedicated business scope. validate parses the message bytes and seeds a
 * ValidationContext, then validateDocumentSignature finds the scope, has DSS validate the
 * container and checks its signed files: first transfer-delegation.xml, then the embedded SBD
 * against the outer one. When the container also holds an original SBD, the same method runs again
 * on it one level deeper. A single ValidationResult collects errors from every level. The shared
 * context carries the recursion level and the previous level's signer and sender CVR, so each
 * level's transfer delegation is checked before the level below it.
 */
package dk.zenberia.oxalis.as4.validation.signature;

import com.google.inject.Provider;

import dk.zenberia.oxalis.as4.error.ErrorCodes;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationMessage;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.mode.Mode;
import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.persistence.model.NemhandelLog;
import dk.zenberia.oxalis.as4.util.CertificateUtil;
import dk.zenberia.oxalis.as4.util.DocumentUtil;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;
import dk.zenberia.oxalis.as4.util.XPathUtil;
import dk.zenberia.oxalis.as4.validation.ValidationException;

import eu.europa.esig.dss.asic.common.ASiCContent;
import eu.europa.esig.dss.asic.xades.ASiCWithXAdESContainerExtractor;
import eu.europa.esig.dss.diagnostic.CertificateWrapper;
import eu.europa.esig.dss.diagnostic.DiagnosticData;
import eu.europa.esig.dss.diagnostic.SignatureWrapper;
import eu.europa.esig.dss.diagnostic.SignerDataWrapper;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.policy.ValidationPolicy;
import eu.europa.esig.dss.simplereport.SimpleReport;
import eu.europa.esig.dss.validation.CertificateVerifier;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.reports.Reports;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import network.oxalis.vefa.peppol.sbdh.Ns;

import org.apache.commons.io.IOUtils;
import org.apache.cxf.helpers.MapNamespaceContext;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implements SignatureValidator. The verifier, policy and XML parser come from Providers through
 * get() where they are used, instead of being fixed at construction.
 */
public class SignatureValidatorImpl implements SignatureValidator {
    private static final Logger logger = LoggerFactory.getLogger(SignatureValidatorImpl.class);
    private final Provider<CertificateVerifier> certificateVerifierProvider;
    private final Provider<ValidationPolicy> validationPolicyProvider;
    private final Provider<DocumentBuilder> documentBuilderProvider;
    /**
     * Decides whether any validation runs; outside Nemhandel e-Delivery mode validate reports
     * success without reading the message.
     */
    private final Mode mode;
    /**
     * Source of this Access Point's CVR, which the outermost transfer delegation must name as
     * receiver.
     */
    private final X509Certificate accessPointCertificate;
    /**
     * Selects the InstanceIdentifier of the Scope whose Type is NEMHANDEL_EDELIVERY_SIGNATURE; its
     * text is the Base64 ASiC container. Every error message also reports this path as its
     * location, whatever level produced it.
     */
    public static final String EDELIVERY_SIGNATURE_XPATH = "/sbd:StandardBusinessDocument/sbd:StandardBusinessDocumentHeader/sbd:BusinessScope/sbd:Scope[sbd:Type='NEMHANDEL_EDELIVERY_SIGNATURE']/sbd:InstanceIdentifier";

    /**
     * Stores the collaborators as given; nothing is checked or fetched from the providers here.
     */
    public SignatureValidatorImpl(final Provider<CertificateVerifier> certificateVerifier,
                                  final Provider<ValidationPolicy> validationPolicy,
                                  final Provider<DocumentBuilder> documentBuilderProvider,
                                  final Mode mode,
                                  final X509Certificate accessPointCertificate) {
        this.certificateVerifierProvider = certificateVerifier;
        this.validationPolicyProvider = validationPolicy;
        this.documentBuilderProvider = documentBuilderProvider;
        this.mode = mode;
        this.accessPointCertificate = accessPointCertificate;
    }

    /**
     * Validates the data layer signature using the configured validation policy.
     *
     * @param message The message to validate
     * @param messageContext The message context
     * @return The result of the validation
     * @throws ValidationException Thrown if an exception is thrown while validating the document
     */
    @Override
    public ValidationResult validate(final Message message, final SBDMessageContext messageContext) throws ValidationException {
        // The MDC ids are set before the mode check, so the skip log line below is also tagged
        // with this message.
        NemhandelLog.WithMDC.setMessageUuid(message.getMessageUuid());
        NemhandelLog.WithMDC.setTransmissionId(message.getTransmissionId());

        if(!this.mode.isNemhandelEdeliveryMode()) {
            logger.debug("Skipping validation of Nemhandel e-Delivery signature for message since we are not running in Nemhandel e-Delivery mode.");
            // An empty ValidationResult has neither errors nor warnings, so callers treat a
            // skipped check the same as a passed one.
            return new ValidationResult();
        }

        logger.info("Starting validation of Nemhandel e-Delivery signature for message");

        // This one result is passed down through every recursion level, so an error at any level
        // fails the whole message.
        final ValidationResult result = new ValidationResult();

        final byte[] messageContent = message.getMessageContent().getData();

        final MapNamespaceContext namespaceContext = new MapNamespaceContext();
        // The "sbd" prefix is bound only on this XPath, which travels in the context and is reused
        // for both SBD lookups at every level.
        namespaceContext.addNamespace("sbd", "http://www.unece.org/cefact/namespaces/StandardBusinessDocumentHeader");

        final XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(namespaceContext);

        try (ByteArrayInputStream bis = new ByteArrayInputStream(messageContent)) {
            // The same DocumentBuilder parses the outer SBD and, through the context, each
            // transfer-delegation.xml and nested original SBD.
            DocumentBuilder documentBuilder = documentBuilderProvider.get();
            final Document document = documentBuilder.parse(bis);
            final ValidationContext context = new ValidationContext();
            context.setDocumentBuilder(documentBuilder);
            // Level 0 means the outermost SBD; only this level may skip an optional signature and
            // check the receiver against the Access Point certificate.
            context.setRecursionLevel(0);
            context.setSbdXPath(xpath);
            context.setMessageContext(messageContext);
            validateDocumentSignature(document, result, context);
        } catch (IOException | SAXException | XPathExpressionException | TransformerException | XMLSecurityException
                 | IllegalArgumentException | UnsupportedOperationException e) {
            throw new ValidationException("Error while validating document", e);
        }

        // Errors take precedence over warnings when choosing the log level of the summary.
        if(result.hasErrors()) {
            logger.error("Validation of Nemhandel e-Delivery signature failed for message with the following errors: {}", result);
        } else if(result.hasWarnings()) {
            logger.warn("Validation of Nemhandel e-Delivery signature for message produced the following warnings: {}", result);
        } else {
            logger.info("Validation of Nemhandel e-Delivery signature succeeded for message");
        }

        return result;
    }

    /**
     * Returns the matching InstanceIdentifier nodes; zero or several matches are handled by the
     * caller.
     */
    private NodeList getEdeliverySignatureNodes(final Document document, final XPath xpath) throws XPathExpressionException {
        return XPathUtil.evaluateXPathNodeList(document, xpath, EDELIVERY_SIGNATURE_XPATH);
    }

    /**
     * Validates a document signature given an unmarshalled SBD document.
     * The method is called recursively according to number of nested embedded signatures.
     * @param document The SBD to validate
     * @param result The validation result to append errors to
     * @param validationContext Additional context related to validation
     * @throws IOException Thrown if an error occurs reading from the document
     * @throws SAXException Thrown if an error occurs while parsing the document
     * @throws XPathExpressionException Thrown if an error occurs when XPath parsing the document
     * @throws TransformerException Thrown if an error occurs while transforming the document
     * @throws XMLSecurityException Thrown if an error occurs when working with XML security and signatures
     */
    private void validateDocumentSignature(final Document document, final ValidationResult result,
                                           ValidationContext validationContext) throws IOException, SAXException, XPathExpressionException, TransformerException, XMLSecurityException {

        if(logger.isTraceEnabled()) {
            logger.trace("Validating Nemhandel e-Delivery signature for recursion level {}", validationContext.getRecursionLevel());
        }

        final NodeList documentSignatures = getEdeliverySignatureNodes(document, validationContext.getSbdXPath());

        // The skip needs all three conditions: outermost level, signature not required by the
        // message context, and a non-null but empty node list. At nested levels a missing
        // signature is always an error.
        if(validationContext.getRecursionLevel() == 0
                && !validationContext.getMessageContext().isDocumentSignatureRequired()
                && (documentSignatures != null && documentSignatures.getLength() <= 0)) {
            logger.debug("No Nemhandel e-Delivery signature found. Skipping signature validation since the signature is marked as optional.");
            return;
        }

        if(documentSignatures == null || documentSignatures.getLength() <= 0) {
            // Each error below picks the SENDER_ variant of its code for outbound messages and the
            // RECEIVER_ variant otherwise.
            result.addError(ValidationMessage.fromErrorCode(
                    validationContext.getMessageContext().isOutbound()? ErrorCodes.SENDER_EDELIVERY_SIGNATURE_MISSING : ErrorCodes.RECEIVER_EDELIVERY_SIGNATURE_MISSING,
                            EDELIVERY_SIGNATURE_XPATH,
                            validationContext.getRecursionLevel()));
        }

        // Several signature scopes are also rejected. For example, two scopes give an error
        // carrying the count 2 and the current level.
        if(documentSignatures != null && documentSignatures.getLength() > 1) {
            result.addError(ValidationMessage.fromErrorCode(
                    validationContext.getMessageContext().isOutbound()? ErrorCodes.SENDER_EDELIVERY_TOO_MANY_SIGNATURES : ErrorCodes.RECEIVER_EDELIVERY_TOO_MANY_SIGNATURES,
                    EDELIVERY_SIGNATURE_XPATH,
                    documentSignatures.getLength(),
                    validationContext.getRecursionLevel()));
        }

        // Stops before decoding when the scope was missing or duplicated, so the item(0) below
        // always sees exactly one node.
        if(result.hasErrors()) {
            if(logger.isTraceEnabled()) {
                logger.trace("Nemhandel e-Delivery signature for recursion level {} is not valid", validationContext.getRecursionLevel());
            }

            return;
        }

        final Node signatureNode = documentSignatures.item(0);

        final String txt = signatureNode.getTextContent();
        // The basic decoder rejects line breaks or any character outside the Base64 alphabet with
        // IllegalArgumentException, and DSS rejects bytes that are no known container with
        // UnsupportedOperationException; validate wraps both in a ValidationException.
        final byte[] decoded = Base64.getDecoder().decode(txt);

        // DSS chooses a validator from the decoded bytes themselves.
        final InMemoryDocument doc = new InMemoryDocument(decoded);
        final SignedDocumentValidator validator = SignedDocumentValidator.fromDocument(doc);
        // A verifier and policy are fetched anew for each level's container.
        final CertificateVerifier cv = certificateVerifierProvider.get();
        validator.setCertificateVerifier(cv);
        final ValidationPolicy policy = validationPolicyProvider.get();

        final Reports reports = validator.validateDocument(policy);

        // Only the AdES errors that DSS lists in its simple report become result entries. If the
        // report is not valid but lists none, the result stays free of errors and the container
        // checks below still run.
        if(!isValid(reports)) {
            addSignatureValidationErrors(reports, result, validationContext);
        }

        // Declared outside the block so the recursion step after it can use the nested SBD that
        // the container may supply.
        DSSDocument originalSbd = null;

        if (!result.hasErrors()) {
            final ASiCWithXAdESContainerExtractor extractor = new ASiCWithXAdESContainerExtractor(doc);
            final ASiCContent asic = extractor.extract();

            final List<DSSDocument> signedDocuments = asic.getSignedDocuments();
            DSSDocument sbd = null;
            DSSDocument transferDelegation = null;

            // Files are matched by exact name and any other name is ignored. If a name occurs
            // twice, the later file wins.
            for (DSSDocument signed : signedDocuments) {
                if("standard-business-document.xml".equals(signed.getName())) {
                    sbd = signed;
                } else if("original-standard-business-document.xml".equals(signed.getName())) {
                    originalSbd = signed;
                } else if("transfer-delegation.xml".equals(signed.getName())) {
                    transferDelegation = signed;
                }
            }

            // Must run before the recursion, because it records this level's signing certificate
            // and sender CVR for the next level's receiver check.
            validateTransferDelegation(transferDelegation, reports, result, validationContext);

            // Note that this call removes the signature scope from the parsed outer document as a
            // side effect.
            validateStandardBusinessDocument(sbd, document, result, validationContext);
        }

        if(result.hasErrors() && logger.isTraceEnabled()) {
            logger.trace("Nemhandel e-Delivery signature for recursion level {} is not valid", validationContext.getRecursionLevel());
        }

        // Recursion happens only when this level passed and the container held an original SBD;
        // without one, the chain of nested signatures ends here.
        if(!result.hasErrors() && originalSbd != null) {
            if (logger.isTraceEnabled()) {
                logger.trace("Checking for recursively nested Nemhandel e-Delivery signature.");
            }

            try (InputStream bis = originalSbd.openStream()) {
                // The nested SBD is parsed fresh, so the scope removal above does not affect it.
                final Document originalDocument = validationContext.getDocumentBuilder().parse(bis);
                final Element root = originalDocument.getDocumentElement();

                // Check that this is an SBD
                if (Ns.QNAME_SBD.getNamespaceURI().equals(root.getNamespaceURI()) && Ns.QNAME_SBD.getLocalPart().equals(root.getLocalName())) {
                    // This is a recursively nested embedded signature
                    validationContext.setRecursionLevel(validationContext.getRecursionLevel() + 1);
                    validateDocumentSignature(originalDocument, result, validationContext);
                } else {
                    result.addError(ValidationMessage.fromErrorCode(
                            validationContext.getMessageContext().isOutbound()? ErrorCodes.SENDER_EDELIVERY_ORIGINAL_SBD_IN_ASIC_IS_NOT_SBD : ErrorCodes.RECEIVER_EDELIVERY_ORIGINAL_SBD_IN_ASIC_IS_NOT_SBD,
                            EDELIVERY_SIGNATURE_XPATH,
                            validationContext.getRecursionLevel())
                    );
                }
            }
        }
    }

    /**
     * Confirms that the container signed the very SBD that was transmitted, less its own signature
     * scope.
     */
    private void validateStandardBusinessDocument(final DSSDocument sbd, final Document document, final ValidationResult result,
                                                  final ValidationContext validationContext)
            throws XPathExpressionException, IOException, TransformerException, XMLSecurityException {
        if(sbd == null) {
            result.addError(ValidationMessage.fromErrorCode(
                    validationContext.getMessageContext().isOutbound()? ErrorCodes.SENDER_EDELIVERY_MISSING_SBD_IN_ASIC : ErrorCodes.RECEIVER_EDELIVERY_MISSING_SBD_IN_ASIC,
                    EDELIVERY_SIGNATURE_XPATH,
                    validationContext.getRecursionLevel())
            );
        } else {
            // Remove the e-Delivery signature scope before comparing with the SBD in the ASiC container
            final NodeList edeliverySignatureScopes = XPathUtil.evaluateXPathNodeList(
                    document,
                    validationContext.getSbdXPath(),
                    "/sbd:StandardBusinessDocument/sbd:StandardBusinessDocumentHeader/sbd:BusinessScope/sbd:Scope[sbd:Type='NEMHANDEL_EDELIVERY_SIGNATURE']"
            );

            if (edeliverySignatureScopes != null && edeliverySignatureScopes.getLength() > 0) {
                for (int i = 0; i < edeliverySignatureScopes.getLength(); i++) {
                    final Node sig = edeliverySignatureScopes.item(i);
                    // Removal edits the passed-in document in place; the comparison below
                    // serializes it afterwards.
                    sig.getParentNode().removeChild(sig);
                }
            }

            /*
             * The SBD without the signature scope must match the file "standard-business-document.xml"
             * embedded in the ASiC-E.
             */
            if(!documentMatchesSBDInAsicContainer(document, sbd)) {
                result.addError(ValidationMessage.fromErrorCode(
                        validationContext.getMessageContext().isOutbound()? ErrorCodes.SENDER_EDELIVERY_SBD_DOES_NOT_MATCH_ASIC : ErrorCodes.RECEIVER_EDELIVERY_SBD_DOES_NOT_MATCH_ASIC,
                        EDELIVERY_SIGNATURE_XPATH,
                        validationContext.getRecursionLevel())
                );
            }
        }
    }

    /**
     * Checks the receiver and sender CVRs in transfer-delegation.xml: their scheme, the receiver
     * against this Access Point or the level above, and the sender against the certificate that
     * signed the delegation. Errors are accumulated rather than stopping early, except when the
     * file is absent.
     */
    private void validateTransferDelegation(final DSSDocument transferDelegation, final Reports reports, final ValidationResult result,
                                            final ValidationContext validationContext) throws IOException, SAXException {

        if(logger.isTraceEnabled()) {
            logger.trace("Validating transfer-delegation.xml for recursion level {}", validationContext.getRecursionLevel());
        }

        if(transferDelegation == null){
            result.addError(ValidationMessage.fromErrorCode(
                    validationContext.getMessageContext().isOutbound()? ErrorCodes.SENDER_EDELIVERY_MISSING_TRANSFER_DELEGATION : ErrorCodes.RECEIVER_EDELIVERY_MISSING_TRANSFER_DELEGATION,
                    EDELIVERY_SIGNATURE_XPATH,
                    validationContext.getRecursionLevel())
            );

            return;
        }

        // The diagnostic data is read once here and later used to find the certificate that signed
        // the delegation.
        final DiagnosticData diagnosticData = reports.getDiagnosticData();

        try (InputStream is = transferDelegation.openStream()) {
            final Document document = validationContext.getDocumentBuilder().parse(is);

            // This XPath is separate from the SBD one because it binds the "td" prefix to the
            // transfer-delegation namespace.
            final XPath xpath = XPathFactory.newInstance().newXPath();
            final MapNamespaceContext namespaceContext = new MapNamespaceContext();
            namespaceContext.addNamespace("td", "http://nemhandel.dk/e-delivery/transfer-delegation");
            xpath.setNamespaceContext(namespaceContext);

            final String receiver = XPathUtil.evaluateXPath(document, xpath, "/td:TransferDelegation/td:Receiver", null);

            // A null or empty receiver is reported as a missing receiver CVR instead of being
            // compared.
            if(receiver != null && !receiver.isEmpty()) {
                final String receiverScheme = XPathUtil.evaluateXPath(document, xpath, "/td:TransferDelegation/td:Receiver/@schemeID", null);

                // The scheme must be exactly "DK:CVR". A missing schemeID attribute also fails,
                // and the error then reports the scheme it found as null.
                if(!"DK:CVR".equals(receiverScheme)) {
                    result.addError(ValidationMessage.fromErrorCode(
                            validationContext.getMessageContext().isOutbound()? ErrorCodes.SENDER_EDELIVERY_TRANSFER_DELEGATION_INVALID_RECEIVER_SCHEME : ErrorCodes.RECEIVER_EDELIVERY_TRANSFER_DELEGATION_INVALID_RECEIVER_SCHEME,
                            EDELIVERY_SIGNATURE_XPATH,
                            receiverScheme,
                            "DK:CVR",
                            validationContext.getRecursionLevel()));
                }

                // On the outermost level the receiver must be the CVR of this Access Point's certificate
                if(validationContext.getRecursionLevel() == 0) {
                    // The receiver text is compared as an exact string with the CVR read from this
                    // Access Point's certificate.
                    final String apCVR = CertificateUtil.extractCVR(this.accessPointCertificate);

                    if(!receiver.equals(apCVR)) {
                        result.addError(ValidationMessage.fromErrorCode(
                                validationContext.getMessageContext().isOutbound()? ErrorCodes.SENDER_EDELIVERY_TRANSFER_DELEGATION_INVALID_RECEIVER_CVR : ErrorCodes.RECEIVER_EDELIVERY_TRANSFER_DELEGATION_INVALID_RECEIVER_CVR,
                                EDELIVERY_SIGNATURE_XPATH,
                                receiver,
                                apCVR,
                                validationContext.getRecursionLevel()));
                    }
                } else if(validationContext.getRecursionLevel() > 0) {
                    // Check for 2nd level or higher: receiver must match the previous level's signer and sender
                    final String previousSigningCertCvr = CertificateUtil.extractCVR(validationContext.getPreviousSigningCertificate());

                    // Both values from the level above must equal the receiver. For example, if
                    // level 0 was signed by a certificate with CVR 12345678 and named sender
                    // 12345678, the nested delegation must name receiver 12345678.
                    if(!receiver.equals(previousSigningCertCvr) || !receiver.equals(validationContext.getPreviousSenderCvr())) {
                        result.addError(ValidationMessage.fromErrorCode(
                                validationContext.getMessageContext().isOutbound()? ErrorCodes.SENDER_EDELIVERY_TRANSFER_DELEGATION_INVALID_RECEIVER_CVR : ErrorCodes.RECEIVER_EDELIVERY_TRANSFER_DELEGATION_INVALID_RECEIVER_CVR,
                                EDELIVERY_SIGNATURE_XPATH,
                                receiver,
                                previousSigningCertCvr,
                                validationContext.getRecursionLevel()));
                    }
                }
            } else {
                result.addError(ValidationMessage.fromErrorCode(
                        validationContext.getMessageContext().isOutbound()? ErrorCodes.SENDER_EDELIVERY_TRANSFER_DELEGATION_MISSING_RECEIVER_CVR : ErrorCodes.RECEIVER_EDELIVERY_TRANSFER_DELEGATION_MISSING_RECEIVER_CVR,
                        EDELIVERY_SIGNATURE_XPATH,
                        validationContext.getRecursionLevel()));
            }

            /*
             * The sender CVR in the transfer-delegation.xml MUST match the certificate signing the current level.
             * If the sender CVR does not match the CVR contained in the current signing certificate, the signature is not valid.
             */
            final String sender = XPathUtil.evaluateXPath(document, xpath, "/td:TransferDelegation/td:Sender", null);

            if(sender != null && !sender.isEmpty()) {
                final String senderScheme = XPathUtil.evaluateXPath(document, xpath, "/td:TransferDelegation/td:Sender/@schemeID", null);

                if (!"DK:CVR".equals(senderScheme)) {
                    result.addError(ValidationMessage.fromErrorCode(
                            validationContext.getMessageContext().isOutbound()? ErrorCodes.SENDER_EDELIVERY_TRANSFER_DELEGATION_INVALID_SENDER_SCHEME : ErrorCodes.RECEIVER_EDELIVERY_TRANSFER_DELEGATION_INVALID_SENDER_SCHEME,
                            EDELIVERY_SIGNATURE_XPATH,
                            senderScheme,
                            "DK:CVR",
                            validationContext.getRecursionLevel()));
                }

                // Takes the signing certificate of the DSS signature that covers
                // transfer-delegation.xml, not simply the first signature in the container.
                final CertificateWrapper certWrapper = findTransferDelegationSignatureCertificate(diagnosticData);

                final String senderCertCvr = CertificateUtil.extractCVR(certWrapper);

                if (!sender.equals(senderCertCvr)) {
                    result.addError(ValidationMessage.fromErrorCode(
                            validationContext.getMessageContext().isOutbound()? ErrorCodes.SENDER_EDELIVERY_TRANSFER_DELEGATION_INVALID_SENDER_CVR : ErrorCodes.RECEIVER_EDELIVERY_TRANSFER_DELEGATION_INVALID_SENDER_CVR,
                            EDELIVERY_SIGNATURE_XPATH,
                            sender,
                            senderCertCvr,
                            validationContext.getRecursionLevel())
                    );
                }

                // These values are set only when a sender is present, and the next nesting level
                // reads them in its receiver check.
                validationContext.setPreviousSigningCertificate(certWrapper);
                validationContext.setPreviousSenderCvr(sender);
            } else {
                result.addError(ValidationMessage.fromErrorCode(
                        validationContext.getMessageContext().isOutbound()? ErrorCodes.SENDER_EDELIVERY_TRANSFER_DELEGATION_MISSING_SENDER_CVR : ErrorCodes.RECEIVER_EDELIVERY_TRANSFER_DELEGATION_MISSING_SENDER_CVR,
                        EDELIVERY_SIGNATURE_XPATH,
                        validationContext.getRecursionLevel())
                );
            }
        }
    }

    /**
     * Find the certificate signing the transfer-delegation.xml file
     * @param data The diagnostic data to search
     * @return The certificate that signed the transfer-delegation.xml file or null if none is found
     */
    private CertificateWrapper findTransferDelegationSignatureCertificate(final DiagnosticData data) {
        // Signatures are visited in DSS list order, and the first one whose signed data references
        // transfer-delegation.xml supplies the certificate.
        for (String id : data.getSignatureIdList()) {
            final List<SignerDataWrapper> signedDocuments = data.getSignerDocuments(id);
            if(signedDocuments != null) {
                final boolean found = signedDocuments.stream()
                        .anyMatch(d -> "transfer-delegation.xml".equals(d.getReferencedName()));

                if(found) {
                    final SignatureWrapper wrapper = data.getSignatureById(id);
                    return wrapper.getSigningCertificate();
                }
            }
        }

        return null;
    }

    /**
     * Turns each AdES validation error in the DSS simple report into one result error, for every
     * signature in the report.
     */
    private void addSignatureValidationErrors(final Reports reports, final ValidationResult result,
                                              final ValidationContext validationContext) {
        final SimpleReport simpleReport = reports.getSimpleReport();
        final List<String> signatureIdList = simpleReport.getSignatureIdList();

        if(signatureIdList != null && !signatureIdList.isEmpty()) {
            for (String sigId : signatureIdList) {
                final List<eu.europa.esig.dss.jaxb.object.Message> validationMessages = simpleReport.getAdESValidationErrors(sigId);
                if(validationMessages != null && !validationMessages.isEmpty()) {
                    for (eu.europa.esig.dss.jaxb.object.Message m : validationMessages) {
                        // The DSS message key and text are joined as "key: value" and passed in as
                        // the last argument of the error code.
                        final String dssError = m.getKey() + ": " + m.getValue();

                        result.addError(ValidationMessage.fromErrorCode(
                                validationContext.getMessageContext().isOutbound()? ErrorCodes.SENDER_EDELIVERY_SIGNATURE_INVALID : ErrorCodes.RECEIVER_EDELIVERY_SIGNATURE_INVALID,
                                EDELIVERY_SIGNATURE_XPATH,
                                validationContext.getRecursionLevel(),
                                dssError));
                    }
                }
            }
        }
    }

    /**
     * Canonicalizes the document parsed in this service and the one from the ASiC container and compares them.
     * @param document The document parsed in this service
     * @param sbd The document loaded from the ASiC container
     * @return true if the two canonicalized documents have the same digest
     */
    private boolean documentMatchesSBDInAsicContainer(final Document document, final DSSDocument sbd) throws IOException, TransformerException, XMLSecurityException {
        // The outer document is serialized after its signature scope was removed, then
        // canonicalized like the file from the container.
        final byte[] canonicalizedOuterXml = DocumentUtil.canonicalize(DocumentUtil.toByteArray(document));
        final byte[] canonicalizedXmlFromAsicContainer;

        try (final InputStream is = sbd.openStream()) {
            canonicalizedXmlFromAsicContainer = DocumentUtil.canonicalize(IOUtils.toByteArray(is));
        }

        final DSSDocument canonicalizedParsed = new InMemoryDocument(canonicalizedOuterXml);
        final DSSDocument canonicalizedFromAsicContainer = new InMemoryDocument(canonicalizedXmlFromAsicContainer);
        // Comparing SHA-256 digests of the two canonical forms means only differences that survive
        // DocumentUtil.canonicalize cause a mismatch.
        final String digestParsed = canonicalizedParsed.getDigest(DigestAlgorithm.SHA256);
        final String digestFromAsic = canonicalizedFromAsicContainer.getDigest(DigestAlgorithm.SHA256);

        return digestParsed.equals(digestFromAsic);
    }

    /**
     * @param reports DSS reports to check
     * @return Returns true if there is at least one signature, all signatures are valid and every signature has the indication TOTAL_PASSED
     */
    private boolean isValid(final Reports reports) {
        // The total and valid signature counts must be equal. For example, three signatures with
        // two valid fail here.
        final boolean validSignatureCountMatches = reports.getSimpleReport().getSignaturesCount() == reports.getSimpleReport().getValidSignaturesCount();

        // Also requires at least one valid signature, because zero of zero would otherwise pass
        // the count check.
        if(validSignatureCountMatches && reports.getSimpleReport().getValidSignaturesCount() > 0) {
            final SimpleReport simpleReport = reports.getSimpleReport();
            final List<String> signatureIdList = simpleReport.getSignatureIdList();

            if(signatureIdList != null && !signatureIdList.isEmpty()) {
                for (String id : signatureIdList) {
                    // Every signature must have TOTAL_PASSED; any other indication for any one of
                    // them makes the whole report invalid.
                    if(!Indication.TOTAL_PASSED.equals(simpleReport.getIndication(id))) {
                        return false;
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Mutable state shared by all recursion levels of one validate call. It is created fresh there
     * and never reset between levels.
     */
    private static class ValidationContext {
        private int recursionLevel;
        private DocumentBuilder documentBuilder;
        private XPath sbdXPath;
        /**
         * Signing certificate of the transfer delegation at the level above; it stays null at
         * level 0.
         */
        private CertificateWrapper previousSigningCertificate;
        /**
         * Sender CVR named by the transfer delegation at the level above, compared with the
         * receiver at the next level.
         */
        private String previousSenderCvr;
        /**
         * Supplies the outbound flag that picks SENDER_ or RECEIVER_ error codes, and the flag
         * that says whether a signature is required.
         */
        private SBDMessageContext messageContext;

        public int getRecursionLevel() {
            return recursionLevel;
        }

        public void setRecursionLevel(int recursionLevel) {
            this.recursionLevel = recursionLevel;
        }

        public DocumentBuilder getDocumentBuilder() {
            return documentBuilder;
        }

        public void setDocumentBuilder(DocumentBuilder documentBuilder) {
            this.documentBuilder = documentBuilder;
        }

        public CertificateWrapper getPreviousSigningCertificate() {
            return previousSigningCertificate;
        }

        public void setPreviousSigningCertificate(CertificateWrapper previousSigningCertificate) {
            this.previousSigningCertificate = previousSigningCertificate;
        }

        public XPath getSbdXPath() {
            return sbdXPath;
        }

        public void setSbdXPath(XPath sbdXPath) {
            this.sbdXPath = sbdXPath;
        }

        public String getPreviousSenderCvr() {
            return previousSenderCvr;
        }

        public void setPreviousSenderCvr(String previousSenderCvr) {
            this.previousSenderCvr = previousSenderCvr;
        }

        public SBDMessageContext getMessageContext() {
            return messageContext;
        }

        public void setMessageContext(SBDMessageContext messageContext) {
            this.messageContext = messageContext;
        }
    }
}
