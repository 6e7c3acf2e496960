/*
 * Exercises the inbound asynchronous path end to end: a standard business document is stored by
 * Example.receive, handled by Example.process under its message uuid, and the row is then reloaded
 * to check its status and stored content. The shared entity manager is cleared before each reload
 * so that find reads what processing wrote rather than an instance already cached in this
 * persistence context. Outbound responses are looked up by uuid, and their delivered copy is read
 * from target/c3-inbox under the transmission id.
 */
package dk.zenberia.oxalis.as4.async;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Injector;

import dk.zenberia.oxalis.as4.Example;
import dk.zenberia.oxalis.as4.TestInjector;
import dk.zenberia.oxalis.as4.async.response.MessageLevelResponseFactory;
import dk.zenberia.oxalis.as4.handlers.SendSbdHandler;
import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.persistence.model.MessageStatus;
import dk.zenberia.oxalis.as4.util.DocumentUtil;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;
import dk.zenberia.oxalis.as4.util.TxUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;

import javax.persistence.EntityManager;

import network.oxalis.api.model.Direction;

import org.junit.jupiter.api.Test;

class AsyncProcessingRunnableTest {
    private final Injector injector = TestInjector.get();
    private final EntityManager em = injector.getInstance(EntityManager.class);

    /**
     * Receive must come before process, because process looks the message up by the uuid that
     * receive assigned; the row is then loaded fresh so assertions see the status set during
     * processing.
     */
    private Message receiveAndProcess(String sbd) throws Exception {
        Message message = Example.receive(injector, sbd.getBytes(StandardCharsets.UTF_8));
        Example.process(injector, message.getMessageUuid());
        // Without clearing, find would return the instance already held in this persistence
        // context and could miss the changes made by processing.
        em.clear();
        return em.find(Message.class, message.getId());
    }

    private Message outMessage(String messageUuid) {
        // getSingleResult throws when no row or more than one row has the uuid, so each caller
        // expects exactly one match.
        return em.createQuery("from Message m where m.messageUuid = :uuid", Message.class).setParameter("uuid", messageUuid).getSingleResult();
    }

    @Test
    void aValidDocumentIsReceivedAndSignedAgainForTheReceiver() throws Exception {
        Message message = receiveAndProcess(TestInjector.resource("/documents/peppol-bis-invoice.xml"));

        assertEquals(MessageStatus.RECEIVED, message.getStatus());
        // The stored content is a container whose delegation now names 22222222 as receiver, while
        // the nested original still carries the first delegation naming 12345678.
        Map<String, String> container = TestInjector.container(message.getMessageContent().getData());
        assertTrue(container.get("transfer-delegation.xml").contains("Receiver schemeID=\"DK:CVR\">22222222<"));
        assertTrue(TestInjector.container(container.get("original-standard-business-document.xml").getBytes(StandardCharsets.UTF_8))
                .get("transfer-delegation.xml").contains("Receiver schemeID=\"DK:CVR\">12345678<"));
    }

    @Test
    void anInvalidDocumentIsAnsweredWithAnOioublApplicationResponse() throws Exception {
        // Changing the profile id makes the document invalid, which sends processing down the
        // error path and produces an outbound message level response.
        String invalid = TestInjector.resource("/documents/oioubl-invoice.xml").replace("profile5:ver2.0", "profile99:ver2.0");
        Message message = receiveAndProcess(invalid);

        assertEquals(MessageStatus.ERROR, message.getStatus());
        Message response = outMessage(message.getMessageLevelResponseUuid());
        assertEquals(MessageStatus.SENT, response.getStatus());
        assertEquals("iso6523-actorid-upis::0184:11111111", response.getReceiver());
        // The delivered response is read from the file named by its transmission id plus .xml
        // under target/c3-inbox.
        String atC3 = Files.readString(Paths.get("target/c3-inbox", response.getTransmissionId() + ".xml"));
        assertTrue(atC3.contains("ApplicationResponse##OIOUBL-2.02::2.0"));
    }

    @Test
    void aReceivedRejectionMarksTheOriginalMessageAsError() throws Exception {
        // A fresh InstanceIdentifier gives the sent invoice an identifier that no other run
        // reuses.
        String invoice = TestInjector.resource("/documents/peppol-bis-invoice.xml").replaceFirst("<InstanceIdentifier>[^<]+<", "<InstanceIdentifier>" + UUID.randomUUID() + "<");
        Message original = injector.getInstance(SendSbdHandler.class).handle(Example.register(injector, "0184:11111111"), invoice, "test",
                new SBDMessageContext(false, Direction.OUT, false));
        // The rejection is built from the sent original, so receiving it should resolve back to
        // that original by its uuid.
        byte[] rejection = DocumentUtil.toByteArray(injector.getInstance(MessageLevelResponseFactory.class).createMessageLevelResponse(original));

        Message response = receiveAndProcess(new String(rejection, StandardCharsets.UTF_8));

        assertEquals(MessageStatus.RECEIVED, response.getStatus());
        assertEquals(MessageStatus.ERROR, outMessage(original.getMessageUuid()).getStatus());
    }

    @Test
    void aFailureMarksTheMessageAsErrorWithItsStackTrace() throws Exception {
        Message message = Example.receive(injector, TestInjector.resource("/documents/peppol-bis-invoice.xml").getBytes(StandardCharsets.UTF_8));
        // Corrupting the stored bytes in their own transaction makes the later processing fail
        // with a ValidationException, whose stack trace must be kept on the row.
        TxUtil.doInTx(injector.getProvider(EntityManager.class), e -> e.find(Message.class, message.getId()).getMessageContent().setData("<broken".getBytes(StandardCharsets.UTF_8)));
        Example.process(injector, message.getMessageUuid());
        // An unknown uuid is only logged.
        Example.process(injector, UUID.randomUUID().toString());

        em.clear();
        Message failed = em.find(Message.class, message.getId());
        assertEquals(MessageStatus.ERROR, failed.getStatus());
        // The stack trace is also passed as the failure message, so a mismatch shows what actually
        // went wrong.
        assertTrue(failed.getStacktrace().contains("ValidationException"), failed.getStacktrace());
    }
}
