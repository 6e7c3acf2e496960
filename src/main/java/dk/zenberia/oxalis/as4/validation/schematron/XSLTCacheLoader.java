package dk.zenberia.oxalis.as4.validation.schematron;

import com.google.common.cache.CacheLoader;

import java.io.InputStream;
import java.net.URL;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;

/**
 * Compiles the XSLT 2.0 schematron stylesheet at a classpath path with Saxon.
 */
public class XSLTCacheLoader extends CacheLoader<String, Templates> {

    @Override
    public Templates load(String path) throws Exception {
        URL url = XSLTCacheLoader.class.getClassLoader().getResource(path);
        if (url == null) {
            throw new IllegalArgumentException("Schematron stylesheet " + path + " not found on the classpath");
        }
        TransformerFactory transformerFactory = new TransformerFactoryImpl();
        try (InputStream is = url.openStream()) {
            // The URL is the system id, so relative includes resolve next to the stylesheet.
            return transformerFactory.newTemplates(new StreamSource(is, url.toExternalForm()));
        }
    }
}
