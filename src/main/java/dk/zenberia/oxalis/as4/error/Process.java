package dk.zenberia.oxalis.as4.error;

/**
 * The process step an error code belongs to.
 */
public enum Process {
    FOLDER_MONITOR_SENDER,
    OUTBOUND,
    INBOUND,
    VALIDATION,
    SIGNING,
    MESSAGE_LEVEL_RESPONSE,
    OXALIS
}
