package de.galbevo.storage.backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import de.galbevo.storage.File;
import de.galbevo.storage.Repository;
import de.galbevo.storage.RepositoryProperties;
import de.galbevo.storage.RevisionImpl;
import de.galbevo.storage.StorageUtil;
import de.galbevo.storage.Type;
import de.galbevo.storage.backend.bdb7.BerkeleyDbBackend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Repository encryption: settings of the repository, master key of the server (as RepositoryManagerImpl hands it on). */
public class SunJceEncrypterTest {

	private static final byte[] CLEAR = "the content of an encrypted repository".getBytes(StandardCharsets.UTF_8);
	private static final Type TYPE = Type.createType(100);

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@BeforeClass
	public static void registerBackend() {
		// Registered once for the class, before any repository names this backend in its settings.
		RepositoryProperties.registerBackend(new RepositoryProperties.Backend(BerkeleyDbBackend.class, "Berkeley DB Java Edition V7"));
	}

	@Test
	public void contentIsStoredEncryptedAndReadBackWithTheMasterKey() throws Exception {
		final java.io.File dir = _tmp.newFolder("repository");
		final Map<String, String> settings = encryptedSettings();
		Repository repository = open(dir, "master-key-1", settings);
		// the salt is made on first use and kept with the repository settings (repository.ini)
		assertNotNull(settings.get(RepositoryProperties.REPOSITORY_SALT.getKey()));

		// The stored bytes must not contain the clear text, and decoding them must restore it
		// exactly.
		final byte[] stored = read(StorageUtil.encrypt(repository, null, new ByteArrayInputStream(CLEAR)));
		// ISO-8859-1 turns every byte into one char, so any byte sequence decodes and clear text
		// left in the stored bytes would be found.
		assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("encrypted repository"));
		assertArrayEquals(CLEAR, StorageUtil.toByteArray(StorageUtil.toFileContent(repository, null, stored, null)));

		final RevisionImpl revision = repository.createRevision("test", "encrypted");
		final File file = repository.createFile(revision.getId(), TYPE, 42L);
		repository.setFileContent(file, CLEAR);
		repository.commitRevision(revision);
		// The length reported for a file is that of the clear content, not of the encrypted bytes.
		assertEquals(CLEAR.length, repository.getLength(file));
		repository.close();

		// The same settings map, and with it the same salt, plus the same master key must read the
		// committed content back.
		repository = open(dir, "master-key-1", settings);
		try {
			assertArrayEquals(CLEAR, StorageUtil.toByteArray(repository.getFileContent(revision.getId(), TYPE, 42L)));
		} finally {
			repository.close();
		}
	}

	@Test
	public void withoutTheRightKeyTheContentStaysClosed() throws Exception {
		final java.io.File dir = _tmp.newFolder("repository");
		final Map<String, String> settings = encryptedSettings();
		try {
			// With no master key in the server properties, opening an encrypted repository throws
			// IllegalStateException.
			open(dir, null, settings);
			fail("encrypted repository opened without a master key");
		} catch (final IllegalStateException expected) {
			// the server has no repository.encryption.keyFilePath
		}

		final Repository repository = open(dir, "master-key-1", settings);
		final RevisionImpl revision = repository.createRevision("test", "encrypted");
		repository.setFileContent(repository.createFile(revision.getId(), TYPE, 42L), CLEAR);
		repository.commitRevision(revision);
		try {
			// Three bytes cannot hold a whole initialization vector, so decoding must end in
			// EOFException.
			StorageUtil.toFileContent(repository, null, new byte[]{1, 2, 3}, null);
			fail("content shorter than its initialization vector");
		} catch (final EOFException expected) {
			// initialization vector incomplete
		}
		repository.close();

		// A wrong master key may fail with an IOException on open or read, or return bytes that
		// differ from the clear text. Either outcome passes.
		try {
			final Repository wrongKey = open(dir, "another-master-key", settings);
			try {
				assertFalse(Arrays.equals(CLEAR, StorageUtil.toByteArray(wrongKey.getFileContent(revision.getId(), TYPE, 42L))));
			} finally {
				wrongKey.close();
			}
		} catch (final IOException expected) {
			// the revisions do not decrypt
		}
	}

	private static Map<String, String> encryptedSettings() {
		final Map<String, String> settings = new HashMap<String, String>();
		settings.put(RepositoryProperties.REPOSITORY_BACKEND.getKey(), BerkeleyDbBackend.class.getName());
		settings.put(RepositoryProperties.REPOSITORY_ENCRYPTION.getKey(), "1");
		settings.put(RepositoryProperties.REPOSITORY_ENCRYPTION_ALGORITHM.getKey(), "AES/CBC/PKCS5Padding");
		settings.put(RepositoryProperties.REPOSITORY_ENCRYPTION_KEYSIZE.getKey(), "256");
		return settings;
	}

	private static Repository open(final java.io.File dir, final String masterKey, final Map<String, String> settings) throws IOException {
		final Map<String, String> serverProperties = new HashMap<String, String>();
		if (masterKey != null) {
			serverProperties.put(SunJceEncrypter.MASTER_KEY, masterKey);
		}
		// Only the server properties, which carry the master key, differ between opens of one
		// directory.
		return new Repository(dir.getPath(), dir.getPath(), 1L, false, serverProperties, settings);
	}

	private static byte[] read(final InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[256];
		int n;
		// Only -1 ends the loop. A short read does not.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
