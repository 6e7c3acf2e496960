/*
 * Processing state of a Message, stored by name; sending ends in SENT or ERROR.
 */
package dk.zenberia.oxalis.as4.persistence.model;

public enum MessageStatus {
    PROCESSING,
    SENT,
    RECEIVED,
    ERROR
}
