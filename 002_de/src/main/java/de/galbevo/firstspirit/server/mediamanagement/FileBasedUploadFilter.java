package de.galbevo.firstspirit.server.mediamanagement;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.ServiceLocator;
import de.galbevo.firstspirit.module.SetServiceLocatorCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An abstract superclass which implements the UploadFilter-Interface.
 * It provides a temporary file which is used for reading the original input stream and
 * for storing the processed output stream.
 */
public abstract class FileBasedUploadFilter implements UploadFilter, SetServiceLocatorCallback {
  /**
   * _tempFile and _inputStream are set by initUploadFilter. Until then read returns -1 and close
   * does nothing.
   */
  private File _tempFile;
  private InputStream _inputStream;
  private ServiceLocator _serviceLocator;

  @Override
  public final void setServiceLocator(final ServiceLocator value) {
    _serviceLocator = value;
    // init runs each time a service locator is set, so getServiceLocator is usable inside it.
    // setServiceLocator is final, which leaves init as the only hook.
    init();
  }

  protected void init() {}

  protected ServiceLocator getServiceLocator() {
    return _serviceLocator;
  }

  /**
   * Creates a temporary file with the specified input stream and calls
   * the {@link #doFilter(java.io.File)} method.
   * Override this method if you don't need to store the processed stream in a temporary file
   * or when you implement your own interface to read the filtered stream which does not
   * use the base read(byte[]).
   * @param in the input stream
   * @param extension the file's extension
   */
  @Override
  public void initUploadFilter(InputStream in, final String extension) throws IOException {
    // create temporary file and copy input to it
    _tempFile = File.createTempFile("filter","."+extension);
    final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(_tempFile));

    long fileSize;
    try {
      fileSize = IoUtil.copyStream(in, out, false);
    } finally {
      // The output is closed before doFilter so every buffered byte is on disk when the filter
      // opens the file.
      IoUtil.safeClose(out);
    }

    // run filter
    try {
      // doFilter may rewrite the file in place but must keep its length equal to the copied byte
      // count. Otherwise the upload fails with "size changed".
      doFilter(_tempFile);

      // be sure that no other process changed the file size
      if (_tempFile.length() != fileSize) {
        throw new IOException("size changed");
      }
    }
    catch (IOException|RuntimeException|Error e) {
      // delete file when filtering failed
      _tempFile.delete();
      // The file is deleted here because _inputStream stays null, and close would then skip the
      // deletion.
      throw e;
    }

    // create input stream to processed file
    _inputStream = new BufferedInputStream(new FileInputStream(_tempFile));
  }

  /**
   * The method to be implemented by subclasses. When this method is called the input stream
   * has already been copied to the specified file.
   * @param file the temporary file
   * @throws IOException should be thrown when filtering failed
   */
  public abstract void doFilter(java.io.File file) throws IOException;

  /**
   * Reads from the filtered output stream.
   * @param b the buffer into which the data is read.
   * @param off the start offset in array b at which the data is written.
   * @param len the maximum number of bytes to read.
   * @return the number of bytes read
   * @throws IOException in case of read errors
   */
  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (_inputStream == null) {
      return -1;
    }
    return _inputStream.read(b, off, len);
  }

  /**
   * Closes streams and deletes the temporary file.
   * Make sure that you call this method or your implementation, when overriding this class.
   */
  @Override
  public void close() {
    if (_inputStream != null) {
      IoUtil.safeClose(_inputStream);
      _inputStream = null;

      // Deletion is tied to an opened stream. Nulling the stream makes a second close a no-op.
      _tempFile.delete();
    }
  }
}
