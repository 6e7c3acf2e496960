/*
 * Stand-in for the receiving access point C3: takes the place of Oxalis's AS4 sender. It keeps
 * each payload it accepts in the folder stub.c3.inbox under a fresh transmission identifier, and
 * refuses a receiver missing from stub.c3.receivers with EBMS:0004 naming
 * C3_RECEIVES_DOCUMENT_WITH_RECEIVER_NOT_KNOWN.
 */
package dk.zenberia.oxalis.as4.stubs;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.typesafe.config.Config;

import dk.zenberia.oxalis.as4.error.ErrorCodes;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import network.oxalis.api.lang.OxalisTransmissionException;
import network.oxalis.api.model.TransmissionIdentifier;
import network.oxalis.api.outbound.MessageSender;
import network.oxalis.api.outbound.TransmissionRequest;
import network.oxalis.api.outbound.TransmissionResponse;
import network.oxalis.as4.lang.OxalisAs4TransmissionException;
import network.oxalis.vefa.peppol.common.lang.PeppolParsingException;
import network.oxalis.vefa.peppol.common.model.Digest;
import network.oxalis.vefa.peppol.common.model.Endpoint;
import network.oxalis.vefa.peppol.common.model.Header;
import network.oxalis.vefa.peppol.common.model.ParticipantIdentifier;
import network.oxalis.vefa.peppol.common.model.Receipt;
import network.oxalis.vefa.peppol.common.model.TransportProtocol;

@Singleton
public class C3MessageSenderStub implements MessageSender {
    private final Path inbox;
    private final Set<ParticipantIdentifier> receivers = new HashSet<>();

    @Inject
    public C3MessageSenderStub(Config config) throws PeppolParsingException {
        this.inbox = Paths.get(config.getString("stub.c3.inbox"));
        for (String receiver : config.getStringList("stub.c3.receivers")) {
            receivers.add(ParticipantIdentifier.parse(receiver));
        }
    }

    @Override
    public TransmissionResponse send(TransmissionRequest request) throws OxalisTransmissionException {
        ParticipantIdentifier receiver = request.getHeader().getReceiver();
        // Only the header's receiver decides whether the message is accepted, and the endpoint's
        // address is never contacted, whereas Oxalis's AS4 sender transmits the payload to that
        // address.
        if (!receivers.contains(receiver)) {
            throw new OxalisAs4TransmissionException("C3 refused the message",
                    new IllegalArgumentException(ErrorCodes.C3_RECEIVES_DOCUMENT_WITH_RECEIVER_NOT_KNOWN.formatErrorMessage(receiver)));
        }
        TransmissionIdentifier transmissionIdentifier = TransmissionIdentifier.generateUUID();
        try (InputStream payload = request.getPayload()) {
            Files.createDirectories(inbox);
            Files.copy(payload, inbox.resolve(transmissionIdentifier.getIdentifier() + ".xml"));
        } catch (IOException e) {
            throw new OxalisAs4TransmissionException("C3 could not store the message", e);
        }
        return new Response(transmissionIdentifier, request.getHeader(), request.getEndpoint());
    }

    /**
     * C3's answer: the transmission identifier it assigned. It carries no receipt.
     */
    private static class Response implements TransmissionResponse {
        private final TransmissionIdentifier transmissionIdentifier;
        private final Header header;
        private final Endpoint endpoint;
        private final Date timestamp = new Date();

        Response(TransmissionIdentifier transmissionIdentifier, Header header, Endpoint endpoint) {
            this.transmissionIdentifier = transmissionIdentifier;
            this.header = header;
            this.endpoint = endpoint;
        }

        @Override
        public TransmissionIdentifier getTransmissionIdentifier() {
            return transmissionIdentifier;
        }

        @Override
        public Header getHeader() {
            return header;
        }

        @Override
        public Date getTimestamp() {
            return timestamp;
        }

        /**
         * This stub returns null because it computes no digest, whereas Oxalis's AS4 transmission
         * response reports a digest of the content it sent.
         */
        @Override
        public Digest getDigest() {
            return null;
        }

        @Override
        public TransportProtocol getTransportProtocol() {
            return TransportProtocol.AS4;
        }

        @Override
        public List<Receipt> getReceipts() {
            return List.of();
        }

        @Override
        public Receipt primaryReceipt() {
            return null;
        }

        @Override
        public Endpoint getEndpoint() {
            return endpoint;
        }
    }
}
