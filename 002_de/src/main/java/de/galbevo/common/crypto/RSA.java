/*
 * Generates RSA key pairs and applies raw modular exponentiation to byte arrays read as unsigned
 * numbers. generateKeys returns a two-element list, public key first and private key second,
 * sharing one modulus. encrypt uses the public exponent and decrypt the private one, and a round
 * trip drops any leading zero bytes of the cleartext.
 */
package de.galbevo.common.crypto;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Implementation of the RSA algorithm.
 */
public class RSA {
    //============= Static Members =============
    private static Random random   =  null;
    private static final BigInteger one = BigInteger.ONE;
    private static final BigInteger two = new BigInteger("2");

    static {
        try {
            // Asks for the SHA1PRNG generator from the SUN provider and falls back to the default
            // SecureRandom if that lookup throws.
            random = SecureRandom.getInstance("SHA1PRNG", "SUN");
        }
        catch (Exception e) {
            random = new SecureRandom();
        }
    }

    public static final int DEFAULT_KEY_SIZE = 1024;

    //============= Public Methods =============
    public static List<RSAKey> generateKeys() {
        return generateKeys(DEFAULT_KEY_SIZE);
    }

    public static List<RSAKey> generateKeys(int keySize) {
        // Each prime has keySize bits and is prime with probability above 1 - 2^-75, so n has
        // 2*keySize-1 or 2*keySize bits.
        BigInteger p = new BigInteger(keySize, 75, random);
        BigInteger q = new BigInteger(keySize, 75, random);

        BigInteger n = p.multiply(q);
        BigInteger m = (p.subtract(one)).multiply(q.subtract(one));

        BigInteger e = new BigInteger("10001", 16);
        // Starting at 65537, e steps by two so it stays odd, until it shares no factor with m,
        // which the modInverse below requires.
        while (m.gcd(e).intValue() > 1) {
            e = e.add(two);
        }

        BigInteger d = e.modInverse(m);

        List<RSAKey> result = new ArrayList<RSAKey>(2);
        RSAPublicKey publicKey = new RSAPublicKeyImpl(e, n);
        RSAPrivateKey privateKey = new RSAPrivateKeyImpl(d, n);
        result.add(publicKey);
        result.add(privateKey);
        return result;
    }

    public static byte[] encrypt(RSAPublicKey publicKey, byte[] clear) {
        BigInteger m = new BigInteger(1, clear);
        if (m.compareTo(publicKey.getModulus()) != -1) {
            throw new IllegalArgumentException("Cleartext to big!");
        }
        BigInteger c = m.modPow(publicKey.getPublicExponent(), publicKey.getModulus());
        return c.toByteArray();
    }

    public static byte[] decrypt(RSAPrivateKey privateKey, byte[] cypher) {
        BigInteger c = new BigInteger(cypher);
        BigInteger m = c.modPow(privateKey.getPrivateExponent(), privateKey.getModulus());
        byte[] temp = m.abs().toByteArray();
        byte[] result =  new byte[(int) Math.ceil(
            (double) m.bitLength() / (double) 8)];
        // For a positive value, toByteArray may add a leading zero sign byte, and offset skips it;
        // e.g. m = 0x80 gives temp {0x00, 0x80}, a result length of 1 and an offset of 1.
        int offset = temp.length - result.length;
        for (int i=0; i<result.length; i++) {
            result[i] = temp[offset+i];
        }
        return result;
    }

}
