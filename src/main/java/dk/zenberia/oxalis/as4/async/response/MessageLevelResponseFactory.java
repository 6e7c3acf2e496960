/*
 * Builds the SBD-wrapped Peppol MLR that rejects a stored Message. It splits both participant
 * identifiers into scheme and value, and it loads the message's ERROR-level log entries through
 * JPA. It then writes the header and the ApplicationResponse body through the static append
 * helpers, which MessageLevelResponseConverter also uses. One random UUID serves as both the SBDH
 * instance identifier and the response ID. Each error becomes one LineResponse, so a message
 * without error entries still gets a document-level rejection with no lines.
 */
package dk.zenberia.oxalis.as4.async.response;

import com.google.inject.Inject;
import com.google.inject.Provider;

import dk.zenberia.oxalis.as4.error.ErrorCodes;
import dk.zenberia.oxalis.as4.error.Level;
import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.persistence.model.MessageLog;

import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;

import network.oxalis.vefa.peppol.common.lang.PeppolParsingException;
import network.oxalis.vefa.peppol.common.model.ParticipantIdentifier;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates the Peppol Message Level Response, wrapped in an SBD, that rejects a received message
 * for its ERROR log entries. It goes back from the message's receiver to its sender.
 */
public class MessageLevelResponseFactory {
    /**
     * Package-visible so that MessageLevelResponseConverter reads and writes the same namespaces.
     */
    static final String SBDH_NS = "http://www.unece.org/cefact/namespaces/StandardBusinessDocumentHeader";
    static final String AR_NS = "urn:oasis:names:specification:ubl:schema:xsd:ApplicationResponse-2";
    static final String CAC_NS = "urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2";
    static final String CBC_NS = "urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2";
    private static final String CUSTOMIZATION_ID = "urn:fdc:peppol.eu:poacc:trns:mlr:3";
    private static final String PROFILE_ID = "urn:fdc:peppol.eu:poacc:bis:mlr:3";
    /**
     * Resolves to the ApplicationResponse-2 namespace, then ::ApplicationResponse##, the MLR
     * customization ID and ::2.1.
     */
    private static final String DOCUMENT_ID = AR_NS + "::ApplicationResponse##" + CUSTOMIZATION_ID + "::2.1";

    /**
     * A fresh EntityManager for each query, because the provider is consulted on every call.
     */
    private final Provider<EntityManager> entityManagerProvider;
    private final Provider<DocumentBuilder> documentBuilderProvider;

    @Inject
    public MessageLevelResponseFactory(Provider<EntityManager> entityManagerProvider, Provider<DocumentBuilder> documentBuilderProvider) {
        this.entityManagerProvider = entityManagerProvider;
        this.documentBuilderProvider = documentBuilderProvider;
    }

