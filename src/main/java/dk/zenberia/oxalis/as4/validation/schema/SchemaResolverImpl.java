package dk.zenberia.oxalis.as4.validation.schema;

import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfig;

import javax.xml.validation.Schema;

// TODO skeleton
public class SchemaResolverImpl implements SchemaResolver {
    @Override
    public Schema getSchema(DocumentTypeConfig documentTypeConfig) {
        throw new UnsupportedOperationException();
    }
}
