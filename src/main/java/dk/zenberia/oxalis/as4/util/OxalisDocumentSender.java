/*
 * Sends a message loaded from the database through the Oxalis transmission API and records its
 * progress as MessageLog entries. send validates the message and fills the SBD InstanceIdentifier.
 * In eDelivery mode it also looks up the receiver endpoint, signs the SBD with a transfer
 * delegation from sender CVR to receiver CVR, and merges the signed content back into the entity.
 * It then builds and transmits the request and persists the collected log entries. Checked
 * failures are turned into OutboundException with an error code, and the MDC is used to tag log
 * lines with the message UUID and transmission id.
 */
package dk.zenberia.oxalis.as4.util;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import dk.zenberia.oxalis.as4.error.ErrorCodes;
import dk.zenberia.oxalis.as4.handlers.OutboundException;
import dk.zenberia.oxalis.as4.handlers.OutboundValidationException;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.mode.Mode;
import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.persistence.model.MessageLog;
import dk.zenberia.oxalis.as4.persistence.model.NemhandelLog;
import dk.zenberia.oxalis.as4.signature.SignatureFactory;
import dk.zenberia.oxalis.as4.signature.TransferDelegationException;
import dk.zenberia.oxalis.as4.signature.TransferDelegationFactoryImpl;
import dk.zenberia.oxalis.as4.validation.MessageValidator;
import dk.zenberia.oxalis.as4.validation.ValidationException;
import dk.zenberia.oxalis.as4.validation.ValidationType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import network.oxalis.api.lang.OxalisContentException;
import network.oxalis.api.lang.OxalisTransmissionException;
import network.oxalis.api.lookup.LookupService;
import network.oxalis.api.outbound.TransmissionRequest;
import network.oxalis.api.outbound.TransmissionResponse;
import network.oxalis.api.outbound.Transmitter;
import network.oxalis.as4.lang.OxalisAs4TransmissionException;
import network.oxalis.commons.header.SbdhHeaderParser;
import network.oxalis.outbound.transmission.TransmissionRequestBuilder;
import network.oxalis.sniffer.PeppolStandardBusinessHeader;
import network.oxalis.sniffer.identifier.PeppolDocumentTypeId;
import network.oxalis.vefa.peppol.common.lang.PeppolParsingException;
import network.oxalis.vefa.peppol.common.model.DocumentTypeIdentifier;
import network.oxalis.vefa.peppol.common.model.Endpoint;
import network.oxalis.vefa.peppol.common.model.Header;
import network.oxalis.vefa.peppol.common.model.InstanceIdentifier;
import network.oxalis.vefa.peppol.common.model.InstanceType;
import network.oxalis.vefa.peppol.common.model.ParticipantIdentifier;
import network.oxalis.vefa.peppol.common.model.ProcessIdentifier;
import network.oxalis.vefa.peppol.lookup.api.LookupException;
import network.oxalis.vefa.peppol.lookup.api.NotFoundException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.cxf.helpers.MapNamespaceContext;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The OxalisDocumentSender use Oxalis Transmission API to send a message (SBD + data) from the DB to C3.
 */
@Singleton
public class OxalisDocumentSender implements DocumentSender {
    private static final Logger logger = LoggerFactory.getLogger(OxalisDocumentSender.class);
    /**
     * Held as a Provider so each use fetches the EntityManager current at that moment, not one
     * captured when this singleton was built.
     */
    private final Provider<EntityManager> em;
    /**
     * A new builder is fetched for every send, so no builder state is shared between messages
     * handled by this singleton.
     */
    private final Provider<TransmissionRequestBuilder> requestBuilderProvider;
    private final Transmitter transmitter;
    private final MessageValidator messageValidator;
    private final SignatureFactory signatureFactory;
    private final TransferDelegationFactoryImpl transferDelegationFactoryImpl;
    private final LookupService lookupService;
    /**
     * This access point's own certificate; signMessage reads the sender CVR from it.
     */
    private final X509Certificate accessPointCertificate;
    private final SbdhHeaderParser headerParser;
    /**
     * Decides whether send runs the endpoint lookup and signing branch.
     */
    private final Mode mode;
    /**
     * Each parse takes a builder from this provider.
     */
    private final Provider<DocumentBuilder> documentBuilderProvider;

