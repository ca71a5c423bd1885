package de.galbevo.common.crypto;

import java.math.BigInteger;
import java.util.Random;

/**
 * Diffie-Hellman class using the given or by default a randomly generated prime number and generator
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
	 * Constructs a new Diffie-Hellman with a randomly generated prime and generator
	 */
	public DiffieHellman()
	{
		// choose prime p and base g, secret int x, and compute y = g^x mod p
		p = new BigInteger(KEY_SIZE, 75, random);
		// g is drawn below p by rejection sampling; each draw is uniform over KEY_SIZE bits.
		g = new BigInteger(KEY_SIZE, random);
		while (g.compareTo(p) >= 0)
		{
			g = new BigInteger(KEY_SIZE, random);
		}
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
