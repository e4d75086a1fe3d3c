/*
 * Stand-in for the outside signing engine, which cannot be had here: only the members that
 * ralnetro.com.cfca.toolkit.Castle calls, doing the cryptography with Bouncy Castle.
 */
package ralnetro.cfca.sadk.cgb.toolkit;

import static java.nio.charset.StandardCharsets.*;

import java.io.*;
import java.nio.file.*;
import java.security.*;
import java.security.KeyStore.*;
import java.security.cert.*;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.*;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.ec.GMSignatureSpi;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

import ralnetro.cfca.sadk.algorithm.common.PKIException;

public class Castle {
    /** Bouncy Castle for signatures, with SM3withSM2 leaving Z out while the compatibility flag is set. */
    private static final Provider SIGNATURE_PROVIDER = new BouncyCastleProvider();
    private static boolean compatibleSM2WithoutZ;

    static {
        Security.addProvider(new BouncyCastleProvider());
        SIGNATURE_PROVIDER.put("Signature.SM3WITHSM2", Sm2Signature.class.getName());
    }

    private final Provider provider;
    private PrivateKeyEntry rsaKey;
    private PrivateKeyEntry sm2Key;

    public static class Sm2Signature extends GMSignatureSpi {
        public Sm2Signature() {
            super(!compatibleSM2WithoutZ ? new SM2Signer() : new SM2Signer() {
                @Override
                protected byte[] getZ(byte[] userID) {
                    return new byte[0];
                }
            });
        }
    }

    public static void setCompatibleSM2WithoutZ(boolean compatible) {
        compatibleSM2WithoutZ = compatible;
    }

    public Castle() throws PKIException {
        this(BouncyCastleProvider.PROVIDER_NAME);
    }

    public Castle(String providerName) throws PKIException {
        provider = Security.getProvider(providerName);
        if (provider == null) {
            throw new PKIException("no provider " + providerName, null);
        }
    }

    public void initCertAppContext(String pfxPath, String pfxPassword, String sm2Path, String sm2Password) throws PKIException {
        rsaKey = load(pfxPath, pfxPassword);
        sm2Key = load(sm2Path, sm2Password);
        if (rsaKey == null && sm2Key == null) {
            throw new PKIException("no key file", null);
        }
    }

    public String signData(String srcMessage) throws PKIException {
        return signData(defaultAlgorithm(), srcMessage);
    }

    public String signData(String algorithm, String srcMessage) throws PKIException {
        return sign(algorithm, srcMessage.getBytes(UTF_8), true);
    }

    public String signDataDetached(String srcMessage) throws PKIException {
        return signDataDetached(defaultAlgorithm(), srcMessage);
    }

    public String signDataDetached(String algorithm, String srcMessage) throws PKIException {
        return sign(algorithm, srcMessage.getBytes(UTF_8), false);
    }

    public String signFile(String srcFilePath) throws PKIException {
        return signFile(defaultAlgorithm(), srcFilePath);
    }

    public String signFile(String algorithm, String srcFilePath) throws PKIException {
        return sign(algorithm, read(srcFilePath), true);
    }

    public String signFileDetached(String srcFilePath) throws PKIException {
        return signFileDetached(defaultAlgorithm(), srcFilePath);
    }

    public String signFileDetached(String algorithm, String srcFilePath) throws PKIException {
        return sign(algorithm, read(srcFilePath), false);
    }

    public byte[] getCertificate(String signedData) throws PKIException {
        try {
            return signerCertificate(parse(null, signedData)).getEncoded();
        } catch (IOException e) {
            throw new PKIException("bad certificate", e);
        }
    }

    public String verifySignedData(String signedData) throws PKIException {
        byte[] content = verify(parse(null, signedData), false);
        if (content == null) {
            throw new PKIException("signature does not verify", null);
        }
        return new String(content, UTF_8);
    }

    public boolean verifyDetachedSignedData(String detachedSignedData, String srcMessage) throws PKIException {
        return verify(parse(srcMessage.getBytes(UTF_8), detachedSignedData), false) != null;
    }

    public boolean verifyDetachedSignedDataAU(String detachedSignedData, String srcMessage) throws PKIException {
        return verify(parse(srcMessage.getBytes(UTF_8), detachedSignedData), true) != null;
    }

    /** The signed file holds the text that signFile returns. */
    public boolean verifySignedFile(String signedFilePath, String srcFilePath) throws PKIException {
        return Arrays.equals(verify(parse(null, new String(read(signedFilePath), UTF_8)), false), read(srcFilePath));
    }

    public boolean verifyDetachedSignedFile(String detachedSignedData, String filePath) throws PKIException {
        return verify(parse(read(filePath), detachedSignedData), false) != null;
    }

