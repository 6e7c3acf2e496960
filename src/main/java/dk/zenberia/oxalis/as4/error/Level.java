package dk.zenberia.oxalis.as4.error;

/**
 * Severity of an error code; its name opens the code, e.g. ERROR-SENDER...
 */
public enum Level {
    INFORMATION,
    WARNING,
    ERROR
}
