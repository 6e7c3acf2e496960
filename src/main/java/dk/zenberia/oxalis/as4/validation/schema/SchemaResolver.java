package dk.zenberia.oxalis.as4.validation.schema;

import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfig;

import javax.xml.validation.Schema;

import org.xml.sax.SAXException;

public interface SchemaResolver {

    /**
     * @return the compiled XSD of the document type
     */
    Schema getSchema(DocumentTypeConfig documentTypeConfig) throws SAXException;
}
