/*
 * Signs a Standard Business Document and embeds the signature back into its header. signDocument
 * parses the input and drops any earlier NEMHANDEL_EDELIVERY_SIGNATURE Scope. It canonicalizes the
 * result and signs it, together with the original document and the transfer delegation, into an
 * ASiC-E container with a XAdES baseline B signature. It then parses the same canonical bytes
 * again and appends the Base64 container as a new Scope under BusinessScope. The DSS service, key
 * store token and private key entry are injected and shared across calls; each call gets its own
 * DocumentBuilder from the provider.
 */
package dk.zenberia.oxalis.as4.signature;

import com.google.inject.Provider;

import dk.zenberia.oxalis.as4.error.ErrorCodes;
import dk.zenberia.oxalis.as4.util.DocumentUtil;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;
import dk.zenberia.oxalis.as4.util.XPathUtil;

import eu.europa.esig.dss.asic.xades.ASiCWithXAdESSignatureParameters;
import eu.europa.esig.dss.asic.xades.signature.ASiCWithXAdESService;
import eu.europa.esig.dss.enumerations.ASiCContainerType;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.MimeType;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.token.AbstractKeyStoreTokenConnection;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.cxf.helpers.MapNamespaceContext;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class SignatureFactoryImpl implements SignatureFactory{

    /**
     * Builds the data to sign and assembles the signed container; it is used with signatureToken
     * in the three-step flow in createASiCContainer.
     */
    private final ASiCWithXAdESService signatureService;
    private final AbstractKeyStoreTokenConnection signatureToken;
    /**
     * Supplies the key used by the token and also the signing certificate and chain placed in the
     * signature parameters.
     */
    private final DSSPrivateKeyEntry signaturePrivateKey;
    /**
     * Asked for a builder on every parse, so no DocumentBuilder instance is held between calls.
     */
    private final Provider<DocumentBuilder> documentBuilderProvider;

    public SignatureFactoryImpl(ASiCWithXAdESService signatureService,
                                AbstractKeyStoreTokenConnection signatureToken,
                                DSSPrivateKeyEntry signaturePrivateKey,
                                Provider<DocumentBuilder> documentBuilderProvider) {
        this.signatureService = signatureService;
        this.signatureToken = signatureToken;
        this.signaturePrivateKey = signaturePrivateKey;
        this.documentBuilderProvider = documentBuilderProvider;
    }

    @Override
    public byte[] signDocument(byte[] document,
                               byte[] originalDocument,
                               byte[] transferDelegation, SBDMessageContext sbdMessageContext)
            throws IOException, SAXException, TransformerException, XPathExpressionException, XMLSecurityException {

        // A fresh XPath per call keeps its state local, because XPath objects are not thread-safe;
        // the sbd prefix bound here is what every expression in this class relies on.
        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xpath = xPathFactory.newXPath();
        MapNamespaceContext nsCtx = new MapNamespaceContext();
        nsCtx.addNamespace("sbd", "http://www.unece.org/cefact/namespaces/StandardBusinessDocumentHeader");
        xpath.setNamespaceContext(nsCtx);
        // Remove an already present eDelivery signature Scope
        byte[] cleanSbd = removeAsicInSbdh(document, xpath);
        // Canonicalize the cleaned SBD before signing
        cleanSbd = DocumentUtil.canonicalize(cleanSbd) ;
        // Build the signed ASiC container
        byte[] asicContainer = createNemhandelEDeliverySignature(
                cleanSbd,
                originalDocument,
                transferDelegation,
                sbdMessageContext
                );

        // The canonical bytes that were signed are parsed again, so the output carries the signed
        // content plus the new Scope.
        DocumentBuilder db = documentBuilderProvider.get();
        try (ByteArrayInputStream bis = new ByteArrayInputStream(cleanSbd)) {
            Document doc = db.parse(bis);
            InsertAsicInSbdh(doc, asicContainer, xpath);

            return DocumentUtil.toByteArray(doc);
        }
    }

    /**
     * Builds a Scope whose Type is NEMHANDEL_EDELIVERY_SIGNATURE and whose InstanceIdentifier
     * holds the whole container as Base64 text. It appends that Scope as the last child of the
     * header's BusinessScope, so it sits after any Scopes already there.
     */
    private void InsertAsicInSbdh(Document document, byte[] asicContainer, XPath xpath) throws XPathExpressionException {
        Element scope = document.createElementNS("http://www.unece.org/cefact/namespaces/StandardBusinessDocumentHeader", "Scope");
        Element type = document.createElementNS("http://www.unece.org/cefact/namespaces/StandardBusinessDocumentHeader", "Type");
        type.appendChild(document.createTextNode("NEMHANDEL_EDELIVERY_SIGNATURE"));
        scope.appendChild(type);

        Element instanceId = document.createElementNS("http://www.unece.org/cefact/namespaces/StandardBusinessDocumentHeader","InstanceIdentifier");
        instanceId.setTextContent(Base64.getEncoder().encodeToString(asicContainer));
        scope.appendChild(instanceId);

        String expr = "/sbd:StandardBusinessDocument/sbd:StandardBusinessDocumentHeader/sbd:BusinessScope";
        Node node  = XPathUtil.evaluateXPathNode(document, xpath, expr);
        // Without a BusinessScope element the container has no place, so signing fails.
        if (node == null) {
            throw new IllegalArgumentException(ErrorCodes.SIGNING_EDELIVERY_SBD_MISSING_BUSINESS_SCOPE.formatErrorMessage());
        }
        node.appendChild(scope);
    }

    /**
     * Rejects null or empty input, then removes the signature Scope returned by the XPath query if
     * one is found, and serializes the document again. Removing it before signing keeps an earlier
     * container out of the newly signed bytes and stops repeated signing from stacking Scopes.
     */
    private byte[] removeAsicInSbdh(byte[] document, XPath xpath) throws XPathExpressionException, IOException, SAXException, TransformerException {

        if (document == null || document.length == 0) {
            throw new IllegalArgumentException(ErrorCodes.SIGNING_EDELIVERY_SBD_EMPTY_OR_NULL.formatErrorMessage());
        }

        DocumentBuilder db = documentBuilderProvider.get();
        try (ByteArrayInputStream bis = new ByteArrayInputStream(document) ) {
            Document doc = db.parse(bis);

            String exprAsic = "/sbd:StandardBusinessDocument/sbd:StandardBusinessDocumentHeader/sbd:BusinessScope/sbd:Scope[sbd:Type='NEMHANDEL_EDELIVERY_SIGNATURE']";
            Node nodeAsic  = XPathUtil.evaluateXPathNode(doc, xpath, exprAsic);
            if (nodeAsic != null) {
                nodeAsic.getParentNode().removeChild(nodeAsic);
            }

            return DocumentUtil.toByteArray(doc);
        }
    }

    /**
     * Collects up to three in-memory XML entries with fixed names in the order SBD, original
     * document, transfer delegation, and signs them into one container. The SBD and the transfer
     * delegation are always required.
     */
    private byte[] createNemhandelEDeliverySignature(byte[] sbd,
                                                     byte[] originalDoc,
                                                     byte[] transferDelegation,
                                                     SBDMessageContext sbdMessageContext ) {

        List<DSSDocument> documentsToSign = new ArrayList<>();

        if (sbd == null || sbd.length <= 0) {
            throw new IllegalArgumentException(ErrorCodes.SIGNING_EDELIVERY_SBD_EMPTY_OR_NULL.formatErrorMessage());
        }else {
            documentsToSign.add(new InMemoryDocument(sbd, "standard-business-document.xml", MimeType.XML));
        }

        // A missing original document is allowed only with a non-null context that is an internal
        // message-level response or does not require a document signature; for example, a null
        // context with an empty original throws, while a response context just leaves that entry
        // out.
        if (originalDoc == null || originalDoc.length <= 0) {
            if(sbdMessageContext == null || (!sbdMessageContext.isInternalMessageLevelResponse() && sbdMessageContext.isDocumentSignatureRequired())) {
                throw new IllegalArgumentException(ErrorCodes.SIGNING_EDELIVERY_ORIGINAL_SBD_EMPTY_OR_NULL.formatErrorMessage());
            }
        }else {
            documentsToSign.add(new InMemoryDocument(originalDoc, "original-standard-business-document.xml", MimeType.XML));
        }

        if (transferDelegation == null || transferDelegation.length <= 0) {
            throw new IllegalArgumentException(ErrorCodes.SIGNING_EDELIVERY_TRANSFER_DELEGATION_EMPTY_OR_NULL.formatErrorMessage());
        }else {
            documentsToSign.add(new InMemoryDocument(transferDelegation, "transfer-delegation.xml", MimeType.XML));
        }

        // The same parameters object, with its single signing date, is passed through both signing
        // steps.
        DSSDocument asic = createASiCContainer(
                documentsToSign,
                this.getSignatureParameters(signaturePrivateKey.getCertificate(), signaturePrivateKey.getCertificateChain())
        );

        // An I/O failure while writing the container is rethrown unchecked, carrying the container
        // transform error code.
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            asic.writeTo(bos);
            return bos.toByteArray();
        }
        catch (IOException ioException){
            throw new RuntimeException(ErrorCodes.SIGNING_EDELIVERY_ASIC_CONTAINER_TRANSFORMING_ERROR.formatErrorMessage());
        }
    }

    /**
     * Follows the DSS two-phase flow: compute the bytes to sign, sign them with the token's key
     * using the parameters' digest algorithm, then build the container from that value. Both
     * service calls must get the same documents and parameters, or the signature will not match
     * what the container holds.
     */
    private DSSDocument createASiCContainer(List<DSSDocument> documentsToSign, ASiCWithXAdESSignatureParameters signatureParameters) {
        ToBeSigned dataToSign = signatureService.getDataToSign(documentsToSign, signatureParameters);
        SignatureValue signatureValue = signatureToken.sign(dataToSign, signatureParameters.getDigestAlgorithm(), signaturePrivateKey);
        return signatureService.signDocument(documentsToSign, signatureParameters, signatureValue);
    }

    /**
     * Creates new parameters on every call, so each container is stamped with the current time as
     * its signing date.
     */
    private ASiCWithXAdESSignatureParameters getSignatureParameters(CertificateToken certificateToken, CertificateToken[] certificateChain) {
        ASiCWithXAdESSignatureParameters signatureParameters = new ASiCWithXAdESSignatureParameters();

        // We set the signing date
        signatureParameters.bLevel().setSigningDate(new Date());

        // We set the signing certificate
        signatureParameters.setSigningCertificate(certificateToken);

        // We set the certificate chain
        signatureParameters.setCertificateChain(certificateChain);

        // We choose the level of the signature (-B, -T, -LT, -LTA).
        signatureParameters.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);

        // ASiC-E is the extended container type, which can hold several signed files, as needed
        // for the SBD, original and delegation entries.
        signatureParameters.aSiC().setContainerType(ASiCContainerType.ASiC_E);

        return signatureParameters;
    }

}
