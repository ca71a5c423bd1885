package de.galbevo.firstspirit.server.feature.storage;

import static org.junit.Assert.assertTrue;

import de.galbevo.firstspirit.io.FileFileSystem;
import de.galbevo.firstspirit.manager.ServerInformation;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FeatureStorageHandlerTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  /** A folder in the storage root that is not named as a UUID is left out of the listing. */
  @Test
  public void publicationsSkipFolderNotNamedAsUuid() throws Exception {
    final File store = _tmp.newFolder("store");
    // "leftover" cannot be read as a UUID; the listing must skip it rather than fail.
    assertTrue(new File(store, FeatureStorageHandler.ROOT_DIR_NAME + "/leftover").mkdirs());
    final FeatureStorageHandler handler = FeatureStorageHandler.create("host", 1L,
        new ServerInformation("", "test"), new FileFileSystem(store));

    // The folder is the only entry under the root, so the listing must be empty.
    assertTrue(handler.getPublications().toList().isEmpty());
  }
}
