package dk.zenberia.oxalis.as4.validation.version;

// TODO skeleton
public class VersionCache {
}
