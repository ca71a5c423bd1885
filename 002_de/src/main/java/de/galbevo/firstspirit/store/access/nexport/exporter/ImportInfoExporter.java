/*
 * Writes a per-project import info file under the .FirstSpirit directory of a file system, and
 * rewrites it only when its meaningful content has changed. The new content is first written into
 * a FileBufferedOutputStream through DigestWriter, which feeds every non-blank, non-comment string
 * into an MD5 digest. The existing file is then read back through DigestReader, which hashes its
 * lines by the same rule, and the file is overwritten only if the two digests differ. Every header
 * line starts with '#', so export time, user or IP alone never cause a rewrite.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.store.access.nexport.BaseSyncContext;
import de.galbevo.firstspirit.store.access.nexport.ExportFileSystem;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.SyncLoggingContext;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementSourceInfo;
import de.galbevo.firstspirit.store.access.nexport.sync.GlobalExportSourceInfo;
import de.galbevo.firstspirit.store.access.nexport.sync.SyncUtil;

import java.io.BufferedReader;
import java.io.FilterWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;

public class ImportInfoExporter {

  /**
   * The digest only detects changed content between the new and the stored file, so the writer and
   * the reader must use the same algorithm.
   */
  private static final String DIGEST = "MD5";
  private static final Charset CHARSET = Charset.forName("UTF-8");

  /**
   * This is the first header line, and like every header line it starts with '#', so it never
   * enters the digest.
   */
  static final String INFO_EXPORT_HEADER = "#FirstSpirit element export";
  public static final String SERVER_URL_COMMENT = "# ServerURL: ";
  public static final String LICENSE_ID_COMMENT = "# LicenseId: ";

  /**
   * Returns true only when the file was written, and false when no directory is obtained or the
   * stored file has the same digest. An ExportFileSystem resolves the directory through
   * obtainTarget and logs the step as an export of meta files; any other file system uses obtain
   * and logs an import.
   */
  public static boolean exportSourceInfos(final BaseSyncContext context, final FileSystem<?> fileSystem) throws IOException {
    final String fileName = getName(context);

    final FileHandle dir;
    if (fileSystem instanceof ExportFileSystem) {
      SyncLoggingContext.get().setCurrentOperation(SyncLoggingContext.Operation.EXPORT_META_FILES, fileName);
      dir = ((ExportFileSystem) fileSystem).obtainTarget(".FirstSpirit" + FileSystem.SEPARATOR_CHAR);
    } else {
      SyncLoggingContext.get().setCurrentOperation(SyncLoggingContext.Operation.IMPORT_META_FILES, fileName);
      dir = fileSystem.obtain(".FirstSpirit" + FileSystem.SEPARATOR_CHAR);
    }

    if (dir != null) {
      // initInternalDirectory runs only for a directory created here, not for one that already
      // exists.
      if (!dir.exists()) {
        dir.mkDirs();
        ExportUtil.initInternalDirectory(dir);
      }

      // The content is built in a buffer first, so it can be compared before the existing file is
      // touched.
      final FileBufferedOutputStream buffer = new FileBufferedOutputStream();
      final byte[] digest = writeContent(context, buffer);

      FileHandle file = dir.getChild(fileName);
      if (!sameContent(file, digest)) {
        return writeBackFile(buffer, file);
      }
    }
    return false;
  }

  /**
   * The file is read to its end because DigestReader hashes lines only as they pass through
   * readLine. A missing file counts as different, so it gets written.
   */
  private static boolean sameContent(final FileHandle file, final byte[] digest) throws IOException {
    if (file.exists()) {
      DigestReader reader = null;
      try {
        reader = new DigestReader(new InputStreamReader(file.load(), "UTF-8"));
        String line;
        do {
          line = reader.readLine();
        } while (line != null);

        return Arrays.equals(digest, reader.getDigest());
      } finally {
        IoUtil.safeClose(reader);
      }
    }
    return false;
  }

  /**
   * For example, a server project identifier "abc" gives "Import_abc.txt".
   */
  public static String getName(final BaseSyncContext context) {
    return "Import_" + context.getServerProjectIdentifier() + ".txt";
  }

  /**
   * Try-with-resources closes the target stream even if copying fails, so the method either
   * returns true or throws.
   */
  static boolean writeBackFile(final FileBufferedOutputStream buffer, final FileHandle file) throws IOException {
    try (final OutputStream out = file.getOutputStream()) {
      buffer.writeBack(out);
      return true;
    }
  }

  /**
   * After the header, element, entity and then global source infos are written in that order. The
   * digest is taken only after the finally block has closed the writer.
   */
  private static byte[] writeContent(final BaseSyncContext context, final FileBufferedOutputStream buffer) throws IOException {
    DigestWriter writer = null;
    try {
      writer = new DigestWriter(new OutputStreamWriter(buffer, "UTF-8"));

      writeComments(context, writer);

      for (ElementSourceInfo sourceInfo : context.getElementSourceInfos()) {
        sourceInfo.export(writer);
      }
      for (ElementSourceInfo sourceInfo : context.getEntitySourceInfos()) {
        sourceInfo.export(writer);
      }
      for (GlobalExportSourceInfo sourceInfo : context.getGlobalSourceInfos()) {
        sourceInfo.export(writer);
      }
    } finally {
      IoUtil.safeClose(writer);
    }
    // MessageDigest.digest() completes the hash and resets it, so getDigest is meant to be called
    // once per writer.
    return writer.getDigest();
  }

  private static void writeComments(final BaseSyncContext context, final Writer writer) throws IOException {
    final Project project = context.getProject();
    final ServerManager serverManager = context.getManager(ServerManager.class);
    final ServerConnection connection = context.getConnection();
    final User user = connection.getUser();
    final long time = System.currentTimeMillis();

    // Each header line goes out as one string ending in '\n'. trim removes that newline, and the
    // leading '#' keeps the line out of the digest.
    writer.write(INFO_EXPORT_HEADER + '\n');
    writer.write("# ServerVersion: " + serverManager.getServerVersionString() + '\n');
    writer.write("# ServerName: " + SyncUtil.getServerName(context) + '\n');
    writer.write(SERVER_URL_COMMENT + serverManager.getProperty(ServerManager.PROP_URL) + '\n');
    writer.write(LICENSE_ID_COMMENT + serverManager.getLicenseId() + '\n');
    writer.write("# ProjectName: " + project.getName() + '\n');
    writer.write("# ProjectId: " + project.getId() + '\n');
    writer.write("# User: " + user.getLoginName() + " (" + user.getId() + ", " + user.getRealname() + ')' + '\n');
    writer.write("# ExportTime: " + time + " (" + new Date(time) + ")\n");
    writer.write("# IP: " + getIp() + '\n');
    // This blank separator goes through write(int), not write(String), so it is not hashed; it
    // would be skipped as blank anyway.
    writer.write('\n');
  }

  /**
   * Collects the addresses of all non-loopback interfaces, leaving out loopback, multicast and
   * wildcard addresses.
   */
  static String getIp() {
    try {
      final Set<String> addresses = new TreeSet<>();
      for (final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements(); ) {
        final NetworkInterface nf = interfaces.nextElement();

        if (!nf.isLoopback()) {
          for (final Enumeration<InetAddress> inetAddresses = nf.getInetAddresses(); inetAddresses.hasMoreElements(); ) {
            final InetAddress address = inetAddresses.nextElement();
            if (!address.isLoopbackAddress() && !address.isMulticastAddress() && !address.isAnyLocalAddress()) {
              addHostAddresses(addresses, address);
            }
          }
        }
      }

      // The TreeSet sorts and deduplicates, so an address seen on several interfaces appears once
      // and in a stable order.
      return StringUtil.implode(addresses, ", ");
    } catch (Throwable badNetwork) {
      return "(undetermined)";
    }
  }

  /**
   * Cuts an IPv6 scope suffix, so "fe80:0:0:0:1%eth0" becomes "fe80:0:0:0:1". This can also merge
   * addresses that differ only in scope.
   */
  private static void addHostAddresses(final Collection<String> hostAddresses, final InetAddress inetAddress) {
    final String address = inetAddress.getHostAddress();
    final int i = address.indexOf('%');
    if (i != -1) {
      hostAddresses.add(address.substring(0, i));
    } else {
      hostAddresses.add(address);
    }
  }

  private static MessageDigest createDigest() {
    try {
      return MessageDigest.getInstance(DIGEST);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Trims, then skips null, empty and '#' lines. "  a=b\n" hashes as "a=b", while "# IP: ..." adds
   * nothing.
   */
  private static void updateDigest(final MessageDigest digest, final String line) {
    if (line != null) {
      final String s = line.trim();
      if (!s.isEmpty() && !s.startsWith("#")) {
        digest.update(s.getBytes(CHARSET));
      }
    }
  }

  /**
   * Only write(String) is hashed; text passed through the other write overloads reaches the stream
   * without updating the digest.
   */
  private static class DigestWriter extends FilterWriter {

    private final MessageDigest _digest = createDigest();

    DigestWriter(final Writer out) {
      super(out);
    }

    @Override
    public void write(final String string) throws IOException {
      super.write(string);

      updateDigest(_digest, string);
    }

    byte[] getDigest() {
      return _digest.digest();
    }
  }

  private static class DigestReader extends BufferedReader {
    private final MessageDigest _digest = createDigest();

    DigestReader(Reader in) {
      super(in);
    }

    @Override
    public String readLine() throws IOException {
      // At end of stream readLine returns null, which updateDigest ignores.
      final String line = super.readLine();
      updateDigest(_digest, line);
      return line;
    }

    byte[] getDigest() {
      return _digest.digest();
    }
  }
}
