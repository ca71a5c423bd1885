package de.galbevo.firstspirit.access;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.activation.ActivationAccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Instances of this class represent an attachment with name, content type and data stream.
 *
 */
public class Attachment {
  private final InputStream _stream;
  private final String _name;
  private final String _type;

  /**
   * Creates a new Attachment
   *
   * @param file the file to attach
   * @throws FileNotFoundException If the given file is not found
   */
  public Attachment(final File file) throws FileNotFoundException {
    // The FileInputStream is opened here and kept as the attachment's stream, and this class never
    // closes it.
    this(file.getName(), new FileInputStream(file));
  }

  /**
   * Creates a new Attachment from an InputStream; the type is determined from the file name.
   *
   * @param name   the file name of the attachment
   * @param stream the stream providing the attachment data
   */
  public Attachment(String name, InputStream stream) {
    this(name, null, stream);
  }

  /**
   * Creates a new Attachment from an InputStream using the specified type.
   * Any path in <code>name</code> is stripped.
   *
   * @param name   the file name of the attachment
   * @param type   the content type, or <code>null</code> to determine it from the file name
   * @param stream the stream providing the attachment data
   */
  public Attachment(String name, String type, InputStream stream) {
    // The last '/' takes precedence; '\' is used only when no '/' is present. For example,
    // "C:\docs\x.pdf" gives "x.pdf" and "dir/file.txt" gives "file.txt".
    int beginIndex = name.lastIndexOf('/');
    if (beginIndex < 0) {
      beginIndex = name.lastIndexOf('\\');
    }
    _name = name.substring(beginIndex + 1);
    // The content type is derived from the stripped name, not from the original path.
    _type = type != null ? type : getFileTypeForFileName(_name);
    _stream = stream;
  }

  /**
   * The content type is looked up through the registered ActivationAccess factory.
   */
  private static String getFileTypeForFileName(final String name) {
    return FactoryRegistry.getFactory(ActivationAccess.class).getContentType(name);
  }

  /**
   * Returns the stream of the Attachment
   *
   * @return the stream of the Attachment
   */
  public InputStream getStream() {
    return _stream;
  }

  /**
   * Returns the name of the file represented by this attachment
   *
   * @return the name of the file represented by this attachment
   */
  public String getName() {
    return _name;
  }

  /**
   * Returns the type of the file represented by this attachment
   *
   * @return the type of the file
   */
  public String getType() {
    return _type;
  }

}