    /**
     * Guice constructor injection; all fields are final, so the singleton keeps no per-message
     * state.
     */
    @Inject
    public OxalisDocumentSender(Provider<TransmissionRequestBuilder> requestBuilderProvider,
                                Transmitter transmitter,
                                MessageValidator messageValidator,
                                SignatureFactory signatureFactory,
                                TransferDelegationFactoryImpl transferDelegationFactoryImpl,
                                LookupService lookupService,
                                X509Certificate apCert,
                                SbdhHeaderParser headerParser,
                                Mode mode,
                                Provider<DocumentBuilder> documentBuilderProvider,
                                Provider<EntityManager> em) {
        this.em = em;
        this.requestBuilderProvider = requestBuilderProvider;
        this.transmitter = transmitter;
        this.messageValidator = messageValidator;
        this.signatureFactory = signatureFactory;
        this.transferDelegationFactoryImpl = transferDelegationFactoryImpl;
        this.lookupService = lookupService;
        this.accessPointCertificate = apCert;
        this.headerParser = headerParser;
        this.mode = mode;
        this.documentBuilderProvider = documentBuilderProvider;
    }

    @Override
    public byte[] signMessage(byte[] sbd, byte[] originalDocument, String receiverCVR, SBDMessageContext messageContext) throws OutboundException {
        // The sender side of the delegation is always this access point, whatever sender the
        // message names.
        String senderCvr = CertificateUtil.extractCVR(accessPointCertificate);
        try {
            // The delegation is built first because signDocument embeds it; a
            // TransferDelegationException here is reported as "Error while creating transfer
            // delegation".
            byte[] transferDelegation = transferDelegationFactoryImpl.createTransferDelegation(senderCvr, receiverCVR);

            return signatureFactory.signDocument(sbd, originalDocument, transferDelegation, messageContext);

        } catch (JAXBException e) {
            throw new OutboundException(messageContext.getMessageUuid(),ErrorCodes.OUTBOUND_EXCEPTION.getErrorCode(),
                    "JAXB error while signing message", e);
        } catch (IOException e) {
            throw new OutboundException(messageContext.getMessageUuid(), ErrorCodes.OUTBOUND_EXCEPTION.getErrorCode(),
                    "IO error while signing message", e);
        } catch (SAXException e) {
            throw new OutboundException(messageContext.getMessageUuid(),ErrorCodes.OUTBOUND_EXCEPTION.getErrorCode(),
                    "SAX error while signing message", e);
        } catch (TransformerException e) {
            throw new OutboundException(messageContext.getMessageUuid(), ErrorCodes.OUTBOUND_EXCEPTION.getErrorCode(),
                    "Transformer error while signing message", e);
        } catch (XPathExpressionException e) {
            throw new OutboundException(messageContext.getMessageUuid(), ErrorCodes.OUTBOUND_EXCEPTION.getErrorCode(),
            		"XPath error while signing message", e);
        } catch (TransferDelegationException e) {
            throw new OutboundException(messageContext.getMessageUuid(), ErrorCodes.OUTBOUND_EXCEPTION.getErrorCode(),
            		"Error while creating transfer delegation", e);
        } catch (XMLSecurityException e) {
            throw new OutboundException(messageContext.getMessageUuid(), ErrorCodes.OUTBOUND_EXCEPTION.getErrorCode(),
            		"Error during canonicalization while signing message",e);
        }
    }

