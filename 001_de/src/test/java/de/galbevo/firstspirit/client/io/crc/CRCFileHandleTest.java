package de.galbevo.firstspirit.client.io.crc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** A handle for a path with no file on the server has type UNKNOWN and answers like one. */
public class CRCFileHandleTest {

  /** A connection that reports every path as missing, as the server does for a path with no file. */
  private static final class NoFileConnection extends CRCTransferConnection {
    NoFileConnection() {
      super("http://localhost/crc", "user", "password");
    }

    @Override
    public boolean isConnected() {
      return true;
    }

    @Override
    public CRCFile getFile(final String path) {
      return null;
    }

    @Override
    public void mkDir(final String dir) {
    }

    @Override
    public void touch(final String path, final long time) {
    }
  }

  private static CRCFileHandle missingHandle(final String path) throws IOException {
    return new CRCFileSystem(new NoFileConnection(), "/base").obtain(path);
  }

  @Test
  public void aHandleForAMissingPathHasNoSizeTimeOrChecksum() throws IOException {
    final CRCFileHandle handle = missingHandle("/missing.txt");
    assertFalse(handle.exists());
    assertEquals(0L, handle.getSize());
    assertEquals(-1L, handle.getLastModified());
    assertEquals(0L, handle.getCrc());
  }

  @Test
  public void handlesForMissingPathsCanBeKeptInASet() throws IOException {
    final Set<CRCFileHandle> handles = new HashSet<>();
    handles.add(missingHandle("/a.txt"));
    handles.add(missingHandle("/b.txt"));
    assertEquals(2, handles.size());
  }

  @Test
  public void refreshingAHandleWhoseFileIsGoneMakesItUnknown() throws IOException {
    final CRCFileSystem fs = new CRCFileSystem(new NoFileConnection(), "/base");
    final CRCFileHandle handle = fs.obtain("/gone.txt");
    fs.getOperations().refresh(handle);
    assertFalse(handle.exists());
    assertEquals(0L, handle.getSize());
  }

  @Test
  public void aDirectoryMadeForAMissingPathTakesAModificationTime() throws IOException {
    final CRCFileHandle handle = missingHandle("/new");
    handle.mkDirs();
    handle.setLastModified(1000L);
    assertTrue(handle.isDirectory());
  }
}
