package dk.zenberia.oxalis.as4.validation.schematron;

import com.google.common.cache.LoadingCache;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;

// TODO skeleton
public class SchematronTransformerFactoryImpl implements SchematronTransformerFactory {
    public SchematronTransformerFactoryImpl(LoadingCache<String, Templates> schematronCache) {
    }

    @Override
    public Transformer createTransformer(String schematronDocumentPath) {
        throw new UnsupportedOperationException();
    }
}
