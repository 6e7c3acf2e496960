/*
 * Catalogues the error, warning and information events of the sending side, the receiving side,
 * signing and message-level-response handling. Each constant bundles a severity level, a
 * component, a process, a number and a message template. getErrorCode joins the first four into
 * one code string. formatErrorMessage puts that code in front of the template, filled with the
 * caller's arguments, and getByCode turns a code string back into its constant by scanning every
 * constant. All state is set at construction in final fields, so no call order is needed.
 */
package dk.zenberia.oxalis.as4.error;

/**
 * Numbers are distinct only within one combination of level, component and process; the number 1,
 * for example, appears on many constants, and only the full code string built by getErrorCode
 * separates them.
 */
public enum ErrorCodes {
    /**
     * Errors regarding the Folder Monitor Sender
     */
    FILE_RECEIVED_AND_SENT(Level.INFORMATION, Component.SENDER, Process.FOLDER_MONITOR_SENDER, 0,
            "File %s received and sent %s"),
    /**
     * The folder monitor group mixes levels: FILE_RECEIVED_AND_SENT above is an information event
     * numbered 0, while the errors here run from 1 to 5, so their codes differ in both the level
     * part and the number.
     */
    FOLDER_MONITOR_FILE_SEND_ERROR(Level.ERROR, Component.SENDER, Process.FOLDER_MONITOR_SENDER, 1,
            "An error occurred while sending the file %s"),
    FOLDER_MONITOR_FILE_SIGNATURE_PAIR_TIMEOUT(Level.ERROR, Component.SENDER, Process.FOLDER_MONITOR_SENDER, 2,
            "File and Signature was not detected within the configured timeout period for file %s"),
    FOLDER_MONITOR_SBD_CONVERSION_ERROR(Level.ERROR, Component.SENDER, Process.FOLDER_MONITOR_SENDER, 3,
            "Could not convert file to StandardBusinessDocument. Input: %s"),
    FOLDER_MONITOR_ERROR(Level.ERROR, Component.SENDER, Process.FOLDER_MONITOR_SENDER, 4,
            "An error occurred: %s"),
    FOLDER_MONITOR_NO_ACCOUNT_FOUND(Level.ERROR, Component.SENDER, Process.FOLDER_MONITOR_SENDER, 5,
            "Invalid account for file %s"),

    /**
     * Errors regarding the Outbound processing (C2)
     */
    INVALID_XML(Level.ERROR, Component.SENDER, Process.OUTBOUND, 1,
            "Invalid XML"),
    /**
     * Outbound errors reuse the numbers 1 to 5 that the folder monitor errors also use, with the
     * same level and component; only the process part of the code keeps them apart.
     */
    SBD_HEADER_PARSE_ERROR(Level.ERROR, Component.SENDER, Process.OUTBOUND, 2,
            "Could not parse Standard Business Document header."),
    /**
     * The template is just %s, so the whole text comes from the caller; called with no arguments,
     * formatErrorMessage prints a literal %s after the code.
     */
    OUTBOUND_EXCEPTION(Level.ERROR, Component.SENDER, Process.OUTBOUND, 3,
            "%s"),
    OUTBOUND_SMP_ERROR(Level.ERROR, Component.SENDER, Process.OUTBOUND, 4,
            "An error occurred during connecting to SMP."),
    OUTBOUND_SMP_NOT_FOUND_ERROR(Level.ERROR, Component.SENDER, Process.OUTBOUND, 5,
            "No endpoint found during SMP lookup."),

