package de.galbevo.firstspirit.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An SplitFileOutputStream defines a transparent output stream of number bytes.
 * It writes into a file as output stream like FileOutputStream. Each part has its own
 * size up to given size value.
 *
 */
public class SplitFileOutputStream extends OutputStream
{
  /** The extension for the byte file parts. */
  public static final String PART_EXTENSION = ".part";

  /** The default size of the internal output buffer.
   */
  private static final int DEFAULT_IO_BUFFER_SIZE = 4096;


  /** The base path and name of the resulting file. */
  private final String _path;

  /** The size a part of the file may have. */
  private final long _splitSize;

  /** The actual output stream to write into. */
  private OutputStream _out;


  /** The current part to write into. */
  private int _partIndex;

  /** The number of bytes already written. */
  private long _bytesWritten;


  /** Creates a split file output stream with the given file as output.
   * The internal output buffer is only of size {@value #DEFAULT_IO_BUFFER_SIZE}.
   *
   * @param file The file to write into.
   * @param splitSize The size of one file part.
   * @throws IOException If the file cannot be accessed to write into.
   */
  public SplitFileOutputStream( final File file, final long splitSize ) throws IOException
  {
    this(file, splitSize, DEFAULT_IO_BUFFER_SIZE);
  }

  /** Creates a split file output stream with the given file as output.
   *
   * @param file The file to write into.
   * @param splitSize The size of one file part.
   * @param ioBufferSize The size of the output buffer.
   * @throws IOException If the file cannot be accessed to write into.
   */
  public SplitFileOutputStream( final File file, final long splitSize, final int ioBufferSize ) throws IOException
  {
    _path = file.getPath();
    _splitSize = splitSize;
    _out = new BufferedOutputStream(new FileOutputStream( file ), ioBufferSize);
    _partIndex = 1;
    _bytesWritten = 0;
  }

  /** Returns the size of one part.
   *
   * @return the maximum size of one part.
   */
  public long getSplitSize()
  {
    return _splitSize;
  }

  /** Returns the base path of the resulting file.
   *
   * @return the base path.
   * @see #isParted
   */
  public String getPath()
  {
    return _path;
  }

  /** Whether the file will be parted or not.
   *
   * @return Returns whether the file will be parted or not.
   */
  public boolean isParted()
  {
    return (_partIndex > 1);
  }

  /** Returns the number of parts which belongs to the resulting file.
   *
   * @return the number of parts.
   * @see #isParted
   */
  public int getParts()
  {
    return _partIndex;
  }

  /** Returns the number of bytes written.
   *
   * @return the number of bytes written currently.
   * @see #isParted
   */
  public long getBytesWritten()
  {
    long result; // the result

    // sum together
    result = _bytesWritten;
    // Each finished part holds exactly _splitSize bytes; e.g. split 100, in part 3 with 40 bytes
    // gives 40 + 100*2 = 240.
    result += _splitSize*(_partIndex - 1);
    return result;
  }

  // -------------------------------------------------------- OutputStream --
  public void write ( int b ) throws IOException
  {
    _out.write( b );
    _bytesWritten++;
    // Reaching the limit switches parts right away, so an empty new part is opened even when no
    // more bytes follow.
    if(_bytesWritten >= _splitSize) { nextPart(); }
  }

  public void write ( final byte b[] ) throws IOException
  {
    write( b, 0, b.length );
  }

  public void write ( byte b[], int off, int len ) throws IOException
  {
    int len1; // number of bytes to write
    int len2; // left number of bytes to write after part change

    // Using >= means a write that exactly fills the part also triggers the part change.
    if(_bytesWritten+len >= _splitSize)
    {
      // Fits in an int because the remaining room is at most len here.
      len1 = (int)(_splitSize - _bytesWritten);
      len2 = len - len1;
      _out.write( b, off, len1);
      _bytesWritten += len1;

      nextPart();

      // The remainder is written recursively, so a write larger than several parts splits across
      // them; e.g. split 100, 0 written, len 250 gives 100, 100 and 50.
      if(len2 > 0)
      {
        // the rest may span further parts
        write( b, off+len1, len2);
      }
    }
    else
    {
      _out.write( b, off, len);
      _bytesWritten += len;
    }
  }

  public void close () throws IOException
  {
    _out.close();
  }

  /** Changes to the next file part.
   *
   * @throws IOException If the file part cannot be accessed to write into.
   */
  private void nextPart () throws IOException
  {
    File file; // new file object for base file and file part

    // first close output file stream
    _out.close();
    // The base file is renamed only once, on the first switch, so a stream that never exceeds the
    // limit keeps the plain file name; later parts get the suffix .part2, .part3 and so on.

    // second rename if necessary
    if(_partIndex == 1)
    {
      // base file
      file = new File( _path );

      // rename to first file part
      if(!file.renameTo( new File(_path+PART_EXTENSION+_partIndex) ))
      {
        throw new IOException("Cannot rename " + _path + " to " + _path+PART_EXTENSION+_partIndex);
      }
    }
    _out = null;

    // third create/open new file part
    _partIndex++;

    file = new File( _path+PART_EXTENSION+_partIndex );
    // Later parts always use the default buffer size, not the one given to the constructor.
    _out = new BufferedOutputStream(new FileOutputStream( file ), DEFAULT_IO_BUFFER_SIZE);
    _bytesWritten = 0;
  }
}
