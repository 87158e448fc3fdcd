/*
 * Stand-in for the crypto toolkit's CertUtil, which can't be had: takes the signer's certificate
 * out of a CMS SignedData with BouncyCastle.
 */
package cfca.util;

import cfca.x509.certificate.X509Cert;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

public class CertUtil {

    /**
     * @param p7SignData the SignedData as DER (it starts with a SEQUENCE tag) or as Base64 text
     */
    public static X509Cert getSignerCertFromP7SignData(byte[] p7SignData) throws Exception {
        byte[] der = p7SignData.length > 0 && p7SignData[0] == 0x30 ? p7SignData : Base64.decode(p7SignData);
        CMSSignedData signedData = new CMSSignedData(der);
        SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder cert = (X509CertificateHolder) signedData.getCertificates()
                .getMatches(signer.getSID()).iterator().next();
        return new X509Cert(cert.getEncoded());
    }
}
