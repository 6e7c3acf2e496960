package dk.zenberia.oxalis.as4.error;

/**
 * The part of the access point an error code belongs to: C2 (SENDER), C3 (RECEIVER) or shared (REF).
 */
public enum Component {
    SENDER,
    RECEIVER,
    REF
}
