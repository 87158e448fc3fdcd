package cfca.svs.api;

import cfca.x509.certificate.X509Cert;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.nio.charset.StandardCharsets;

import static cfca.svs.api.Responses.fails;
import static cfca.svs.api.Responses.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;

class SVBusinessRsaTest {

    private static final String SHA256 = "SHA256withRSAEncryption";
    private static final byte[] SOURCE = "签名原文 source".getBytes(StandardCharsets.UTF_8);
    private static final byte[] OTHER = "another source".getBytes(StandardCharsets.UTF_8);

    private final SVBusiness sv = new SVBusiness();
    private String serviceId;
    private String serviceCert;
    private String serviceDn;

    @BeforeEach
    void load() throws Exception {
        StandIn.load();
        serviceId = ClientEnvironment.serviceIdRSA;
        serviceCert = StandIn.base64(StandIn.cert(serviceId + ".cer"));
        // The ByCertDN calls look certificates up by this subject, and only after the certificate
        // has been uploaded.
        serviceDn = new X509Cert(serviceCert.getBytes()).getSubject();
    }

    @Test
    void p1SignatureVerifiesByKeyIdCertificateAndStoredDn() throws Exception {
        String signature = ok(sv.rsaP1Sign(serviceId, SOURCE, SHA256), "SignatureBase64");
        ok(sv.rsaP1VerifySign(serviceId, SOURCE, signature, SHA256, "1"));
        ok(sv.rsaP1VerifySignWithCert(serviceCert, SOURCE, signature, SHA256, "1"));
        ok(sv.uploadUserCert(serviceCert));
        ok(sv.rsaP1VerifySignByCertDN(serviceDn, SOURCE, signature, SHA256, "1"));
        // The same signature checked against other bytes must fail, which shows the source is part
        // of the check.
        fails(sv.rsaP1VerifySign(serviceId, OTHER, signature, SHA256, "0"), "does not verify");
    }

    /** The client hashes with the algorithm HashAlg names, so the server's signature is that of the source. */
    @ParameterizedTest
    @ValueSource(strings = {"SHA1withRSAEncryption", SHA256, "SHA512withRSA"})
    void p1SignatureOfTheClientsDigestIsTheSourcesSignature(String hashAlg) throws Exception {
        String signature = ok(sv.rsaP1HashSign(serviceId, SOURCE, hashAlg), "SignatureBase64");
        // PKCS#1 v1.5 RSA signatures are deterministic: the same key and the same digest give the
        // same bytes, so the two Base64 strings can be compared directly.
        assertEquals(ok(sv.rsaP1Sign(serviceId, SOURCE, hashAlg), "SignatureBase64"), signature);
        ok(sv.rsaP1HashVerifySign(serviceId, SOURCE, signature, hashAlg, "1"));
    }

    @Test
    void p1DigestSignatureVerifiesByCertificateAndStoredDn() throws Exception {
        String signature = ok(sv.rsaP1HashSign(serviceId, SOURCE, SHA256), "SignatureBase64");
        // Verifying with the certificate itself needs no upload; only the DN form below needs one.
        ok(sv.rsaP1HashVerifySignWithCert(serviceCert, SOURCE, signature, SHA256, "0"));
        ok(sv.uploadUserCert(serviceCert));
        ok(sv.rsaP1HashVerifySignByCertDN(serviceDn, SOURCE, signature, SHA256, "1"));
        fails(sv.rsaP1HashVerifySign(serviceId, OTHER, signature, SHA256, "1"), "does not verify");
    }

    @Test
    void p7AttachedAndDetachedSignaturesVerify() throws Exception {
        ok(sv.rsaP7VerifySign(ok(sv.rsaP7Sign(serviceId, SOURCE, SHA256), "SignatureBase64"), "1"));
        String detached = ok(sv.rsaP7DetachSign(serviceId, SOURCE, "SHA1withRSAEncryption"), "SignatureBase64");
        ok(sv.rsaP7DetachVerifySign(SOURCE, detached, "1"));
        // A detached signature does not carry the source, so the digest of the given bytes is
        // recomputed. With OTHER, that digest no longer matches the signed message-digest
        // attribute.
        fails(sv.rsaP7DetachVerifySign(OTHER, detached, "1"), "message-digest");
    }

