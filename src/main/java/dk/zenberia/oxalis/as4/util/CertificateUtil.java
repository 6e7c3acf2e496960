package dk.zenberia.oxalis.as4.util;

import eu.europa.esig.dss.diagnostic.CertificateWrapper;

import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Reads the CVR number of a certificate from its subject's SERIALNUMBER, "CVR:12345678-UID:...".
 */
public final class CertificateUtil {
    private static final Pattern CVR_PATTERN = Pattern.compile("CVR:(\\d{8})-");
    private static final Map<String, String> SERIALNUMBER_KEYWORD = Map.of("2.5.4.5", "SERIALNUMBER");

    private CertificateUtil() {
    }

    /**
     * @return the CVR number, or null when the certificate is null or names none
     */
    public static String extractCVR(X509Certificate certificate) {
        if (certificate == null) {
            return null;
        }
        try {
            for (Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName(X500Principal.RFC2253, SERIALNUMBER_KEYWORD)).getRdns()) {
                if ("SERIALNUMBER".equals(rdn.getType())) {
                    String cvr = extractCVR(String.valueOf(rdn.getValue()));
                    if (cvr != null) {
                        return cvr;
                    }
                }
            }
        } catch (InvalidNameException e) {
            return null;
        }
        return null;
    }

    /**
     * @return the CVR number, or null when the certificate is null or names none
     */
    public static String extractCVR(CertificateWrapper certificate) {
        return certificate == null ? null : extractCVR(certificate.getSubjectSerialNumber());
    }

    private static String extractCVR(String serialNumber) {
        if (serialNumber == null) {
            return null;
        }
        Matcher matcher = CVR_PATTERN.matcher(serialNumber);
        return matcher.find() ? matcher.group(1) : null;
    }
}
