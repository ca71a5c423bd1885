package de.galbevo.storage.backend;

import de.galbevo.common.crypto.CryptoUtilities;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Repository encryption with the ciphers of the Java crypto providers: the initialization vector is
 * written in clear in front of the cipher text.
 */
public final class SunJceEncrypter {

	/** How a cipher takes its initialization vector. */
	public enum IvMode {
		/** The cipher is initialized with the vector (e.g. CBC, CTR). */
		CIPHER,
		/** The cipher uses no vector (e.g. ECB); it is only stored in front of the data. */
		NONE
	}

	private SunJceEncrypter() {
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
			final int read = in.read(iv, offset, iv.length - offset);
			if (read == -1) {
				throw new EOFException("initialization vector incomplete");
			}
			offset += read;
		}
	}
}
