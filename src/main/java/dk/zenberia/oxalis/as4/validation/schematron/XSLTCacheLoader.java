package dk.zenberia.oxalis.as4.validation.schematron;

import com.google.common.cache.CacheLoader;

import javax.xml.transform.Templates;

// TODO skeleton
public class XSLTCacheLoader extends CacheLoader<String, Templates> {
    @Override
    public Templates load(String path) {
        throw new UnsupportedOperationException();
    }
}
