package de.galbevo.firstspirit.storage;

import de.galbevo.common.base.Logging;
import de.galbevo.storage.File;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Wrapper for a node file including an optional string content concering the
 * master language.
 */
public class ContentWrapper {
  /**
   * Empty byte array.
   */
  private final static byte[] EMPTY_BYTE_ARRAY = new byte[0];

  /**
   * Repository handle.
   */
  private final long _repositoryHandle;

  /**
   * File.
   */
  private final File _file;

  /**
   * Revision.
   */
  private RevisionImpl _revision;

    /**
     * Revision meta data.
     */
    private RevisionMetaDataImpl _revisionMetaData;

  /**
   * Revison database to work on.
   */
  private final ServerRepositoryManager _repositoryManager;

  /**
   * Old file representation.
   */
  private File _oldFile;

  /**
   * String content.
   */
  private String _stringContent;

  private String _oldStringContent;
  private boolean _oldStringContentChecked;

  /**
   * Byte content.
   */
  private byte[] _byteContent;

  private byte[] _oldByteContent;
  private boolean _oldByteContentChecked;

  /**
   * A class is passed as the logging category, not a logger instance.
   */
  private static final Class<ContentWrapper> LOGGER = ContentWrapper.class;

  /**
   * Constructor.
   *
   * @param handle            The FirstSpirit handle of the repository the file is grabbed from
   * @param file              The FirstSpirit server file handle that this wrapper is based on.
   * @param repositoryManager The revision database service this class asks for identical old contents.
   */
  private ContentWrapper(final long handle, final File file, final ServerRepositoryManager repositoryManager) {
    _repositoryHandle = handle;
    _file = file;
    _repositoryManager = repositoryManager;
  }

  /**
   * Constructor.
   *
   * @param handle            The FirstSpirit handle of the repository the file is grabbed from
   * @param file              The FirstSpirit server file handle that this wrapper is based on.
   * @param stringContent     The textual data for this wrapper.
   * @param repositoryManager The revision database service this class asks for identical old contents.
   */
  public ContentWrapper(final long handle, final File file, final String stringContent,
                        final ServerRepositoryManager repositoryManager) {
    // If UTF-8 encoding fails, the byte content stays null; the string content is stored either
    // way.
    this(handle, file, repositoryManager);
    try {
      _byteContent = string2bytes(stringContent);
    } catch (final UnsupportedEncodingException e) {
      //ignore
    }
    _stringContent = stringContent;
  }

  /**
   * Constructor.
   *
   * @param handle            The FirstSpirit handle of the repository the file is grabbed from
   * @param file              The FirstSpirit server file handle that this wrapper is based on.
   * @param bytes             The binary data for this wrapper.
   * @param repositoryManager The revision database service this class asks for identical old contents.
   */
  public ContentWrapper(final long handle, final File file, final byte[] bytes, final ServerRepositoryManager repositoryManager) {
    this(handle, file, repositoryManager);
    _byteContent = bytes;
  }

  /**
   * Returns the master language related content as string.
   *
   * @return The master language content as <code>String</code>.
   */
  public String getStringContent() {
    if (_stringContent == null) {
      try {
        // If the instance was built from bytes that are null, this throws NullPointerException,
        // not UnsupportedEncodingException.
        _stringContent = new String(_byteContent, "UTF-8");
      } catch (final UnsupportedEncodingException e) {
        Logging.logError("could not get content string for file '" + _file + "' - " + e.getMessage(), LOGGER);
      }
    }
    return _stringContent;
  }

  /**
   * Returns the version of the master language related content one level back as string.
   * This method may cause IO overhead, as the old content is read from the repository.
   *
   * @return The master language content as <code>String</code>.
   * @throws IOException
   */
  public String getOldStringContent() throws IOException {
    // The checked flag is set only when an old file exists. With no old file, every call looks it
    // up again.
    if (_oldStringContent == null && !_oldStringContentChecked) {
      final File oldFile = getOldFile();
      if (oldFile != null) {
        _oldStringContent = _repositoryManager.getContentString(getRepositoryHandle(), oldFile.getRevisionId(), oldFile.getType(), oldFile.getId());
        _oldStringContentChecked = true;
      }
    }
    return _oldStringContent;
  }

  /**
   * Returns the binary content of this node file.
   *
   * @return The binary content of this node file.
   */
  public byte[] getByteContent() {
    return _byteContent;
  }

  /**
   * Returns the binary content of this node file in the version one level back.
   * This method may cause IO overhead, as the old content is read from the repository.
   *
   * @return The binary content of this node file.
   */
  public byte[] getOldByteContent() throws IOException {
    if (_oldByteContent == null && !_oldByteContentChecked) {
      final File oldFile = getOldFile();
      if (oldFile != null) {
        _oldByteContent = _repositoryManager.getContent(getRepositoryHandle(), oldFile.getRevisionId(), oldFile.getType(), oldFile.getId());
        _oldByteContentChecked = true;
      }
    }
    return _oldByteContent;
  }

  /**
   * Returns the current file.
   *
   * @return Current file.
   */
  public File getFile() {
    return _file;
  }

  /**
   * Returns the old file. This can be null if there is no such file to be found.
   *
   * @return The old file or <code>null</code>.
   * @throws IOException
   */
  public File getOldFile() throws IOException {
    // Revision 1 has no predecessor, so nothing is looked up. When the lookup returns null, it is
    // repeated on every call.
    if (_oldFile == null && _file.getRevisionId() > 1) {
      _oldFile = _repositoryManager.getNearestFile(getRepositoryHandle(), _file.getRevisionId() - 1, _file.getType(), _file.getId());
    }
    return _oldFile;
  }

  /**
   * Returns the UTF-8 byte array representation of given <tt>String</tt>.
   *
   * @param string The <tt>String</tt> to be translated.
   * @return Equivalent byte array.
   * @throws java.io.UnsupportedEncodingException If UTF-8 is not suppported.
   */
  public static byte[] string2bytes(final String string) throws UnsupportedEncodingException {
    // Null and empty strings both map to the same shared empty array, so callers must not write
    // into the result.
    if (string == null || string.length() == 0) {
      return EMPTY_BYTE_ARRAY;
    }
    return string.getBytes("UTF-8");
  }

    /**
     * Returns the revision meta data.
     *
     *
     * @return The revison meta data. Is not <code>null</code>
     * @throws IOException        Particular database fault.
     */
    public RevisionMetaDataImpl getRevisionMetaData() throws IOException {
        if (_revisionMetaData == null) {
            // Prefers the meta data of an already loaded revision over a separate repository
            // query.
            if (_revision != null) {
                _revisionMetaData = _revision.getMetaData();
            } else {
                _revisionMetaData = _repositoryManager.getRevisionMetaData(getRepositoryHandle(), _file.getRevision());
            }
        }
        return _revisionMetaData;
    }

  /**
   * Returns public FirstSpirit handle of the repository the file is grabbed from.
   *
   * @return The public FirstSpirit repository handle.
   */
  long getRepositoryHandle() {
    return _repositoryHandle;
  }

  /**
   * Returns the revision this content belongs to.
   *
   * @return The revision this content belongs to.
   * @throws IOException        Particular database fault.
   */
  public Revision getRevision() throws IOException {
    if (_revision == null) {
      _revision = _repositoryManager.getRevision(getRepositoryHandle(), _file.getRevisionId());
    }
    return _revision;
  }
}
