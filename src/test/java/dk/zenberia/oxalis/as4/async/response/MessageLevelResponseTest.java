/*
 * Checks that a message level response is built for an inbound message from the errors logged
 * against it, that it converts to an OIOUBL ApplicationResponse, and that both documents pass the
 * validator used for outbound documents. A test message is persisted together with its logs in one
 * transaction before the factory reads them. Values are pulled out with XPath using the factory's
 * own namespace constants, so the lookups follow any change to those URIs. A sender identifier
 * without a scheme part is refused with its own error code.
 */
package dk.zenberia.oxalis.as4.async.response;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Injector;

import dk.zenberia.oxalis.as4.TestInjector;
import dk.zenberia.oxalis.as4.error.ErrorCodes;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.persistence.model.MessageContent;
import dk.zenberia.oxalis.as4.persistence.model.MessageDirection;
import dk.zenberia.oxalis.as4.persistence.model.NemhandelLog;
import dk.zenberia.oxalis.as4.util.DocumentUtil;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;
import dk.zenberia.oxalis.as4.util.TxUtil;
import dk.zenberia.oxalis.as4.validation.MessageValidator;
import dk.zenberia.oxalis.as4.validation.ValidationType;

import java.util.UUID;

import javax.persistence.EntityManager;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import network.oxalis.api.model.Direction;

import org.apache.cxf.helpers.MapNamespaceContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class MessageLevelResponseTest {
    /**
     * Prefix shared by the header lookups; each expression appends the element it wants.
     */
    private static final String HEADER = "/sbd:StandardBusinessDocument/sbd:StandardBusinessDocumentHeader/";
    private static Injector injector;

    @BeforeAll
    static void startInjector() {
        injector = TestInjector.get();
    }

    @Test
    void rejectsMessageForItsErrorsAndConvertsToOioubl() throws Exception {
        Message message = message("iso6523-actorid-upis::0184:11111111");
        // The message and both logs are persisted together so the factory sees them; only the
        // error log is expected to become a line response, as the count of one below shows.
        TxUtil.doInTx(injector.getProvider(EntityManager.class), em -> {
            em.persist(message);
            NemhandelLog.createMessageLog(em, message, ErrorCodes.C3_SCHEMATRON_VALIDATION_INIT);
            NemhandelLog.createMessageLog(em, message, ErrorCodes.RECEIVER_SCHMTRN_ERROR, "[BR-01] An Invoice shall have a Specification identifier.");
        });

        Document mlr = injector.getInstance(MessageLevelResponseFactory.class).createMessageLevelResponse(message);
        // Sender and receiver swap, so the response goes from the original receiver back to the
        // original sender, with the iso6523 prefix stripped.
        assertEquals("0184:22222222", value(mlr, HEADER + "sbd:Sender/sbd:Identifier"));
        assertEquals("0184:11111111", value(mlr, HEADER + "sbd:Receiver/sbd:Identifier"));
        assertEquals("11111111", value(mlr, "//cac:ReceiverParty/cbc:EndpointID[@schemeID='0184']"));
        assertEquals(message.getMessageUuid(), value(mlr, "//cac:DocumentReference/cbc:ID"));
        assertEquals("1", value(mlr, "count(//cac:LineResponse)"));
        // The line response references the logged error by its code, not by a document line
        // number.
        assertEquals(ErrorCodes.RECEIVER_SCHMTRN_ERROR.getErrorCode(), value(mlr, "//cac:LineResponse/cac:LineReference/cbc:LineID"));
        assertValid(mlr);

        Document applicationResponse = injector.getInstance(MessageLevelResponseConverter.class).convert(mlr);
        assertEquals(value(mlr, HEADER + "sbd:DocumentIdentification/sbd:InstanceIdentifier"),
                value(applicationResponse, HEADER + "sbd:DocumentIdentification/sbd:InstanceIdentifier"));
        assertEquals("OIOUBL-2.02", value(applicationResponse, "//cbc:CustomizationID"));
        // After conversion the sender endpoint uses the DK:CVR scheme with a DK prefix on the
        // number.
        assertEquals("DK22222222", value(applicationResponse, "//cac:SenderParty/cbc:EndpointID[@schemeID='DK:CVR']"));
        assertValid(applicationResponse);
    }

    @Test
    void participantWithoutSchemeIsRefused() {
        // No scheme sits between the prefix and the number, so the factory cannot split the
        // identifier and throws.
        Message message = message("iso6523-actorid-upis::11111111");
        MessageLevelResponseCreationException e = assertThrows(MessageLevelResponseCreationException.class,
                () -> injector.getInstance(MessageLevelResponseFactory.class).createMessageLevelResponse(message));
        assertTrue(e.getMessage().startsWith(ErrorCodes.MLR_NO_SCHEME_ID_FOUND.getErrorCode()), e.getMessage());
    }

    private static Message message(String sender) {
        Message message = new Message();
        message.setMessageUuid(UUID.randomUUID().toString());
        message.setDirection(MessageDirection.IN);
        message.setSender(sender);
        message.setReceiver("iso6523-actorid-upis::0184:22222222");
        // Empty content is enough here, because every assertion depends only on the message fields
        // and the logs.
        message.setMessageContent(new MessageContent(new byte[0]));
        return message;
    }

    /**
     * Wraps the document in an outbound message whose document type comes from the DOCUMENTID
     * scope, then runs every validation stage and fails with the full result if any error is
     * found.
     */
    private static void assertValid(Document sbd) throws Exception {
        Message message = new Message();
        message.setMessageUuid(UUID.randomUUID().toString());
        message.setDirection(MessageDirection.OUT);
        // Prefixing busdox-docid-qns:: builds the document type id in the same form the validator
        // tests use.
        message.setDocumentTypeId("busdox-docid-qns::" + value(sbd, HEADER + "sbd:BusinessScope/sbd:Scope[sbd:Type='DOCUMENTID']/sbd:InstanceIdentifier"));
        message.setMessageContent(new MessageContent(DocumentUtil.toByteArray(sbd)));
        ValidationResult result = injector.getInstance(MessageValidator.class)
                .validate(message, ValidationType.ALL, new SBDMessageContext(true, Direction.OUT, true)).t2;
        assertFalse(result.hasErrors(), result::toString);
    }

    /**
     * Builds a fresh namespace context for each call; evaluate returns the string value of the
     * first match or an empty string when nothing matches, and count() comes back as text such as
     * 1.
     */
    private static String value(Document document, String expression) throws Exception {
        MapNamespaceContext ns = new MapNamespaceContext();
        ns.addNamespace("sbd", MessageLevelResponseFactory.SBDH_NS);
        ns.addNamespace("cac", MessageLevelResponseFactory.CAC_NS);
        ns.addNamespace("cbc", MessageLevelResponseFactory.CBC_NS);
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(ns);
        return xpath.evaluate(expression, document);
    }
}
