/*
 * Tests digital envelopes: a recipient certificate is uploaded before each test, and envelopes are
 * sealed for a stored certificate's DN with each supported symmetric algorithm, then opened back
 * to the source. The failure cases cover an unknown DN, an unsupported algorithm, an SM2 recipient
 * key, a key the server does not hold and data that is not an envelope.
 */
package cfca.svs.api;

import cfca.util.Base64;
import cfca.x509.certificate.X509Cert;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.nio.charset.StandardCharsets;

import static cfca.svs.api.Responses.fails;
import static cfca.svs.api.Responses.ok;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class SVBusinessEnvelopeTest {

    private static final byte[] SOURCE = "数字信封原文 envelope source".getBytes(StandardCharsets.UTF_8);

    private final SVBusiness sv = new SVBusiness();

    @BeforeEach
    void uploadRecipient() throws Exception {
        StandIn.load();
        // Each test seals for ClientEnvironment.downLoadCertDN and expects this upload to have
        // stored a certificate under it.
        ok(sv.uploadUserCert(StandIn.base64(StandIn.cert("user1.cer"))));
    }

    @ParameterizedTest
    @ValueSource(strings = {"RC4", "SM4/CBC/PKCS7Padding", "DESede/CBC/PKCS7Padding"})
    void envelopeForAStoredCertificateOpensToTheSource(String algorithm) throws Exception {
        String envelope = ok(sv.envelopMsgByCertDN(ClientEnvironment.downLoadCertDN, SOURCE, algorithm), "EnvDataBase64");
        String source = ok(sv.openEnvelopMsg(envelope), "SrcBase64");
        // The opened source arrives as Base64 text and must decode to exactly the original bytes,
        // including the multi-byte UTF-8 characters.
        assertArrayEquals(SOURCE, Base64.decode(source.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void envelopeFailsForAnUnknownDnAnUnknownAlgorithmAndAnSm2Key() throws Exception {
        fails(sv.envelopMsgByCertDN("CN=nobody,C=CN", SOURCE, "RC4"), "no user certificate");
        // Both the empty name and "AES" are rejected with a message that names SymmetricAlgorithm.
        fails(sv.envelopMsgByCertDN(ClientEnvironment.downLoadCertDN, SOURCE, ""), "SymmetricAlgorithm");
        fails(sv.envelopMsgByCertDN(ClientEnvironment.downLoadCertDN, SOURCE, "AES"), "SymmetricAlgorithm");
        String sm2Cert = StandIn.base64(StandIn.cert(ClientEnvironment.serviceIdSM2 + ".cer"));
        ok(sv.uploadUserCert(sm2Cert));
        fails(sv.envelopMsgByCertDN(new X509Cert(sm2Cert.getBytes()).getSubject(), SOURCE, "RC4"),
                "does not seal for SM2 keys");
    }

    @Test
    void openingFailsForAKeyNotHeldAndForDataThatIsNoEnvelope() throws Exception {
        // The test expects the envelope sealed next for downLoadCertDN to use this other CA's
        // certificate, whose private key the server does not hold.
        ok(sv.uploadUserCert(StandIn.base64(StandIn.otherCert("user1.cer"))));
        String envelope = ok(sv.envelopMsgByCertDN(ClientEnvironment.downLoadCertDN, SOURCE, "RC4"), "EnvDataBase64");
        fails(sv.openEnvelopMsg(envelope), "no private key held");
        // An empty text matches every ErrorDesc, so only a non-zero ErrorCode is checked here.
        fails(sv.openEnvelopMsg("AAAA"), "");
    }
}
