package de.galbevo.common.io;

import de.galbevo.common.base.Logging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.zip.CRC32;

/**
 * Ein gepufferter OutputStream, der Daten bis zu einem gewissen Volumen im Arbeitsspeicher puffert und anschließend
 * in eine Datei im Tempverzeichnis auslagert.
 */
public class FileBufferedOutputStream extends OutputStream {
  /**
   * Once more than this many bytes are written, data moves from memory to a temp file.
   */
  private static final long DEFAULT_MEMORY_BUFFER_LIMIT = 1536 * 1024; // 1.5 MB
  private static final int IO_BUFFER_SIZE = 4096; // 4K

  public static final Class<FileBufferedOutputStream> LOGGER = FileBufferedOutputStream.class;

  private final long _memoryBufferLimit;
  private final int _ioBufferSize;

  private final CRC32 _crc;

  private long _size;
  private OutputStream _out;
  private File _file;
  /**
   * Becomes true on close; reset clears it.
   */
  private boolean _buffered;

  public FileBufferedOutputStream() {
    this(DEFAULT_MEMORY_BUFFER_LIMIT);
  }

  public FileBufferedOutputStream(long memoryBufferLimit) {
    this(memoryBufferLimit, IO_BUFFER_SIZE);
  }

  public FileBufferedOutputStream(long memoryBufferLimit, int ioBufferSize) {
    _memoryBufferLimit = memoryBufferLimit;
    _ioBufferSize = ioBufferSize;
    _crc = new CRC32();
    reset();
  }

  /**
   * Setzt die Daten zurück.
   */
  public void reset() {
    // Also deletes any previous temp file; if deletion fails, it is scheduled for deletion on VM
    // exit.
    _crc.reset();
    _size = 0;
    _buffered = false;
    // Reuses an existing in-memory buffer; a file stream is closed and replaced here.
    if (_out instanceof ByteArrayOutputStream) {
      ((ByteArrayOutputStream) _out).reset();
    } else {
      IoUtil.safeClose(_out);
      _out = new ByteArrayOutputStream();
    }
    if (_file != null) {
      if (!_file.delete()) {
        _file.deleteOnExit();
      }
      _file = null;
    }
  }

  /**
   * Closes the stream and deletes a remaining temp file.
   */
  @SuppressWarnings("FinalizeDeclaration")
  @Override
  protected void finalize() throws Throwable {
    try {
      IoUtil.safeClose(this);
      if (_file != null && !_file.delete() && Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug("could not delete tmp file '" + _file.getAbsolutePath() + '\'', LOGGER);
      }
    } finally {
      super.finalize();
    }
  }

  public void write(final int b) throws IOException {
    write(new byte[] {(byte)b}, 0, 1);
  }

