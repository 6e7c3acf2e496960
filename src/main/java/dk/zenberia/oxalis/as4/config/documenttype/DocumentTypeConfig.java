package dk.zenberia.oxalis.as4.config.documenttype;

import com.typesafe.config.ConfigObject;
import com.typesafe.config.Optional;

import dk.zenberia.oxalis.as4.validation.schematron.SchematronValidationConfig;

import java.util.List;

/**
 * One document type of the setting nemhandel.documentTypes, read with ConfigBeanFactory.
 */
public class DocumentTypeConfig {
    /** The Peppol document type identifier, as in the SBDH scope DOCUMENTID. */
    private String documentIdentifier;
    /** Classpath resource of the payload's XSD. */
    private String schemaPath;
    @Optional
    private List<SchematronValidationConfig> schematronDocuments;
    @Optional
    private boolean preloadSchematron;
    /** True for a response document (MLR, ApplicationResponse) that answers an earlier message. */
    @Optional
    private boolean responseType;
    /** The response an invalid document of this type is answered with; unset means a Peppol MLR. */
    @Optional
    private MessageLevelResponseType messageLevelResponseType;
    /** For a response type: where its answer is found. */
    @Optional
    private MessageLevelResponseConfig messageLevelResponse;
    /** Prefix to namespace URI, for the XPath locations of this type. */
    @Optional
    private ConfigObject namespaces;
    /** An outdated type may no longer be sent; outdatedMessage tells the sender why. */
    @Optional
    private boolean outdated;
    @Optional
    private String outdatedMessage;

    public String getDocumentIdentifier() {
        return documentIdentifier;
    }

    public void setDocumentIdentifier(String documentIdentifier) {
        this.documentIdentifier = documentIdentifier;
    }

    public String getSchemaPath() {
        return schemaPath;
    }

    public void setSchemaPath(String schemaPath) {
        this.schemaPath = schemaPath;
    }

    public List<SchematronValidationConfig> getSchematronDocuments() {
        return schematronDocuments;
    }

    public void setSchematronDocuments(List<SchematronValidationConfig> schematronDocuments) {
        this.schematronDocuments = schematronDocuments;
    }

    public boolean isPreloadSchematron() {
        return preloadSchematron;
    }

    public void setPreloadSchematron(boolean preloadSchematron) {
        this.preloadSchematron = preloadSchematron;
    }

    public boolean isResponseType() {
        return responseType;
    }

    public void setResponseType(boolean responseType) {
        this.responseType = responseType;
    }

    public MessageLevelResponseType getMessageLevelResponseType() {
        return messageLevelResponseType;
    }

    public void setMessageLevelResponseType(MessageLevelResponseType messageLevelResponseType) {
        this.messageLevelResponseType = messageLevelResponseType;
    }

    public MessageLevelResponseConfig getMessageLevelResponse() {
        return messageLevelResponse;
    }

    public void setMessageLevelResponse(MessageLevelResponseConfig messageLevelResponse) {
        this.messageLevelResponse = messageLevelResponse;
    }

    public ConfigObject getNamespaces() {
        return namespaces;
    }

    public void setNamespaces(ConfigObject namespaces) {
        this.namespaces = namespaces;
    }

    public boolean isOutdated() {
        return outdated;
    }

    public void setOutdated(boolean outdated) {
        this.outdated = outdated;
    }

    public String getOutdatedMessage() {
        return outdatedMessage;
    }

    public void setOutdatedMessage(String outdatedMessage) {
        this.outdatedMessage = outdatedMessage;
    }

    /**
     * XPath locations, in the prefixes of namespaces, of what a response document answers.
     */
    public static class MessageLevelResponseConfig {
        private String originalDocumentUUIDLocation;
        private String responseCodeLocation;
        private List<String> rejectionCodes;

        public String getOriginalDocumentUUIDLocation() {
            return originalDocumentUUIDLocation;
        }

        public void setOriginalDocumentUUIDLocation(String originalDocumentUUIDLocation) {
            this.originalDocumentUUIDLocation = originalDocumentUUIDLocation;
        }

        public String getResponseCodeLocation() {
            return responseCodeLocation;
        }

        public void setResponseCodeLocation(String responseCodeLocation) {
            this.responseCodeLocation = responseCodeLocation;
        }

        public List<String> getRejectionCodes() {
            return rejectionCodes;
        }

        public void setRejectionCodes(List<String> rejectionCodes) {
            this.rejectionCodes = rejectionCodes;
        }
    }
}
