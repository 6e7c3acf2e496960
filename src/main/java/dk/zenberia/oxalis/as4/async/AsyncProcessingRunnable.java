/*
 * Runs the deferred processing of one inbound message, found by its UUID, inside a Guice unit of
 * work and a transaction opened through TxUtil. The message is loaded, validated and parsed, and
 * its document type is resolved. A response-type document is linked back to the outbound message
 * it answers, and in Nemhandel eDelivery mode valid content is signed and replaced. The status
 * then becomes ERROR or RECEIVED, and on ERROR a message level response is built, optionally
 * converted, and sent. If anything is thrown, a separate transaction marks the message ERROR and
 * stores the stack trace.
 */
package dk.zenberia.oxalis.as4.async;

import com.google.inject.Injector;
import com.google.inject.Provider;
import com.google.inject.persist.UnitOfWork;

import dk.zenberia.oxalis.as4.async.response.MessageLevelResponseConverter;
import dk.zenberia.oxalis.as4.async.response.MessageLevelResponseConverterException;
import dk.zenberia.oxalis.as4.async.response.MessageLevelResponseCreationException;
import dk.zenberia.oxalis.as4.async.response.MessageLevelResponseFactory;
import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfig;
import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfigResolver;
import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfigResolverException;
import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeNamespaceContext;
import dk.zenberia.oxalis.as4.config.documenttype.MessageLevelResponseType;
import dk.zenberia.oxalis.as4.error.ErrorCodes;
import dk.zenberia.oxalis.as4.handlers.NemhandelPersister;
import dk.zenberia.oxalis.as4.handlers.OutboundException;
import dk.zenberia.oxalis.as4.handlers.SendSbdHandler;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.mode.Mode;
import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.persistence.model.MessageDirection;
import dk.zenberia.oxalis.as4.persistence.model.MessageLog;
import dk.zenberia.oxalis.as4.persistence.model.MessageStatus;
import dk.zenberia.oxalis.as4.persistence.model.NemhandelLog;
import dk.zenberia.oxalis.as4.util.DataPairs;
import dk.zenberia.oxalis.as4.util.DocumentSender;
import dk.zenberia.oxalis.as4.util.DocumentUtil;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;
import dk.zenberia.oxalis.as4.util.TxUtil;
import dk.zenberia.oxalis.as4.util.XPathUtil;
import dk.zenberia.oxalis.as4.validation.MessageValidator;
import dk.zenberia.oxalis.as4.validation.ValidationException;
import dk.zenberia.oxalis.as4.validation.ValidationType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import network.oxalis.api.model.Direction;
import network.oxalis.vefa.peppol.common.lang.PeppolParsingException;
import network.oxalis.vefa.peppol.common.model.ParticipantIdentifier;

import org.apache.cxf.helpers.MapNamespaceContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Each instance handles exactly one message UUID; collaborators are looked up from the injector
 * when they are used rather than held in fields.
 */
public class AsyncProcessingRunnable implements Runnable {
    private final Logger logger = LoggerFactory.getLogger(AsyncProcessingRunnable.class);

    /**
     * Source of every collaborator, provider and unit of work used below.
     */
    private final Injector injector;
    /**
     * The same UUID keys the MDC, the inbound lookup in processMessage and the ERROR marking in
     * the catch block.
     */
    private final String messageUuid;

    public AsyncProcessingRunnable(Injector injector, String messageUuid) {
        this.injector = injector;
        this.messageUuid = messageUuid;
    }