    @Test
    void p7DetachedSignatureOfTheClientsDigestVerifies() throws Exception {
        String signature = ok(sv.rsaP7HashDetacheSign(serviceId, SOURCE, "SHA512withRSA"), "SignatureBase64");
        ok(sv.rsaP7HashDetacheVerifySign(SOURCE, signature, "SHA512withRSA", "1"));
        // A signature over the client's digest also verifies as an ordinary detached signature of
        // the source, because the server signed the same digest.
        ok(sv.rsaP7DetachVerifySign(SOURCE, signature, "0"));
        fails(sv.rsaP7HashDetacheVerifySign(OTHER, signature, "SHA512withRSA", "1"), "message-digest");
    }

    @Test
    void signerCertificateComesOutOfAP7Signature() throws Exception {
        String signature = ok(sv.rsaP7Sign(serviceId, SOURCE, SHA256), "SignatureBase64");
        // The Base64 text is passed as its bytes, not as decoded DER.
        assertEquals(serviceDn, SVBusiness.getCertFromP7SignData(signature.getBytes()).getSubject());
    }

    @Test
    void certificateCheckAcceptsTheCasCertificatesOnly() throws Exception {
        for (String verifyCertType : new String[] {"1", "2", "3"}) {
            ok(sv.certVerify(serviceCert, verifyCertType));
        }
        String foreign = StandIn.base64(StandIn.otherCert(serviceId + ".cer"));
        fails(sv.certVerify(foreign, "1"), "certificate not valid");
        fails(sv.rsaP1VerifySignWithCert(foreign, SOURCE, ok(sv.rsaP1Sign(serviceId, SOURCE, SHA256), "SignatureBase64"),
                SHA256, "1"), "certificate not valid");
    }

    @Test
    void userCertificatesAreUploadedDownloadedReplacedAndDeleted() throws Exception {
        String first = StandIn.base64(StandIn.cert("user1.cer"));
        String second = StandIn.base64(StandIn.cert("user2.cer"));
        ok(sv.uploadUserCert(first));
        assertEquals(first, ok(sv.downLoadUserCert(ClientEnvironment.downLoadCertDN), "CertBase64"));
        assertEquals(first, ok(sv.getCertByCertDN(ClientEnvironment.downLoadCertDN), "CertBase64"));
        // After the replacement the old DN finds nothing, and the new certificate is found under
        // deleteCertDN.
        ok(sv.replaceUserCert(ClientEnvironment.downLoadCertDN, second));
        fails(sv.downLoadUserCert(ClientEnvironment.downLoadCertDN), "no user certificate");
        assertEquals(second, ok(sv.downLoadUserCert(ClientEnvironment.deleteCertDN), "CertBase64"));
        ok(sv.deleteUserCert(ClientEnvironment.deleteCertDN));
        // A second delete of the same DN fails, because nothing is stored under it anymore.
        fails(sv.deleteUserCert(ClientEnvironment.deleteCertDN), "no user certificate");
    }

    @Test
    void serviceCertificateIsHandedOutByKeyId() throws Exception {
        assertEquals(serviceCert, ok(sv.getCertByKeyID(serviceId), "CertBase64"));
    }

    @Test
    void aChangedSignatureAnUnknownKeyIdAndAnUnknownDnFail() throws Exception {
        String signature = ok(sv.rsaP1Sign(serviceId, SOURCE, SHA256), "SignatureBase64");
        char[] changed = signature.toCharArray();
        // The character at index 10 is swapped between 'A' and 'B', so it always changes; for
        // example, 'Q' becomes 'A' and 'A' becomes 'B'.
        changed[10] = changed[10] == 'A' ? 'B' : 'A';
        fails(sv.rsaP1VerifySign(serviceId, SOURCE, new String(changed), SHA256, "0"), "does not verify");
        fails(sv.rsaP1Sign("no-such-key", SOURCE, SHA256), "unknown ServiceID");
        fails(sv.rsaP1VerifySignByCertDN("CN=nobody,C=CN", SOURCE, signature, SHA256, "0"), "no user certificate");
        // The "&" must come back unchanged in the error text after its trip through the XML
        // request and answer.
        fails(sv.getCertByKeyID("R&D"), "unknown ServiceID R&D");
        fails(sv.downLoadUserCert("CN=R&D,C=CN"), "no user certificate stored for CN=R&D,C=CN");
    }
}
