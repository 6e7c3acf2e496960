package dk.zenberia.oxalis.as4.validation.schema;

import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfig;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.xml.sax.SAXException;

/**
 * Compiles the XSD at a document type's classpath schemaPath once and keeps it.
 */
public class SchemaResolverImpl implements SchemaResolver {
    /**
     * The UBL 2.1 schemas import these namespaces without a schemaLocation (or with one on the
     * web); they are read from the classpath instead.
     */
    private static final Map<String, String> IMPORTED_SCHEMAS = Map.of(
            "urn:un:unece:uncefact:data:specification:CoreComponentTypeSchemaModule:2", "schemas/CCTS_CCT_SchemaModule.xsd",
            "http://www.w3.org/2000/09/xmldsig#", "xsd/xmldsig-core-schema.xsd",
            "http://uri.etsi.org/01903/v1.3.2#", "xsd/XAdES01903v132-201601.xsd",
            "http://uri.etsi.org/01903/v1.4.1#", "xsd/XAdES01903v141-201601.xsd");
    private final Map<String, Schema> schemas = new ConcurrentHashMap<>();

    @Override
    public Schema getSchema(DocumentTypeConfig documentTypeConfig) throws SAXException {
        String schemaPath = documentTypeConfig.getSchemaPath();
        Schema schema = schemas.get(schemaPath);
        if (schema == null) {
            URL url = getResource(schemaPath);
            DOMImplementationLS domImplementation;
            try {
                domImplementation = (DOMImplementationLS) DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation();
            } catch (ParserConfigurationException e) {
                throw new SAXException(e);
            }
            SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            schemaFactory.setResourceResolver((type, namespaceURI, publicId, systemId, baseURI) -> {
                String importedPath = IMPORTED_SCHEMAS.get(namespaceURI);
                if (importedPath == null) {
                    // Relative includes and imports resolve against the URL of the including schema.
                    return null;
                }
                LSInput input = domImplementation.createLSInput();
                input.setSystemId(getResource(importedPath).toExternalForm());
                return input;
            });
            // The URL is the system id, so the schema's includes resolve inside the same jar.
            schema = schemaFactory.newSchema(url);
            schemas.put(schemaPath, schema);
        }
        return schema;
    }

    private static URL getResource(String path) {
        URL url = SchemaResolverImpl.class.getClassLoader().getResource(path);
        if (url == null) {
            throw new IllegalArgumentException("Schema " + path + " not found on the classpath");
        }
        return url;
    }
}