    @Override
    public void run() {
        // Clearing first keeps MDC values left on this thread by earlier work out of this run's
        // log lines.
        NemhandelLog.WithMDC.cleanMDC();
        // The unit of work begins before any EntityManager is used and ends last in the finally
        // block, so the persistence session spans both transactions.
        UnitOfWork unitOfWork = injector.getInstance(UnitOfWork.class);
        Provider<EntityManager> entityManagerProvider = injector.getProvider(EntityManager.class);

        try {
            unitOfWork.begin();

            NemhandelLog.WithMDC.setMessageUuid(messageUuid);

            // A fresh runId per run groups the log lines of one attempt, for example "ASYNC-"
            // followed by a random UUID.
            NemhandelLog.WithMDC.setCustomMDC("runId", "ASYNC-" + UUID.randomUUID());
            logger.info("Starting asynchronous processing");

            // Every checked exception declared by processMessage escapes this call and reaches the
            // catch block below.
            TxUtil.doInTxThrows(entityManagerProvider, this::processMessage);
        } catch (Throwable t) {
            logger.error("Error occured while performing asynchronous processing for message " + messageUuid, t);
            // This uses its own doInTx call, and findMessageSafe returns null instead of throwing,
            // so if the first failure was a missing message (NoResultException from findMessage)
            // only a warning is logged.
            TxUtil.doInTx(entityManagerProvider, em -> {
                Message message = findMessageSafe(em, messageUuid);
                if (message != null) {
                    logger.info("Marking message with status: {}", MessageStatus.ERROR);
                    message.setStatus(MessageStatus.ERROR);
                    // The full stack trace is rendered to text so it can be saved on the message
                    // entity.
                    StringWriter sw = new StringWriter();
                    try (PrintWriter pw = new PrintWriter(sw)) {
                        t.printStackTrace(pw);
                        pw.flush();
                        message.setStacktrace(sw.toString());
                    }
                    em.merge(message);
                } else {
                    logger.warn("Could not mark message with status {} because the message could not be found.", MessageStatus.ERROR);
                }
            });
        } finally {
            // Runs on success and failure alike, so the MDC is cleared and the unit of work ended
            // after every run.
            logger.info("Asynchronous processing completed for message");
            NemhandelLog.WithMDC.cleanMDC();
            unitOfWork.end();
        }
    }

    private void processMessage(EntityManager em) throws
            ValidationException,
            OutboundException,
            MessageLevelResponseCreationException,
            IOException,
            TransformerException,
            PeppolParsingException,
            MessageLevelResponseConverterException,
            DocumentTypeConfigResolverException,
            SAXException {
        Message message = findMessage(em, messageUuid);

        // Validate the message
        MessageValidator messageValidator = injector.getInstance(MessageValidator.class);
        // This context carries the message UUID and is shared by validation and by signing further
        // down.
        SBDMessageContext msgCtx = new SBDMessageContext(false, Direction.IN, true);
        msgCtx.setMessageUuid(messageUuid);
        DataPairs.Tuple2<List<MessageLog>, ValidationResult> tuplePair = messageValidator.validate(message, ValidationType.ASYNCHRONOUS,msgCtx);

        ValidationResult result = tuplePair.t2;
        // Validation log entries are persisted whatever the validation outcome is.
        tuplePair.t1.forEach(x -> x.persist(em));

        // Parsing and type resolution happen before the result is checked, so malformed content
        // throws and ends in the ERROR marking even when validation produced no result.
        Document document = parseDocument(message);
        DocumentTypeConfig documentTypeConfig = resolveDocumentType(document);

        // A null result skips response handling and signing; updateMessage then treats it as no
        // errors and sets RECEIVED.
        if (result != null) {
            logger.info(" {}", result);
            // Only error-free documents whose resolved type is a response type are linked back to
            // an original message.
            if (!result.hasErrors() && documentTypeConfig.isResponseType()) {
                handleMessageLevelResponse(em, message, document, documentTypeConfig);
            }

            Mode mode = injector.getInstance(Mode.class);

            // The receiver's CVR is looked up from the identifier part of the parsed receiver
            // participant identifier; parsing can throw PeppolParsingException.
            if (mode.isNemhandelEdeliveryMode() && !result.hasErrors()) {
                DocumentSender documentSender = injector.getInstance(DocumentSender.class);
                NemhandelPersister nemhandelPersister = injector.getInstance(NemhandelPersister.class);
                String receiverCVR  = nemhandelPersister.getReceiverCvrNumber(ParticipantIdentifier.parse(message.getReceiver()).getIdentifier());

                // The INIT log entries are written before signing and the DONE entries only after
                // signMessage returns.
                NemhandelLog.createMessageLog(em, message, ErrorCodes.C3_SIGNING_DOCUMENT_INIT);
                NemhandelLog.createMessageLog(em, message, ErrorCodes.C3_CREATE_TRANSFER_DELEGATION_INIT);
                // The stored content is passed as both of the first two arguments, and the
                // returned bytes replace it on the message content.
                byte [] sbd = message.getMessageContent().getData();
                byte[] signedSBD = documentSender
                        .signMessage(sbd, sbd, receiverCVR, msgCtx);
                message.getMessageContent().setData(signedSBD);
                NemhandelLog.createMessageLog(em, message, ErrorCodes.C3_CREATE_TRANSFER_DELEGATION_DONE);
                NemhandelLog.createMessageLog(em, message, ErrorCodes.C3_SIGNING_DOCUMENT_DONE);
            }
        }

        // merge returns the managed instance, which is reassigned so the status check and the
        // later UUID update act on it.
        message = updateMessage(em, message, result);
        
        // Because status is ERROR only when validation reported errors, a response is sent only
        // for messages that failed validation.
        if (MessageStatus.ERROR.equals(message.getStatus())) {
            sendMessageLevelResponse(message, documentTypeConfig);
        }
    }

