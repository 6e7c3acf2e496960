/*
 * Turns XML into bytes in two ways: canonical form, so equal documents compare equal byte for
 * byte, and plain UTF-8 serialization of a DOM tree.
 */
package dk.zenberia.oxalis.as4.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.w3c.dom.Document;

public final class DocumentUtil {

    static {
        // Apache Santuario must be initialized before Canonicalizer.getInstance can find its
        // algorithms; this static block does that once, when the class loads.
        Init.init();
    }

    private DocumentUtil() {
    }

    /**
     * Canonical XML 1.0 without comments, so that equal documents give equal bytes.
     */
    public static byte[] canonicalize(byte[] xml) throws XMLSecurityException, IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The true argument turns on secure validation while the input bytes are parsed.
        Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS).canonicalize(xml, bos, true);
        return bos.toByteArray();
    }

    /**
     * Serializes the document as UTF-8, without indenting.
     */
    public static byte[] toByteArray(Document document) throws TransformerException {
        // A new transformer is made on each call because Transformer instances are not
        // thread-safe; with no stylesheet it copies the tree unchanged.
        Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(document), new StreamResult(bos));
        return bos.toByteArray();
    }
}
