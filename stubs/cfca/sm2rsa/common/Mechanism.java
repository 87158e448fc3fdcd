/*
 * Stand-in for the crypto toolkit's Mechanism class, which can't be had: names a signature
 * algorithm, such as SHA256withRSAEncryption, for HashUtil.
 */
package cfca.sm2rsa.common;

public class Mechanism {

    private final String name;

    public Mechanism(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
