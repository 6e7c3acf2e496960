/*
 * Runs the full MessageValidator pipeline on sample OIOUBL and Peppol invoices, using an injector
 * started with OXALIS_HOME set to stubs and one document type marked outdated. Each case wraps XML
 * in a message with a document type and direction through validate, then checks the result's error
 * and warning codes, which use sender codes for OUT and receiver codes for IN, and the codes
 * logged along the way. A version gate reads only the document type, schema errors keep schematron
 * from running, and schematron failures are told apart from warnings. The setup also records which
 * schematron stylesheets were compiled before any test ran.
 */
package dk.zenberia.oxalis.as4.validation;

import com.google.common.cache.LoadingCache;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.typesafe.config.ConfigFactory;

import dk.zenberia.oxalis.as4.error.ErrorCodes;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationMessage;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.persistence.model.MessageContent;
import dk.zenberia.oxalis.as4.persistence.model.MessageDirection;
import dk.zenberia.oxalis.as4.persistence.model.MessageLog;
import dk.zenberia.oxalis.as4.util.DataPairs;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;
import dk.zenberia.oxalis.as4.validation.schematron.XSLTCache;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.transform.Templates;

import network.oxalis.api.model.Direction;
import network.oxalis.commons.guice.GuiceModuleLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MessageValidatorTest {
    private static final String OIOUBL_INVOICE = "urn:oasis:names:specification:ubl:schema:xsd:Invoice-2::Invoice##OIOUBL-2.02::2.0";
    private static final String PEPPOL_INVOICE = "urn:oasis:names:specification:ubl:schema:xsd:Invoice-2::Invoice##urn:cen.eu:en16931:2017#compliant#urn:fdc:peppol.eu:2017:poacc:billing:3.0::2.1";
    private static final String OIOUBL_APPLICATION_RESPONSE = "urn:oasis:names:specification:ubl:schema:xsd:ApplicationResponse-2::ApplicationResponse##OIOUBL-2.02::2.0";
    /**
     * Config key marking the OIOUBL ApplicationResponse type as outdated; with the Message suffix
     * it holds the text that the gate appends to its error.
     */
    private static final String OUTDATED = "nemhandel.documentTypes.oioubl-application-response.outdated";
    private static MessageValidator validator;
    /**
     * Stylesheet cache keys captured right after start-up, before any validation could load more.
     */
    private static Set<String> preloaded;
    private static String oioubl;
    private static String peppol;

    @BeforeAll
    static void startInjector() throws Exception {
        // Set before the injector starts so configuration is read from the stubs directory.
        System.setProperty("OXALIS_HOME", "stubs");
        // One type is marked outdated for the version gate; system properties win over the files.
        System.setProperty(OUTDATED, "true");
        System.setProperty(OUTDATED + "Message", "Send OIOUBL 2.1");
        // Typesafe Config caches system properties, so invalidating makes the new values visible
        // to the loader; invalidating again in finally keeps the temporary values from reaching
        // anything loaded later.
        ConfigFactory.invalidateCaches();
        Injector injector;
        try {
            injector = GuiceModuleLoader.initiate();
        } finally {
            System.clearProperty(OUTDATED);
            System.clearProperty(OUTDATED + "Message");
            ConfigFactory.invalidateCaches();
        }
        // The cache is bound under the XSLTCache qualifier; copying its key view into a HashSet
        // freezes the start-up contents.
        preloaded = new HashSet<>(injector.getInstance(Key.get(new TypeLiteral<LoadingCache<String, Templates>>() {
        }, XSLTCache.class)).asMap().keySet());
        validator = injector.getInstance(MessageValidator.class);
        oioubl = read("oioubl-invoice.xml");
        peppol = read("peppol-bis-invoice.xml");
    }

    @Test
    void validDocumentsPassAllStages() throws Exception {
        // Each pair is the XML and the document type it is validated as.
        for (String[] document : new String[][] {{oioubl, OIOUBL_INVOICE}, {peppol, PEPPOL_INVOICE}}) {
            DataPairs.Tuple2<List<MessageLog>, ValidationResult> validation = validate(document[0], document[1], MessageDirection.OUT);
            assertFalse(validation.t2.hasErrors(), validation.t2.toString());
            // A clean run must still have reached and finished the signature stage.
            assertTrue(logCodes(validation.t1).contains(ErrorCodes.C2_SIGNATURE_VALIDATION_DONE.getErrorCode()));
        }
    }

    @Test
    void schematronStylesheetsFlaggedForPreloadAreCompiledAtStart() {
        assertTrue(preloaded.contains("external/schematron/oioubl/1.14.2/xslt/OIOUBL_Invoice_Schematron.xslt"), preloaded.toString());
        assertFalse(preloaded.contains("external/schematron/openpeppol/2025.5/xslt/CEN-EN16931-UBL.xslt"));
    }

    @Test
    void schemaErrorsAreAllCollectedWithTheirDirectionsCodeAndSkipSchematron() throws Exception {
        // Two schema faults are injected, an unknown element before UUID and a non-numeric
        // quantity, so at least two errors show that all faults are collected rather than only the
        // first.
        String invalid = oioubl.replace("<cbc:UUID>", "<cbc:Foo/><cbc:UUID>").replace("unitCode=\"EA\">1<", "unitCode=\"EA\">one<");
        DataPairs.Tuple2<List<MessageLog>, ValidationResult> outbound = validate(invalid, OIOUBL_INVOICE, MessageDirection.OUT);
        assertTrue(outbound.t2.getErrors().size() >= 2, outbound.t2.toString());
        assertEquals(Set.of(ErrorCodes.SENDER_XSD_ERROR.getErrorCode()), codes(outbound.t2.getErrors()));
        // Locations take the form line:column with both parts positive, for example 12:7.
        assertTrue(outbound.t2.getErrors().get(0).getLocation().matches("[1-9]\\d*:[1-9]\\d*"), outbound.t2.getErrors().get(0).getLocation());
        // The absence of the schematron init log shows that schematron was skipped after the
        // schema errors.
        assertFalse(logCodes(outbound.t1).contains(ErrorCodes.C2_SCHEMATRON_VALIDATION_INIT.getErrorCode()));

        // The same content when received gives the receiver's XSD code instead.
        ValidationResult inbound = validate(invalid, OIOUBL_INVOICE, MessageDirection.IN).t2;
        assertEquals(Set.of(ErrorCodes.RECEIVER_XSD_ERROR.getErrorCode()), codes(inbound.getErrors()));
    }

    @Test
    void brokenSchematronRulesFailWithTheirDirectionsCode() throws Exception {
        // A Peppol assert sent, an OIOUBL report received
        ValidationResult peppolResult = validate(peppol.replace("<cbc:BuyerReference>REF1</cbc:BuyerReference>", ""), PEPPOL_INVOICE, MessageDirection.OUT).t2;
        // Removing the buyer reference breaks a Peppol rule; the error text carries the rule id in
        // brackets and its location names the Invoice element.
        assertEquals(Set.of(ErrorCodes.SENDER_SCHMTRN_ERROR.getErrorCode()), codes(peppolResult.getErrors()));
        assertTrue(peppolResult.getErrors().get(0).getMessage().contains("[PEPPOL-EN16931-R003] A buyer reference"), peppolResult.toString());
        assertTrue(peppolResult.getErrors().get(0).getLocation().contains("Invoice"));

        // A bad profile id breaks an OIOUBL rule, checked here on a received document.
        ValidationResult oioublResult = validate(oioubl.replace("profile5:ver2.0</cbc:ProfileID>", "profileX</cbc:ProfileID>"), OIOUBL_INVOICE, MessageDirection.IN).t2;
        assertEquals(Set.of(ErrorCodes.RECEIVER_SCHMTRN_ERROR.getErrorCode()), codes(oioublResult.getErrors()));
        assertTrue(oioublResult.getErrors().get(0).getMessage().contains("[F-LIB302]"), oioublResult.toString());
    }

    @Test
    void schematronWarningsDoNotFailTheDocument() throws Exception {
        // Peppol flags its warnings; OIOUBL starts their text with [W-
        ValidationResult peppolResult = validate(peppol.replace("<cbc:ID>1002</cbc:ID>", "<cbc:ID>1002</cbc:ID><cbc:CopyIndicator>false</cbc:CopyIndicator>"), PEPPOL_INVOICE, MessageDirection.OUT).t2;
        // Changing the scheme agency on the profile id triggers an OIOUBL warning rather than an
        // error.
        ValidationResult oioublResult = validate(oioubl.replace("schemeAgencyID=\"320\" schemeID=\"urn:oioubl:id:profileid-1.2\"", "schemeAgencyID=\"9\" schemeID=\"urn:oioubl:id:profileid-1.2\""), OIOUBL_INVOICE, MessageDirection.OUT).t2;
        // Both kinds of warning map to the same sender warning code and leave hasErrors false.
        for (ValidationResult result : List.of(peppolResult, oioublResult)) {
            assertFalse(result.hasErrors(), result.toString());
            assertEquals(Set.of(ErrorCodes.SENDER_SCHMTRN_WARNING.getErrorCode()), codes(result.getWarnings()));
        }
    }

    @Test
    void missingCountryScopeFailsWithTheC2OrC3Code() throws Exception {
        // Dropping the whole COUNTRY_C1 scope gives a code naming C2 when sending and C3 when
        // receiving.
        String noCountry = peppol.replace("<Scope><Type>COUNTRY_C1</Type><InstanceIdentifier>DK</InstanceIdentifier></Scope>", "");
        assertEquals(Set.of(ErrorCodes.SENDER_MISSING_COUNTRY_C1_SCOPE_C2.getErrorCode()), codes(validate(noCountry, PEPPOL_INVOICE, MessageDirection.OUT).t2.getErrors()));
        assertEquals(Set.of(ErrorCodes.SENDER_MISSING_COUNTRY_C1_SCOPE_C3.getErrorCode()), codes(validate(noCountry, PEPPOL_INVOICE, MessageDirection.IN).t2.getErrors()));
    }

    @Test
    void unknownDocumentTypeRaisesValidationException() {
        // An unregistered customization version; the validator throws instead of returning a
        // result.
        String unknown = OIOUBL_INVOICE.replace("OIOUBL-2.02", "OIOUBL-9");
        assertThrows(ValidationException.class, () -> validate(oioubl.replace(OIOUBL_INVOICE, unknown), unknown, MessageDirection.OUT));
    }

    @Test
    void outdatedDocumentTypeIsRefusedForC2Only() throws Exception {
        // The gate reads only the message's document type, before the content is parsed.
        ValidationResult sent = validate(oioubl, OIOUBL_APPLICATION_RESPONSE, MessageDirection.OUT).t2;
        // Only the outdated-version code appears, and the configured message text ends the error.
        assertEquals(Set.of(ErrorCodes.VERSION_VALIDATION_MANDATORY_VERSION_OUTDATED.getErrorCode()), codes(sent.getErrors()));
        assertTrue(sent.getErrors().get(0).getMessage().endsWith("Send OIOUBL 2.1"));
        // Received messages of the outdated type pass the gate.
        assertFalse(validate(oioubl, OIOUBL_APPLICATION_RESPONSE, MessageDirection.IN).t2.hasErrors());
    }

    /**
     * Builds a message with a fresh uuid, maps MessageDirection to the oxalis Direction for the
     * context, and runs every validation type; t1 holds the logs written and t2 the result.
     */
    private static DataPairs.Tuple2<List<MessageLog>, ValidationResult> validate(String xml, String documentType, MessageDirection direction) throws ValidationException {
        Message message = new Message();
        message.setMessageUuid(UUID.randomUUID().toString());
        message.setDirection(direction);
        message.setMessageContent(new MessageContent(xml.getBytes(StandardCharsets.UTF_8)));
        message.setDocumentTypeId("busdox-docid-qns::" + documentType);
        Direction contextDirection = direction == MessageDirection.OUT ? Direction.OUT : Direction.IN;
        return validator.validate(message, ValidationType.ALL, new SBDMessageContext(false, contextDirection, false));
    }

    private static Set<String> codes(List<ValidationMessage> messages) {
        // Collecting into a set drops duplicates and order, so assertions compare which codes
        // occur, not how often.
        return messages.stream().map(ValidationMessage::getCode).collect(Collectors.toSet());
    }

    private static Set<String> logCodes(List<MessageLog> logs) {
        return logs.stream().map(MessageLog::getCode).collect(Collectors.toSet());
    }

    private static String read(String name) throws Exception {
        // Read relative to the working directory, not through the classpath.
        return Files.readString(Path.of("src/test/resources/documents", name));
    }
}
