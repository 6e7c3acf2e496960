package dk.zenberia.oxalis.as4.handlers;

// TODO skeleton
public class NemhandelPersister {
    public String getReceiverCvrNumber(String participantIdentifier) {
        throw new UnsupportedOperationException();
    }
}
