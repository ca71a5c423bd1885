package de.galbevo.firstspirit.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.junit.Test;

/** Saving over FTP retries a failed store only while the content can still be sent whole. */
public class FtpFileSystemOperationsTest {

  private static final byte[] CONTENT = "<html>page</html>".getBytes(StandardCharsets.US_ASCII);

  @Test
  public void aStoreThatFailsAfterReadingTheContentIsNotRetriedWithTheRest() throws Exception {
    final StoringClient client = new StoringClient(true);
    try {
      save(client);
      fail("saved " + client._stored.size() + " bytes");
    } catch (final IOException expected) {
      // the failure of the first attempt is reported
    }
  }

  @Test
  public void aStoreThatFailsBeforeReadingTheContentIsRetriedWhole() throws Exception {
    final StoringClient client = new StoringClient(false);
    save(client);
    assertArrayEquals(CONTENT, client._stored.toByteArray());
  }

  private static void save(final FTPClient client) throws IOException {
    final FtpFileSystemOperations ops = new FtpFileSystemOperations(client, null, false);
    ops.setRestrictedAccess((operation, file) -> true);
    ops.save(new FtpFileHandle(ops, "/page.html"), new ByteArrayInputStream(CONTENT), false);
  }

  /** Its first store ends with a transient reply, after the transfer or before it; the next succeeds. */
  private static final class StoringClient extends FTPClient {
    private final boolean _failAfterTransfer;
    private final ByteArrayOutputStream _stored = new ByteArrayOutputStream();
    private int _stores;

    StoringClient(final boolean failAfterTransfer) {
      _failAfterTransfer = failAfterTransfer;
    }

    @Override
    public String printWorkingDirectory() {
      return "/";
    }

    @Override
    public boolean setFileType(final int fileType) {
      return true;
    }

    @Override
    public boolean storeFile(final String remote, final InputStream local) throws IOException {
      if (++_stores > 1 || _failAfterTransfer) {
        _stored.reset();
        for (int b; (b = local.read()) != -1; ) {
          _stored.write(b);
        }
      }
      return _stores > 1;
    }

    @Override
    public int getReplyCode() {
      return _failAfterTransfer ? FTPReply.TRANSFER_ABORTED : FTPReply.CANNOT_OPEN_DATA_CONNECTION;
    }
  }
}
