/*
 * Stand-in for the crypto toolkit's HashUtil, which can't be had: the digests the client sends
 * for signing, made with BouncyCastle.
 */
package cfca.util;

import cfca.sm2rsa.common.Mechanism;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class HashUtil {

    /** The SM2 user ID used when none is given. */
    private static final byte[] DEFAULT_USER_ID = "1234567812345678".getBytes(StandardCharsets.US_ASCII);

    /**
     * The digest of src with the hash that the signature algorithm's name says, e.g.
     * SHA256withRSAEncryption gives SHA-256.
     */
    public static byte[] rsaHashMessage_BC(byte[] src, Mechanism mechanism) throws Exception {
        DigestCalculator digest = new BcDigestCalculatorProvider().get(new DefaultDigestAlgorithmIdentifierFinder()
                .find(new DefaultSignatureAlgorithmIdentifierFinder().find(mechanism.getName())));
        digest.getOutputStream().write(src);
        return digest.getDigest();
    }

    /**
     * SM3(Z || src), Z = SM3(ENTL || userId || a || b || xG || yG || pubX || pubY) on sm2p256v1.
     */
    public static byte[] sm2HashMessageWithZValue_BC(byte[] userId, byte[] src, BigInteger pubX, BigInteger pubY) {
        byte[] id = userId == null ? DEFAULT_USER_ID : userId;
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        SM3Digest sm3 = new SM3Digest();
        int bits = id.length * 8;
        sm3.update((byte) (bits >> 8));
        sm3.update((byte) bits);
        sm3.update(id, 0, id.length);
        BigInteger[] values = {curve.getCurve().getA().toBigInteger(), curve.getCurve().getB().toBigInteger(),
                curve.getG().getAffineXCoord().toBigInteger(), curve.getG().getAffineYCoord().toBigInteger(), pubX, pubY};
        for (BigInteger value : values) {
            sm3.update(BigIntegers.asUnsignedByteArray(32, value), 0, 32);
        }
        byte[] z = new byte[sm3.getDigestSize()];
        sm3.doFinal(z, 0);
        sm3.update(z, 0, z.length);
        sm3.update(src, 0, src.length);
        byte[] e = new byte[sm3.getDigestSize()];
        sm3.doFinal(e, 0);
        return e;
    }
}
