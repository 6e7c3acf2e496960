/*
 * Every public entry point funnels into doInTxThrowsResult. doInTx and doInTxResult accept plain
 * lambdas and wrap any checked exception in IllegalStateException, while doInTxThrows lets checked
 * exceptions through to its caller.
 */
package dk.zenberia.oxalis.as4.util;

import com.google.inject.Provider;

import java.util.function.Consumer;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

/**
 * Runs work in a transaction of the current EntityManager. A transaction that is already active is
 * joined and left to its owner; one begun here is committed, or rolled back when the work throws.
 */
public final class TxUtil {

    private TxUtil() {
    }

    public interface TxWork {
        void accept(EntityManager em) throws Exception;
    }

    public static void doInTx(Provider<EntityManager> em, Consumer<EntityManager> work) {
        doInTxResult(em, entityManager -> {
            work.accept(entityManager);
            return null;
        });
    }

    public static <T> T doInTxResult(Provider<EntityManager> em, Function<EntityManager, T> work) {
        try {
            // RuntimeExceptions, including those thrown by commit, pass through unchanged; only
            // checked exceptions are wrapped.
            return doInTxThrowsResult(em, work::apply);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void doInTxThrows(Provider<EntityManager> em, TxWork work) throws Exception {
        doInTxThrowsResult(em, entityManager -> {
            work.accept(entityManager);
            return null;
        });
    }

    private interface TxResultWork<T> {
        T apply(EntityManager em) throws Exception;
    }

    private static <T> T doInTxThrowsResult(Provider<EntityManager> em, TxResultWork<T> work) throws Exception {
        EntityManager entityManager = em.get();
        EntityTransaction tx = entityManager.getTransaction();
        // When joining, the work runs with no commit or rollback here, so a failure is left to the
        // outer owner and nothing is written until that owner commits.
        if (tx.isActive()) {
            return work.apply(entityManager);
        }
        tx.begin();
        try {
            T result = work.apply(entityManager);
            tx.commit();
            return result;
        } catch (Throwable t) {
            // Checked first because a failed commit can already have ended the transaction, and
            // rolling back an inactive transaction would throw.
            if (tx.isActive()) {
                tx.rollback();
            }
            // Rethrown as caught; Java's precise rethrow allows a Throwable here because the try
            // body throws only Exception and unchecked types.
            throw t;
        }
    }
}