    public Document createMessageLevelResponse(Message message) throws MessageLevelResponseCreationException {
        try {
            // Both parties are swapped: the response is sent by the original receiver.
            String[] sender = splitParticipant(message.getReceiver());
            // splitParticipant runs first, so a bad participant fails before any query or DOM
            // work.
            String[] receiver = splitParticipant(message.getSender());
            // Ordered by id, so the lines follow the order in which the errors were logged; no
            // error entries means no LineResponse elements.
            List<MessageLog> errors = entityManagerProvider.get()
                    .createQuery("from MessageLog l where l.message = :message and l.level = :level order by l.id", MessageLog.class)
                    .setParameter("message", message)
                    .setParameter("level", Level.ERROR)
                    .getResultList();

            // One UUID identifies the response both in the SBDH and in the document.
            String uuid = UUID.randomUUID().toString();
            // Each call gets its own document from an unscoped builder provider.
            Document document = documentBuilderProvider.get().newDocument();
            Element sbd = (Element) document.appendChild(document.createElementNS(SBDH_NS, "StandardBusinessDocument"));
            Element header = append(sbd, SBDH_NS, "StandardBusinessDocumentHeader", null);
            append(header, SBDH_NS, "HeaderVersion", "1.0");
            appendPartner(header, "Sender", sender);
            appendPartner(header, "Receiver", receiver);
            Element identification = append(header, SBDH_NS, "DocumentIdentification", null);
            append(identification, SBDH_NS, "Standard", AR_NS);
            append(identification, SBDH_NS, "TypeVersion", "2.1");
            append(identification, SBDH_NS, "InstanceIdentifier", uuid);
            append(identification, SBDH_NS, "Type", "ApplicationResponse");
            // An ISO-8601 UTC instant without fractional seconds.
            append(identification, SBDH_NS, "CreationDateAndTime", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
            Element businessScope = append(header, SBDH_NS, "BusinessScope", null);
            appendScope(businessScope, "DOCUMENTID", DOCUMENT_ID, "busdox-docid-qns");
            appendScope(businessScope, "PROCESSID", PROFILE_ID, "cenbii-procid-ubl");
            // COUNTRY_C1 carries no Identifier element, which is why appendScope accepts null.
            appendScope(businessScope, "COUNTRY_C1", "DK", null);

            Element response = appendUblRoot(sbd);
            append(response, CBC_NS, "cbc:CustomizationID", CUSTOMIZATION_ID);
            append(response, CBC_NS, "cbc:ProfileID", PROFILE_ID);
            append(response, CBC_NS, "cbc:ID", uuid);
            append(response, CBC_NS, "cbc:IssueDate", LocalDate.now().toString());
            // Scheme and value split apart: for 0184:11111111, EndpointID is 11111111 with
            // schemeID 0184.
            append(append(response, CAC_NS, "cac:SenderParty", null), CBC_NS, "cbc:EndpointID", sender[1]).setAttribute("schemeID", sender[0]);
            append(append(response, CAC_NS, "cac:ReceiverParty", null), CBC_NS, "cbc:EndpointID", receiver[1]).setAttribute("schemeID", receiver[0]);
            Element documentResponse = append(response, CAC_NS, "cac:DocumentResponse", null);
            // RE rejects the referenced message as a whole; the lines below give the reasons.
            append(append(documentResponse, CAC_NS, "cac:Response", null), CBC_NS, "cbc:ResponseCode", "RE");
            append(append(documentResponse, CAC_NS, "cac:DocumentReference", null), CBC_NS, "cbc:ID", message.getMessageUuid());
            for (MessageLog error : errors) {
                Element lineResponse = append(documentResponse, CAC_NS, "cac:LineResponse", null);
                // LineID carries the error code, not a line number of the original document.
                append(append(lineResponse, CAC_NS, "cac:LineReference", null), CBC_NS, "cbc:LineID", error.getCode());
                Element lineResult = append(lineResponse, CAC_NS, "cac:Response", null);
                append(lineResult, CBC_NS, "cbc:Description", error.getText());
                // SV: a syntax (schema) violation, BV: any other business rule violation.
                append(append(lineResult, CAC_NS, "cac:Status", null), CBC_NS, "cbc:StatusReasonCode", isSchemaError(error) ? "SV" : "BV");
            }
            return document;
        } catch (MessageLevelResponseCreationException e) {
            throw e;
        } catch (Exception e) {
            // Every other failure, a PeppolParsingException from parse included, is reported under
            // the message UUID.
            throw new MessageLevelResponseCreationException(ErrorCodes.MLR_CREATION_ERROR.formatErrorMessage(message.getMessageUuid()), e);
        }
    }

    /**
     * @return the ISO 6523 scheme and the value of a participant such as
     * iso6523-actorid-upis::0184:11111111
     */
    private String[] splitParticipant(String participant) throws PeppolParsingException, MessageLevelResponseCreationException {
        // The identifier is split at the first colon only. 0184:11111111 gives [0184, 11111111];
        // 0184: has an empty value, and an identifier with no colon yields one part, so both are
        // rejected.
        String[] parts = ParticipantIdentifier.parse(participant).getIdentifier().split(":", 2);
        if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
            throw new MessageLevelResponseCreationException(ErrorCodes.MLR_NO_SCHEME_ID_FOUND.formatErrorMessage(participant));
        }
        return parts;
    }

    private boolean isSchemaError(MessageLog log) {
        // Only the two XSD error codes count as schema errors; every other code is reported as a
        // business rule violation.
        return ErrorCodes.RECEIVER_XSD_ERROR.getErrorCode().equals(log.getCode())
                || ErrorCodes.SENDER_XSD_ERROR.getErrorCode().equals(log.getCode());
    }

    private void appendPartner(Element header, String name, String[] participant) {
        // The SBDH identifier joins scheme and value back together, as in 0184:11111111, with the
        // default participant scheme as Authority.
        Element identifier = append(append(header, SBDH_NS, name, null), SBDH_NS, "Identifier", participant[0] + ":" + participant[1]);
        identifier.setAttribute("Authority", ParticipantIdentifier.DEFAULT_SCHEME.getIdentifier());
    }

    private void appendScope(Element businessScope, String type, String value, String identifier) {
        // The children are written in the order Type, InstanceIdentifier, Identifier, and the last
        // one only when given.
        Element scope = append(businessScope, SBDH_NS, "Scope", null);
        append(scope, SBDH_NS, "Type", type);
        append(scope, SBDH_NS, "InstanceIdentifier", value);
        if (identifier != null) {
            append(scope, SBDH_NS, "Identifier", identifier);
        }
    }

    /**
     * An ApplicationResponse root under the SBD, declaring the cac and cbc prefixes once.
     */
    static Element appendUblRoot(Element sbd) {
        Element root = append(sbd, AR_NS, "ApplicationResponse", null);
        // Namespace declarations must be set in the XMLNS attribute namespace for DOM to treat
        // them as declarations.
        root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:cac", CAC_NS);
        root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:cbc", CBC_NS);
        return root;
    }

    /**
     * Appends a new element, with the text when it is not null, and returns it.
     */
    static Element append(Element parent, String namespace, String qualifiedName, String text) {
        // The element is created in the parent's owner document, so parent must belong to a
        // Document. A null text leaves it empty; the result is the appended element itself, ready
        // for chaining.
        Element element = parent.getOwnerDocument().createElementNS(namespace, qualifiedName);
        if (text != null) {
            element.setTextContent(text);
        }
        return (Element) parent.appendChild(element);
    }
}
