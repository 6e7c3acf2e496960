/*
 * JPA entity for one document passing through the access point, either sent or received. It points
 * to the owning Account and owns its raw bytes through MessageContent, which is persisted with it
 * by cascade. SendSbdHandler creates an outgoing one as PROCESSING and later moves it to SENT or
 * ERROR, and MessageLog rows refer to it to keep its history.
 */
package dk.zenberia.oxalis.as4.persistence.model;

import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A sent (OUT) or received (IN) document. Sender, receiver, document type and process are kept in
 * their Peppol form, scheme included (iso6523-actorid-upis::0184:12345678).
 */
@Entity
public class Message {
    /**
     * Database key assigned on persist; it is null until then.
     */
    @Id
    @GeneratedValue
    private Long id;

    /**
     * The message uuid, taken from the SBD instance identifier or random; the column is not
     * declared unique.
     */
    @Column(nullable = false)
    private String messageUuid;

    /**
     * Stored by name, so renaming an enum constant stops existing rows from being read.
     */
    @Enumerated(EnumType.STRING)
    private MessageDirection direction;

    @Enumerated(EnumType.STRING)
    private MessageStatus status;

    private String sender;

    private String receiver;

    /**
     * Wider than the default column so that full identifiers, scheme included, fit.
     */
    @Column(length = 1024)
    private String documentTypeId;

    @Column(length = 1024)
    private String peppolProcessId;

    /**
     * Set from the TransmissionResponse once sending succeeds; it stays null while PROCESSING and
     * after an ERROR.
     */
    private String transmissionId;

    private String messageLevelResponseUuid;

    /**
     * Large text column for the stack trace of a failure.
     */
    @Lob
    private String stacktrace;

    /**
     * Holds the time this object was constructed, not the time of insert.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date created = new Date();

    @ManyToOne
    private Account account;

    /**
     * Required and cascaded for all operations, so persisting or merging the message also persists
     * or merges its content.
     */
    @OneToOne(cascade = CascadeType.ALL, optional = false)
    private MessageContent messageContent;

    public Long getId() {
        return id;
    }

    public String getMessageUuid() {
        return messageUuid;
    }

    public void setMessageUuid(String messageUuid) {
        this.messageUuid = messageUuid;
    }

    public MessageDirection getDirection() {
        return direction;
    }

    public void setDirection(MessageDirection direction) {
        this.direction = direction;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getDocumentTypeId() {
        return documentTypeId;
    }

    public void setDocumentTypeId(String documentTypeId) {
        this.documentTypeId = documentTypeId;
    }

    public String getPeppolProcessId() {
        return peppolProcessId;
    }

    public void setPeppolProcessId(String peppolProcessId) {
        this.peppolProcessId = peppolProcessId;
    }

    public String getTransmissionId() {
        return transmissionId;
    }

    public void setTransmissionId(String transmissionId) {
        this.transmissionId = transmissionId;
    }

    public String getMessageLevelResponseUuid() {
        return messageLevelResponseUuid;
    }

    public void setMessageLevelResponseUuid(String messageLevelResponseUuid) {
        this.messageLevelResponseUuid = messageLevelResponseUuid;
    }

    public String getStacktrace() {
        return stacktrace;
    }

    public void setStacktrace(String stacktrace) {
        this.stacktrace = stacktrace;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public MessageContent getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(MessageContent messageContent) {
        this.messageContent = messageContent;
    }
}
