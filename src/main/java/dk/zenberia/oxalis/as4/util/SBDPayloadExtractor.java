package dk.zenberia.oxalis.as4.util;

import com.google.inject.Inject;
import com.google.inject.Provider;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Takes the business document out of a StandardBusinessDocument, so that schema and schematron
 * validation see it as the root.
 */
public class SBDPayloadExtractor {
    private static final String SBD_NS = "http://www.unece.org/cefact/namespaces/StandardBusinessDocumentHeader";
    private final Provider<DocumentBuilder> documentBuilderProvider;

    @Inject
    public SBDPayloadExtractor(Provider<DocumentBuilder> documentBuilderProvider) {
        this.documentBuilderProvider = documentBuilderProvider;
    }

    /**
     * @return a new document holding a copy of the first element after the
     * StandardBusinessDocumentHeader
     * @throws IllegalArgumentException when the document is no SBD or carries no business document
     */
    public Document extractPayload(Document sbd) {
        Element root = sbd.getDocumentElement();
        if (!SBD_NS.equals(root.getNamespaceURI()) || !"StandardBusinessDocument".equals(root.getLocalName())) {
            throw new IllegalArgumentException("The document is not a StandardBusinessDocument");
        }
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE
                    && !(SBD_NS.equals(child.getNamespaceURI()) && "StandardBusinessDocumentHeader".equals(child.getLocalName()))) {
                Document payload = documentBuilderProvider.get().newDocument();
                Element payloadRoot = (Element) payload.importNode(child, true);
                payload.appendChild(payloadRoot);
                // Namespace declarations of the SBD stay in scope of the business document.
                NamedNodeMap attributes = root.getAttributes();
                for (int i = 0; i < attributes.getLength(); i++) {
                    Attr attribute = (Attr) attributes.item(i);
                    if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attribute.getNamespaceURI())
                            && !payloadRoot.hasAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, attribute.getLocalName())) {
                        payloadRoot.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, attribute.getName(), attribute.getValue());
                    }
                }
                return payload;
            }
        }
        throw new IllegalArgumentException("The StandardBusinessDocument carries no business document");
    }
}
