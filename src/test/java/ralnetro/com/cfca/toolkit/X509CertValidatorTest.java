/*
 * Tests the static toolkit X509CertValidator. Trust in both fixture certificates comes from
 * ca.cer, and ca.crl revokes rsa.cer but not sm2.cer. The trust map is static state shared by all
 * tests, so the first test reloads ca.cer after clearing the map, leaving the issuer trusted for
 * whatever runs next.
 */
package ralnetro.com.cfca.toolkit;

import static org.junit.Assert.*;
import static ralnetro.com.cfca.toolkit.CastleTest.*;
import static ralnetro.com.cfca.toolkit.X509CertValidator.*;

import java.util.*;

import org.junit.*;

public class X509CertValidatorTest {

    @Test
    public void trustedIssuerValidatesUntilTheMapIsCleared() throws Exception {
        // The single-element list is copied into an ArrayList because the list overload is called
        // with that type.
        updateTrustCertsMap(new ArrayList<>(Collections.singletonList(RES + "ca.cer")));
        assertEquals(0, verifyCertificate(read("sm2.cer")));
        assertTrue(validateCertSignature(read("sm2.cer")));
        clearTrustCertsMap();
        // With the map cleared the issuer is no longer trusted, which verifyCertificate reports as
        // 2 instead of throwing.
        assertEquals(2, verifyCertificate(read("sm2.cer")));
        assertFalse(validateCertSignature(read("sm2.cer")));
        updateTrustCertsMap(RES + "ca.cer");
        assertEquals(0, verifyCertificate(read("rsa.cer")));
    }

    @Test
    public void crlRevokesOnlyTheListedCertificate() throws Exception {
        // The argument order is certificate, then CRL path; true means not revoked.
        assertFalse(verifyCertByCRL(read("rsa.cer"), RES + "ca.crl"));
        assertTrue(verifyCertByCRL(read("sm2.cer"), RES + "ca.crl"));
    }

    @Test
    public void validatorErrorsReachTheCallerAsPkiException() {
        assertWrapped(() -> verifyCertificate(new byte[] {1, 2, 3}));
        assertWrapped(() -> verifyCertByCRL(read("sm2.cer"), RES + "missing.crl"));
    }
}
