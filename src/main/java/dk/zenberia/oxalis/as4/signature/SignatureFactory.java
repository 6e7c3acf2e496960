/*
 * Defines the operation that adds an eDelivery signature to a Standard Business Document,
 * returning new document bytes built from the SBD, the original document, the transfer delegation
 * and the message context.
 */
package dk.zenberia.oxalis.as4.signature;

import dk.zenberia.oxalis.as4.util.SBDMessageContext;

import java.io.IOException;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.xml.sax.SAXException;

public interface SignatureFactory {

    byte[] signDocument(byte[] sbdDocument,
                        byte[] originalDocument,
                        byte[] transferDelegation, SBDMessageContext sbdMessageContext)
            throws IOException, SAXException, TransformerException, XPathExpressionException, XMLSecurityException;

}
