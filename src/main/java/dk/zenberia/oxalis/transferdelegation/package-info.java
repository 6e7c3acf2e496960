/**
 * Puts every class in this package into the transfer-delegation namespace and qualifies its
 * elements with that namespace.
 */
@XmlSchema(namespace = "http://nemhandel.dk/e-delivery/transfer-delegation", elementFormDefault = XmlNsForm.QUALIFIED)
package dk.zenberia.oxalis.transferdelegation;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