    /**
     * @param message the JPA Message Object loaded from the database
     * @return the TransmissionResponse returned by C3
     * @throws OutboundException
     */
    @Override
    public TransmissionResponse send(Message message, SBDMessageContext messageContext) throws OutboundException {
    	// Clearing first stops MDC values left on this thread by an earlier message, such as a
    	// transmission id, from tagging this message's log lines.
    	NemhandelLog.WithMDC.cleanMDC();
    	NemhandelLog.WithMDC.setMessageUuid(message.getMessageUuid());
    	
        try {
        	// Captured before the content may be replaced by the signed SBD further down, so
        	// isSigned inspects the document as it was stored.
        	byte[] originalDocument = message.getMessageContent().getData();
            // The validator returns the log entries gathered so far plus a result; a null result
            // counts as passing.
            DataPairs.Tuple2<List<MessageLog>, ValidationResult> tuplePair = messageValidator.validate(message, ValidationType.ALL,
            		messageContext);
            final List<MessageLog> messageLogList = tuplePair.t1;
            final ValidationResult result = tuplePair.t2;
            if (result != null && result.hasErrors()) {
                // Validation errors stop the send before anything is persisted; the log entries
                // travel inside the exception instead.
                throw new OutboundValidationException(result, messageLogList);
            }

            if (result != null && result.hasWarnings()) {
                logger.warn("Validation warnings for with result {}", result);
            }
            
            // The re-serialized SBD with its InstanceIdentifier filled is only passed to signing
            // below; outside eDelivery mode the stored content is what gets sent.
            byte[] sbd = addUUID(message);


            TransmissionRequestBuilder requestBuilder = requestBuilderProvider.get();
            // Clears anything the provided builder may already hold before it is configured for
            // this message.
            requestBuilder.reset();

            if (mode.isNemhandelEdeliveryMode()) {
            	// The lookup is done here only to get the receiver's certificate, whose CVR
            	// becomes the target of the transfer delegation.
            	Endpoint endpoint = lookupEndpoint(message);
                String receiverCVR = CertificateUtil.extractCVR(endpoint.getCertificate());

                messageLogList.add(NemhandelLog.createMessageLog(message,ErrorCodes.C2_CREATE_TRANSFER_DELEGATION_INIT));
                messageLogList.add(NemhandelLog.createMessageLog(message,ErrorCodes.C2_SINGNING_DOCUMENT_INIT));
                
                // The original document goes to signing only when there is a context, the message
                // is not an internal message-level response, and the stored SBD already has a
                // signature scope; in every other case null is passed.
                boolean includeOriginalSbd = messageContext != null && 
                		!messageContext.isInternalMessageLevelResponse() &&
                		isSigned(originalDocument);
                
                byte[] signedSBD = signMessage(sbd, includeOriginalSbd ? originalDocument : null, receiverCVR,messageContext);
                
                // Replacing the entity content means the payload read when the request is built is
                // the signed SBD.
                message.getMessageContent().setData(signedSBD);

                messageLogList.add(NemhandelLog.createMessageLog(message,ErrorCodes.C2_CREATE_TRANSFER_DELEGATION_DONE));
                messageLogList.add(NemhandelLog.createMessageLog(message,ErrorCodes.C2_SINGNING_DOCUMENT_DONE));
                // Copied to a final local because message is reassigned below, and the lambda
                // needs an effectively final variable.
                final Message msg = message;

                // An internal message-level response merges through em.get() directly, while other
                // messages merge via TxUtil.doInTxResult; either way message becomes the merged
                // instance that merge returns.
                if (messageContext != null && messageContext.isInternalMessageLevelResponse()) {
                	message = em.get().merge(msg);
                } else {
                	message = TxUtil.doInTxResult(em, entityManager -> entityManager.merge(msg));
                }
            }
            messageLogList.add(NemhandelLog.createMessageLog(message,ErrorCodes.C2_SMP_LOOK_UP_INIT));

            // Sender, receiver and document type are parsed from the stored strings; malformed
            // values raise PeppolParsingException, reported as "Error while parsing peppol
            // values".
            requestBuilder = requestBuilder.sender(ParticipantIdentifier.parse(message.getSender()))
                    .receiver(ParticipantIdentifier.parse(message.getReceiver()))
                    .documentType(DocumentTypeIdentifier.parse(message.getDocumentTypeId()))
                    .payLoad(new ByteArrayInputStream(message.getMessageContent().getData()));


            messageLogList.add(NemhandelLog.createMessageLog(message,ErrorCodes.C2_SMP_LOOK_UP_DONE));


            // The process identifier is optional and is only set on the builder when stored.
            if (message.getPeppolProcessId() != null) {
                requestBuilder = requestBuilder.processType(ProcessIdentifier.parse(message.getPeppolProcessId()));
            }

            TransmissionRequest transmissionRequest = requestBuilder.build();

            messageLogList.add(NemhandelLog.createMessageLog(message,ErrorCodes.C2_AS4_TRANSMISSION_TO_C3_INIT));
            // Failures from building or transmitting reach the catch blocks below.
            TransmissionResponse transmissionResponse = this.transmitter.transmit(transmissionRequest);
            
            // Putting the transmission id in the MDC tags the log lines that follow with it.
            NemhandelLog.WithMDC.setTransmissionId(transmissionResponse.getTransmissionIdentifier().getIdentifier());
            
            messageLogList.add(NemhandelLog.createMessageLog(message,ErrorCodes.C2_AS4_TRANSMISSION_TO_C3_DONE,
            		ErrorCodes.C2_AS4_TRANSMISSION_TO_C3_DONE.formatErrorMessage(message.getMessageUuid())));

            // Log entries are persisted only after a successful transmit; if any exception is
            // thrown earlier, the list built in this call is dropped, apart from the validation
            // case. The transaction split matches the merge above.
            if (messageContext != null && messageContext.isInternalMessageLevelResponse()) {
            	messageLogList.forEach(x -> x.persist(em.get()));
            } else {
            	TxUtil.doInTx(em, entityManager -> messageLogList.forEach(x -> x.persist(entityManager)));	
            }

            logger.info("Message sent to {} using {} was assigned transmissionId : {}",
                    transmissionRequest.getEndpoint().getAddress(),
                    transmissionRequest.getEndpoint().getTransportProfile().getIdentifier(),
                    transmissionResponse.getTransmissionIdentifier());

            return transmissionResponse;
        } catch (OxalisContentException | XPathExpressionException | IOException | TransformerException e) {
            throw new OutboundException(message.getMessageUuid(),ErrorCodes.OUTBOUND_EXCEPTION.getErrorCode(),
            		"Error while building transmission request", e);
        } catch (OxalisTransmissionException e) {
        	// indexOfType also matches subclasses of LookupException anywhere in the cause chain.
        	// indexOfThrowable matches NotFoundException only by exact class, so a missing SMP
        	// entry gives OUTBOUND_SMP_NOT_FOUND_ERROR and any other lookup failure gives
        	// OUTBOUND_SMP_ERROR.
        	if (ExceptionUtils.indexOfType(e, LookupException.class) >= 0) {
        		if (ExceptionUtils.indexOfThrowable(e, NotFoundException.class) >= 0) {
        			throw new OutboundException(message.getMessageUuid(), ErrorCodes.OUTBOUND_SMP_NOT_FOUND_ERROR.getErrorCode(),
                		 ErrorCodes.OUTBOUND_SMP_NOT_FOUND_ERROR.formatErrorMessage(), e);
        		}
        		throw new OutboundException(message.getMessageUuid(), ErrorCodes.OUTBOUND_SMP_ERROR.getErrorCode(),
                		ErrorCodes.OUTBOUND_SMP_ERROR.formatErrorMessage(), e);
        	}
        	// The receiver-not-known code is chosen only when three things hold: the exception's
        	// class is exactly OxalisAs4TransmissionException, its ebMS code is EBMS:0004, and its
        	// cause message contains that code. Everything else falls through to the generic
        	// transmission error.
        	if(e.getClass().equals(OxalisAs4TransmissionException.class)) {
        		if (ExceptionUtils.indexOfType(e, OxalisAs4TransmissionException.class) >=0 && ((OxalisAs4TransmissionException)e).getErrorCode().getErrorCode().equals("EBMS:0004") && e.getCause().getMessage().contains(ErrorCodes.C3_RECEIVES_DOCUMENT_WITH_RECEIVER_NOT_KNOWN.getErrorCode())) {
                	throw new OutboundException(
	                		 message.getMessageUuid(),ErrorCodes.C3_RECEIVES_DOCUMENT_WITH_RECEIVER_NOT_KNOWN.getErrorCode(),
	                		 ErrorCodes.C3_RECEIVES_DOCUMENT_WITH_RECEIVER_NOT_KNOWN.formatErrorMessage(message.getReceiver()), e);
        		}	
        	}
        	throw new OutboundException(message.getMessageUuid(), ErrorCodes.OUTBOUND_EXCEPTION.getErrorCode(),
            		"Error while transmitting request", e);
        } catch (ValidationException e) {
            throw new OutboundException(message.getMessageUuid(), ErrorCodes.OUTBOUND_EXCEPTION.getErrorCode(),
            		"Error while performing validation", e);
        } catch (PeppolParsingException e) {
            throw new OutboundException(message.getMessageUuid(), ErrorCodes.OUTBOUND_EXCEPTION.getErrorCode(),
            		"Error while parsing peppol values", e);
        } catch (SAXException e) {
            throw new OutboundException(message.getMessageUuid(), ErrorCodes.OUTBOUND_EXCEPTION.getErrorCode(),
            		"Error while parsing xml", e);
        }
    }