    /**
     * Errors regarding the Validation (C2)
     */
    SENDER_EDELIVERY_SIGNATURE_MISSING(Level.ERROR, Component.SENDER, Process.VALIDATION, 1,
            "No Nemhandel e-Delivery document signature found at level %d"),
    /**
     * The %d placeholder needs an integer level; passing a String instead makes String.format
     * throw IllegalFormatConversionException.
     */
    SENDER_EDELIVERY_SIGNATURE_INVALID(Level.ERROR, Component.SENDER, Process.VALIDATION, 2,
            "Invalid Nemhandel e-Delivery document signature at level %d: %s"),
    SENDER_EDELIVERY_MISSING_SBD_IN_ASIC(Level.ERROR, Component.SENDER, Process.VALIDATION, 3,
            "No standard-business-document.xml file found in Nemhandel e-Delivery document signature at level %d"),
    SENDER_EDELIVERY_SBD_DOES_NOT_MATCH_ASIC(Level.ERROR, Component.SENDER, Process.VALIDATION, 4,
            "Standard Business Document does not match the standard-business-document.xml in the Nemhandel e-Delivery document signature at level %d. The document may have been altered by a third party without re-signing."),
    /**
     * Arguments are positional: the signature count comes first and the level second, so
     * formatErrorMessage(2, 1) yields "Found 2 ... signatures at level 1."
     */
    SENDER_EDELIVERY_TOO_MANY_SIGNATURES(Level.ERROR, Component.SENDER, Process.VALIDATION, 5,
            "Found %d Nemhandel e-Delivery document signatures at level %d. Only one document signature is allowed per level."),
    SENDER_EDELIVERY_MISSING_TRANSFER_DELEGATION(Level.ERROR, Component.SENDER, Process.VALIDATION, 6,
            "No Nemhandel e-Delivery transfer delegation found in document signature at level %d"),
    SENDER_EDELIVERY_ORIGINAL_SBD_IN_ASIC_IS_NOT_SBD(Level.ERROR, Component.SENDER, Process.VALIDATION, 7,
            "original-standard-business-document.xml is not a StandardBusinessDocument in Nemhandel e-Delivery document signature at level %d"),
    /**
     * This template takes three arguments in order: the found CVR, the expected CVR, then the
     * integer level; passing only two makes String.format throw MissingFormatArgumentException.
     */
    SENDER_EDELIVERY_TRANSFER_DELEGATION_INVALID_RECEIVER_CVR(Level.ERROR, Component.SENDER, Process.VALIDATION, 8,
            "The transfer delegation's Receiver CVR %s does not match the expected CVR %s at level %d"),
    SENDER_EDELIVERY_TRANSFER_DELEGATION_INVALID_RECEIVER_SCHEME(Level.ERROR, Component.SENDER, Process.VALIDATION, 9,
            "The transfer delegation's Receiver CVR SchemeID %s does not match the expected SchemeID %s at level %d"),
    SENDER_EDELIVERY_TRANSFER_DELEGATION_INVALID_SENDER_SCHEME(Level.ERROR, Component.SENDER, Process.VALIDATION, 10,
            "The transfer delegation's Sender CVR SchemeID %s does not match the expected SchemeID %s at level %d"),
    SENDER_EDELIVERY_TRANSFER_DELEGATION_INVALID_SENDER_CVR(Level.ERROR, Component.SENDER, Process.VALIDATION, 11,
            "The transfer delegation's Sender CVR %s does not match the expected CVR %s at level %d"),
    SENDER_EDELIVERY_TRANSFER_DELEGATION_MISSING_SENDER_CVR(Level.ERROR, Component.SENDER, Process.VALIDATION, 12,
            "Missing Sender CVR in the transfer delegation at level %d"),
    SENDER_EDELIVERY_TRANSFER_DELEGATION_MISSING_RECEIVER_CVR(Level.ERROR, Component.SENDER, Process.VALIDATION, 13,
            "Missing Receiver CVR in the transfer delegation at level %d"),
    /**
     * The warning variants numbered 15 and 17 carry Level.WARNING, so their codes differ from the
     * neighbouring errors in the level part as well as the number.
     */
    SENDER_SCHMTRN_ERROR(Level.ERROR, Component.SENDER, Process.VALIDATION, 14, "Schematron error: %s"),
    SENDER_SCHMTRN_WARNING(Level.WARNING, Component.SENDER, Process.VALIDATION, 15, "Schematron warning: %s"),
    SENDER_XSD_ERROR(Level.ERROR, Component.SENDER, Process.VALIDATION, 16, "Schema error: %s"),
    SENDER_XSD_WARNING(Level.WARNING, Component.SENDER, Process.VALIDATION, 17, "Schema warning: %s"),
    /**
     * Both COUNTRY_C1 scope constants share the number 19, the process and the message text; only
     * the component differs (SENDER here, RECEIVER on the next line), so their codes differ only
     * in the component part.
     */
    SENDER_MISSING_COUNTRY_C1_SCOPE_C2(Level.ERROR, Component.SENDER, Process.VALIDATION, 19, "Missing or invalid COUNTRY_C1 business scope"),
    SENDER_MISSING_COUNTRY_C1_SCOPE_C3(Level.ERROR, Component.RECEIVER, Process.VALIDATION, 19, "Missing or invalid COUNTRY_C1 business scope"),

