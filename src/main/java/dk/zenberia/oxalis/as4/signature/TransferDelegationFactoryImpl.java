/*
 * Builds a transfer delegation as XML bytes from two CVR strings. Both values are checked first; a
 * blank sender or receiver raises the checked TransferDelegationException with its own error code.
 * Each party is then wrapped with the DK:CVR scheme in a TransferDelegation object. The
 * constructor's shared JAXBContext marshals it, through the generated ObjectFactory root element,
 * into indented XML.
 */
package dk.zenberia.oxalis.as4.signature;

import dk.zenberia.oxalis.as4.error.ErrorCodes;
import dk.zenberia.oxalis.transferdelegation.ObjectFactory;
import dk.zenberia.oxalis.transferdelegation.Receiver;
import dk.zenberia.oxalis.transferdelegation.Sender;
import dk.zenberia.oxalis.transferdelegation.TransferDelegation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.lang3.StringUtils;

public class TransferDelegationFactoryImpl implements TransferDelegationFactory {

    /**
     * Built once in the constructor because creating a JAXBContext is costly; it can be shared,
     * unlike the Marshaller made per call.
     */
    private JAXBContext jaxbContext;
    public TransferDelegationFactoryImpl() throws JAXBException {
        this.jaxbContext =  JAXBContext.newInstance(TransferDelegation.class);
    }

    @Override
    public byte[] createTransferDelegation(String senderCVR, String receiverCVR) throws JAXBException, TransferDelegationException{

        // StringUtils.isBlank is already true for null, empty and whitespace-only strings, so for
        // example "  " is rejected here.
        if (senderCVR == null || StringUtils.isBlank(senderCVR)){
            throw new TransferDelegationException(ErrorCodes.SIGNING_EDELIVERY_TRANSFER_DELEGATION_EMPTY_OR_NULL_SENDER_CVR.formatErrorMessage());
        }
        if (receiverCVR == null || StringUtils.isBlank(receiverCVR)){
            throw new TransferDelegationException(ErrorCodes.SIGNING_EDELIVERY_TRANSFER_DELEGATION_EMPTY_OR_NULL_RECEIVER_CVR.formatErrorMessage());
        }

        Sender tdSender = new Sender();
        tdSender.setSchemeID(TransferDelegationFactory.ASIC_TRANSFER_DELEGATION_SCHEME_CVR);
        tdSender.setValue(senderCVR);
        Receiver tdReceiver = new Receiver();
        tdReceiver.setSchemeID(TransferDelegationFactory.ASIC_TRANSFER_DELEGATION_SCHEME_CVR);
        tdReceiver.setValue(receiverCVR);

        TransferDelegation delegation = new TransferDelegation();
        delegation.setSender(tdSender);
        delegation.setReceiver(tdReceiver);

        ObjectFactory objectFactory = new ObjectFactory();
        // A new Marshaller on every call, since Marshaller instances are not thread-safe.
        Marshaller marshaller = jaxbContext.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            // The ObjectFactory wrapper supplies the root element name, which the plain
            // TransferDelegation object does not carry for marshalling.
            JAXBElement<TransferDelegation> element = objectFactory.createTransferDelegation(delegation);
            marshaller.marshal(element, bos);
            return bos.toByteArray();
        }catch (IOException ioException){
            throw new RuntimeException(ErrorCodes.SIGNING_EDELIVERY_TRANSFER_DELEGATION_MARSHALLING_ERROR.formatErrorMessage());
        }

    }
}
