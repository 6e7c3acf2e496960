package dk.zenberia.oxalis.as4.persistence.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * A customer of this access point: the participant it sends and receives for, and its CVR number.
 */
@Entity
public class Account {
    @Id
    @GeneratedValue
    private Long id;

    private String name;

    private String cvrNumber;

    /**
     * The participant identifier value without its scheme, e.g. 0184:12345678.
     */
    @Column(unique = true)
    private String participantIdentifier;

    public Account() {
    }

    public Account(String name, String cvrNumber, String participantIdentifier) {
        this.name = name;
        this.cvrNumber = cvrNumber;
        this.participantIdentifier = participantIdentifier;
    }
}