    /**
     * Errors regarding the Validation (C3)
     */
    RECEIVER_EDELIVERY_SIGNATURE_MISSING(Level.ERROR, Component.RECEIVER, Process.VALIDATION, 1,
            "No Nemhandel e-Delivery document signature found at level %d"),
    /**
     * The receiver validation group mirrors the sender one number for number, with the same levels
     * and templates; Component.RECEIVER is the only difference in each code.
     */
    RECEIVER_EDELIVERY_SIGNATURE_INVALID(Level.ERROR, Component.RECEIVER, Process.VALIDATION, 2,
            "Invalid Nemhandel e-Delivery document signature at level %d: %s"),
    RECEIVER_EDELIVERY_MISSING_SBD_IN_ASIC(Level.ERROR, Component.RECEIVER, Process.VALIDATION, 3,
            "No standard-business-document.xml file found in Nemhandel e-Delivery document signature at level %d"),
    RECEIVER_EDELIVERY_SBD_DOES_NOT_MATCH_ASIC(Level.ERROR, Component.RECEIVER, Process.VALIDATION, 4,
            "Standard Business Document does not match the standard-business-document.xml in the Nemhandel e-Delivery document signature at level %d. The document may have been altered by a third party without re-signing."),
    RECEIVER_EDELIVERY_TOO_MANY_SIGNATURES(Level.ERROR, Component.RECEIVER, Process.VALIDATION, 5,
            "Found %d Nemhandel e-Delivery document signatures at level %d. Only one document signature is allowed per level."),
    RECEIVER_EDELIVERY_MISSING_TRANSFER_DELEGATION(Level.ERROR, Component.RECEIVER, Process.VALIDATION, 6,
            "No Nemhandel e-Delivery transfer delegation found in document signature at level %d"),
    RECEIVER_EDELIVERY_ORIGINAL_SBD_IN_ASIC_IS_NOT_SBD(Level.ERROR, Component.RECEIVER, Process.VALIDATION, 7,
            "original-standard-business-document.xml is not a StandardBusinessDocument in Nemhandel e-Delivery document signature at level %d"),
    RECEIVER_EDELIVERY_TRANSFER_DELEGATION_INVALID_RECEIVER_CVR(Level.ERROR, Component.RECEIVER, Process.VALIDATION, 8,
            "The transfer delegation's Receiver CVR %s does not match the expected CVR %s at level %d"),
    RECEIVER_EDELIVERY_TRANSFER_DELEGATION_INVALID_RECEIVER_SCHEME(Level.ERROR, Component.RECEIVER, Process.VALIDATION, 9,
            "The transfer delegation's Receiver CVR SchemeID %s does not match the expected SchemeID %s at level %d"),
    RECEIVER_EDELIVERY_TRANSFER_DELEGATION_INVALID_SENDER_SCHEME(Level.ERROR, Component.RECEIVER, Process.VALIDATION, 10,
            "The transfer delegation's Sender CVR SchemeID %s does not match the expected SchemeID %s at level %d"),
    RECEIVER_EDELIVERY_TRANSFER_DELEGATION_INVALID_SENDER_CVR(Level.ERROR, Component.RECEIVER, Process.VALIDATION, 11,
            "The transfer delegation's Sender CVR %s does not match the expected CVR %s at level %d"),
    RECEIVER_EDELIVERY_TRANSFER_DELEGATION_MISSING_SENDER_CVR(Level.ERROR, Component.RECEIVER, Process.VALIDATION, 12,
            "Missing Sender CVR in the transfer delegation at level %d"),
    RECEIVER_EDELIVERY_TRANSFER_DELEGATION_MISSING_RECEIVER_CVR(Level.ERROR, Component.RECEIVER, Process.VALIDATION, 13,
            "Missing Receiver CVR in the transfer delegation at level %d"),
    RECEIVER_SCHMTRN_ERROR(Level.ERROR, Component.RECEIVER, Process.VALIDATION, 14, "Schematron error: %s"),
    RECEIVER_SCHMTRN_WARNING(Level.WARNING, Component.RECEIVER, Process.VALIDATION, 15, "Schematron warning: %s"),
    RECEIVER_XSD_ERROR(Level.ERROR, Component.RECEIVER, Process.VALIDATION, 16, "Schema error: %s"),
    RECEIVER_XSD_WARNING(Level.WARNING, Component.RECEIVER, Process.VALIDATION, 17, "Schema warning: %s"),

