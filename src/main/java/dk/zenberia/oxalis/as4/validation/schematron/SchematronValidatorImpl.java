/*
 * Lifts the business document out of the SBD once and runs each schematron stylesheet of the
 * document type on it, writing SVRL into a new DOM. It then scans the failed-assert and
 * successful-report elements, labels each one a warning or an error, and uses SENDER or RECEIVER
 * codes by message direction. Findings from all stylesheets build up in one ValidationResult. A
 * stylesheet that cannot be loaded or run stops the whole validation with a ValidationException.
 */
package dk.zenberia.oxalis.as4.validation.schematron;

import com.google.inject.Provider;

import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfig;
import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfigResolver;
import dk.zenberia.oxalis.as4.error.ErrorCodes;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationMessage;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;
import dk.zenberia.oxalis.as4.util.SBDPayloadExtractor;
import dk.zenberia.oxalis.as4.validation.ValidationException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs the schematron stylesheets of a document type on the business document inside an SBD and
 * turns the findings of the SVRL output into errors and warnings.
 */
public class SchematronValidatorImpl implements SchematronValidator {
    private static final String SVRL_NS = "http://purl.oclc.org/dsdl/svrl";
    private final SchematronTransformerFactory schematronTransformerFactory;
    private final SBDPayloadExtractor payloadExtractor;
    private final Provider<DocumentBuilder> documentBuilderProvider;

    /**
     * The document type comes with each call, so the resolver is not needed.
     */
    public SchematronValidatorImpl(DocumentTypeConfigResolver documentTypeConfigResolver, SchematronTransformerFactory schematronTransformerFactory, SBDPayloadExtractor payloadExtractor, Provider<DocumentBuilder> documentBuilderProvider) {
        this.schematronTransformerFactory = schematronTransformerFactory;
        this.payloadExtractor = payloadExtractor;
        this.documentBuilderProvider = documentBuilderProvider;
    }

    @Override
    public ValidationResult validate(Document sbd, DocumentTypeConfig documentTypeConfig, SBDMessageContext messageContext) throws ValidationException {
        // A null context counts as inbound, so the RECEIVER schematron codes are used.
        boolean outbound = messageContext != null && messageContext.isOutbound();
        ErrorCodes errorCode = outbound ? ErrorCodes.SENDER_SCHMTRN_ERROR : ErrorCodes.RECEIVER_SCHMTRN_ERROR;
        ErrorCodes warningCode = outbound ? ErrorCodes.SENDER_SCHMTRN_WARNING : ErrorCodes.RECEIVER_SCHMTRN_WARNING;
        ValidationResult result = new ValidationResult();
        // The payload is extracted once and shared by every stylesheet. An
        // IllegalArgumentException from the extractor passes on unchecked.
        Document payload = payloadExtractor.extractPayload(sbd);

        for (SchematronValidationConfig schematron : documentTypeConfig.getSchematronDocuments()) {
            // Each stylesheet writes into its own empty document, so SVRL from an earlier
            // stylesheet is never scanned, or counted, a second time.
            Document svrl = documentBuilderProvider.get().newDocument();
            try {
                schematronTransformerFactory.createTransformer(schematron.getSchematronDocumentPath())
                        .transform(new DOMSource(payload), new DOMResult(svrl));
            } catch (Exception e) {
                // The stylesheets left over are not run, and findings gathered so far are dropped
                // along with the result.
                throw new ValidationException("Schematron validation with " + schematron.getSchematronDocumentPath() + " failed", e);
            }
            // A fired report is a finding just like a failed assert; OIOUBL states most rules as
            // reports.
            for (String finding : new String[] {"failed-assert", "successful-report"}) {
                // This searches the whole SVRL tree in document order. All failed asserts of a
                // stylesheet therefore come before its fired reports, whatever their positions.
                NodeList nodes = svrl.getElementsByTagNameNS(SVRL_NS, finding);
                for (int i = 0; i < nodes.getLength(); i++) {
                    Element element = (Element) nodes.item(i);
                    String text = text(element);
                    // CEN texts already start with their id in brackets.
                    String id = "[" + element.getAttribute("id") + "]";
                    // With id BR-01, the text "[BR-01]-Invoice lacks date" is kept as it is, and
                    // "Invoice lacks date" becomes "[BR-01] Invoice lacks date". With no id
                    // attribute, getAttribute gives "", and the hasAttribute check keeps a bare
                    // "[]" from being added.
                    String message = element.hasAttribute("id") && !text.startsWith(id) ? id + " " + text : text;
                    if (isWarning(element, text)) {
                        // The location is the SVRL location attribute, an XPath into the payload.
                        // It is an empty string when the attribute is missing.
                        result.addWarning(ValidationMessage.fromErrorCode(warningCode, element.getAttribute("location"), message));
                    } else {
                        result.addError(ValidationMessage.fromErrorCode(errorCode, element.getAttribute("location"), message));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Peppol marks warnings with flag="warning"; OIOUBL sets no flag and starts the text of a
     * warning with "[W-".
     */
    private static boolean isWarning(Element finding, String text) {
        // flag="warning" gives a warning. flag="fatal" gives an error even if the text starts with
        // "[W-". With no flag, "[W-01] ..." is a warning and any other text is an error.
        return "warning".equals(finding.getAttribute("flag")) || (!finding.hasAttribute("flag") && text.startsWith("[W-"));
    }

    private static String text(Element finding) {
        for (Node child = finding.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (SVRL_NS.equals(child.getNamespaceURI()) && "text".equals(child.getLocalName())) {
                // Only the first svrl:text child counts. It is trimmed so that the "[W-" and
                // id-prefix checks are not thrown off by the stylesheet's indentation.
                return child.getTextContent().trim();
            }
        }
        // With no text, the message is just the bracketed id followed by a space, or empty when
        // there is no id.
        return "";
    }
}
