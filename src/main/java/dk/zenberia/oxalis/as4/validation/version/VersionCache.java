package dk.zenberia.oxalis.as4.validation.version;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * The version verdict per document type identifier: the outdated message, or empty when the type
 * may be sent.
 */
public class VersionCache {
    private final Map<String, Optional<String>> verdicts = new ConcurrentHashMap<>();

    /**
     * @return the cached verdict of the document type, computed with verdict on first use
     */
    public Optional<String> getOutdatedMessage(String documentIdentifier, Function<String, Optional<String>> verdict) {
        return verdicts.computeIfAbsent(documentIdentifier, verdict);
    }
}