    /**
     * Errors regarding the Signing (REF)
     */
    SIGNING_EDELIVERY_SBD_EMPTY_OR_NULL(Level.ERROR, Component.REF, Process.SIGNING, 1, "Standard Business Document is null or empty"),
    /**
     * The signing templates have no placeholders, so any arguments passed to formatErrorMessage
     * are handed to String.format and silently ignored.
     */
    SIGNING_EDELIVERY_TRANSFER_DELEGATION_EMPTY_OR_NULL(Level.ERROR, Component.REF, Process.SIGNING, 2, "Transfer delegation is null or empty"),
    SIGNING_EDELIVERY_TRANSFER_DELEGATION_EMPTY_OR_NULL_SENDER_CVR(Level.ERROR, Component.REF, Process.SIGNING, 3, "Missing Sender CVR in the transfer delegation."),
    SIGNING_EDELIVERY_TRANSFER_DELEGATION_EMPTY_OR_NULL_RECEIVER_CVR(Level.ERROR, Component.REF, Process.SIGNING, 4, "Missing Receiver CVR in the transfer delegation."),
    SIGNING_EDELIVERY_TRANSFER_DELEGATION_MARSHALLING_ERROR(Level.ERROR, Component.REF, Process.SIGNING, 5, "Could not marshal transfer delegation."),
    SIGNING_EDELIVERY_ASIC_CONTAINER_TRANSFORMING_ERROR(Level.ERROR, Component.REF, Process.SIGNING, 6, "Could not convert ASiC container to Byte[]."),
    SIGNING_EDELIVERY_ORIGINAL_SBD_EMPTY_OR_NULL(Level.ERROR, Component.REF, Process.SIGNING, 7, "Original Standard Business Document is null or empty."),
    SIGNING_EDELIVERY_SBD_MISSING_BUSINESS_SCOPE(Level.ERROR, Component.REF, Process.SIGNING, 8, "Standard Business Document has no BusinessScope for the signature."),

    /**
     * Error regarding Message Level Response
     */
    MLR_NO_SCHEME_ID_FOUND(Level.ERROR, Component.RECEIVER, Process.MESSAGE_LEVEL_RESPONSE, 1,
            "Could not parse SchemeID and Identifier from participant identifier: %s"),
    MLR_CREATION_ERROR(Level.ERROR, Component.RECEIVER, Process.MESSAGE_LEVEL_RESPONSE, 2,
            "An error occurred while creating Message Level Response for message %s"),
    MLR_CONVERSION_ERROR(Level.ERROR, Component.RECEIVER, Process.MESSAGE_LEVEL_RESPONSE, 3,
            "An error occurred while converting Message Level Response to OIOUBL Application Response: %s"),

    /**
     * Errors within Oxalis
     */
    OXALIS_EXCEPTION(Level.ERROR, Component.REF, Process.OXALIS, 1,
            "%s"),