    /**
     * Builds a full lookup Header by combining the stored message fields with values from the SBDH
     * parsed out of the stored content, then asks the lookup service for the endpoint.
     */
    private Endpoint lookupEndpoint(Message message) throws PeppolParsingException, OxalisTransmissionException, OxalisContentException, OutboundException {
        DocumentTypeIdentifier documentTypeIdentifier = DocumentTypeIdentifier.parse(message.getDocumentTypeId());

        PeppolStandardBusinessHeader parsedSbdh = null;
        try {
            Header header = headerParser.parse(new ByteArrayInputStream(message.getMessageContent().getData()));
            parsedSbdh = new PeppolStandardBusinessHeader(header);
        } catch (OxalisContentException e) {
        	// An unparsable SBDH is reported with SBD_HEADER_PARSE_ERROR, and the parser's
        	// exception is not attached as cause.
        	throw new OutboundException(message.getMessageUuid(),ErrorCodes.SBD_HEADER_PARSE_ERROR.getErrorCode(),ErrorCodes.SBD_HEADER_PARSE_ERROR.formatErrorMessage());
        }

        // The instance type is built from the document type identifier's root namespace, local
        // name and version.
        PeppolDocumentTypeId documentTypeId = PeppolDocumentTypeId.valueOf(documentTypeIdentifier.getIdentifier());
        InstanceIdentifier identifier = parsedSbdh.toVefa().getIdentifier();
        // Missing SBDH values are filled in: a new random instance identifier if none is present,
        // and the current time if there is no creation date.
        Header header = Header.of(ParticipantIdentifier.parse(message.getSender()),
                ParticipantIdentifier.parse(message.getReceiver()),
                message.getPeppolProcessId() != null ? ProcessIdentifier.parse(message.getPeppolProcessId()) : null,
                documentTypeIdentifier,
                parsedSbdh.getC1CountryIdentifier(),
                identifier != null ? identifier : InstanceIdentifier.generateUUID(),
                InstanceType.of(documentTypeId.getRootNameSpace(), documentTypeId.getLocalName(), documentTypeId.getVersion()),
                parsedSbdh.getCreationDateAndTime() != null ? parsedSbdh.getCreationDateAndTime() : new Date());

        return this.lookupService.lookup(header);
    }

