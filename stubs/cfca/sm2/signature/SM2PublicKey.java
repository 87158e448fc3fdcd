/*
 * Stand-in for the crypto toolkit's SM2 public key, which can't be had: a java.security.PublicKey
 * on the curve sm2p256v1 that hands out the point's coordinates.
 */
package cfca.sm2.signature;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;

public class SM2PublicKey implements PublicKey {

    private final ECPublicKey key;

    public SM2PublicKey(ECPublicKey key) {
        this.key = key;
    }

    public BigInteger getPubX_Int() {
        return key.getW().getAffineX();
    }

    public BigInteger getPubY_Int() {
        return key.getW().getAffineY();
    }

    public String getAlgorithm() {
        return "SM2";
    }

    public String getFormat() {
        return key.getFormat();
    }

    public byte[] getEncoded() {
        return key.getEncoded();
    }
}
