/*
 * Produces transfer delegation XML bytes naming a sender and a receiver by CVR.
 */
package dk.zenberia.oxalis.as4.signature;

import javax.xml.bind.JAXBException;

public interface TransferDelegationFactory {

    String ASIC_TRANSFER_DELEGATION_SCHEME_CVR = "DK:CVR";

    byte[] createTransferDelegation(String senderCVR, String receiverCVR) throws JAXBException, TransferDelegationException;

}
