/*
 * Builds the Guice bindings for persistence, document sending, XML parsing, signing and signature
 * checking. configure installs JPA persistence for the unit nemhandel around a properties object
 * that is still empty. requestInjection then makes Guice call startPersistService on this same
 * module, which fills in the JDBC settings from config and only then starts the service. Document
 * types and the signer are built once as singletons. The truststore verifier, validation policy
 * and DocumentBuilder are built anew on each request, so a singleton holding a Provider of them
 * gets a fresh instance per get().
 */
package dk.zenberia.oxalis.as4;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.inject.persist.PersistService;
import com.google.inject.persist.jpa.JpaPersistModule;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigBeanFactory;

import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfig;
import dk.zenberia.oxalis.as4.mode.Mode;
import dk.zenberia.oxalis.as4.signature.SignatureFactory;
import dk.zenberia.oxalis.as4.signature.SignatureFactoryImpl;
import dk.zenberia.oxalis.as4.signature.TransferDelegationFactoryImpl;
import dk.zenberia.oxalis.as4.util.DocumentSender;
import dk.zenberia.oxalis.as4.util.OxalisDocumentSender;
import dk.zenberia.oxalis.as4.validation.signature.SignatureValidator;
import dk.zenberia.oxalis.as4.validation.signature.SignatureValidatorImpl;

import eu.europa.esig.dss.asic.xades.signature.ASiCWithXAdESService;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.policy.ValidationPolicy;
import eu.europa.esig.dss.policy.ValidationPolicyFacade;
import eu.europa.esig.dss.spi.x509.CommonTrustedCertificateSource;
import eu.europa.esig.dss.token.AbstractKeyStoreTokenConnection;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.validation.CertificateVerifier;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Binds what the Nemhandel e-Delivery code takes from Guice beside validation: persistence,
 * signing, signature validation and sending. Registered in reference.conf under oxalis.module.
 */
public class NemhandelModule extends AbstractModule {

    /**
     * The database settings, filled from nemhandel.database before the persistence service starts.
     */
    private final Properties persistenceProperties = new Properties();

    @Override
    protected void configure() {
        // The properties are empty here; startPersistService puts the JDBC settings in just before
        // it starts the service.
        install(new JpaPersistModule("nemhandel").properties(persistenceProperties));
        bind(DocumentSender.class).to(OxalisDocumentSender.class);
        bind(TransferDelegationFactoryImpl.class).in(Singleton.class);
        // Without this, Guice would not call the @Inject method startPersistService on the module
        // instance, and the persistence service would never start.
        requestInjection(this);
    }

    /**
     * Runs once while the injector is built. The three puts come before start() so the settings
     * are in place when the service starts; a missing key makes getString throw, and the injector
     * then fails to build.
     */
    @Inject
    void startPersistService(Config config, PersistService persistService) {
        persistenceProperties.put("javax.persistence.jdbc.url", config.getString("nemhandel.database.url"));
        persistenceProperties.put("javax.persistence.jdbc.user", config.getString("nemhandel.database.user"));
        persistenceProperties.put("javax.persistence.jdbc.password", config.getString("nemhandel.database.password"));
        persistService.start();
    }

    @Provides
    @Singleton
    Set<DocumentTypeConfig> provideDocumentTypeConfigs(Config config) {
        // Each key directly under nemhandel.documentTypes names one type; keys invoice and
        // creditnote give two beans. The key names themselves are not kept, only the objects under
        // them.
        Config documentTypes = config.getConfig("nemhandel.documentTypes");
        return documentTypes.root().keySet().stream()
                .map(name -> ConfigBeanFactory.create(documentTypes.getConfig(name), DocumentTypeConfig.class))
                .collect(Collectors.toSet());
    }

    /**
     * A new namespace-aware builder for each caller, since a DocumentBuilder is not thread-safe.
     */
    @Provides
    DocumentBuilder provideDocumentBuilder() throws ParserConfigurationException {
        // Namespace awareness gives parsed elements their namespace URIs, which prefixed XPaths
        // such as sbd: and cbc: need in order to match.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder();
    }

    /**
     * Signs with the key that Oxalis reads under oxalis.keystore.
     */
    @Provides
    @Singleton
    SignatureFactory provideSignatureFactory(KeyStore keyStore, Config config, Provider<DocumentBuilder> documentBuilderProvider) {
        // The same password serves as the token's protection parameter and for the getKey lookup
        // below.
        KeyStore.PasswordProtection password = new KeyStore.PasswordProtection(config.getString("oxalis.keystore.key.password").toCharArray());
        // A token over the keystore that is already loaded. close does nothing, so the shared
        // keystore stays usable after the token is closed.
        AbstractKeyStoreTokenConnection token = new AbstractKeyStoreTokenConnection() {
            @Override
            protected KeyStore getKeyStore() {
                return keyStore;
            }

            @Override
            protected KeyStore.PasswordProtection getKeyProtectionParameter() {
                return password;
            }

            @Override
            public void close() {
            }
        };
        // The signing key under the configured alias is read once, when this singleton is first
        // built.
        DSSPrivateKeyEntry privateKey = token.getKey(config.getString("oxalis.keystore.key.alias"), password);
        // The ASiC service gets its own plain CommonCertificateVerifier, not the truststore-backed
        // one from provideCertificateVerifier.
        return new SignatureFactoryImpl(new ASiCWithXAdESService(new CommonCertificateVerifier()), token, privateKey, documentBuilderProvider);
    }

    /**
     * Verifier, policy and builder come as Providers because their provider methods are unscoped,
     * so each get() builds a new one; mode and the certificate stay fixed for this singleton.
     */
    @Provides
    @Singleton
    SignatureValidator provideSignatureValidator(Provider<CertificateVerifier> certificateVerifierProvider,
                                                 Provider<ValidationPolicy> validationPolicyProvider,
                                                 Provider<DocumentBuilder> documentBuilderProvider,
                                                 Mode mode, X509Certificate accessPointCertificate) {
        return new SignatureValidatorImpl(certificateVerifierProvider, validationPolicyProvider, documentBuilderProvider, mode, accessPointCertificate);
    }

    /**
     * Trusts the certificates of the truststore under nemhandel.truststore.
     */
    @Provides
    CertificateVerifier provideCertificateVerifier(Config config, @Named("conf") Path confFolder) throws Exception {
        // The truststore is reloaded on every request. Its path is resolved against the conf
        // folder, and an absolute path in config replaces that folder.
        KeyStore trustStore = KeyStore.getInstance("JKS");
        try (InputStream is = Files.newInputStream(confFolder.resolve(config.getString("nemhandel.truststore.path")))) {
            trustStore.load(is, config.getString("nemhandel.truststore.password").toCharArray());
        }
        CommonTrustedCertificateSource trustedSource = new CommonTrustedCertificateSource();
        // The certificate of every alias becomes a trusted certificate, whether the entry is a key
        // entry or a certificate entry.
        for (String alias : Collections.list(trustStore.aliases())) {
            trustedSource.addCertificate(new CertificateToken((X509Certificate) trustStore.getCertificate(alias)));
        }
        CommonCertificateVerifier verifier = new CommonCertificateVerifier();
        verifier.setTrustedCertSources(trustedSource);
        return verifier;
    }

    @Provides
    ValidationPolicy provideValidationPolicy() throws Exception {
        // The default DSS policy, built anew on each request.
        return ValidationPolicyFacade.newFacade().getDefaultValidationPolicy();
    }
}
