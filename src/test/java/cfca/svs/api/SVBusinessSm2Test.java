package cfca.svs.api;

import cfca.x509.certificate.X509Cert;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static cfca.svs.api.Responses.fails;
import static cfca.svs.api.Responses.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SVBusinessSm2Test {

    private static final byte[] SOURCE = "SM2 签名原文".getBytes(StandardCharsets.UTF_8);
    private static final byte[] OTHER = "another source".getBytes(StandardCharsets.UTF_8);

    private final SVBusiness sv = new SVBusiness();
    private String serviceId;
    private String serviceCert;
    private String serviceDn;

    @BeforeEach
    void load() throws Exception {
        StandIn.load();
        serviceId = ClientEnvironment.serviceIdSM2;
        serviceCert = StandIn.base64(StandIn.cert(serviceId + ".cer"));
        serviceDn = new X509Cert(serviceCert.getBytes()).getSubject();
    }

    @Test
    void p1SignatureVerifiesByKeyIdCertificateAndStoredDn() throws Exception {
        // Unlike the RSA calls, the SM2 calls take no hash algorithm name.
        String signature = ok(sv.sm2P1Sign(serviceId, SOURCE), "SignatureBase64");
        ok(sv.sm2P1VerifySign(serviceId, SOURCE, signature, "1"));
        ok(sv.sm2P1VerifySignWithCert(serviceCert, SOURCE, signature, "1"));
        ok(sv.uploadUserCert(serviceCert));
        ok(sv.sm2P1VerifySignByCertDN(serviceDn, SOURCE, signature, "1"));
        fails(sv.sm2P1VerifySign(serviceId, OTHER, signature, "0"), "does not verify");
    }

    /** SM3(Z || source) made by the client is what SM3withSM2 signs, so the two forms verify each other. */
    @Test
    void p1SignatureOfTheClientsZValueDigestIsASignatureOfTheSource() throws Exception {
        // SM2 signatures use a random value, so two signatures of the same source differ. The test
        // therefore verifies each form with the other's verifier instead of comparing strings.
        String hashSigned = ok(sv.sm2P1HashSign(serviceId, SOURCE), "SignatureBase64");
        ok(sv.sm2P1VerifySign(serviceId, SOURCE, hashSigned, "1"));
        ok(sv.sm2P1HashVerifySign(serviceId, SOURCE, ok(sv.sm2P1Sign(serviceId, SOURCE), "SignatureBase64"), "1"));
        fails(sv.sm2P1HashVerifySign(serviceId, OTHER, hashSigned, "1"), "does not verify");
    }

    @Test
    void p1DigestSignatureVerifiesByCertificateAndStoredDn() throws Exception {
        String signature = ok(sv.sm2P1HashSign(serviceId, SOURCE), "SignatureBase64");
        // Verifying with the certificate needs no upload; the DN form works only after
        // uploadUserCert.
        ok(sv.sm2P1HashVerifySignWithCert(serviceCert, SOURCE, signature, "0"));
        ok(sv.uploadUserCert(serviceCert));
        ok(sv.sm2P1HashVerifySignByCertDN(serviceDn, SOURCE, signature, "1"));
    }

    @Test
    void p7AttachedAndDetachedSignaturesVerify() throws Exception {
        String attached = ok(sv.sm2P7Sign(serviceId, SOURCE), "SignatureBase64");
        ok(sv.sm2P7VerifySign(attached, "1"));
        // The attached signature carries the signer certificate, and its subject must equal the
        // service certificate's DN.
        assertEquals(serviceDn, SVBusiness.getCertFromP7SignData(attached.getBytes()).getSubject());
        String detached = ok(sv.sm2P7DetachSign(serviceId, SOURCE), "SignatureBase64");
        ok(sv.sm2P7DetachVerifySign(SOURCE, detached, "1"));
        // The detached signature checked against other bytes fails on the message-digest
        // attribute.
        fails(sv.sm2P7DetachVerifySign(OTHER, detached, "1"), "message-digest");
    }

    @Test
    void p7DetachedSignatureOfTheClientsZValueDigestVerifies() throws Exception {
        String signature = ok(sv.sm2P7HashDetacheSign(serviceId, SOURCE), "SignatureBase64");
        ok(sv.sm2P7HashDetacheVerifySign(SOURCE, signature, "1"));
        fails(sv.sm2P7HashDetacheVerifySign(OTHER, signature, "1"), "message-digest");
    }

    @Test
    void sm2RequestsWithAnRsaKeyOrAnUnknownKeyIdFail() throws Exception {
        // With the RSA key ID, the server refuses signing for want of an EC private key and
        // verifying for want of an EC public key.
        fails(sv.sm2P1Sign(ClientEnvironment.serviceIdRSA, SOURCE), "EC private key");
        String signature = ok(sv.sm2P1Sign(serviceId, SOURCE), "SignatureBase64");
        fails(sv.sm2P1VerifySign(ClientEnvironment.serviceIdRSA, SOURCE, signature, "0"), "EC public key");
        // the client needs the key's certificate for the Z value before it sends anything
        assertThrows(Exception.class, () -> sv.sm2P1HashSign("no-such-key", SOURCE));
        // For the RSA key ID, the failure is specifically a ClassCastException raised on the
        // client.
        assertThrows(ClassCastException.class, () -> sv.sm2P1HashSign(ClientEnvironment.serviceIdRSA, SOURCE));
    }
}