    /**
     * Parses the SBD, ensures its InstanceIdentifier has text, and returns the document
     * re-serialized. For example, with an empty InstanceIdentifier element and a message UUID
     * "abc", the XPath yields "", so messageUuid becomes "abc" and the node is set to "abc". An
     * existing value "xyz" is left unchanged.
     */
    private byte[] addUUID(Message message) throws OutboundException, XPathExpressionException, IOException, TransformerException {
        String messageUuid = null;
        byte[] sbd = message.getMessageContent().getData();
        try (ByteArrayInputStream bis = new ByteArrayInputStream(sbd)) {
            Document document = this.documentBuilderProvider.get().parse(bis);
            XPath xPath = createSBDXpath();
            // The message UUID is passed as the default, so it is returned when no
            // InstanceIdentifier node matches.
            messageUuid = XPathUtil.evaluateXPath(document, xPath, "/sbd:StandardBusinessDocument/sbd:StandardBusinessDocumentHeader/sbd:DocumentIdentification/sbd:InstanceIdentifier", message.getMessageUuid());

            if (StringUtils.isBlank(messageUuid) || StringUtils.isEmpty(messageUuid)) {
                messageUuid = message.getMessageUuid();
            }

            String expr = "/sbd:StandardBusinessDocument/sbd:StandardBusinessDocumentHeader/sbd:DocumentIdentification/sbd:InstanceIdentifier";
            // The same node is looked up again to get the DOM element so its text can be written.
            final Node node = XPathUtil.evaluateXPathNode(document, xPath, expr);

            if (node.getTextContent() == null || node.getTextContent().isEmpty()) {
                node.setTextContent(messageUuid);
            }
            return DocumentUtil.toByteArray(document);
        } catch (SAXException e) {
            // Only parse errors are wrapped here; the XPath, IO and transform exceptions propagate
            // to the catch blocks in send.
            throw new OutboundException(message.getMessageUuid(), ErrorCodes.OUTBOUND_EXCEPTION.getErrorCode(), "Error while parsing xml", e);
        }
    }
    
