package de.galbevo.storage.backend;

import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.storage.File;
import de.galbevo.storage.Repository;
import de.galbevo.storage.RepositoryProperties;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Repository encryption with the ciphers of the Java crypto providers: the initialization vector is
 * written in clear in front of the cipher text. The cipher is the repository setting
 * {@code encryption.algorithm} (transformation), its key of {@code encryption.keySize} bits is
 * derived from the server's master key and the repository's {@code salt} (made on first use).
 */
public final class SunJceEncrypter implements Encrypter {

	/** The server setting through which RepositoryManagerImpl hands the master key to repositories. */
	static final String MASTER_KEY = "encryptionMasterKey";
	/**
	 * Derivation, iteration count and salt all go into the key; changing any of them makes
	 * existing encrypted repositories unreadable.
	 */
	private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA256";
	private static final int KEY_DERIVATION_ITERATIONS = 10000;
	private static final int SALT_LENGTH = 16;

	private String _transformation;
	private SecretKeySpec _key;
	private IvMode _ivMode;
	private int _ivLength;

	/** How a cipher takes its initialization vector. */
	public enum IvMode {
		/** The cipher is initialized with the vector (e.g. CBC, CTR). */
		CIPHER,
		/** The cipher uses no vector (e.g. ECB); it is only stored in front of the data. */
		NONE
	}

	public SunJceEncrypter() {
	}

	@Override
	public void init(final Repository repository) {
		String transformation = RepositoryProperties.getPropertyValue(RepositoryProperties.REPOSITORY_ENCRYPTION_ALGORITHM, repository);
		if (transformation == null) {
			transformation = RepositoryProperties.REPOSITORY_ENCRYPTION_ALGORITHM.getDefaultValue();
		}
		Integer keySize = RepositoryProperties.getPropertyValue(RepositoryProperties.REPOSITORY_ENCRYPTION_KEYSIZE, repository);
		if (keySize == null) {
			keySize = RepositoryProperties.REPOSITORY_ENCRYPTION_KEYSIZE.getDefaultValue();
		}
		final String masterKey = repository.getProperty(MASTER_KEY);
		if (masterKey == null || masterKey.isEmpty()) {
			throw new IllegalStateException("Repository " + repository.getBasePath()
					+ " is encrypted, but no encryption master key is set (repository.encryption.keyFilePath)");
		}
		// The salt is made once and stored with the repository; every later init must read the
		// same salt to get the same key.
		byte[] salt = RepositoryProperties.getPropertyValue(RepositoryProperties.REPOSITORY_SALT, repository);
		if (salt == null) {
			salt = new byte[SALT_LENGTH];
			CryptoUtilities.getSecureRandom().nextBytes(salt);
			RepositoryProperties.setPropertyValue(RepositoryProperties.REPOSITORY_SALT, salt, repository);
		}
		try {
			// keySize is given in bits, as PBEKeySpec expects; 256 yields a 32-byte key.
			final byte[] key = SecretKeyFactory.getInstance(KEY_DERIVATION)
					.generateSecret(new PBEKeySpec(masterKey.toCharArray(), salt, KEY_DERIVATION_ITERATIONS, keySize)).getEncoded();
			// the key algorithm is the part before the first slash, e.g. AES of AES/CTR/NoPadding
			final int separator = transformation.indexOf('/');
			_key = new SecretKeySpec(key, separator != -1 ? transformation.substring(0, separator) : transformation);
			final Cipher cipher = Cipher.getInstance(transformation);
			// Uses a cipher set up without a vector; a transformation that needs one makes it up
			// itself, so getIV is not null.
			_ivMode = getIvMode(cipher, _key);
			// Stream ciphers report a block size of 0; a 16-byte vector is still written in front
			// so the data layout stays the same.
			_ivLength = cipher.getBlockSize() != 0 ? cipher.getBlockSize() : 16;
			_transformation = transformation;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Repository encryption " + transformation + " (" + keySize + " bits) not available - " + e, e);
		}
	}

	@Override
	public InputStream encrypt(final File file, final InputStream output) throws IOException {
		final byte[] iv = new byte[_ivLength];
		CryptoUtilities.getSecureRandom().nextBytes(iv);
		// The vector goes out first in clear; decrypt reads back exactly _ivLength bytes, so the
		// transformation must not change while data exists.
		return new SequenceInputStream(new ByteArrayInputStream(iv), new CipherInputStream(output, createCipher(Cipher.ENCRYPT_MODE, iv)));
	}

	@Override
	public InputStream decrypt(final File file, final InputStream input) throws IOException {
		final byte[] iv = new byte[_ivLength];
		readIv(iv, input);
		// readIv has consumed the vector, so the stream now starts at the cipher text.
		return new CipherInputStream(input, createCipher(Cipher.DECRYPT_MODE, iv));
	}

	private Cipher createCipher(final int mode, final byte[] iv) throws IOException {
		try {
			// A new Cipher per stream, since a Cipher keeps state and cannot serve two streams at
			// once.
			final Cipher cipher = Cipher.getInstance(_transformation);
			if (IvMode.CIPHER.equals(_ivMode)) {
				cipher.init(mode, _key, new IvParameterSpec(iv), CryptoUtilities.getSecureRandom());
			} else {
				// In NONE mode the stored vector is read past but plays no part in decryption.
				cipher.init(mode, _key, CryptoUtilities.getSecureRandom());
			}
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new IOException("Unable to initialize cipher " + _transformation + " - " + e, e);
		}
	}

	/** Finds out whether the cipher (transformation) works with an initialization vector. */
	static IvMode getIvMode(final Cipher cipher, final SecretKeySpec key) throws GeneralSecurityException {
		cipher.init(Cipher.ENCRYPT_MODE, key, CryptoUtilities.getSecureRandom());
		return cipher.getIV() != null ? IvMode.CIPHER : IvMode.NONE;
	}

	/** Reads the initialization vector (as many bytes as the array holds) from the start of the stream. */
	static void readIv(final byte[] iv, final InputStream in) throws IOException {
		int offset = 0;
		while (offset < iv.length) {
			// read may return fewer bytes than asked, so it loops until the array is full; end of
			// stream before that throws EOFException.
			final int read = in.read(iv, offset, iv.length - offset);
			if (read == -1) {
				throw new EOFException("initialization vector incomplete");
			}
			offset += read;
		}
	}
}
