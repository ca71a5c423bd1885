package de.galbevo.firstspirit.admin.repository;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalRepositoryManagerTest {

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	@Test(timeout = 10000)
	public void iterateAllFilesStreamFailsWhenTheRepositoryCannotBeOpened() throws Exception {
		// The repository directory lies below a plain file, so it cannot be created.
		final File dir = new File(_folder.newFile("plain"), "repository");
		final LocalRepositoryManager manager = new LocalRepositoryManager(dir, false, new HashMap<String, String>());
		final InputStream in = manager.iterateAllFiles(1, null);
		try {
			in.read(new byte[16]);
			fail("the failure of the iteration is not reported to the reader");
		} catch (final IOException expected) {
		}
	}
}
