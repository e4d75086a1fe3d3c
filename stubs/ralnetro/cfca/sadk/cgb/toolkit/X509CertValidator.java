/*
 * Stand-in for the outside certificate validator, which cannot be had here: only the static
 * members that ralnetro.com.cfca.toolkit.X509CertValidator calls, on the Bouncy Castle provider.
 */
package ralnetro.cfca.sadk.cgb.toolkit;

import java.io.*;
import java.security.*;
import java.security.cert.*;
import java.util.*;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ralnetro.cfca.sadk.algorithm.common.PKIException;

public class X509CertValidator {
    private static final Map<String, X509Certificate> TRUST_CERTS = new HashMap<>();

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    public static void updateTrustCertsMap(ArrayList certPathList) throws PKIException {
        for (Object certPath : certPathList) {
            updateTrustCertsMap((String) certPath);
        }
    }

    public static void updateTrustCertsMap(String certPath) throws PKIException {
        X509Certificate cert = (X509Certificate) read(certPath, false);
        TRUST_CERTS.put(cert.getSubjectX500Principal().getName(), cert);
    }

    public static void clearTrustCertsMap() {
        TRUST_CERTS.clear();
    }

    /** 0 valid, 1 outside its validity period, 2 no trusted issuer, 3 bad issuer signature. */
    public static int verifyCertificate(byte[] certBytes) throws PKIException {
        X509Certificate cert = parse(certBytes);
        try {
            cert.checkValidity();
        } catch (CertificateException e) {
            return 1;
        }
        return !TRUST_CERTS.containsKey(cert.getIssuerX500Principal().getName()) ? 2 : signedByTrusted(cert) ? 0 : 3;
    }

    public static boolean validateCertSignature(byte[] certBytes) throws PKIException {
        return signedByTrusted(parse(certBytes));
    }

    public static boolean verifyCertByCRL(byte[] certBytes, String crlPath) throws PKIException {
        return !((X509CRL) read(crlPath, true)).isRevoked(parse(certBytes));
    }

    private static boolean signedByTrusted(X509Certificate cert) {
        X509Certificate issuer = TRUST_CERTS.get(cert.getIssuerX500Principal().getName());
        if (issuer == null) {
            return false;
        }
        try {
            cert.verify(issuer.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private static X509Certificate parse(byte[] certBytes) throws PKIException {
        try {
            return (X509Certificate) Objects.requireNonNull(factory().generateCertificate(new ByteArrayInputStream(certBytes)));
        } catch (Exception e) {
            throw new PKIException("not a certificate", e);
        }
    }

    private static Object read(String path, boolean crl) throws PKIException {
        try (InputStream in = new FileInputStream(path)) {
            return Objects.requireNonNull(crl ? factory().generateCRL(in) : factory().generateCertificate(in));
        } catch (Exception e) {
            throw new PKIException("can't read " + path, e);
        }
    }

    private static CertificateFactory factory() throws GeneralSecurityException {
        return CertificateFactory.getInstance("X.509", BouncyCastleProvider.PROVIDER_NAME);
    }
}
