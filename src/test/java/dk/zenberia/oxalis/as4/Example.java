package dk.zenberia.oxalis.as4;

import com.google.inject.Injector;

import dk.zenberia.oxalis.as4.async.AsyncProcessingRunnable;
import dk.zenberia.oxalis.as4.handlers.OutboundException;
import dk.zenberia.oxalis.as4.handlers.SendSbdHandler;
import dk.zenberia.oxalis.as4.persistence.model.Account;
import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.persistence.model.MessageContent;
import dk.zenberia.oxalis.as4.persistence.model.MessageDirection;
import dk.zenberia.oxalis.as4.persistence.model.MessageLog;
import dk.zenberia.oxalis.as4.persistence.model.MessageStatus;
import dk.zenberia.oxalis.as4.util.DocumentSender;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;
import dk.zenberia.oxalis.as4.util.TxUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import javax.persistence.EntityManager;

import network.oxalis.api.model.Direction;
import network.oxalis.commons.guice.GuiceModuleLoader;
import network.oxalis.commons.header.SbdhHeaderParser;
import network.oxalis.vefa.peppol.common.model.Header;

/**
 * The README's example, run with OXALIS_HOME=stubs: receives the first SBD file (the host's part:
 * register the receiving account, store the file as an IN message in PROCESSING, then
 * AsyncProcessingRunnable) and sends the second through SendSbdHandler. An unsigned received file
 * is first signed for this access point, standing in for the C2 that sent it.
 */
public final class Example {

    public static void main(String[] args) throws Exception {
        Injector injector = GuiceModuleLoader.initiate();
        EntityManager em = injector.getInstance(EntityManager.class);

        Message message = receive(injector, Files.readAllBytes(Paths.get(args[0])));
        process(injector, message.getMessageUuid());
        em.clear();
        Message received = em.find(Message.class, message.getId());
        print(em, received);
        if (received.getMessageLevelResponseUuid() != null) {
            print(em, em.createQuery("from Message m where m.messageUuid = :uuid", Message.class)
                    .setParameter("uuid", received.getMessageLevelResponseUuid()).getSingleResult());
        }

        if (args.length > 1) {
            String sbd = Files.readString(Paths.get(args[1]));
            Header sendHeader = injector.getInstance(SbdhHeaderParser.class).parse(new ByteArrayInputStream(sbd.getBytes(StandardCharsets.UTF_8)));
            try {
                injector.getInstance(SendSbdHandler.class).handle(register(injector, sendHeader.getSender().getIdentifier()), sbd, args[1],
                        new SBDMessageContext(false, Direction.OUT, false));
            } catch (OutboundException e) {
                System.out.println("Sending failed: " + e.getErrorCode() + " " + e.getMessage());
            }
            em.clear();
            print(em, em.createQuery("from Message m where m.direction = :out order by m.id desc", Message.class)
                    .setParameter("out", MessageDirection.OUT).setMaxResults(1).getSingleResult());
        }
        System.exit(0);
    }

    /**
     * The host's part of receiving: stores the SBD as an IN message in PROCESSING for the account of
     * its receiver. An unsigned SBD is first signed for this access point.
     */
    public static Message receive(Injector injector, byte[] sbd) throws Exception {
        Header header = injector.getInstance(SbdhHeaderParser.class).parse(new ByteArrayInputStream(sbd));
        if (!new String(sbd, StandardCharsets.UTF_8).contains("NEMHANDEL_EDELIVERY_SIGNATURE")) {
            sbd = injector.getInstance(DocumentSender.class).signMessage(sbd, null, "12345678", new SBDMessageContext(false, Direction.OUT, false));
        }
        Message message = new Message();
        message.setMessageUuid(UUID.randomUUID().toString());
        message.setDirection(MessageDirection.IN);
        message.setStatus(MessageStatus.PROCESSING);
        message.setAccount(register(injector, header.getReceiver().getIdentifier()));
        message.setSender(header.getSender().toString());
        message.setReceiver(header.getReceiver().toString());
        message.setDocumentTypeId(header.getDocumentType().toString());
        message.setPeppolProcessId(header.getProcess().toString());
        message.setMessageContent(new MessageContent(sbd));
        TxUtil.doInTx(injector.getProvider(EntityManager.class), e -> e.persist(message));
        return message;
    }

    /**
     * Runs the asynchronous processing of a received message on its own thread, as the host does.
     */
    public static void process(Injector injector, String messageUuid) throws InterruptedException {
        Thread processing = new Thread(new AsyncProcessingRunnable(injector, messageUuid));
        processing.start();
        processing.join();
    }

    /**
     * The account of a participant (0184:<CVR>), registered on first use with the CVR number that
     * its identifier ends in.
     */
    public static Account register(Injector injector, String participantIdentifier) {
        return TxUtil.doInTxResult(injector.getProvider(EntityManager.class), em -> em
                .createQuery("from Account a where a.participantIdentifier = :participantIdentifier", Account.class)
                .setParameter("participantIdentifier", participantIdentifier)
                .getResultStream()
                .findFirst()
                .orElseGet(() -> {
                    String cvrNumber = participantIdentifier.substring(participantIdentifier.indexOf(':') + 1);
                    Account account = new Account(participantIdentifier, cvrNumber, participantIdentifier);
                    em.persist(account);
                    return account;
                }));
    }

    private static void print(EntityManager em, Message message) {
        System.out.printf("%n%s message %s to %s: %s %s%n", message.getDirection(), message.getMessageUuid(), message.getReceiver(),
                message.getStatus(), message.getTransmissionId() == null ? "" : "transmission " + message.getTransmissionId());
        em.createQuery("from MessageLog l where l.message = :message order by l.id", MessageLog.class)
                .setParameter("message", message)
                .getResultList()
                .forEach(log -> System.out.println("  " + log.getText()));
    }
}
