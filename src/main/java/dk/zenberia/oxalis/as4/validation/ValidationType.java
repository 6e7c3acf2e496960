package dk.zenberia.oxalis.as4.validation;

/**
 * SYNCHRONOUS: schema and COUNTRY_C1 scope; ASYNCHRONOUS: schematron and signature; ALL: both.
 */
public enum ValidationType {
    ALL,
    SYNCHRONOUS,
    ASYNCHRONOUS
}