    /**
     * Information regarding Document processing in C2
     */
    C2_RECEIVES_AND_PERSISTS_INIT(Level.INFORMATION, Component.SENDER, Process.OUTBOUND, 0,
            "C2 receives and persists document"),
    /**
     * C2 progress events come in INIT/DONE pairs numbered n and n+1, each stage in its own slot
     * (0, 100, 110, 120, 200, 210, 300, 310, 400). They share component and process with the
     * outbound errors but differ in level, so overlapping numbers such as 1 still give different
     * codes.
     */
    C2_RECEIVES_AND_PERSISTS_DONE(Level.INFORMATION, Component.SENDER, Process.OUTBOUND, 1,
            "C2 is done receiving and persisting the document"),
    C2_SCHEMA_VALIDATION_INIT(Level.INFORMATION, Component.SENDER, Process.OUTBOUND, 100,
            "C2 is starting schema validation on document"),
    C2_SCHEMA_VALIDATION_DONE(Level.INFORMATION, Component.SENDER, Process.OUTBOUND, 101,
            "C2 is done with schema validation on document"),
    C2_SCHEMATRON_VALIDATION_INIT(Level.INFORMATION, Component.SENDER, Process.OUTBOUND, 110,
            "C2 is starting schematron validation on document"),
    C2_SCHEMATRON_VALIDATION_DONE(Level.INFORMATION, Component.SENDER, Process.OUTBOUND, 111,
            "C2 is done with schematron validation on document"),
    C2_SIGNATURE_VALIDATION_INIT(Level.INFORMATION, Component.SENDER, Process.OUTBOUND, 120,
            "C2 is starting signature validation on document"),
    C2_SIGNATURE_VALIDATION_DONE(Level.INFORMATION, Component.SENDER, Process.OUTBOUND, 121,
            "C2 is done with signature validation on document"),
    C2_CREATE_TRANSFER_DELEGATION_INIT(Level.INFORMATION, Component.SENDER, Process.OUTBOUND, 200,
            "C2 is starting creation of OVERDRAGELSEFORHOLD for document"),
    C2_CREATE_TRANSFER_DELEGATION_DONE(Level.INFORMATION, Component.SENDER, Process.OUTBOUND, 201,
            "C2 is done with the creation of OVERDRAGELSEFORHOLD for document"),
    C2_SINGNING_DOCUMENT_INIT(Level.INFORMATION, Component.SENDER, Process.OUTBOUND, 210,
            "C2 is starting signing the document"),
    C2_SINGNING_DOCUMENT_DONE(Level.INFORMATION, Component.SENDER, Process.OUTBOUND, 211,
            "C2 is done with signing the document"),
    C2_SMP_LOOK_UP_INIT(Level.INFORMATION, Component.SENDER, Process.OUTBOUND, 300,
            "C2 is starting SMP lookup"),
    C2_SMP_LOOK_UP_DONE(Level.INFORMATION, Component.SENDER, Process.OUTBOUND, 301,
            "C2 is done with SMP lookup"),
    C2_AS4_TRANSMISSION_TO_C3_INIT(Level.INFORMATION, Component.SENDER, Process.OUTBOUND, 310,
            "C2 is initializing transferal of document"),
    /**
     * In this group only the transmission DONE event takes an argument, the document UUID; its
     * INIT counterpart has no placeholder.
     */
    C2_AS4_TRANSMISSION_TO_C3_DONE(Level.INFORMATION, Component.SENDER, Process.OUTBOUND, 311,
            "C2 is done with transferal of document with UUID %s to C3"),
    C2_RECEIVING_OF_MLR_INT(Level.INFORMATION, Component.SENDER, Process.OUTBOUND, 400,
            "C2 is receiving MLR from C3"),
    C2_RECEIVING_OF_MLR_DONE(Level.INFORMATION, Component.SENDER, Process.OUTBOUND, 401,
            "C2 is done with receiving MLR from C3"),

