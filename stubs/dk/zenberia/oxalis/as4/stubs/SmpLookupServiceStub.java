/*
 * Stand-in for the SMP: answers Oxalis's endpoint lookups from the table stub.smp.endpoints of the
 * settings (participant, address, certificate file relative to OXALIS_HOME), AS4 only. An unknown
 * receiver gets the lookup library's NotFoundException, as a real SMP lookup would.
 */
package dk.zenberia.oxalis.as4.stubs;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.typesafe.config.Config;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import network.oxalis.api.lang.OxalisTransmissionException;
import network.oxalis.api.lookup.LookupService;
import network.oxalis.vefa.peppol.common.model.Endpoint;
import network.oxalis.vefa.peppol.common.model.Header;
import network.oxalis.vefa.peppol.common.model.ParticipantIdentifier;
import network.oxalis.vefa.peppol.common.model.TransportProfile;
import network.oxalis.vefa.peppol.lookup.api.NotFoundException;

@Singleton
public class SmpLookupServiceStub implements LookupService {
    private final Map<ParticipantIdentifier, Endpoint> endpoints = new HashMap<>();

    @Inject
    public SmpLookupServiceStub(Config config, @Named("conf") Path confFolder) throws Exception {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        for (Config entry : config.getConfigList("stub.smp.endpoints")) {
            try (InputStream is = Files.newInputStream(confFolder.resolve(entry.getString("certificate")))) {
                X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(is);
                endpoints.put(ParticipantIdentifier.parse(entry.getString("participant")),
                        Endpoint.of(TransportProfile.PEPPOL_AS4_2_0, URI.create(entry.getString("address")), certificate));
            }
        }
    }

    @Override
    public Endpoint lookup(Header header) throws OxalisTransmissionException {
        // The lookup uses the receiver alone and ignores the header's document type and process,
        // and every endpoint it returns has the AS4 2.0 profile, whereas a real SMP lookup matches
        // on all three.
        Endpoint endpoint = endpoints.get(header.getReceiver());
        if (endpoint == null) {
            throw new OxalisTransmissionException("SMP lookup failed",
                    new NotFoundException("No endpoint registered for " + header.getReceiver()));
        }
        return endpoint;
    }
}