  public void write(final byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  @findbugs.SuppressWarnings("OBL_UNSATISFIED_OBLIGATION")
  public void write(final byte[] b, final int off, final int len) throws IOException {
    _out.write(b, off, len);
    _size += len;
    _crc.update(b, off, len);
    // Spill happens once: after this, _out is a FileOutputStream and the check never matches
    // again. The bytes just written are already in memory and get copied with the rest.
    if (_out instanceof ByteArrayOutputStream && _size > _memoryBufferLimit) {
      _file = File.createTempFile("out", ".tmp");

      final FileOutputStream fout = new FileOutputStream(_file);
      ((ByteArrayOutputStream) _out).writeTo(fout);
      _out = fout;
    }
  }

  public void write(final InputStream in) throws IOException {
    final byte[] buffer = new byte[_ioBufferSize];
    int i;
    while ((i = in.read(buffer)) != -1) {
      write(buffer, 0, i);
    }
  }

  public void close() throws IOException {
    _out.close();
    _buffered = true;
  }

  /**
   * Returns the length of the buffer.
   *
   * @deprecated use {@link #getLength()} instead
   */
  @Deprecated
  public long size() {
    return _size;
  }

  /**
   * Liefert die Länge des gepufferten InputStreams.
   */
  public long getLength() {
    return _size;
  }

  /**
   * Liefert true, wenn die Daten zur Zeit im Arbeitsspeicher liegen.
   */
  public boolean isInMemory() {
    return _file == null;
  }

  /**
   * Prüft, ob die Daten vollständig gepuffert wurden
   */
  public boolean isBuffered() {
    return _buffered;
  }

  /**
   * Liefert die CRC Checksumme der gepufferten Daten.
   */
  public long getCrc() {
    return _crc.getValue();
  }

  /**
   * Liest den gepufferten Eingabestream aus und schreibt dessen Inhalt in den angegebenen Ausgabestream.
   */
  public void writeBack(final OutputStream out) throws IOException {
    // Closes the stream, copies all data out, then resets, so the data cannot be read a second
    // time.
    close();
    if (_out instanceof ByteArrayOutputStream) {
      // Directly write to the output stream, if we buffer in memory
      ((ByteArrayOutputStream) _out).writeTo(out);
    } else {
      final FileInputStream fin = new FileInputStream(_file);
      try {
        IoUtil.copyStream(fin, out, false);
      } finally {
        IoUtil.safeClose(fin);
      }
    }
    reset();
  }

  /**
   * Liefert einen InputStream auf den gepufferten Daten.
   */
  public InputStream getInputStream() throws IOException {
    // Clears _file before reset so the temp file survives; the returned stream deletes it when
    // closed. After this the instance is empty.
    close();
    try {
      if (_out instanceof ByteArrayOutputStream) {
        return new ByteArrayBufferInputStream(((ByteArrayOutputStream) _out).toByteArray());
      } else {
        return new TempFileInputStream(_file);
      }
    } finally {
      _file = null;
      reset();
    }
  }

  /**
   * Liest alle gepufferten Daten in ein Byte-Array und liefert dieses zurück.
   */
  public byte[] getBytes() throws IOException {
    // Reads in-memory data or the temp file without closing the stream first; the data is cleared
    // afterwards.
    try {
      if (_out instanceof ByteArrayOutputStream) {
        return ((ByteArrayOutputStream) _out).toByteArray();
      } else {
        final InputStream in = new FileInputStream(_file);
        try {
          // The cast assumes the spilled file fits into an int-sized array.
          final ByteArrayOutputStream bout = new ByteArrayOutputStream((int) _file.length());
          int i;
          final byte[] buffer = new byte[IO_BUFFER_SIZE];
          while ((i = in.read(buffer)) != -1) {
            bout.write(buffer, 0, i);
          }
          return bout.toByteArray();
        } finally {
          IoUtil.safeClose(in);
        }
      }
    } finally {
      reset();
    }
  }

  /**
   * Liest alle gepufferten Daten in einen String und liefert diesen zurück.
   */
  public String getString(String charsetName) throws IOException {
    try {
      if (_out instanceof ByteArrayOutputStream) {
        return new String(((ByteArrayOutputStream)_out).toByteArray(), charsetName);
      } else {
        final Reader in = new InputStreamReader(new FileInputStream(_file), charsetName);
        try {
          final StringWriter sw = new StringWriter((int)_file.length());
          int i;
          final char[] buffer = new char[IO_BUFFER_SIZE/2];
          while ((i = in.read(buffer)) != -1) {
            sw.write(buffer, 0, i);
          }
          return sw.toString();
        } finally {
          IoUtil.safeClose(in);
        }
      }
    } finally {
      reset();
    }
  }

  /**
   * Liefert einen Reader auf den gepufferten Daten.
   */
  public Reader getReader(String charsetName) throws IOException {
    // In memory, the data is decoded at once; otherwise the reader streams from the temp file,
    // which is deleted when the reader is closed.
    if (_out instanceof ByteArrayOutputStream) {
      try {
        return new StringReader(new String(((ByteArrayOutputStream)_out).toByteArray(), charsetName));
      } finally {
        reset();
      }
    } else {
      return new InputStreamReader(getInputStream(), charsetName);
    }
  }

  /**
   * Input stream over a temp file that deletes the file on close, or schedules deletion on VM exit
   * if the delete fails.
   */
  private static final class TempFileInputStream extends FilterInputStream {
    private final File _tempFile;

    TempFileInputStream(File file) throws FileNotFoundException {
      super(new FileInputStream(file));
      _tempFile = file;
    }

    @Override
    public void close() throws IOException {
      super.close();
      if (!_tempFile.delete()) {
        _tempFile.deleteOnExit();
      }
    }
  }
}
