package de.galbevo.common.crypto;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * HMAC as described in <a href="http://www.ietf.org/rfc/rfc2104.txt">RFC 2104</a>, using digest names as in <a
 * href="http://www.ietf.org/rfc/rfc4868.txt">RFC 4868</a>.
 * <blockquote>
 * 
 * <pre>
 * Note: This class is NOT thread safe;
 *       Use separate instance per thread.
 *       
 * NOTE: - The parameter 'digestName' needs to be compliant with the 
 *         naming specified in RFC 4868 when SHA braches are used.
 *         (i.e. use 'SHA-256' instead of 'SHA256')
 * </pre>
 * 
 * </blockquote>
 */
public class HMAC
{
	//-----------------------------------------------------------------------------------------------------------------
	// Constants
	//-----------------------------------------------------------------------------------------------------------------

	public static final String  MD5                  = "MD5";
	public static final String  SHA1                 = "SHA-1";
	public static final String  SHA224               = "SHA-224";
	public static final String  SHA256               = "SHA-256";
	public static final String  SHA384               = "SHA-384";
	public static final String  SHA512               = "SHA-512";
	/**
	 * SHA-384 and SHA-512 use 128-byte blocks, and every other digest uses 64 bytes.
	 */
	public static final int     BLOCK_SIZE_512_BIT   = 64;
	public static final int     BLOCK_SIZE_1024_BIT  = 128;
	public static final byte    IPAD                 = (byte)0x36;
	public static final byte    OPAD                 = (byte)0x5C;

	//-----------------------------------------------------------------------------------------------------------------
	// Instance Fields
	//-----------------------------------------------------------------------------------------------------------------

	private final MessageDigest _messageDigest;

	/** Inner key */
	private final byte[] _ikey;

	/** Outer key */
	private final byte[] _okey;



	/**
	 * @param digestName
	 *            See RFC 4868 for details.
	 * @param key
	 *            Length is not restricted
	 * @param blockSize
	 *            block size of the digest in bytes
	 * @throws NoSuchAlgorithmException
	 *            if the digest is not available
	 */
	private HMAC(String digestName, byte[] key, int blockSize) throws NoSuchAlgorithmException
	{
		// ===
		// Get a new digest algorithm
		// ===
		_messageDigest = MessageDigest.getInstance(digestName);

		// ===
		// Derive the input key and output key
		// ===
		_ikey = new byte[blockSize];
		_okey = new byte[blockSize];

		// ===
		// Use the digest of the key itself if the key is longer than the block size
		// ===
		byte[] k = key;
		// A key longer than the block is hashed first; a shorter key is zero-padded, which appears
		// below as plain IPAD or OPAD bytes, since 0 ^ pad = pad.
		if (k.length > blockSize)
		{
			k = _messageDigest.digest(key);
		}

		// ===
		// According to RFC 2104
		// H(K XOR opad, H(K XOR ipad, text))
		// ===
		for (int i = 0; i < blockSize; i++)
		{
			if (i < k.length)
			{
				_ikey[i] = (byte)(k[i] ^ IPAD);
				_okey[i] = (byte)(k[i] ^ OPAD);
			}
			else
			{
				_ikey[i] = IPAD;
				_okey[i] = OPAD;
			}
		}

		reset();
	}



	/**
	 * Returns {@link HMAC} using MD5 message digest.
	 */
	public static HMAC getHmacMD5(byte[] key)
	{
		return getHmac(MD5, key);
	}

	/**
	 * Returns {@link HMAC} using SHA message digest.
	 */
	public static HMAC getHmacSHA(byte[] key)
	{
		return getHmac(SHA1, key);
	}

	/**
	 * Returns {@link HMAC} using SHA-256 message digest.
	 */
	public static HMAC getHmacSHA256(byte[] key)
	{
		return getHmac(SHA256, key);
	}

	/**
	 * Returns {@link HMAC} using SHA-512 message digest.
	 */
	public static HMAC getHmacSHA512(byte[] key)
	{
		return getHmac(SHA512, key);
	}

	public static HMAC getHmac(String algorithm, byte[] key)
	{
		return getHmac(algorithm, key, getDefaultBlockSize(algorithm));
	}



	/**
	 * Returns the length of the MAC in bytes, which is the digest length of the underlying message digest.
	 * 
	 * @return the MAC length in bytes
	 */
	public int getMacLength()
	{
		return _messageDigest.getDigestLength();
	}



	/**
	 * Returns the Message digest algorithm name. See RFC 4868 for details about the supported digest algorithms.
	 * 
	 * @return Message digest algorithm name
	 */
	public String getMessageDigestAlgorithm()
	{
		return _messageDigest.getAlgorithm();
	}



	public void reset()
	{
		_messageDigest.reset();
		// The digest always starts primed with the inner key, so update calls add message data
		// directly after it.
		_messageDigest.update(_ikey);
	}



	public void update(byte input)
	{
		_messageDigest.update(input);
	}



	public void update(byte[] input)
	{
		_messageDigest.update(input);
	}



	public void update(byte[] input, int offset, int len)
	{
		_messageDigest.update(input, offset, len);
	}



	public void update(ByteBuffer input)
	{
		_messageDigest.update(input);
	}



	public byte[] doFinal(byte input)
	{
		update(input);
		return doFinal();
	}



	public byte[] doFinal(byte[] input)
	{
		update(input);
		return doFinal();
	}



	public byte[] doFinal(byte[] input, int offset, int len)
	{
		update(input, offset, len);
		return doFinal();
	}



	public byte[] doFinal(ByteBuffer input)
	{
		update(input);
		return doFinal();
	}



	/**
	 * After the outer hash, reset primes the digest with the inner key again, so the instance can
	 * compute the next MAC without further setup.
	 */
	public byte[] doFinal()
	{
		// ===
		// Inner hash
		// ===
		byte intermediate[] = _messageDigest.digest();

		// ===
		// Outer hash
		// ===
		_messageDigest.reset();
		_messageDigest.update(_okey);
		_messageDigest.update(intermediate);

		// ===
		// Final MAC
		// ===
		byte mac[] = _messageDigest.digest();

		// ===
		// Reset the keys for re-use
		// ===
		reset();

		return mac;
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Static Methods
	//-----------------------------------------------------------------------------------------------------------------

	static HMAC getHmac(String algorithm, byte[] key, int blockSize)
	{
		try
		{
			return new HMAC(algorithm, key, blockSize);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException("No such algorithm: " + algorithm, e);
		}
	}



	static int getDefaultBlockSize(String digestName)
	{
		// Any unknown name, including MD5, falls to 64 bytes; a name spelled differently, such as
		// "SHA512", would get the wrong block size.
		return digestName.equals(SHA384) || digestName.equals(SHA512) ? BLOCK_SIZE_1024_BIT : BLOCK_SIZE_512_BIT;
	}
}