    /**
     * Treats the SBD as already signed when its header BusinessScope holds a Scope of type
     * NEMHANDEL_EDELIVERY_SIGNATURE that has an InstanceIdentifier child. Null input counts as
     * unsigned, and parse errors propagate to send.
     */
    private boolean isSigned(byte[] sbd) throws XPathExpressionException, IOException, SAXException {
    	if (sbd == null) {
    		return false;
    	}
        try (ByteArrayInputStream bis = new ByteArrayInputStream(sbd)) {
            Document document = this.documentBuilderProvider.get().parse(bis);
            XPath xPath = createSBDXpath();
            String xpathExpr = "/sbd:StandardBusinessDocument/sbd:StandardBusinessDocumentHeader/sbd:BusinessScope/sbd:Scope[sbd:Type='NEMHANDEL_EDELIVERY_SIGNATURE']/sbd:InstanceIdentifier";
            NodeList documentSignatures = XPathUtil.evaluateXPathNodeList(document, xPath, xpathExpr);

    		// Any match counts, so one signature scope is enough to return true.
    		return documentSignatures != null && documentSignatures.getLength() > 0;
        }
    }

    /**
     * A new XPath with the "sbd" prefix bound to the SBDH namespace is built on every call, so
     * concurrent sends through this singleton never share an XPath instance.
     */
    private XPath createSBDXpath() {
        MapNamespaceContext namespaceContext = new MapNamespaceContext();
        namespaceContext.addNamespace("sbd", "http://www.unece.org/cefact/namespaces/StandardBusinessDocumentHeader");
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(namespaceContext);
        return xpath;
    }
}
