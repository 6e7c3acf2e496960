package dk.zenberia.oxalis.as4.util;

import dk.zenberia.oxalis.as4.handlers.OutboundException;
import dk.zenberia.oxalis.as4.persistence.model.Message;

import network.oxalis.api.outbound.TransmissionResponse;

/**
 * Service class for dispatching Messages loaded from the database to C3
 *
 */
public interface DocumentSender {

    /**
     * Signs the SBD together with a transfer delegation for the receiver.
     *
     * @param sbd the SBD to sign
     * @param originalDocument this can be null, but NOT when the original document is already signed
     * @param receiverCVR the CVR number of the receiver
     * @param messageContext the context of the message being signed
     * @return the signed SBD
     * @throws OutboundException if the transfer delegation or the signature could not be created
     */
    byte[] signMessage(byte[] sbd, byte[] originalDocument, String receiverCVR, SBDMessageContext messageContext) throws OutboundException;

    /**
     * Dispatch a Message using oxalis.
     *  @param message the message which is to be sent
     * @return the transmissionResponse returned from C3
     * @throws OutboundException if the message could not be validated, built or transmitted
     */
    TransmissionResponse send(Message message, SBDMessageContext messageContext) throws OutboundException;

}
