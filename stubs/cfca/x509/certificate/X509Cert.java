/*
 * Stand-in for the crypto toolkit's X509Cert, which can't be had: an X.509 certificate read by
 * BouncyCastle from DER or from Base64 text.
 */
package cfca.x509.certificate;

import cfca.sm2.signature.SM2PublicKey;
import cfca.util.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.ByteArrayInputStream;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;

public class X509Cert {

    private static final Provider BC = new BouncyCastleProvider();

    private final X509Certificate cert;

    /**
     * @param data DER (it starts with a SEQUENCE tag) or its Base64 text
     */
    public X509Cert(byte[] data) throws Exception {
        byte[] der = data.length > 0 && data[0] == 0x30 ? data : Base64.decode(data);
        cert = (X509Certificate) CertificateFactory.getInstance("X.509", BC)
                .generateCertificate(new ByteArrayInputStream(der));
    }

    /**
     * An SM2PublicKey for an EC (SM2) key, else the key as it is.
     */
    public PublicKey getPublicKey() {
        PublicKey key = cert.getPublicKey();
        return key instanceof ECPublicKey ? new SM2PublicKey((ECPublicKey) key) : key;
    }

    public String getSubject() {
        return cert.getSubjectX500Principal().getName();
    }

    public String getSignatureAlgName() {
        return cert.getSigAlgName();
    }

    public byte[] getEncoded() throws Exception {
        return cert.getEncoded();
    }
}