    /**
     * Builds the response from the message, converts it if configured, records its UUID on the
     * message, serialises it as UTF-8 and hands it to SendSbdHandler with the message's account.
     */
    private void sendMessageLevelResponse(Message message, DocumentTypeConfig documentTypeConfig) throws
            MessageLevelResponseCreationException,
            IOException,
            TransformerException,
            OutboundException,
            DocumentTypeConfigResolverException,
            SAXException,
            MessageLevelResponseConverterException {
        // Create the MessageLevelResponse to be sent
        MessageLevelResponseFactory mlrFactory = injector.getInstance(MessageLevelResponseFactory.class);
        Document messageLevelResponse = mlrFactory.createMessageLevelResponse(message);

        // Convert to an OIOUBL ApplicationResponse if the document type asks for it
        if (shouldConvertMessageLevelResponse(documentTypeConfig)) {
            MessageLevelResponseConverter converter = injector.getInstance(MessageLevelResponseConverter.class);
            messageLevelResponse = converter.convert(messageLevelResponse);
        }

        // Extract the UUID
        String mlrUuid = extractMessageLevelResponseUuid(messageLevelResponse);
        message.setMessageLevelResponseUuid(mlrUuid);

        // Send the MessageLevelResponse
        SendSbdHandler sendSbdHandler = injector.getInstance(SendSbdHandler.class);
        String mlrXml = new String(DocumentUtil.toByteArray(messageLevelResponse), StandardCharsets.UTF_8);
        SBDMessageContext msgContext = new SBDMessageContext(true, Direction.OUT, true);
        sendSbdHandler.handle(message.getAccount(), mlrXml, "async", msgContext);
    }
    
    /**
     * A null config yields false, so the unconverted response is sent.
     */
    private boolean shouldConvertMessageLevelResponse(DocumentTypeConfig documentTypeConfig) {
        return documentTypeConfig != null && MessageLevelResponseType.OIOUBL_APPLICATION_RESPONSE.equals(documentTypeConfig.getMessageLevelResponseType());
    }

    /**
     * Binds the prefix "sbd" to the Standard Business Document Header namespace and reads the
     * header's InstanceIdentifier.
     */
    private String extractMessageLevelResponseUuid(Document messageLevelResponse) {
        XPath xpath = XPathFactory.newInstance().newXPath();
        MapNamespaceContext ns = new MapNamespaceContext();
        ns.addNamespace("sbd", "http://www.unece.org/cefact/namespaces/StandardBusinessDocumentHeader");
        xpath.setNamespaceContext(ns);
        return XPathUtil.evaluateXPath(
                messageLevelResponse,
                xpath,
                "/sbd:StandardBusinessDocument/sbd:StandardBusinessDocumentHeader/sbd:DocumentIdentification/sbd:InstanceIdentifier",
                null);
    }
    
    /**
     * A result with errors gives ERROR; a result without errors, or a null result, gives RECEIVED.
     */
    protected Message updateMessage(EntityManager em, Message message, ValidationResult result) {
        MessageStatus status = result != null && result.hasErrors() ? MessageStatus.ERROR : MessageStatus.RECEIVED;
        logger.info("Updating message status to {} based on validation result for message", status);
        message.setStatus(status);
        return em.merge(message);
    }

    /**
     * Only IN-direction rows match, so an outbound message sharing the UUID is ignored;
     * getSingleResult throws NoResultException for none and NonUniqueResultException for several.
     */
    protected Message findMessage(EntityManager em, String messageUuid) {
        return em.createQuery(
                    "from Message m where m.messageUuid = :messageUuid and m.direction = :direction",
                    Message.class)
                .setParameter("messageUuid", messageUuid)
                .setParameter("direction", MessageDirection.IN)
                .getSingleResult();
    }