    public String generateEnvelope(String srcMessage, String algorithm, byte[] destCertBytes) throws PKIException {
        ASN1ObjectIdentifier cipher = "SM4/CBC/PKCS7Padding".equals(algorithm) ? CMSAlgorithm.SM4_CBC
                : "AES/CBC/PKCS7Padding".equals(algorithm) ? CMSAlgorithm.AES128_CBC
                : "DESede/CBC/PKCS7Padding".equals(algorithm) ? CMSAlgorithm.DES_EDE3_CBC : null;
        if (cipher == null) {
            throw new PKIException("unsupported algorithm " + algorithm, null);
        }
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", provider)
                    .generateCertificate(new ByteArrayInputStream(destCertBytes));
            CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
            generator.addRecipientInfoGenerator(("RSA".equals(cert.getPublicKey().getAlgorithm())
                    ? new JceKeyTransRecipientInfoGenerator(cert)
                    : new JceKeyTransRecipientInfoGenerator(cert, new AlgorithmIdentifier(GMObjectIdentifiers.sm2encrypt_with_sm3)))
                    .setProvider(provider));
            return Base64.toBase64String(generator.generate(new CMSProcessableByteArray(srcMessage.getBytes(UTF_8)),
                    new JceCMSContentEncryptorBuilder(cipher).setProvider(provider).build()).getEncoded());
        } catch (Exception e) {
            throw new PKIException("envelope failed", e);
        }
    }

    public String decodeEnvelope(String envelopedData) throws PKIException {
        try {
            RecipientInformationStore recipients = new CMSEnvelopedData(Base64.decode(envelopedData)).getRecipientInfos();
            for (PrivateKeyEntry key : new PrivateKeyEntry[] {rsaKey, sm2Key}) {
                RecipientInformation recipient = key == null ? null
                        : recipients.get(new JceKeyTransRecipientId((X509Certificate) key.getCertificate()));
                if (recipient != null) {
                    return new String(recipient.getContent(
                            new JceKeyTransEnvelopedRecipient(key.getPrivateKey()).setProvider(provider)), UTF_8);
                }
            }
        } catch (Exception e) {
            throw new PKIException("envelope can't be opened", e);
        }
        throw new PKIException("no loaded key opens the envelope", null);
    }

    /** The key of a PKCS#12 file (the SM2 file too), or null with no path. */
    private PrivateKeyEntry load(String path, String password) throws PKIException {
        if (path == null || path.isEmpty()) {
            return null;
        }
        try (InputStream in = new FileInputStream(path)) {
            KeyStore store = KeyStore.getInstance("PKCS12", provider);
            store.load(in, password.toCharArray());
            return (PrivateKeyEntry) store.getEntry(store.aliases().nextElement(), new PasswordProtection(password.toCharArray()));
        } catch (Exception e) {
            throw new PKIException("can't read key file " + path, e);
        }
    }

    private String defaultAlgorithm() {
        return sm2Key != null ? "SM3withSM2" : "SHA256withRSA";
    }

    private String sign(String algorithm, byte[] data, boolean attached) throws PKIException {
        PrivateKeyEntry key = "SM3withSM2".equals(algorithm) ? sm2Key : rsaKey;
        if (key == null) {
            throw new PKIException("no key loaded for " + algorithm, null);
        }
        try {
            X509Certificate cert = (X509Certificate) key.getCertificate();
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(SIGNATURE_PROVIDER)
                    .build(algorithm, key.getPrivateKey(), cert));
            generator.addCertificate(new JcaX509CertificateHolder(cert));
            return Base64.toBase64String(generator.generate(new CMSProcessableByteArray(data), attached).getEncoded("DER"));
        } catch (Exception e) {
            throw new PKIException("signing failed", e);
        }
    }

    /** The signed content when the signature verifies, else null. */
    private byte[] verify(CMSSignedData signed, boolean needsAttributes) throws PKIException {
        try {
            SignerInformation signer = signed.getSignerInfos().iterator().next();
            boolean verifies = (!needsAttributes || signer.getSignedAttributes() != null) && signer.verify(
                    new JcaSimpleSignerInfoVerifierBuilder().setProvider(SIGNATURE_PROVIDER).build(signerCertificate(signed)));
            return verifies ? (byte[]) signed.getSignedContent().getContent() : null;
        } catch (CMSSignerDigestMismatchException e) {
            return null;
        } catch (Exception e) {
            throw new PKIException("signature can't be checked", e);
        }
    }

    private static X509CertificateHolder signerCertificate(CMSSignedData signed) {
        return (X509CertificateHolder) signed.getCertificates().getMatches(signed.getSignerInfos().iterator().next().getSID()).iterator().next();
    }

    private static CMSSignedData parse(byte[] content, String signature) throws PKIException {
        try {
            byte[] der = Base64.decode(signature);
            return content == null ? new CMSSignedData(der) : new CMSSignedData(new CMSProcessableByteArray(content), der);
        } catch (Exception e) {
            throw new PKIException("not a signature", e);
        }
    }

    private static byte[] read(String path) throws PKIException {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new PKIException("can't read " + path, e);
        }
    }
}
