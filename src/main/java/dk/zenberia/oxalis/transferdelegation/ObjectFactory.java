/*
 * Tells JAXB how to create the transfer-delegation types and how to wrap them as named XML
 * elements. The no-argument methods return empty instances. The overloads with a value wrap it in
 * a JAXBElement with a qualified name, so a Sender, Receiver or TransferDelegation can each be
 * marshalled as a top-level element. The QName constants must keep the same namespace and local
 * names as the matching element declarations.
 */
package dk.zenberia.oxalis.transferdelegation;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * These names are built once and shared by every wrapper call; each local name must equal the
     * name in its element declaration below.
     */
    private final static QName _TransferDelegation_QNAME = new QName("http://nemhandel.dk/e-delivery/transfer-delegation", "TransferDelegation");
    private final static QName _Sender_QNAME = new QName("http://nemhandel.dk/e-delivery/transfer-delegation", "Sender");
    private final static QName _Receiver_QNAME = new QName("http://nemhandel.dk/e-delivery/transfer-delegation", "Receiver");

    public TransferDelegation createTransferDelegation() {
        return new TransferDelegation();
    }

    public Sender createSender() {
        return new Sender();
    }

    public Receiver createReceiver() {
        return new Receiver();
    }

    @XmlElementDecl(namespace = "http://nemhandel.dk/e-delivery/transfer-delegation", name = "TransferDelegation")
    public JAXBElement<TransferDelegation> createTransferDelegation(TransferDelegation value) {
        // A null scope makes this a global element declaration, not one tied to an enclosing type.
        return new JAXBElement<TransferDelegation>(_TransferDelegation_QNAME, TransferDelegation.class, null, value);
    }

    @XmlElementDecl(namespace = "http://nemhandel.dk/e-delivery/transfer-delegation", name = "Sender")
    public JAXBElement<Sender> createSender(Sender value) {
        return new JAXBElement<Sender>(_Sender_QNAME, Sender.class, null, value);
    }

    @XmlElementDecl(namespace = "http://nemhandel.dk/e-delivery/transfer-delegation", name = "Receiver")
    public JAXBElement<Receiver> createReceiver(Receiver value) {
        return new JAXBElement<Receiver>(_Receiver_QNAME, Receiver.class, null, value);
    }

}