    /**
     * Only NoResultException becomes null; any other failure still propagates.
     */
    private Message findMessageSafe(EntityManager em, String messageUuid) {
        try {
            return findMessage(em, messageUuid);
        } catch (NoResultException e) {
            return null;
        }
    }

    private DocumentTypeConfig resolveDocumentType(Document document) throws IOException, SAXException, DocumentTypeConfigResolverException {
        DocumentTypeConfigResolver documentTypeConfigResolver = injector.getInstance(DocumentTypeConfigResolver.class);
        return documentTypeConfigResolver.getDocumentTypeConfig(document);
    }

    /**
     * A new DocumentBuilder is taken from the provider on each call, and try-with-resources closes
     * the stream.
     */
    private Document parseDocument(Message message) throws IOException, SAXException {
        Provider<DocumentBuilder> documentBuilderProvider = injector.getProvider(DocumentBuilder.class);
        try (ByteArrayInputStream bis = new ByteArrayInputStream(message.getMessageContent().getData())) {
            return documentBuilderProvider.get().parse(bis);
        }
    }

    /**
     * The namespace context is built from the document type config so that prefixes in its
     * configured XPath locations resolve.
     */
    private void handleMessageLevelResponse(EntityManager em, Message mlrMessage, Document mlrDocument, DocumentTypeConfig mlrDocumentTypeConfig) {
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new DocumentTypeNamespaceContext(mlrDocumentTypeConfig));

        // Without response configuration the method only warns and returns, leaving every status
        // untouched.
        if (mlrDocumentTypeConfig.getMessageLevelResponse() == null) {
            logger.warn("Cannot handle message level response for document {} because no Message Level Response configuration is present for the resolved document type even though it has responseType = true", mlrMessage.getMessageUuid());
            return;
        }

        String originalMessageUUID = XPathUtil.evaluateXPath(mlrDocument, xpath, mlrDocumentTypeConfig.getMessageLevelResponse().getOriginalDocumentUUIDLocation(), null);

        if (originalMessageUUID == null) {
            NemhandelLog.createMessageLog(em, mlrMessage, ErrorCodes.C2_RECEIVES_MLR_OR_AR_NO_ORIGINAL_MESSAGE);
        } else {
            // Unlike findMessage, getResultStream().findFirst() returns null for no match and
            // takes the first row when several match, without throwing.
            Message originalMessage = em.createQuery("FROM Message m WHERE m.messageUuid = :messageUUID and m.direction = :direction", Message.class)
                    .setParameter("messageUUID", originalMessageUUID)
                    .setParameter("direction", MessageDirection.OUT)
                    .getResultStream()
                    .findFirst()
                    .orElse(null);
            if (originalMessage != null) {
                // The log entry is attached to the original outbound message and names the UUID of
                // the incoming response.
                NemhandelLog.createMessageLog(em, originalMessage, ErrorCodes.C2_RECEIVES_MLR_OR_AR, ErrorCodes.C2_RECEIVES_MLR_OR_AR.formatErrorMessage(mlrMessage.getMessageUuid()));
                String responseCode = XPathUtil.evaluateXPath(mlrDocument, xpath, mlrDocumentTypeConfig.getMessageLevelResponse().getResponseCodeLocation(), null);
                // The original is marked ERROR only when the extracted response code is one of the
                // configured rejection codes; as a query result it is managed, so no explicit
                // merge is done here.
                if (mlrDocumentTypeConfig.getMessageLevelResponse().getRejectionCodes().contains(responseCode)) {
                    logger.info("Received MLR with UUID {} rejecting the original document {}. Marking the original document with status {}", mlrMessage.getMessageUuid(), originalMessageUUID, MessageStatus.ERROR);
                    originalMessage.setStatus(MessageStatus.ERROR);
                }
            } else {
                // When the original is unknown, a PROCESSING response becomes RECEIVED and any
                // other status is kept.
                mlrMessage.setStatus(MessageStatus.PROCESSING.equals(mlrMessage.getStatus()) ? MessageStatus.RECEIVED : mlrMessage.getStatus());
                logger.error("Received MLR with document UUID {}, that responds to the following document UUID {}, but that is an unknown document", mlrMessage.getMessageUuid(), originalMessageUUID);
                NemhandelLog.createMessageLog(em, mlrMessage, ErrorCodes.C2_RECEIVES_MLR_OR_AR_NO_ORIGINAL_MESSAGE);

            }
        }
    }
}
