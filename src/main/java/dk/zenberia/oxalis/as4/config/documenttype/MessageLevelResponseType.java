package dk.zenberia.oxalis.as4.config.documenttype;

/**
 * The kind of response that answers an invalid document of a type.
 */
public enum MessageLevelResponseType {
    PEPPOL_MLR,
    OIOUBL_APPLICATION_RESPONSE
}
