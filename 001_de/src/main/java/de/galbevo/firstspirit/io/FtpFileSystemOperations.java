/*
 * Implements file system operations over one connected Apache Commons Net FTPClient, with every
 * handle path joined onto a root directory fixed at construction. The constructor can log commands
 * and replies at trace level, tries block transfer mode, resolves the root against the server's
 * working directory and creates each missing level of it. Loads and saves choose ASCII or binary
 * transfer from the file extension. The streams returned by load and getOutputStream finish their
 * transfer only when closed, since they share the one client connection. Handles read their
 * metadata through getFtpFile, which lists the parent directory and matches the name.
 */
package de.galbevo.firstspirit.io;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.server.io.FileSystemAccessException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import com.google.common.io.CountingInputStream;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public final class FtpFileSystemOperations implements FileSystemOperations<FtpFileHandle> {

  static final Class<?> LOGGER = FtpFileSystemOperations.class;

  final FTPClient _ftp;
  private final String _root;
  private final boolean _useAsciiMode;
  /**
   * Transfer type last set by load, so load sends a type command only when it changes; save and
   * getOutputStream set the type directly without updating this field.
   */
  private int _actualFileType;
  private RestrictedFileSystemAccess _restrictedAccess;

  public FtpFileSystemOperations(final FTPClient client, final String rootDir, final boolean block) throws IOException {
    _ftp = client;
    if (Logging.isTraceEnabled(LOGGER)) {
      final ProtocolCommandListener listener = new ProtocolCommandListener() {
        @Override
        public void protocolCommandSent(final ProtocolCommandEvent event) {
          Logging.logTrace("SENT: " + event.getCommand() + ' ' + event.getMessage().trim(), LOGGER);
        }

        @Override
        public void protocolReplyReceived(final ProtocolCommandEvent event) {
          final int replyCode = event.getReplyCode();
          // Reply codes from 400 up are FTP failure replies, so they are logged as warnings even
          // though the listener exists only for trace logging.
          if (replyCode >= 400) {
            Logging.logWarning("RECEIVED: " + event.getMessage().trim(), LOGGER);
          } else {
            Logging.logTrace("RECEIVED: " + event.getMessage().trim(), LOGGER);
          }
        }
      };
      _ftp.addProtocolCommandListener(listener);
    }

    // If the server refuses block mode, the connection goes on in stream mode and only an info
    // line is logged.
    if (block && !client.setFileTransferMode(FTPClient.BLOCK_TRANSFER_MODE)) {
      Logging.logInfo("cannot enter block transfer mode - continue in stream mode", LOGGER);
    }

    _actualFileType = FTPClient.ASCII_FILE_TYPE;
    _useAsciiMode = true;

    String currentDir = _ftp.printWorkingDirectory();
    if (currentDir == null) {
      currentDir = "/";
    }
    if (!currentDir.endsWith("/")) {
      currentDir = currentDir + '/';
    }
    // Example: working directory /home/u and rootDir "site/" give dest /home/u/site, which becomes
    // _root.
    if (rootDir != null) {
      String dest = rootDir;
      if (!dest.startsWith("/")) {
        dest = currentDir + dest;
      }
      if (dest.length() > 1 && dest.endsWith("/")) {
        dest = dest.substring(0, dest.length() - 1);
      }
      _root = dest;
      // Creation starts below the working directory, because the slash search begins at
      // currentDir's length; for /home/u/site/a the loop makes /home/u/site and the call after it
      // makes /home/u/site/a.
      int indexSlash = dest.indexOf('/', currentDir.length());
      while (indexSlash > 0) {
        final String subDir = dest.substring(0, indexSlash);
        // Replies 521 and 550 are taken as the directory already existing; any other failure is
        // fatal only if the directory also cannot be entered.
        if (!createDir(subDir) && _ftp.getReplyCode() != 521
            && _ftp.getReplyCode() != 550) { // ignore error: already exists
          final String replyString = _ftp.getReplyString();
          if (!_ftp.changeWorkingDirectory(subDir)) {
            throw new IOException("cannot create dir " + subDir + ": " + replyString);
          }
        }
        indexSlash = dest.indexOf('/', indexSlash + 1);
      }

      if (!createDir(dest) && _ftp.getReplyCode() != 521 && _ftp.getReplyCode() != 550) {
        if (!_ftp.changeWorkingDirectory(dest)) {
          throw new IOException("cannot create dir " + dest + ": " + _ftp.getReplyString());
        }
      } else {
        // Leaves the client's working directory at the root and fails if it cannot be entered.
        if (!_ftp.changeWorkingDirectory(dest)) {
          throw new IOException("cannot create dir " + dest);
        }
      }
    } else {
      // Without rootDir, the working directory minus its trailing slash is the root; "/" becomes
      // "", so handle paths starting with a slash still join correctly.
      if (currentDir.length() > 0 && currentDir.charAt(currentDir.length() - 1) == '/') {
        _root = currentDir.substring(0, currentDir.length() - 1);
      } else {
        _root = currentDir;
      }
    }
  }

  /**
   * erzeugt das uebergebene Verzeichnis
   *
   * @return false, wenn das Verzeichnis nicht angelegt werden konnte und noch nicht existiert
   */
  private boolean createDir(final String absoluteDir) throws IOException {
    // A failed create whose reply text reports an existing entry still counts as success.
    if (!_ftp.makeDirectory(absoluteDir)) {
      final String reply = _ftp.getReplyString().toLowerCase(Locale.ENGLISH);
      if (!reply.contains("file exists") && !reply.contains("directory exists") &&
          !reply.contains("not specify an existing file")) {
        return false;
      }
    }
    return true;
  }

  @Override
  public FtpFileHandle getFileHandle(final String path) throws IOException {
    // Paths of length 0 or 1, such as "" or "/", mean the root and are typed DIR without asking
    // the server.
    if (path.length() <= 1) { // -> root
      final FtpFileHandle result = new FtpFileHandle(this, path);
      result.setType(FileType.DIR);
      return result;
    }

    // A missing entry gives a null FTPFile and therefore a handle of UNKNOWN type.
    return new FtpFileHandle(this, path, getFtpFile(_root + path));
  }

  @Override
  public void mkdirs(final FtpFileHandle handle) throws IOException {
    String path = handle.getPath();
    if (path.length() == 0) {
      return;
    }
    // The trailing separator lets the last segment be handled like the others, and the search
    // starts at 1 to skip the leading slash; for example /a/b checks /a, then /a/b, each under the
    // root.
    path = path + FileSystem.SEPARATOR_CHAR;
    int indexSlash = path.indexOf(FileSystem.SEPARATOR_CHAR, 1);
    while (indexSlash > 0) {
      final String subPath = path.substring(0, indexSlash);
      final String ftpPath = _root + subPath;
      // Existing levels are skipped, and a failed create is fatal only if that level also cannot
      // be entered.
      if (getFtpFile(ftpPath) == null && !createDir(ftpPath)) {
        final String replyString = _ftp.getReplyString();
        if (!_ftp.changeWorkingDirectory(ftpPath)) {
          throw new IOException("cannot create dir '" + handle.getPath() + "': " + replyString);
        }
      }

      indexSlash = path.indexOf(FileSystem.SEPARATOR_CHAR, indexSlash + 1);
    }
  }

  @Override
  public FileType resolveType(final FtpFileHandle handle) {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<FileHandle> listChildren(final FtpFileHandle handle) throws IOException {
    final String ftpPath = _root + handle.getPath();
    final FTPFile[] files = _ftp.listFiles(ftpPath);

    if (files == null || files.length == 0) {
      return Collections.emptyList();
    }
    final List<FileHandle> result = new ArrayList<FileHandle>(files.length);
    // Children of the root become "/" plus the name; other children get the parent path, a
    // separator and the name.
    final String path = handle.getPath().length() > 1 ? handle.getPath() + FileSystem.SEPARATOR_CHAR : "/";
    for (FTPFile file : files) {
      if (isValidFile(file)) {
        try {
          result.add(new FtpFileHandle(this, path + file.getName(), file));
        } catch (FileSystemAccessException e) {
          Logging.logDebug("dont have SEE permission for file '" + path + file.getName()
              + "'. would not be element of child list", FtpFileSystemOperations.class);
        }
      }
    }

    return result;
  }

  private boolean isValidFile(final FTPFile file) {
    if (file == null) {
      return false;
    }
    final String name = file.getName();

    // Drops empty names and the . and .. entries in a listing.
    return name.length() > 0 && !".".equals(name) && !"..".equals(name);
  }

  @Override
  public InputStream load(final FtpFileHandle handle) throws IOException {
    final String ftpPath = _root + handle.getPath();
    final int newFileType = useAsciiMode(ftpPath) ? FTPClient.ASCII_FILE_TYPE : FTPClient.BINARY_FILE_TYPE;
    if (newFileType != _actualFileType) {
      _ftp.setFileType(newFileType);
      _actualFileType = newFileType;
    }

    // Closing this stream finishes the transfer through completePendingCommand; until then the
    // shared client cannot run another command.
    return new BufferedInputStream(_ftp.retrieveFileStream(ftpPath)) {
      @Override
      public void close() throws IOException {
        super.close();
        // disassociate the stream from the _ftp client
        if (!_ftp.completePendingCommand()) {
          throw new IOException("save file error '" + ftpPath + "': " + _ftp.getReplyString());
        }
      }
    };
  }

  private boolean useAsciiMode(final String fileName) {
    if (!_useAsciiMode) {
      return false;
    }
    // Compares the text after the last dot; a path with no dot is compared as a whole.
    final String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
    return "html".equalsIgnoreCase(ext) || "htm".equalsIgnoreCase(ext)
        || "jsp".equalsIgnoreCase(ext) || "php".equalsIgnoreCase(ext)
        || "asp".equalsIgnoreCase(ext) || "xml".equalsIgnoreCase(ext)
        || "txt".equalsIgnoreCase(ext) || "fo".equalsIgnoreCase(ext);
  }

  @Override
  public void save(final FtpFileHandle handle, final InputStream content, final boolean append) throws IOException {
    if (content == null) {
      throw new NullPointerException();
    }

    final String ftpPath = _root + handle.getPath();
    setFileTypeFromPath(ftpPath);
    // A failed attempt is only retried while nothing of the content was read, since the stream
    // cannot be sent again from its start.
    final CountingInputStream in = new CountingInputStream(content);
    try {
      // At most two attempts; a retry also needs a reply that is not a permanent 5xx failure.
      int retryCount = 2;
      do {
        boolean success;
        if (append) {
          success = _ftp.appendFile(ftpPath, in);
        } else {
          success = _ftp.storeFile(ftpPath, in);
        }
        if (success) {
          return;
        }
        --retryCount;
      } while (in.getCount() == 0 && !FTPReply.isNegativePermanent(_ftp.getReplyCode()) && retryCount > 0);
      throw new IOException("Cannot save " + handle.getPath() + ": " + _ftp.getReplyString());
    } finally {
      // The caller's stream is closed whether the save succeeds or fails.
      IoUtil.safeClose(content);
    }
  }

  @Override
  public OutputStream getOutputStream(final FtpFileHandle handle, final boolean append) throws IOException {
    final String ftpPath = _root + handle.getPath();
    setFileTypeFromPath(ftpPath);
    OutputStream fileStream;
    if (append) {
      fileStream = _ftp.appendFileStream(ftpPath);
    } else {
      fileStream = _ftp.storeFileStream(ftpPath);
    }
    // The wrapper finishes the pending transfer on close, so the caller must close the stream
    // before using this object again.
    return new OutputStreamWrapper(fileStream, ftpPath);
  }

  private boolean setFileTypeFromPath(final String ftpPath) throws IOException {
    return _ftp.setFileType(useAsciiMode(ftpPath) ? FTPClient.ASCII_FILE_TYPE
        : FTPClient.BINARY_FILE_TYPE);
  }

  public boolean supportsCrc() {
    return false;
  }

  @Override
  public void delete(final FtpFileHandle handle) throws IOException {
    if (handle.getPath().length() < 1) {
      throw new IOException("Cannot delete root directory!");
    }
    if (!_delete(handle)) {
      throw new IOException("Cannot delete " + handle.getPath() + ": " + _ftp.getReplyString());
    }
  }

  private boolean _delete(final FileHandle handle) throws IOException {
    // An entry of unknown type is treated as already gone.
    if (handle.getType() == FileType.UNKNOWN) {
      return true;
    }
    final String ftpPath = _root + handle.getPath();
    if (handle.isFile()) {
      if (_ftp.deleteFile(ftpPath)) {
        return true;
      }
      final String result = _ftp.getReplyString();
      // A failed delete still counts as done if listing the path returns nothing.
      if (_ftp.listFiles(ftpPath).length == 0) {
        return true;
      }
      Logging.logError("cannot delete file '" + ftpPath + "': " + result, LOGGER);
      return false;
    } else {
      boolean success = true;
      // Deletes depth first and keeps going after a failed child; the directory itself is removed
      // only if every child was deleted.
      for (final FileHandle file : handle.listFiles()) {
        success &= _delete(file);
      }
      if (success && !_ftp.removeDirectory(ftpPath)) {
        Logging.logError("cannot delete file '" + ftpPath + "': " + _ftp.getReplyString(), LOGGER);
        return false;
      }
      return success;
    }
  }

  FTPFile getFtpFile(final FtpFileHandle handle) throws IOException {
    final String completePath = _root + handle.getPath();
    final FTPFile result = getFtpFile(completePath);
    if (result == null) {
      throw new FileNotFoundException("file not found: " + handle.getPath() + " (" + completePath + ')');
    }
    return result;
  }

  private FTPFile getFtpFile(final String realPath) throws IOException {
    // Splits at the last separator; for example /r/a/b.txt lists /r/a and looks for the name
    // b.txt.
    final int indexNamePart = realPath.lastIndexOf(FileSystem.SEPARATOR_CHAR);
    final String name = realPath.substring(indexNamePart + 1);
    final String path = realPath.substring(0, indexNamePart);

    final FTPFile[] files = _ftp.listFiles(path);

    for (FTPFile file : files) {
      if (file != null && name.equals(file.getName())) {
        return file;
      }
    }
    return null;
  }

  @Override
  public long getSize(final FtpFileHandle handle) {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getLastModified(final FtpFileHandle handle) {
    throw new UnsupportedOperationException();
  }

  /**
   * Does nothing; no modification time is sent to the server.
   */
  @Override
  public void setLastModified(final FtpFileHandle handle, final long time) {
  }

  @Override
  public void rename(final FtpFileHandle handle, final String newName) throws IOException {
    // The new name stays under the same parent directory.
    if (!_ftp.rename(_root + handle.getPath(), _root + handle.getParentPath() + '/' + newName)) {
      throw new IOException("cannot rename '" + handle.getPath() + "' to '" + newName + "': " + _ftp.getReplyString());
    }
  }

  @Override
  public void toggleNames(final FtpFileHandle handle, final String dir, final String oldName, final String newName)
      throws IOException {
    // Only the handle's path changes here; no command goes to the server.
    handle.setName(newName);
  }

  @Override
  public void refresh(final FtpFileHandle handle) throws IOException {
    // Throws FileNotFoundException when the entry is gone, which FtpFileHandle turns into an
    // IoError.
    handle.update(getFtpFile(handle));
  }

  public void close() {
    // Errors from logout are swallowed so that disconnect is still attempted.
    try {
      _ftp.logout();
    } catch (Exception e) {
      // we do nothing here...
    }
    try {
      _ftp.disconnect();
    } catch (Exception e) {
      // we do nothing here...
    }
  }

  public void setRestrictedAccess(final RestrictedFileSystemAccess sufs) {
    _restrictedAccess = sufs;
  }

  public RestrictedFileSystemAccess getRestrictedAccess() {
    return _restrictedAccess;
  }

  private class OutputStreamWrapper extends BufferedOutputStream {
    private final String _path;

    OutputStreamWrapper(final OutputStream st, final String path) {
      super(st);
      _path = path;
    }

    @Override
    public void close() throws IOException {
      super.close();
      // disassociate the stream from the _ftp client
      if (!_ftp.completePendingCommand()) {
        throw new IOException("save file error '" + _path + "': " + _ftp.getReplyString());
      }
    }
  }
}
