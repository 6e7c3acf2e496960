/*
 * Tests SignatureValidator on documents signed by DocumentSender. A document signed for 12345678
 * passes, also when nested twice, while a changed document, a delegation naming another receiver
 * at any level, or a missing signature when one is required each produce a single error code. A
 * signature scope that does not decode to a container raises ValidationException instead of an
 * error entry. When eDelivery mode is off, no signature check is made.
 */
package dk.zenberia.oxalis.as4.validation.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.inject.Injector;
import com.typesafe.config.ConfigFactory;

import dk.zenberia.oxalis.as4.TestInjector;
import dk.zenberia.oxalis.as4.error.ErrorCodes;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationMessage;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.mode.Mode;
import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.persistence.model.MessageContent;
import dk.zenberia.oxalis.as4.util.DocumentSender;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;
import dk.zenberia.oxalis.as4.validation.ValidationException;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;

import network.oxalis.api.model.Direction;

import org.junit.jupiter.api.Test;

class SignatureValidatorTest {
    /**
     * Inbound context with the third flag set, which the missing-signature test shows makes a
     * signature mandatory.
     */
    private static final SBDMessageContext RECEIVED = new SBDMessageContext(false, Direction.IN, true);
    private final Injector injector = TestInjector.get();
    private final SignatureValidator validator = injector.getInstance(SignatureValidator.class);
    private final DocumentSender documentSender = injector.getInstance(DocumentSender.class);
    private final String sbd = TestInjector.resource("/documents/peppol-bis-invoice.xml");

    private byte[] sign(byte[] document, String receiverCvr) throws Exception {
        // Signs as a first outbound signature with no previous content, so the result has a single
        // level.
        return documentSender.signMessage(document, null, receiverCvr, new SBDMessageContext(false, Direction.OUT, false));
    }

    private static Message message(byte[] content) {
        Message message = new Message();
        // Only the uuid and content are set; the validator is given nothing else about the
        // message.
        message.setMessageUuid("signature-test");
        message.setMessageContent(new MessageContent(content));
        return message;
    }

    private static List<String> errorCodes(ValidationResult result) {
        return result.getErrors().stream().map(ValidationMessage::getCode).collect(Collectors.toList());
    }

    @Test
    void aDocumentSignedForThisAccessPointIsValid() throws Exception {
        ValidationResult result = validator.validate(message(sign(sbd.getBytes(StandardCharsets.UTF_8), "12345678")), RECEIVED);

        assertFalse(result.hasErrors(), result.toString());
    }

    @Test
    void aDocumentSignedTwiceIsValidAtBothLevels() throws Exception {
        byte[] signed = sign(sbd.getBytes(StandardCharsets.UTF_8), "12345678");
        // Re-signing nests the first signed document as the original, so there are levels 0 and 1.
        byte[] resigned = documentSender.signMessage(signed, signed, "12345678", RECEIVED);

        assertFalse(validator.validate(message(resigned), RECEIVED).hasErrors());
        // The same check fails at level 1 once the nested signature names another receiver.
        byte[] signedForOther = sign(sbd.getBytes(StandardCharsets.UTF_8), "87654321");
        byte[] nestedForOther = documentSender.signMessage(signedForOther, signedForOther, "12345678", RECEIVED);
        ValidationResult result = validator.validate(message(nestedForOther), RECEIVED);
        assertEquals(List.of(ErrorCodes.RECEIVER_EDELIVERY_TRANSFER_DELEGATION_INVALID_RECEIVER_CVR.getErrorCode()), errorCodes(result));
        // The error ends with its level, and level 1 is the nested signature.
        assertEquals(true, result.getErrors().get(0).getMessage().endsWith("at level 1"), result.toString());
    }

    @Test
    void aChangedDocumentOrAnotherReceiverIsInvalid() throws Exception {
        String signed = new String(sign(sbd.getBytes(StandardCharsets.UTF_8), "12345678"), StandardCharsets.UTF_8);
        // Appending 9 to the first ID changes the SBD after signing, so it no longer matches the
        // signed copy in the container.
        String changed = signed.replaceFirst("</cbc:ID>", "9</cbc:ID>");
        assertEquals(List.of(ErrorCodes.RECEIVER_EDELIVERY_SBD_DOES_NOT_MATCH_ASIC.getErrorCode()),
                errorCodes(validator.validate(message(changed.getBytes(StandardCharsets.UTF_8)), RECEIVED)));

        byte[] forOther = sign(sbd.getBytes(StandardCharsets.UTF_8), "87654321");
        // A delegation to 87654321 fails because the validator accepts only 12345678 as receiver.
        assertEquals(List.of(ErrorCodes.RECEIVER_EDELIVERY_TRANSFER_DELEGATION_INVALID_RECEIVER_CVR.getErrorCode()),
                errorCodes(validator.validate(message(forOther), RECEIVED)));
    }

    @Test
    void aMissingSignatureFailsOnlyWhenRequired() throws Exception {
        byte[] unsigned = sbd.getBytes(StandardCharsets.UTF_8);
        assertEquals(List.of(ErrorCodes.SENDER_EDELIVERY_SIGNATURE_MISSING.getErrorCode()),
                errorCodes(validator.validate(message(unsigned), new SBDMessageContext(false, Direction.OUT, true))));
        // Without the required flag, an unsigned document produces no error.
        assertFalse(validator.validate(message(unsigned), new SBDMessageContext(false, Direction.OUT, false)).hasErrors());
    }

    @Test
    void aSignatureScopeThatIsNotABase64ContainerFailsAsValidationException() throws Exception {
        String signed = new String(sign(sbd.getBytes(StandardCharsets.UTF_8), "12345678"), StandardCharsets.UTF_8);
        // The greedy (?s).* match captures the text of the last InstanceIdentifier that closes a
        // Scope, the Base64 container of the signature scope.
        String container = signed.replaceFirst("(?s).*<InstanceIdentifier>([^<]*)</InstanceIdentifier></Scope>.*", "$1");
        // Two bad forms: a newline inserted after 40 characters, and valid Base64 of bytes that
        // are not a container; both must throw.
        for (String text : List.of(container.substring(0, 40) + "\n" + container.substring(40),
                Base64.getEncoder().encodeToString("not a container".getBytes(StandardCharsets.UTF_8)))) {
            byte[] content = signed.replace(container, text).getBytes(StandardCharsets.UTF_8);
            assertThrows(ValidationException.class, () -> validator.validate(message(content), RECEIVED));
        }
    }

    @Test
    void outsideEdeliveryModeTheSignatureIsNotChecked() throws Exception {
        // Built by hand so that Mode can be parsed from a string turning eDelivery off; this path
        // runs with the first two dependencies null.
        SignatureValidator withModeOff = new SignatureValidatorImpl(null, null, injector.getProvider(DocumentBuilder.class),
                new Mode(ConfigFactory.parseString("nemhandel.edelivery.enabled = false")), injector.getInstance(X509Certificate.class));

        // An unsigned document passes even with the context that otherwise requires a signature.
        assertFalse(withModeOff.validate(message(sbd.getBytes(StandardCharsets.UTF_8)), RECEIVED).hasErrors());
    }
}
