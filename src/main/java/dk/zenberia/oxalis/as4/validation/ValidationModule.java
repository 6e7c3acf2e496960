/*
 * Wires the validation pipeline for Guice. It builds singleton schema, schematron, version and
 * message validators, where the message validator receives the other validators. It also builds
 * one schematron stylesheet cache, loaded through XSLTCacheLoader, that the schematron transformer
 * factory shares. configure only registers the module instance for injection, so Guice calls the
 * @Inject preload method while creating the injector and compiles flagged stylesheets before first
 * use.
 */
package dk.zenberia.oxalis.as4.validation;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfig;
import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfigResolver;
import dk.zenberia.oxalis.as4.util.SBDPayloadExtractor;
import dk.zenberia.oxalis.as4.validation.schema.SchemaResolver;
import dk.zenberia.oxalis.as4.validation.schema.SchemaResolverImpl;
import dk.zenberia.oxalis.as4.validation.schema.SchemaValidator;
import dk.zenberia.oxalis.as4.validation.schema.SchemaValidatorImpl;
import dk.zenberia.oxalis.as4.validation.schematron.SchematronTransformerFactory;
import dk.zenberia.oxalis.as4.validation.schematron.SchematronTransformerFactoryImpl;
import dk.zenberia.oxalis.as4.validation.schematron.SchematronValidationConfig;
import dk.zenberia.oxalis.as4.validation.schematron.SchematronValidator;
import dk.zenberia.oxalis.as4.validation.schematron.SchematronValidatorImpl;
import dk.zenberia.oxalis.as4.validation.schematron.XSLTCache;
import dk.zenberia.oxalis.as4.validation.schematron.XSLTCacheLoader;
import dk.zenberia.oxalis.as4.validation.signature.SignatureValidator;
import dk.zenberia.oxalis.as4.validation.version.VersionCache;
import dk.zenberia.oxalis.as4.validation.version.VersionValidator;
import dk.zenberia.oxalis.as4.validation.version.VersionValidatorImpl;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Templates;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationModule extends AbstractModule {
    private static Logger log = LoggerFactory.getLogger(ValidationModule.class);

    @Override
    protected void configure() {
        // Without this the @Inject method below would never run, because Guice does not otherwise
        // inject members into a module instance.
        requestInjection(this);
    }

    @Provides
    @Singleton
    SchemaResolver provideSchemaResolver() {
        return new SchemaResolverImpl();
    }

    @Provides
    @Singleton
    SchemaValidator provideSchemaValidator(SchemaResolver schemaResolver, SBDPayloadExtractor payloadExtractor) {
        return new SchemaValidatorImpl(schemaResolver, payloadExtractor);
    }

    @Provides
    @Singleton
    SchematronTransformerFactory provideSchematronTransformerFactory(@XSLTCache LoadingCache<String, Templates> schematronCache) {
        return new SchematronTransformerFactoryImpl(schematronCache);
    }

    @Provides
    @Singleton
    SchematronValidator provideSchematronValidator(SchematronTransformerFactory schematronTransformerFactory, DocumentTypeConfigResolver documentTypeConfigResolver, SBDPayloadExtractor documentExtractor, Provider<DocumentBuilder> documentBuilderProvider) {
        return new SchematronValidatorImpl(documentTypeConfigResolver, schematronTransformerFactory, documentExtractor, documentBuilderProvider);
    }

    @Provides
    @Singleton
    MessageValidator provideDocumentValidator(DocumentTypeConfigResolver documentTypeConfigResolver, SchemaValidator schemaValidator, SchematronValidator schematronValidator, Provider<DocumentBuilder> documentBuilderProvider, SignatureValidator signatureValidator, VersionValidator versionValidator) {
        // Every argument comes from a provider in this module or a binding elsewhere, and the
        // order must match the MessageValidatorImpl constructor.
        return new MessageValidatorImpl(documentTypeConfigResolver, schemaValidator, schematronValidator, documentBuilderProvider, signatureValidator, versionValidator);
    }

    @Provides
    @Singleton
    VersionValidator provideVersionValidator(Injector injector) {
        // The validator receives the injector itself rather than specific dependencies.
        return new VersionValidatorImpl(injector);
    }

    @Provides
    @Singleton
    VersionCache provideVersionCache() {
        return new VersionCache();
    }

    @Provides
    @Singleton
    XSLTCacheLoader schematronCacheLoader() {
        return new XSLTCacheLoader();
    }


    /**
     * @return LoadingCache for Schematron Stylesheets, loaded via XSLTCacheLoader
     */
    @Provides
    @Singleton
    @XSLTCache
    LoadingCache<String, Templates> provideSchematronCache(XSLTCacheLoader cacheLoader) {
        // No size limit or expiry is set, so each compiled Templates stays cached until it is
        // invalidated.
        return CacheBuilder.newBuilder()
                .build(cacheLoader);
    }

    /**
     * Check config for schematron documents that have "preload == true" and compiles them with XSLTCache
     */
    @Inject
    public void preloadSchematronStylesheets(@XSLTCache LoadingCache<String, Templates> xsltCache, Set<DocumentTypeConfig> documentTypeConfigs) throws ExecutionException {
        // Paths are gathered from every config flagged for preload. A path shared by two configs
        // appears twice, which getAll ignores as a duplicate key.
        List<String> preloadSchematronPaths = documentTypeConfigs.stream()
                .filter(DocumentTypeConfig::isPreloadSchematron)
                .flatMap(dc -> dc.getSchematronDocuments().stream())
                .map(SchematronValidationConfig::getSchematronDocumentPath)
                .collect(Collectors.toList());

        // With no flagged configs, no cache call or logging happens.
        if (!preloadSchematronPaths.isEmpty()) {
            log.info("Starting preload of {} schematron documents (compilation and caching)", preloadSchematronPaths.size());
            // getAll blocks until each missing path is compiled through XSLTCacheLoader. A checked
            // loading failure escapes as ExecutionException and fails injector creation.
            xsltCache.getAll(preloadSchematronPaths);
            log.info("Preloading of schematron documents done");
        }
    }
}
