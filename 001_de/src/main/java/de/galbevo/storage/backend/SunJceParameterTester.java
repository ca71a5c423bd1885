/*
 * Checks a configured cipher with an encrypt-and-decrypt round trip of random data. The
 * transformation and key size come from the specific parameters first and fall back to the server
 * parameters. The encrypted bytes are laid out as an IV prefix followed by the ciphertext, which
 * SunJceEncrypter.readIv reads back. A failed comparison throws IOException, and an unsupported
 * transformation or key surfaces as GeneralSecurityException.
 */
package de.galbevo.storage.backend;

import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.common.io.ByteArrayBufferInputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.storage.RepositoryProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SunJceParameterTester {

	/**
	 * Tests the configured cipher with an encrypt/decrypt round trip.
	 * @param serverParameters server properties
	 * @param parameters specific parameters
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public static void test(final Map<String, String> serverParameters, final Map<String, String> parameters) throws GeneralSecurityException, IOException {
		String transform = parameters.get(RepositoryProperties.REPOSITORY_ENCRYPTION_ALGORITHM.getKey());
		if (transform == null)
			transform = serverParameters.get(RepositoryProperties.REPOSITORY_ENCRYPTION_ALGORITHM.getKey());
		
		String keyLength = parameters.get(RepositoryProperties.REPOSITORY_ENCRYPTION_KEYSIZE.getKey());
		if (keyLength == null)
			keyLength = serverParameters.get(RepositoryProperties.REPOSITORY_ENCRYPTION_KEYSIZE.getKey());
		// The key size is given in bits, so "256" yields a 32-byte random key. A missing or
		// non-numeric value makes parseInt throw NumberFormatException.
		byte[] key = new byte[Integer.parseInt(keyLength) / 8];
		CryptoUtilities.getSecureRandom().nextBytes(key);

		String algorithm;
		// SecretKeySpec needs only the algorithm part before the first '/', for example "AES" from
		// "AES/CBC/PKCS5Padding".
		int separator = transform.indexOf('/');
		if (separator != -1)
			algorithm = transform.substring(0, separator);
		else algorithm = transform;

		Cipher cipher = Cipher.getInstance(transform);

		// The IV mode decides whether both init calls below pass the IV explicitly; only CIPHER
		// mode does.
		SunJceEncrypter.IvMode ivMode = SunJceEncrypter.getIvMode(cipher, new SecretKeySpec(key, algorithm));

		int blockSize = cipher.getBlockSize();
		// getBlockSize returns 0 for a cipher that is not a block cipher, and 16 is then used so
		// the IV prefix still has a length.
		if (blockSize == 0)
			blockSize = 16;

		byte[] iv = new byte[blockSize];
		CryptoUtilities.getSecureRandom().nextBytes(iv);

		//bigger than 2*blockSize and nonmodular to blocksize
		byte[] clear = new byte[211];
		CryptoUtilities.getSecureRandom().nextBytes(clear);

		cipher = Cipher.getInstance(transform);
		if (SunJceEncrypter.IvMode.CIPHER.equals(ivMode))
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv),
					CryptoUtilities.getSecureRandom());
		else
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm), CryptoUtilities.getSecureRandom());

		//encrypt
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// The IV bytes come first and the ciphertext follows, so crypt starts with blockSize bytes
		// of IV.
		SequenceInputStream in = new SequenceInputStream(new ByteArrayInputStream(iv), new CipherInputStream(
				new ByteArrayInputStream(clear), cipher));
		IoUtil.copyStream(in, bout, true);
		byte[] crypt = bout.toByteArray();

		//decrypt
		byte[] ivTest = new byte[blockSize];
		// A fresh Cipher instance is used for decryption rather than reinitializing the encrypting
		// one.
		cipher = Cipher.getInstance(transform);
		if (SunJceEncrypter.IvMode.CIPHER.equals(ivMode))
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv),
					CryptoUtilities.getSecureRandom());
		else
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, algorithm), CryptoUtilities.getSecureRandom());

		ByteArrayBufferInputStream stream = new ByteArrayBufferInputStream(crypt);
		// ivTest receives the prefix read by readIv, and the remaining stream is handed to the
		// decrypting CipherInputStream.
		SunJceEncrypter.readIv(ivTest, stream);

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		CipherInputStream cipherIn = new CipherInputStream(stream, cipher);
		IoUtil.copyStream(cipherIn, outStream, true);

		byte[] clearTest = outStream.toByteArray();
		// The IV is checked before the clear text, so each kind of mismatch gets its own message.
		if (!Arrays.equals(iv, ivTest))
			throw new IOException("Cipher test not successful, IV mismatch."); //$NON-NLS-1$
		if (!Arrays.equals(clear, clearTest))
			throw new IOException("Cipher test not successful, clear text mismatch."); //$NON-NLS-1$
	}
}
