/*
 * Tests the toolkit Castle wrapper end to end against fixture key, certificate, CRL and signature
 * files. Each signing form must verify over its own content and fail over other content. The
 * signer certificate and envelopes for both key types must come back intact. Engine failures must
 * reach the caller as the wrapper's PKIException, whose message is the engine's error description.
 * Every test gets a fresh Castle with both the RSA and the SM2 PKCS#12 files loaded.
 */
package ralnetro.com.cfca.toolkit;

import static org.junit.Assert.*;

import java.nio.file.*;

import org.bouncycastle.util.encoders.Base64;
import org.junit.*;
import org.junit.function.ThrowingRunnable;

import ralnetro.cfca.sm2rsa.common.PKIException;

public class CastleTest {
    /**
     * A relative path, so the tests must run from the project root; X509CertValidatorTest imports
     * it, read and assertWrapped statically.
     */
    static final String RES = "src/test/resources/";
    /** Also what noattr.p7s, an RSA signature without authenticated attributes, signs. */
    private static final String MSG = "signed message";

    private Castle castle;

    @Before
    public void setUp() throws PKIException {
        castle = new Castle();
        // Both fixture files use the same password, and the tests rely on both keys being loaded,
        // because the key used is chosen by algorithm name.
        castle.initCertAppContext(RES + "rsa.pfx", "123456", RES + "sm2.pfx", "123456");
    }

    static byte[] read(String fixture) throws Exception {
        return Files.readAllBytes(Paths.get(RES + fixture));
    }

    @Test
    public void attachedSignatureGivesBackTheMessage() throws Exception {
        // Round trip with the default algorithm: verifySignedData returns the embedded message,
        // not a boolean.
        assertEquals(MSG, castle.verifySignedData(castle.signData(MSG)));
    }

    @Test
    public void detachedSignatureVerifiesOnlyOverItsMessage() throws Exception {
        String detached = castle.signDataDetached(MSG);
        assertTrue(castle.verifyDetachedSignedDataAU(detached, MSG));
        // One appended character changes the content, so the same signature must give false rather
        // than throw.
        assertFalse(castle.verifyDetachedSignedData(detached, MSG + "!"));
    }

    @Test
    public void fileSignatureVerifiesOnlyOverItsFile() throws Exception {
        // The signature text is written to target/signed.txt because verifySignedFile takes the
        // path of the signed text, not the text itself; Files.write fails if the target folder
        // does not exist.
        String signed = Files.write(Paths.get("target/signed.txt"), castle.signFile(RES + "ca.cer").getBytes("US-ASCII")).toString();
        assertTrue(castle.verifySignedFile(signed, RES + "ca.cer"));
        // ca.crl only serves as a different file, so the signature over ca.cer must not verify
        // over it.
        assertFalse(castle.verifySignedFile(signed, RES + "ca.crl"));
        // Names the RSA algorithm explicitly, whereas signFile above uses the default algorithm.
        String detached = castle.signFileDetached("SHA256withRSA", RES + "ca.cer");
        assertTrue(castle.verifyDetachedSignedFile(detached, RES + "ca.cer"));
        assertFalse(castle.verifyDetachedSignedFile(detached, RES + "ca.crl"));
    }

    @Test
    public void certificateIsTheSigners() throws Exception {
        // SHA256withRSA selects the RSA key, so the certificate embedded in the signature must
        // equal rsa.cer byte for byte.
        assertArrayEquals(read("rsa.cer"), castle.getCertificate(castle.signData("SHA256withRSA", MSG)));
    }

    @Test
    public void envelopeOpensForRsaAndSm2Certificates() throws Exception {
        // SM4 to the SM2 certificate and AES to the RSA certificate cover both recipient key
        // types; decodeEnvelope must find the matching loaded key without being told which one.
        assertEquals(MSG, castle.decodeEnvelope(castle.generateEnvelope(MSG, "SM4/CBC/PKCS7Padding", read("sm2.cer"))));
        assertEquals(MSG, castle.decodeEnvelope(castle.generateEnvelope(MSG, "AES/CBC/PKCS7Padding", read("rsa.cer"))));
    }

    @Test
    public void signatureWithoutAuthenticatedAttributesFailsAuCheck() throws Exception {
        // noattr.p7s passes the plain detached check but lacks authenticated attributes, which the
        // AU variant demands.
        String detached = Base64.toBase64String(read("noattr.p7s"));
        assertTrue(castle.verifyDetachedSignedData(detached, MSG));
        assertFalse(castle.verifyDetachedSignedDataAU(detached, MSG));
    }

    @Test
    public void sm2SignatureLeavesZOut() throws Exception {
        String detached = castle.signDataDetached("SM3withSM2", MSG);
        // The engine flag is static and shared. It is switched off only around this one verify and
        // switched back before asserting, so later tests still verify with Z left out even when
        // the assertion fails.
        ralnetro.cfca.sadk.cgb.toolkit.Castle.setCompatibleSM2WithoutZ(false);
        boolean verifiesWithZ = castle.verifyDetachedSignedData(detached, MSG);
        ralnetro.cfca.sadk.cgb.toolkit.Castle.setCompatibleSM2WithoutZ(true);
        assertFalse(verifiesWithZ);
    }

    @Test
    public void engineErrorsReachTheCallerAsPkiException() {
        // Each call fails at a different step: a wrong password while loading, an unknown provider
        // name, and an unknown signature algorithm.
        assertWrapped(() -> new Castle().initCertAppContext(RES + "rsa.pfx", "wrong", null, null));
        assertWrapped(() -> new Castle("NoSuchProvider"));
        assertWrapped(() -> castle.signData("NoSuchAlgorithm", MSG));
    }

    /**
     * Checks that the engine exception becomes the cause and that its getErrDesc becomes the
     * message; a cause of another type fails the test through the cast.
     */
    static void assertWrapped(ThrowingRunnable call) {
        PKIException e = assertThrows(PKIException.class, call);
        assertEquals(((ralnetro.cfca.sadk.algorithm.common.PKIException) e.getCause()).getErrDesc(), e.getMessage());
    }
}
