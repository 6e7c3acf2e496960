/*
 * JPA entity for one entry in a message's history, written through NemhandelLog, which also
 * mirrors the text to the application log at the entry's level.
 */
package dk.zenberia.oxalis.as4.persistence.model;

import dk.zenberia.oxalis.as4.error.Level;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One step or finding in the life of a message, under its error code.
 */
@Entity
public class MessageLog {
    @Id
    @GeneratedValue
    private Long id;

    /**
     * Each entry belongs to exactly one message, which must be managed when the entry is flushed,
     * since no cascade is declared.
     */
    @ManyToOne(optional = false)
    private Message message;

    /**
     * Kept as text so that codes unknown to ErrorCodes can still be stored.
     */
    private String code;

    @Enumerated(EnumType.STRING)
    private Level level;

    @Lob
    private String text;

    @Temporal(TemporalType.TIMESTAMP)
    private Date created = new Date();

    public MessageLog() {
    }

    /**
     * The level is passed in separately rather than derived from the code, so findings with
     * unknown codes still carry a level.
     */
    public MessageLog(Message message, String code, Level level, String text) {
        this.message = message;
        this.code = code;
        this.level = level;
        this.text = text;
    }

    /**
     * Only schedules the insert; the surrounding transaction decides when it is written.
     */
    public void persist(EntityManager em) {
        em.persist(this);
    }

    public String getCode() {
        return code;
    }

    public Level getLevel() {
        return level;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return level + " " + text;
    }
}
