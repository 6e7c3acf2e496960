package dk.zenberia.oxalis.as4.validation.schematron;

import javax.xml.transform.Transformer;

public interface SchematronTransformerFactory {

    /**
     * @return a new transformer of the compiled schematron stylesheet at the classpath path
     */
    Transformer createTransformer(String schematronDocumentPath) throws Exception;
}
