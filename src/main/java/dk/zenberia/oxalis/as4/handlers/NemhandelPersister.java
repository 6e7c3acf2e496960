package dk.zenberia.oxalis.as4.handlers;

import com.google.inject.Inject;
import com.google.inject.Provider;

import javax.persistence.EntityManager;

/**
 * Reads what the Nemhandel e-Delivery processing needs to know of the accounts.
 */
public class NemhandelPersister {
    private final Provider<EntityManager> em;

    @Inject
    public NemhandelPersister(Provider<EntityManager> em) {
        this.em = em;
    }

    /**
     * @param participantIdentifier the participant identifier value without its scheme, e.g. 0184:12345678
     * @return the CVR number of the account that the participant is registered to
     * @throws javax.persistence.NoResultException when no account has the participant
     */
    public String getReceiverCvrNumber(String participantIdentifier) {
        return em.get().createQuery("select a.cvrNumber from Account a where a.participantIdentifier = :participantIdentifier", String.class)
                .setParameter("participantIdentifier", participantIdentifier)
                .getSingleResult();
    }
}