    /**
     * Information regarding Document processing in C3
     */
    C3_RECEIVES_DOCUMENT_FROM_C2_INIT(Level.INFORMATION, Component.RECEIVER, Process.INBOUND, 0,
            "C3 is receiving a Document with UUID %s from C2"),
    /**
     * C3 progress pairs follow the same n / n+1 scheme as C2, in the slots 0, 100, 110, 120, 200,
     * 210, 800 and 850. They use Process.INBOUND with Component.RECEIVER.
     */
    C3_RECEIVES_DOCUMENT_FROM_C2_DONE(Level.INFORMATION, Component.RECEIVER, Process.INBOUND, 1,
            "C3 is done receiving a Document from C2"),
    C3_SCHEMA_VALIDATION_INIT(Level.INFORMATION, Component.RECEIVER, Process.INBOUND, 100,
            "C3 is starting schema validation on the Document"),
    C3_SCHEMA_VALIDATION_DONE(Level.INFORMATION, Component.RECEIVER, Process.INBOUND, 101,
            "C3 is done with schema validation on the Document"),
    C3_SCHEMATRON_VALIDATION_INIT(Level.INFORMATION, Component.RECEIVER, Process.INBOUND, 110,
            "C3 is starting schematron validation on the Document"),
    C3_SCHEMATRON_VALIDATION_DONE(Level.INFORMATION, Component.RECEIVER, Process.INBOUND, 111,
            "C3 is done with schematron validation on the Document"),
    C3_SIGNATURE_VALIDATION_INIT(Level.INFORMATION, Component.RECEIVER, Process.INBOUND, 120,
            "C3 is starting the signature validation on the Document"),
    C3_SIGNATURE_VALIDATION_DONE(Level.INFORMATION, Component.RECEIVER, Process.INBOUND, 121,
            "C3 is done with the signature validation on the Document"),
    C3_CREATE_TRANSFER_DELEGATION_INIT(Level.INFORMATION, Component.RECEIVER, Process.INBOUND, 200,
            "C3 is starting creation of OVERDRAGELSEFORHOLD for document"),
    C3_CREATE_TRANSFER_DELEGATION_DONE(Level.INFORMATION, Component.RECEIVER, Process.INBOUND, 201,
            "C3 is done with the creation of OVERDRAGELSEFORHOLD for document"),
    C3_SIGNING_DOCUMENT_INIT(Level.INFORMATION, Component.RECEIVER, Process.INBOUND, 210,
            "C3 has started signing the document"),
    C3_SIGNING_DOCUMENT_DONE(Level.INFORMATION, Component.RECEIVER, Process.INBOUND, 211,
            "C3 is done with signing the document"),
    C3_C4_ACCESS_DOCUMENT_INIT(Level.INFORMATION, Component.RECEIVER, Process.INBOUND, 800,
            "C3 is starting to provide access to the document through REST-interface"),
    C3_C4_ACCESS_DOCUMENT_DONE(Level.INFORMATION, Component.RECEIVER, Process.INBOUND, 801,
            "C3 is done with providing document through REST-interface"),
    /**
     * The single argument is placed between the square brackets as the new status; the matching
     * DONE event below expects the same argument.
     */
    C3_C4_MARKED_DOCUMENT_RECEIVED_INIT(Level.INFORMATION, Component.RECEIVER, Process.INBOUND, 850,
            "C4 is starting to changed the status of the document through REST-interface to [%s]"),
    C3_C4_MARKED_DOCUMENT_RECEIVED_DONE(Level.INFORMATION, Component.RECEIVER, Process.INBOUND, 851,
            "C4 is done changing the status of the document through REST-interface to [%s]"),

    /**
     * The number 300 is also used by C2_SMP_LOOK_UP_INIT with the same level and component;
     * Process.MESSAGE_LEVEL_RESPONSE in place of OUTBOUND keeps the two codes apart.
     */
    C2_RECEIVES_MLR_OR_AR(Level.INFORMATION, Component.SENDER, Process.MESSAGE_LEVEL_RESPONSE, 300,
            "C2 Receives a MLR / AR from C3 with UUID: %s"),

