package de.galbevo.storage;

import static org.junit.Assert.fail;

import de.galbevo.storage.backend.bdb7.BerkeleyDbBackend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RepositoryTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void aTruncatedRevisionImportIsReported() throws Exception {
		// The backend must be registered before a repository names it in its settings.
		RepositoryProperties.registerBackend(new RepositoryProperties.Backend(BerkeleyDbBackend.class, "Berkeley DB Java Edition V7"));
		final Map<String, String> settings = new HashMap<String, String>();
		settings.put(RepositoryProperties.REPOSITORY_BACKEND.getKey(), BerkeleyDbBackend.class.getName());
		final String dir = _tmp.newFolder("repository").getPath();
		final Repository repository = new Repository(dir, dir, 1L, false, new HashMap<String, String>(), settings);
		try {
			repository.commitRevision(repository.createRevision("editor", "first"));
			repository.commitRevision(repository.createRevision("editor", "second"));
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			repository.exportRevisions(1L, 3L, out, null);
			// Dropping the last 10 bytes leaves the final record incomplete, so the import must
			// end in EOFException instead of succeeding.
			final byte[] truncated = Arrays.copyOf(out.toByteArray(), out.size() - 10);
			try {
				repository.importRevisons(new ByteArrayInputStream(truncated));
				fail("a truncated export was imported without an error");
			} catch (final EOFException expected) {
				// the last record is incomplete
			}
		} finally {
			// Closing in finally releases the repository even when an assertion fails.
			repository.close();
		}
	}
}
