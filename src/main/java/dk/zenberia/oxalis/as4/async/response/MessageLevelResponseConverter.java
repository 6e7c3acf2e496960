/*
 * Turns a Peppol Message Level Response, wrapped in an SBD, into a new SBD that holds an OIOUBL
 * ApplicationResponse. It first finds the original header and ApplicationResponse with
 * namespace-bound XPaths. It then deep-copies the header and rewrites its type version and
 * DOCUMENTID, and builds the OIOUBL body element by element with the append helpers shared with
 * MessageLevelResponseFactory. Parties go through appendParty, which maps ISO 6523 scheme codes to
 * OIOUBL schemes. Every failure leaves convert as a MessageLevelResponseConverterException.
 */
package dk.zenberia.oxalis.as4.async.response;

import static dk.zenberia.oxalis.as4.async.response.MessageLevelResponseFactory.AR_NS;
import static dk.zenberia.oxalis.as4.async.response.MessageLevelResponseFactory.CAC_NS;
import static dk.zenberia.oxalis.as4.async.response.MessageLevelResponseFactory.CBC_NS;
import static dk.zenberia.oxalis.as4.async.response.MessageLevelResponseFactory.SBDH_NS;
import static dk.zenberia.oxalis.as4.async.response.MessageLevelResponseFactory.append;

import com.google.inject.Inject;
import com.google.inject.Provider;

import dk.zenberia.oxalis.as4.error.ErrorCodes;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.cxf.helpers.MapNamespaceContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Converts a Peppol Message Level Response, wrapped in an SBD, into an OIOUBL ApplicationResponse
 * that technically rejects the same document, keeping the SBDH's parties and instance identifier.
 */
public class MessageLevelResponseConverter {
    /**
     * Written into the copied header's DOCUMENTID scope, in place of the Peppol MLR identifier.
     */
    private static final String DOCUMENT_ID = AR_NS + "::ApplicationResponse##OIOUBL-2.02::2.0";
    /**
     * OIOUBL endpoint schemes of the ISO 6523 schemes.
     */
    private static final Map<String, String> SCHEMES = Map.of("0184", "DK:CVR", "0088", "GLN", "0096", "DK:P", "0198", "DK:SE");

    /**
     * A new builder per conversion, because the bound provider is unscoped.
     */
    private final Provider<DocumentBuilder> documentBuilderProvider;

    @Inject
    public MessageLevelResponseConverter(Provider<DocumentBuilder> documentBuilderProvider) {
        this.documentBuilderProvider = documentBuilderProvider;
    }