    /**
     * This is logged as a warning rather than an error, and its template has no placeholder.
     * Against C2_SMP_LOOK_UP_DONE, which also uses 301, it differs in both level and process.
     */
    C2_RECEIVES_MLR_OR_AR_NO_ORIGINAL_MESSAGE(Level.WARNING, Component.SENDER, Process.MESSAGE_LEVEL_RESPONSE, 301,"C3 receives a MLR/AR from C2 without having sent anything."),

    /**
     * User feedback
     */
    VERSION_VALIDATION_MANDATORY_VERSION_OUTDATED(Level.ERROR, Component.SENDER, Process.OUTBOUND, 999, "%s"),

    /**
     * Miscellaneous
     */
    C3_RECEIVES_DOCUMENT_WITH_RECEIVER_NOT_KNOWN(Level.ERROR, Component.RECEIVER, Process.OUTBOUND, 123,
            "Receiver %s is not recognized by the receiving endpoint. The document was rejected by the receiving endpoint");

    /**
     * Level, component and process enter getErrorCode only through their string forms. Changing
     * how those types print changes every code and what getByCode will match.
     */
    private final Level level;

    private final Component component;

    private final Process process;

    /**
     * This is rendered zero-padded to at least three digits: 5 becomes 005 and 999 stays 999. A
     * value of 1000 or more would print all its digits and lengthen the code.
     */
    private final int errorNumber;

    /**
     * This is a java.util.Formatter template; formatErrorMessage uses it unformatted when no
     * arguments are given.
     */
    private final String errorMessage;

    /**
     * Enum constructors are implicitly private, so these five values can only come from the
     * constant declarations above.
     */
    ErrorCodes(Level level, Component component, Process process, int errorNumber, String errorMessage) {
        this.level = level;
        this.component = component;
        this.process = process;
        this.errorNumber = errorNumber;
        this.errorMessage = errorMessage;
    }

    public Level getLevel() {
        return level;
    }

    public Component getComponent() {
        return component;
    }

    public Process getProcess() {
        return process;
    }

    public int getErrorNumber() {
        return errorNumber;
    }

    /**
     * This builds level, a hyphen, then component, process and the padded number run together with
     * no separators. For FOLDER_MONITOR_NO_ACCOUNT_FOUND that is its level's string, "-", the
     * component and process strings, then 005. The string is rebuilt on every call rather than
     * cached.
     */
    public String getErrorCode() {
        return String.format("%s-%s%s%03d", level, component, process, errorNumber);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * The result always starts with the code, a colon and a space, followed by the message text.
     */
    public String formatErrorMessage(Object... params) {
        StringBuilder sb = new StringBuilder();
        sb.append(getErrorCode()).append(": ");
        // With no arguments or a null array, the template is appended unformatted, so placeholders
        // such as %s or %d appear literally. For example, OUTBOUND_EXCEPTION gives "<code>: %s". A
        // single null cast to Object arrives as a one-element array and prints "null" in the first
        // placeholder.
        if (params != null && params.length > 0) {
            // Too few arguments throws MissingFormatArgumentException, and a non-integer for %d
            // throws IllegalFormatConversionException. Surplus arguments are ignored, and
            // formatting uses the JVM default locale.
            sb.append(String.format(getErrorMessage(), params));
        } else {
            sb.append(getErrorMessage());
        }
        return sb.toString();
    }

    /**
     * This is a linear scan in declaration order that formats every constant's code on each pass;
     * the first case-insensitive match wins.
     */
    public static ErrorCodes getByCode(String code) {
        for (ErrorCodes errorCode : ErrorCodes.values()) {
            // Calling equalsIgnoreCase on the constant's own code means a null argument does not
            // throw. It matches nothing, so the loop ends with null.
            if (errorCode.getErrorCode().equalsIgnoreCase(code)) {
                return errorCode;
            }
        }
        // Unknown or null codes yield null rather than an exception, so callers must check the
        // result before using it.
        return null;
    }

}
