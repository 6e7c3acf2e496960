/*
 * Checks DocumentSender.signMessage, which turns a standard business document into a signed
 * container holding the document and a transfer delegation naming 12345678 as sender and the given
 * CVR as receiver. When previous signed content is passed, that content is kept as
 * original-standard-business-document.xml and the new document no longer carries the earlier
 * signature scope. A blank receiver is rejected with the outbound error code.
 */
package dk.zenberia.oxalis.as4.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.zenberia.oxalis.as4.TestInjector;
import dk.zenberia.oxalis.as4.error.ErrorCodes;
import dk.zenberia.oxalis.as4.handlers.OutboundException;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import network.oxalis.api.model.Direction;

import org.junit.jupiter.api.Test;

class SignMessageTest {
    private final DocumentSender documentSender = TestInjector.get().getInstance(DocumentSender.class);
    private final byte[] sbd = TestInjector.resource("/documents/peppol-bis-invoice.xml").getBytes(StandardCharsets.UTF_8);

    @Test
    void signsTheSbdWithATransferDelegationFromThisAccessPointToTheReceiver() throws Exception {
        // No previous signed content is passed, so the container has no original entry.
        byte[] signed = documentSender.signMessage(sbd, null, "87654321", new SBDMessageContext(false, Direction.OUT, false));

        Map<String, String> files = TestInjector.container(signed);
        assertTrue(files.containsKey("standard-business-document.xml"));
        assertTrue(!files.containsKey("original-standard-business-document.xml"));
        String delegation = files.get("transfer-delegation.xml");
        assertTrue(delegation.contains("Sender schemeID=\"DK:CVR\">12345678</"), delegation);
        assertTrue(delegation.contains("Receiver schemeID=\"DK:CVR\">87654321</"), delegation);
    }

    @Test
    void signingASignedSbdAgainReplacesItsSignatureAndKeepsTheOriginal() throws Exception {
        byte[] signed = documentSender.signMessage(sbd, null, "87654321", new SBDMessageContext(false, Direction.OUT, false));
        // The signed bytes are passed both as the document and as the previous signed content,
        // producing a second level.
        byte[] resigned = documentSender.signMessage(signed, signed, "11111111", new SBDMessageContext(false, Direction.IN, true));

        Map<String, String> files = TestInjector.container(resigned);
        // The earlier signature scope survives only in the kept original.
        assertTrue(files.get("original-standard-business-document.xml").contains("NEMHANDEL_EDELIVERY_SIGNATURE"));
        assertTrue(!files.get("standard-business-document.xml").contains("NEMHANDEL_EDELIVERY_SIGNATURE"));
    }

    @Test
    void aBlankReceiverIsAnOutboundException() {
        OutboundException e = assertThrows(OutboundException.class,
                () -> documentSender.signMessage(sbd, null, " ", new SBDMessageContext(false, Direction.OUT, false)));
        assertEquals(ErrorCodes.OUTBOUND_EXCEPTION.getErrorCode(), e.getErrorCode());
    }
}