    /**
     * Appends happen in document order, so their sequence is the element order of the output. Each
     * line response of the input becomes one BusinessReject line; with no line responses, only the
     * document-level TechnicalReject is written.
     */
    public Document convert(Document messageLevelResponse) throws MessageLevelResponseConverterException {
        try {
            // The four prefixes bound here are the ones used in every XPath below, including those
            // evaluated relative to header, mlr and each line.
            XPath xpath = XPathFactory.newInstance().newXPath();
            MapNamespaceContext ns = new MapNamespaceContext();
            ns.addNamespace("sbd", SBDH_NS);
            ns.addNamespace("ar", AR_NS);
            ns.addNamespace("cac", CAC_NS);
            ns.addNamespace("cbc", CBC_NS);
            xpath.setNamespaceContext(ns);
            Node mlrHeader = (Node) xpath.evaluate("/sbd:StandardBusinessDocument/sbd:StandardBusinessDocumentHeader", messageLevelResponse, XPathConstants.NODE);
            Node mlr = (Node) xpath.evaluate("/sbd:StandardBusinessDocument/ar:ApplicationResponse", messageLevelResponse, XPathConstants.NODE);
            // The input must have both the header and the ApplicationResponse as direct children
            // of StandardBusinessDocument; otherwise nothing is built.
            if (mlrHeader == null || mlr == null) {
                throw new MessageLevelResponseConverterException(ErrorCodes.MLR_CONVERSION_ERROR.formatErrorMessage("not an SBD with an ApplicationResponse"));
            }

            Document document = documentBuilderProvider.get().newDocument();
            Element sbd = (Element) document.appendChild(document.createElementNS(SBDH_NS, "StandardBusinessDocument"));
            // A deep import keeps the original sender, receiver and instance identifier. The next
            // two statements override only TypeVersion and the DOCUMENTID identifier. If either
            // node is missing, the cast result is null, and the resulting exception ends in the
            // catch-all below.
            Node header = sbd.appendChild(document.importNode(mlrHeader, true));
            ((Node) xpath.evaluate("sbd:DocumentIdentification/sbd:TypeVersion", header, XPathConstants.NODE)).setTextContent("2.0");
            ((Node) xpath.evaluate("sbd:BusinessScope/sbd:Scope[sbd:Type='DOCUMENTID']/sbd:InstanceIdentifier", header, XPathConstants.NODE)).setTextContent(DOCUMENT_ID);

            // A string XPath yields an empty string, not null, for a missing node. The MLR's own
            // ID fills both cbc:ID and cbc:UUID, and reference is the ID of the rejected document.
            String id = xpath.evaluate("cbc:ID", mlr);
            String reference = xpath.evaluate("cac:DocumentResponse/cac:DocumentReference/cbc:ID", mlr);
            // The root declares cac and cbc, so the qualified names below share those prefixes.
            Element response = MessageLevelResponseFactory.appendUblRoot(sbd);
            append(response, CBC_NS, "cbc:UBLVersionID", "2.0");
            append(response, CBC_NS, "cbc:CustomizationID", "OIOUBL-2.02");
            // NONE: the profile of the rejected document is not known, allowed with TechnicalReject.
            setAttributes(append(response, CBC_NS, "cbc:ProfileID", "NONE"), "schemeAgencyID", "320", "schemeID", "urn:oioubl:id:profileid-1.6");
            append(response, CBC_NS, "cbc:ID", id);
            append(response, CBC_NS, "cbc:UUID", id);
            append(response, CBC_NS, "cbc:IssueDate", xpath.evaluate("cbc:IssueDate", mlr));
            // If an EndpointID is missing, endpoint is null and appendParty fails; the catch-all
            // wraps that failure as MLR_CONVERSION_ERROR.
            appendParty(response, "cac:SenderParty", (Element) xpath.evaluate("cac:SenderParty/cbc:EndpointID", mlr, XPathConstants.NODE));
            appendParty(response, "cac:ReceiverParty", (Element) xpath.evaluate("cac:ReceiverParty/cbc:EndpointID", mlr, XPathConstants.NODE));
            Element documentResponse = append(response, CAC_NS, "cac:DocumentResponse", null);
            Element result = append(documentResponse, CAC_NS, "cac:Response", null);
            append(result, CBC_NS, "cbc:ReferenceID", reference);
            setAttributes(append(result, CBC_NS, "cbc:ResponseCode", "TechnicalReject"), "listAgencyID", "320", "listID", "urn:oioubl:codelist:responsecode-1.1");
            Element documentReference = append(documentResponse, CAC_NS, "cac:DocumentReference", null);
            append(documentReference, CBC_NS, "cbc:ID", reference);
            // ZZZ: the type of the rejected document is not part of the MLR.
            setAttributes(append(documentReference, CBC_NS, "cbc:DocumentTypeCode", "ZZZ"), "listAgencyID", "320", "listID", "urn:oioubl:codelist:responsedocumenttypecode-1.1");

            // For each input line, LineID fills both LineReference and ReferenceID, and the
            // description is copied from the line's own Response.
            NodeList lines = (NodeList) xpath.evaluate("cac:DocumentResponse/cac:LineResponse", mlr, XPathConstants.NODESET);
            for (int i = 0; i < lines.getLength(); i++) {
                String lineId = xpath.evaluate("cac:LineReference/cbc:LineID", lines.item(i));
                Element lineResponse = append(documentResponse, CAC_NS, "cac:LineResponse", null);
                append(append(lineResponse, CAC_NS, "cac:LineReference", null), CBC_NS, "cbc:LineID", lineId);
                Element lineResult = append(lineResponse, CAC_NS, "cac:Response", null);
                append(lineResult, CBC_NS, "cbc:ReferenceID", lineId);
                setAttributes(append(lineResult, CBC_NS, "cbc:ResponseCode", "BusinessReject"), "listAgencyID", "320", "listID", "urn:oioubl:codelist:lineresponsecode-1.1");
                append(lineResult, CBC_NS, "cbc:Description", xpath.evaluate("cac:Response/cbc:Description", lines.item(i)));
            }
            return document;
        } catch (MessageLevelResponseConverterException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure (XPath, DOM, a null cast) gets MLR_CONVERSION_ERROR with the
            // cause's message.
            throw new MessageLevelResponseConverterException(ErrorCodes.MLR_CONVERSION_ERROR.formatErrorMessage(e.getMessage()), e);
        }
    }

    /**
     * A party identified by its endpoint in the OIOUBL scheme, as endpoint, party and legal entity.
     */
    private void appendParty(Element response, String name, Element endpoint) throws MessageLevelResponseConverterException {
        // An unmapped or absent schemeID stops the conversion. Example: 0184 with text " 12345678
        // " gives DK:CVR and DK12345678; 0088 with 5790000000000 gives GLN and keeps the value.
        String scheme = SCHEMES.get(endpoint.getAttribute("schemeID"));
        if (scheme == null) {
            throw new MessageLevelResponseConverterException(ErrorCodes.MLR_CONVERSION_ERROR.formatErrorMessage(
                    "no OIOUBL scheme for the participant scheme " + endpoint.getAttribute("schemeID")));
        }
        // OIOUBL writes a CVR number with its country prefix, e.g. DK12345678.
        String value = "DK:CVR".equals(scheme) ? "DK" + endpoint.getTextContent().trim() : endpoint.getTextContent().trim();
        // The same value and scheme are written three times. Only CompanyID varies: it keeps
        // DK:CVR and uses ZZZ for every other scheme.
        Element party = append(response, CAC_NS, name, null);
        append(party, CBC_NS, "cbc:EndpointID", value).setAttribute("schemeID", scheme);
        append(append(party, CAC_NS, "cac:PartyIdentification", null), CBC_NS, "cbc:ID", value).setAttribute("schemeID", scheme);
        append(append(party, CAC_NS, "cac:PartyLegalEntity", null), CBC_NS, "cbc:CompanyID", value)
                .setAttribute("schemeID", "DK:CVR".equals(scheme) ? scheme : "ZZZ");
    }

    /**
     * Reads the arguments as name, value pairs. An odd count would overrun the array; every call
     * here passes two pairs.
     */
    private void setAttributes(Element element, String... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            element.setAttribute(namesAndValues[i], namesAndValues[i + 1]);
        }
    }
}
