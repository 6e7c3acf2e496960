/*
 * Checks lookup and formatting of error codes: each constant is found again from its code
 * regardless of case, unknown or null codes give null, and a formatted message starts with the
 * code followed by the text with its parameters filled in.
 */
package dk.zenberia.oxalis.as4.error;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ErrorCodesTest {

    @Test
    void everyCodeFindsItsOwnConstant() {
        for (ErrorCodes errorCode : ErrorCodes.values()) {
            // Lower-casing the code shows that the lookup ignores case.
            assertEquals(errorCode, ErrorCodes.getByCode(errorCode.getErrorCode().toLowerCase()));
        }
        assertEquals("ERROR-SENDEROUTBOUND005", ErrorCodes.OUTBOUND_SMP_NOT_FOUND_ERROR.getErrorCode());
        assertNull(ErrorCodes.getByCode("ERROR-SENDEROUTBOUND998"));
        assertNull(ErrorCodes.getByCode(null));
    }

    @Test
    void theMessageIsPrefixedWithTheCodeAndFilledWithTheParameters() {
        assertEquals("ERROR-SENDERVALIDATION005: Found 2 Nemhandel e-Delivery document signatures at level 0. Only one document signature is allowed per level.",
                ErrorCodes.SENDER_EDELIVERY_TOO_MANY_SIGNATURES.formatErrorMessage(2, 0));
        // With no arguments the %s placeholder is left in the text unchanged.
        assertEquals("ERROR-SENDEROUTBOUND003: %s", ErrorCodes.OUTBOUND_EXCEPTION.formatErrorMessage());
    }
}
