/*
 * Stand-in for the crypto toolkit's Base64 class, which can't be had: only the members the client
 * calls, handed on to BouncyCastle.
 */
package cfca.util;

public class Base64 {

    public static byte[] encode(byte[] data) {
        return org.bouncycastle.util.encoders.Base64.encode(data);
    }

    public static byte[] decode(byte[] data) {
        return org.bouncycastle.util.encoders.Base64.decode(data);
    }
}
