/*
 * Whether a Message was sent (OUT) or received (IN); the value is stored by name.
 */
package dk.zenberia.oxalis.as4.persistence.model;

public enum MessageDirection {
    IN,
    OUT
}
