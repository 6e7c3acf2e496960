package dk.zenberia.oxalis.as4.config.documenttype;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import dk.zenberia.oxalis.as4.util.XPathUtil;

import java.util.Set;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.cxf.helpers.MapNamespaceContext;
import org.w3c.dom.Document;

/**
 * Finds the document type of an SBD by the identifier in its SBDH scope DOCUMENTID.
 */
@Singleton
public class DocumentTypeConfigResolver {
    private static final String DOCUMENT_ID_XPATH = "/sbd:StandardBusinessDocument/sbd:StandardBusinessDocumentHeader/sbd:BusinessScope/sbd:Scope[sbd:Type='DOCUMENTID']/sbd:InstanceIdentifier";
    private final Set<DocumentTypeConfig> documentTypeConfigs;

    @Inject
    public DocumentTypeConfigResolver(Set<DocumentTypeConfig> documentTypeConfigs) {
        this.documentTypeConfigs = documentTypeConfigs;
    }

    /**
     * @return the configuration of the SBD's document type, or null when none is configured
     * @throws DocumentTypeConfigResolverException when the SBD names no document type
     */
    public DocumentTypeConfig getDocumentTypeConfig(Document sbd) throws DocumentTypeConfigResolverException {
        MapNamespaceContext ns = new MapNamespaceContext();
        ns.addNamespace("sbd", "http://www.unece.org/cefact/namespaces/StandardBusinessDocumentHeader");
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(ns);
        String documentIdentifier = XPathUtil.evaluateXPath(sbd, xpath, DOCUMENT_ID_XPATH, null);
        if (documentIdentifier == null || documentIdentifier.isBlank()) {
            throw new DocumentTypeConfigResolverException("The SBD has no DOCUMENTID scope");
        }
        return getDocumentTypeConfig(documentIdentifier.trim());
    }

    /**
     * @return the configuration of the document type identifier, or null when none is configured
     */
    public DocumentTypeConfig getDocumentTypeConfig(String documentIdentifier) {
        return documentTypeConfigs.stream()
                .filter(c -> c.getDocumentIdentifier().equals(documentIdentifier))
                .findFirst()
                .orElse(null);
    }
}
