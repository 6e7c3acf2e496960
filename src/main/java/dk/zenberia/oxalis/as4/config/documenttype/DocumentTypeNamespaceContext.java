/*
 * A NamespaceContext over a document type's namespaces setting, looked up by prefix or by URI.
 */
package dk.zenberia.oxalis.as4.config.documenttype;

import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Resolves the prefixes of a document type's XPath locations through its namespaces setting.
 */
public class DocumentTypeNamespaceContext implements NamespaceContext {
    private final Map<String, Object> namespaces;

    public DocumentTypeNamespaceContext(DocumentTypeConfig documentTypeConfig) {
        // Without a namespaces setting, the map is empty and every prefix resolves to no
        // namespace.
        this.namespaces = documentTypeConfig.getNamespaces() == null ? Map.of() : documentTypeConfig.getNamespaces().unwrapped();
    }

    @Override
    public String getNamespaceURI(String prefix) {
        Object uri = namespaces.get(prefix);
        // An unknown prefix yields XMLConstants.NULL_NS_URI rather than null.
        return uri == null ? XMLConstants.NULL_NS_URI : uri.toString();
    }

    @Override
    public String getPrefix(String namespaceURI) {
        // With several prefixes bound to one URI, whichever the map yields first is returned; none
        // gives null.
        return namespaces.entrySet().stream()
                .filter(e -> e.getValue().equals(namespaceURI))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }

    @Override
    public Iterator<String> getPrefixes(String namespaceURI) {
        return namespaces.entrySet().stream()
                .filter(e -> e.getValue().equals(namespaceURI))
                .map(Map.Entry::getKey)
                .iterator();
    }
}
