/*
 * Turns an SBD string into a stored OUT message and sends it. The header is parsed first, then the
 * message and two receive log entries are persisted in one transaction. DocumentSender.send runs
 * between that transaction and a second one, which records either SENT with the transmission id or
 * ERROR with the failure's log entries. The message uuid is written back into the shared
 * SBDMessageContext before sending, so the sender works with the same uuid as the stored row.
 */
package dk.zenberia.oxalis.as4.handlers;

import com.google.inject.Inject;
import com.google.inject.Provider;

import dk.zenberia.oxalis.as4.error.ErrorCodes;
import dk.zenberia.oxalis.as4.persistence.model.Account;
import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.persistence.model.MessageContent;
import dk.zenberia.oxalis.as4.persistence.model.MessageDirection;
import dk.zenberia.oxalis.as4.persistence.model.MessageStatus;
import dk.zenberia.oxalis.as4.persistence.model.NemhandelLog;
import dk.zenberia.oxalis.as4.util.DocumentSender;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;
import dk.zenberia.oxalis.as4.util.TxUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.persistence.EntityManager;

import network.oxalis.api.lang.OxalisContentException;
import network.oxalis.api.outbound.TransmissionResponse;
import network.oxalis.commons.header.SbdhHeaderParser;
import network.oxalis.vefa.peppol.common.model.Header;

import org.apache.commons.lang3.StringUtils;

/**
 * Sends an SBD for an account: stores it as an OUT message, hands it to the DocumentSender and
 * records the outcome. Inside a caller's transaction (an internal message level response) all of
 * it joins that transaction.
 */
public class SendSbdHandler {
    private final Provider<EntityManager> em;
    private final DocumentSender documentSender;
    private final SbdhHeaderParser headerParser;

    @Inject
    public SendSbdHandler(Provider<EntityManager> em, DocumentSender documentSender, SbdhHeaderParser headerParser) {
        this.em = em;
        this.documentSender = documentSender;
        this.headerParser = headerParser;
    }

    /**
     * @param source where the SBD came from, for the log
     * @return the stored message, SENT with its transmission id
     * @throws OutboundException when the SBD could not be read or sent; the message is then ERROR
     */
    public Message handle(Account account, String sbdXml, String source, SBDMessageContext messageContext) throws OutboundException {
        byte[] sbd = sbdXml.getBytes(StandardCharsets.UTF_8);
        Header header;
        try {
            // Parsing comes before anything is stored, so an unreadable header leaves no message
            // row; the exception carries whatever uuid the context held on entry.
            header = headerParser.parse(new ByteArrayInputStream(sbd));
        } catch (OxalisContentException e) {
            throw new OutboundException(messageContext.getMessageUuid(), ErrorCodes.SBD_HEADER_PARSE_ERROR.getErrorCode(),
                    ErrorCodes.SBD_HEADER_PARSE_ERROR.formatErrorMessage(), e);
        }
        String instanceIdentifier = header.getIdentifier() == null ? null : header.getIdentifier().getIdentifier();

        Message message = new Message();
        // The header's instance identifier becomes the message uuid; when it is null or blank a
        // random UUID is used instead.
        message.setMessageUuid(StringUtils.isBlank(instanceIdentifier) ? UUID.randomUUID().toString() : instanceIdentifier);
        message.setDirection(MessageDirection.OUT);
        message.setStatus(MessageStatus.PROCESSING);
        message.setAccount(account);
        message.setSender(header.getSender().toString());
        message.setReceiver(header.getReceiver().toString());
        message.setDocumentTypeId(header.getDocumentType().toString());
        message.setPeppolProcessId(header.getProcess().toString());
        message.setMessageContent(new MessageContent(sbd));
        // Written back so the sender, and any OutboundException it raises with the context's uuid,
        // match the stored row.
        messageContext.setMessageUuid(message.getMessageUuid());

        // Committed before sending unless a caller's transaction is joined, so the message and its
        // receive logs exist even if sending fails, and the ERROR update has a row to merge into.
        TxUtil.doInTx(em, entityManager -> {
            entityManager.persist(message);
            NemhandelLog.createMessageLog(entityManager, message, ErrorCodes.C2_RECEIVES_AND_PERSISTS_INIT);
            NemhandelLog.createMessageLog(entityManager, message, ErrorCodes.C2_RECEIVES_AND_PERSISTS_DONE, ErrorCodes.C2_RECEIVES_AND_PERSISTS_DONE.formatErrorMessage() + " from " + source);
        });

        // Only OutboundException is caught here; any other exception from send leaves the message
        // stored as PROCESSING.
        try {
            TransmissionResponse response = documentSender.send(message, messageContext);
            return TxUtil.doInTxResult(em, entityManager -> {
                message.setTransmissionId(response.getTransmissionIdentifier().getIdentifier());
                message.setStatus(MessageStatus.SENT);
                // The caller gets the instance returned by merge, not the local object.
                return entityManager.merge(message);
            });
        } catch (OutboundException e) {
            TxUtil.doInTx(em, entityManager -> {
                message.setStatus(MessageStatus.ERROR);
                // A validation failure brings its own prepared log entries, one per finding, while
                // any other failure gets a single entry under its code.
                if (e instanceof OutboundValidationException) {
                    ((OutboundValidationException) e).getMessageLogs().forEach(log -> log.persist(entityManager));
                } else {
                    // A code that ErrorCodes does not know falls back to OUTBOUND_EXCEPTION, and
                    // the exception's own text is kept either way.
                    ErrorCodes errorCode = ErrorCodes.getByCode(e.getErrorCode());
                    NemhandelLog.createMessageLog(entityManager, message, errorCode != null ? errorCode : ErrorCodes.OUTBOUND_EXCEPTION, e.getMessage());
                }
                entityManager.merge(message);
            });
            // Rethrown only after the ERROR state is stored, so the caller sees the original
            // exception.
            throw e;
        }
    }
}
