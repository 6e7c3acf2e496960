package dk.zenberia.oxalis.as4.validation.schematron;

/**
 * One schematron stylesheet (XSLT producing SVRL) that a document type is validated against.
 */
public class SchematronValidationConfig {
    private String schematronDocumentPath;

    /**
     * @return the stylesheet's classpath resource path
     */
    public String getSchematronDocumentPath() {
        return schematronDocumentPath;
    }

    public void setSchematronDocumentPath(String schematronDocumentPath) {
        this.schematronDocumentPath = schematronDocumentPath;
    }
}
