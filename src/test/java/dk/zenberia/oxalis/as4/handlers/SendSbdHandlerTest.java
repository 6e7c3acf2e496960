/*
 * Sends sample invoices through SendSbdHandler for a registered account and checks the outcome. A
 * valid document is marked sent and lands signed in target/c3-inbox, a receiver unknown to the SMP
 * or to C3 fails with its own code, and a document that fails validation is refused before
 * sending. Each test builds its invoice with invoice, which gives it a new InstanceIdentifier and
 * swaps in the receiver.
 */
package dk.zenberia.oxalis.as4.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.zenberia.oxalis.as4.Example;
import dk.zenberia.oxalis.as4.TestInjector;
import dk.zenberia.oxalis.as4.error.ErrorCodes;
import dk.zenberia.oxalis.as4.persistence.model.Account;
import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.persistence.model.MessageDirection;
import dk.zenberia.oxalis.as4.persistence.model.MessageLog;
import dk.zenberia.oxalis.as4.persistence.model.MessageStatus;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.stream.Collectors;

import network.oxalis.api.model.Direction;

import org.junit.jupiter.api.Test;

class SendSbdHandlerTest {
    private final SendSbdHandler handler = TestInjector.get().getInstance(SendSbdHandler.class);
    /**
     * As a field initialiser this registers the account again for each test instance.
     */
    private final Account account = Example.register(TestInjector.get(), "0184:11111111");

    /**
     * @return the sample invoice to the receiver, under a new InstanceIdentifier
     */
    static String invoice(String document, String receiver) {
        // Only the first InstanceIdentifier is replaced, while every occurrence of >0184:22222222<
        // becomes the receiver; passing 0184:22222222 keeps the default receiver.
        return TestInjector.resource(document)
                .replaceFirst("<InstanceIdentifier>[^<]+<", "<InstanceIdentifier>" + UUID.randomUUID() + "<")
                .replace(">0184:22222222<", ">" + receiver + "<");
    }

    private Message send(String sbd) throws OutboundException {
        return handler.handle(account, sbd, "test", new SBDMessageContext(false, Direction.OUT, false));
    }

    @Test
    void sendsASignedDocumentToC3AndRecordsTheTransmission() throws Exception {
        Message message = send(invoice("/documents/peppol-bis-invoice.xml", "0184:22222222"));

        assertEquals(MessageStatus.SENT, message.getStatus());
        assertEquals(MessageDirection.OUT, message.getDirection());
        assertEquals("iso6523-actorid-upis::0184:22222222", message.getReceiver());
        byte[] received = Files.readAllBytes(Paths.get("target/c3-inbox", message.getTransmissionId() + ".xml"));
        // For receiver 0184:22222222 the delivered container is expected to carry a delegation to
        // CVR 87654321.
        assertTrue(TestInjector.container(received).get("transfer-delegation.xml").contains("Receiver schemeID=\"DK:CVR\">87654321<"));
        assertTrue(TestInjector.logs(message).stream().map(MessageLog::getCode).collect(Collectors.toList())
                .contains(ErrorCodes.C2_AS4_TRANSMISSION_TO_C3_DONE.getErrorCode()));
    }

    @Test
    void aReceiverThatTheSmpOrC3DoesNotKnowFailsWithItsCode() {
        // 44444444 is expected to fail at the SMP lookup and 33333333 at C3; the two error codes
        // tell them apart.
        OutboundException unknownToSmp = assertThrows(OutboundException.class,
                () -> send(invoice("/documents/peppol-bis-invoice.xml", "0184:44444444")));
        assertEquals(ErrorCodes.OUTBOUND_SMP_NOT_FOUND_ERROR.getErrorCode(), unknownToSmp.getErrorCode());

        OutboundException unknownToC3 = assertThrows(OutboundException.class,
                () -> send(invoice("/documents/peppol-bis-invoice.xml", "0184:33333333")));
        assertEquals(ErrorCodes.C3_RECEIVES_DOCUMENT_WITH_RECEIVER_NOT_KNOWN.getErrorCode(), unknownToC3.getErrorCode());
    }

    @Test
    void anInvalidDocumentIsNotSent() {
        // Renaming the COUNTRY_C1 scope type removes the scope the validator requires, so sending
        // stops with the C2 missing-country code.
        String withoutCountry = invoice("/documents/peppol-bis-invoice.xml", "0184:22222222").replace("<Type>COUNTRY_C1</Type>", "<Type>COUNTRY</Type>");

        OutboundValidationException e = assertThrows(OutboundValidationException.class, () -> send(withoutCountry));
        assertEquals(ErrorCodes.SENDER_MISSING_COUNTRY_C1_SCOPE_C2.getErrorCode(), e.getErrorCode());
    }
}
