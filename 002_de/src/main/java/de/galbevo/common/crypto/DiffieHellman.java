package de.galbevo.common.crypto;

import java.math.BigInteger;
import java.util.Random;

/**
 * Diffie-Hellman class using the given or by default a fixed safe prime number and generator
 */
public class DiffieHellman
{
	//-----------------------------------------------------------------------------------------------------------------
	// Constants
	//-----------------------------------------------------------------------------------------------------------------

	// @formatter:off
	/**
	 * Size of key to be used in Diffie-Hellman exchange.
	 */
	public static final int KEY_SIZE = 1024;

	/**
	 * The 2048-bit MODP group of RFC 3526: a safe prime, whose generator 2 spans the subgroup of prime order (p - 1) / 2.
	 */
	private static final BigInteger SAFE_PRIME = new BigInteger(
		"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
		+ "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
		+ "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
		+ "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
		+ "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
		+ "15728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
	private static final BigInteger SAFE_PRIME_BASE = BigInteger.valueOf(2);
	// @formatter:on

	//-----------------------------------------------------------------------------------------------------------------
	// Static Fields
	//-----------------------------------------------------------------------------------------------------------------

	private static final Random random = CryptoUtilities.getRandom();
	private static final BigInteger one = BigInteger.ONE;

	//-----------------------------------------------------------------------------------------------------------------
	// Instance Fields
	//-----------------------------------------------------------------------------------------------------------------

	private final BigInteger p;
	private       BigInteger g;
	private       BigInteger x;
	private final BigInteger y;


	/**
	 * Constructs a new Diffie-Hellman with a fixed safe prime and generator
	 */
	public DiffieHellman()
	{
		// take safe prime p and base g, choose secret int x, and compute y = g^x mod p
		p = SAFE_PRIME;
		g = SAFE_PRIME_BASE;
		x = new BigInteger(KEY_SIZE, random);
		// The secret exponent is kept below p - 1; rejection sampling repeats the draw until this
		// holds.
		while (x.compareTo(p.subtract(one)) >= 0)
		{
			x = new BigInteger(KEY_SIZE, random);
		}
		y = g.modPow(x, p);
	}


	/**
	 * The caller supplies p and g and must share them with the other side so that both derive the
	 * same secret; only x is random.
	 */
	public DiffieHellman(BigInteger prime, BigInteger base)
	{
		this.p = prime;
		this.g = base;

		// choose secret int x, and compute y = g^x mod p
		x = new BigInteger(KEY_SIZE, random);
		while (x.compareTo(p.subtract(one)) >= 0)
		{
			x = new BigInteger(KEY_SIZE, random);
		}
		y = g.modPow(x, p);
	}

	//-------------------------------------------------------------------------------------------------



	/**
	 * Gets the public key of this Diffie-Hellman.
	 *
	 * @return the public key
	 */
	public BigInteger getPublicKey()
	{
		return y;
	}

	/**
	 * Gets the secret key for a hidden exchange.
	 *
	 * @param publicKey
	 *            the other side's public key
	 * @return the secret key
	 */
	public BigInteger getSecretKey(BigInteger publicKey)
	{
		// Both sides obtain g^(xy) mod p; the other side's key must lie strictly between 1 and
		// p - 1.
		if (publicKey.compareTo(one) <= 0 || publicKey.compareTo(p.subtract(one)) >= 0)
		{
			throw new IllegalArgumentException("public key out of range");
		}
		return publicKey.modPow(x, p);
	}


	public BigInteger getPrime()
	{
		return p;
	}


	public BigInteger getBase()
	{
		return g;
	}
}
