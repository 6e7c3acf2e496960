/*
 * Fetches compiled Templates by stylesheet path from a shared LoadingCache and hands out a new
 * Transformer on every call. Templates may be shared between threads, but a Transformer may not.
 */
package dk.zenberia.oxalis.as4.validation.schematron;

import com.google.common.cache.LoadingCache;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;

/**
 * Hands out transformers of the stylesheets compiled once in the schematron cache.
 */
public class SchematronTransformerFactoryImpl implements SchematronTransformerFactory {
    private final LoadingCache<String, Templates> schematronCache;

    public SchematronTransformerFactoryImpl(LoadingCache<String, Templates> schematronCache) {
        this.schematronCache = schematronCache;
    }

    @Override
    public Transformer createTransformer(String schematronDocumentPath) throws Exception {
        // When loading a stylesheet fails, the cache throws ExecutionException, which leaves
        // through the throws Exception clause.
        return schematronCache.get(schematronDocumentPath).newTransformer();
    }
}
