package dk.zenberia.oxalis.as4.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.zenberia.oxalis.as4.TestInjector;
import dk.zenberia.oxalis.as4.error.ErrorCodes;
import dk.zenberia.oxalis.as4.handlers.OutboundException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import network.oxalis.api.model.Direction;

import org.junit.jupiter.api.Test;

class SignMessageTest {
    private static final Pattern SIGNATURE_SCOPE = Pattern.compile(
            "<Type>NEMHANDEL_EDELIVERY_SIGNATURE</Type><InstanceIdentifier>([^<]+)</InstanceIdentifier>");
    private final DocumentSender documentSender = TestInjector.get().getInstance(DocumentSender.class);
    private final byte[] sbd = TestInjector.resource("/documents/peppol-bis-invoice.xml").getBytes(StandardCharsets.UTF_8);

    /**
     * @return the files of the one signature container in the SBD, by name
     */
    static Map<String, String> container(byte[] signedSbd) throws Exception {
        Matcher matcher = SIGNATURE_SCOPE.matcher(new String(signedSbd, StandardCharsets.UTF_8));
        assertTrue(matcher.find());
        Map<String, String> files = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(matcher.group(1))))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                files.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertTrue(!matcher.find(), "one signature scope only");
        return files;
    }

    @Test
    void signsTheSbdWithATransferDelegationFromThisAccessPointToTheReceiver() throws Exception {
        byte[] signed = documentSender.signMessage(sbd, null, "87654321", new SBDMessageContext(false, Direction.OUT, false));

        Map<String, String> files = container(signed);
        assertTrue(files.containsKey("standard-business-document.xml"));
        assertTrue(!files.containsKey("original-standard-business-document.xml"));
        String delegation = files.get("transfer-delegation.xml");
        assertTrue(delegation.contains("Sender schemeID=\"DK:CVR\">12345678</"), delegation);
        assertTrue(delegation.contains("Receiver schemeID=\"DK:CVR\">87654321</"), delegation);
    }

    @Test
    void signingASignedSbdAgainReplacesItsSignatureAndKeepsTheOriginal() throws Exception {
        byte[] signed = documentSender.signMessage(sbd, null, "87654321", new SBDMessageContext(false, Direction.OUT, false));
        byte[] resigned = documentSender.signMessage(signed, signed, "11111111", new SBDMessageContext(false, Direction.IN, true));

        Map<String, String> files = container(resigned);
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
