/*
 * JAXB binding for a TransferDelegation that pairs one Sender with one Receiver. Field access
 * means JAXB reads and writes the fields directly rather than through the accessors, and propOrder
 * writes Sender before Receiver.
 */
package dk.zenberia.oxalis.transferdelegation;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransferDelegation", propOrder = {
    "sender",
    "receiver"
})
public class TransferDelegation {

    // required only marks the element as mandatory in the schema; the setters accept null without
    // checking.
    @XmlElement(name = "Sender", required = true)
    protected Sender sender;
    @XmlElement(name = "Receiver", required = true)
    protected Receiver receiver;

    public Sender getSender() {
        return sender;
    }

    public void setSender(Sender value) {
        this.sender = value;
    }

    public Receiver getReceiver() {
        return receiver;
    }

    public void setReceiver(Receiver value) {
        this.receiver = value;
    }

}
