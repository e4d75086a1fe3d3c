/*
 * Runs each toolkit operation once from the command line. It loads both key files, signs the
 * message attached and detached, and verifies each signature. It takes the signer certificate out
 * of the attached signature, then seals an SM4 envelope to that certificate and opens it with the
 * loaded keys. Last, it trusts the CA file and checks the certificate against it and against the
 * CRL.
 */
package example;

import ralnetro.com.cfca.toolkit.Castle;
import ralnetro.com.cfca.toolkit.X509CertValidator;

/** Arguments: pfxFile pfxPassword sm2File sm2Password caCertFile crlFile message */
public class Example {

    public static void main(String[] args) throws Exception {
        Castle castle = new Castle();
        castle.initCertAppContext(args[0], args[1], args[2], args[3]);
        String signed = castle.signData(args[6]);
        System.out.println("verifySignedData: " + castle.verifySignedData(signed));
        String detached = castle.signDataDetached(args[6]);
        System.out.println("verifyDetachedSignedData: " + castle.verifyDetachedSignedData(detached, args[6]));
        byte[] cert = castle.getCertificate(signed);
        System.out.println("getCertificate: " + cert.length + " bytes");
        String envelope = castle.generateEnvelope(args[6], "SM4/CBC/PKCS7Padding", cert);
        System.out.println("decodeEnvelope: " + castle.decodeEnvelope(envelope));
        // The trust map must hold the issuer before verifyCertificate runs; the tests see 2
        // instead of 0 once it is cleared.
        X509CertValidator.updateTrustCertsMap(args[4]);
        System.out.println("verifyCertificate: " + X509CertValidator.verifyCertificate(cert));
        System.out.println("verifyCertByCRL: " + X509CertValidator.verifyCertByCRL(cert, args[5]));
    }
}
