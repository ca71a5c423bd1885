package de.galbevo.firstspirit.client.datatransfer.io;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Represents the UriList with all file separators beeing handled correctly.
 */
public final class UriList implements Iterable<URI>, Cloneable, Serializable {
  /**
   * The whole state is the single StringBuilder buffer.
   */
  private static final long serialVersionUID = 0L;
  /** constant for the line separator for an uriList */
  private static final String DELEMITER = "\r\n";
  /** DataFlavor for TEXT_URI_LIST is set here for single occurrence */
  public static final String URI_LIST_DATA_FLAVOR = "text/uri-list;class=java.lang.String";
  /** DataFlavor for Mac in TEXT_URI_LIST is set here for single occurrence */
  static DataFlavor URI_LIST_DATA_FLAVOR_MAC = null;

  static {
    try {
      // If this flavor cannot be built the field stays null, so callers must allow for null.
      URI_LIST_DATA_FLAVOR_MAC = new DataFlavor("text/uri-list;class=java.io.Reader");
    } catch (ClassNotFoundException ignore) {
    }
  }

  private StringBuilder _uriList;

  /**
   * Constructs an empty UriList.
   */
  public UriList() {
    // 64 is only the initial buffer capacity; the buffer grows as needed.
    this(64);
  }

  /**
   * Constructs an empty UriList.
   *
   * @param capacity an <code>int</code> specifying the List size to store
   */
  public UriList(int capacity) {
    _uriList = new StringBuilder(capacity);
  }

  /**
   * Constructs a UriList for the given uriList string.
   *
   * @param uris an <code>String</code> as uriList
   */
  public UriList(String uris) {
    // The string is taken as is; entries must already be separated by CR, LF or CRLF to be split.
    _uriList = new StringBuilder(uris);
  }

  /**
   * Adds a file from an URI to the list
   *
   * @param file a file specifying the URI to be added to this list
   */
  public void add(File file) {
    // Each entry is followed by CRLF, for example two files give "file:/a\r\nfile:/b\r\n".
    _uriList.append(file.toURI());
    addDelemiter();
  }

  /**
   * Adds a uri to the list
   *
   * @param uri a string specifying the URI to be added to this list
   */
  public void add(URI uri) {
    _uriList.append(uri);
    addDelemiter();
  }

  /**
   * Adds a List of files to this list
   *
   * @param fileList a List of Files
   */
  public void addAll(List<File> fileList) {
    for (File file : fileList) {
      add(file);
    }
  }

  /**
   * Adds files to this list
   *
   * @param files a var list of Files
   */
  public void addAll(File... files) {
    for (File file : files) {
      add(file);
    }
  }

  /**
   * Add uris as URIs to this list
   *
   * @param uris a variable list of URIs
   */
  public void addAll(URI... uris) {
    for (URI uri : uris) {
      add(uri);
    }
  }

  private void addDelemiter() {
    _uriList.append(DELEMITER);
  }

  /**
   * Returns the size of the uriList.
   *
   * @return the size off the uriList
   */
  public int size() {
    // This is the character count of the buffer, not the number of entries; two entries "a" and
    // "b" give 6.
    return _uriList.length();
  }

  /**
   * Clears this instance
   */
  public void clear() {
    // The old buffer is replaced, not cleared, so a clone taken earlier is not affected.
    _uriList = new StringBuilder();
  }

  /**
   * Returns the uriList as a List of {@code java.net.URI} objects.
   *
   * @return a List of {@code java.net.URI} objects representing the uriList
   *
   * @see #asList()
   */
  public List<URI> asUriList() {
    return asList();
  }

  /**
   * Returns the uriList as a List of {@code java.net.URI} objects; entries that are no valid URIs are skipped.
   *
   * @return a List of {@code java.net.URI} objects representing the uriList
   */
  public List<URI> asList() {
    List<URI> resultList = new ArrayList<URI>();
    // StringTokenizer treats CR and LF each as a delimiter and skips empty tokens, so blank lines
    // and a trailing CRLF add no entries.
    StringTokenizer stringTokenizer = new StringTokenizer(_uriList.toString(), DELEMITER);
    while (stringTokenizer.hasMoreTokens()) {
      try {
        // An entry that fails to parse is dropped, so the list can be shorter than toArray.
        resultList.add(new URI(stringTokenizer.nextToken()));
      } catch (URISyntaxException ignore) {
      }
    }
    return resultList;
  }

  /**
   * Returns a List of {@code java.io.File} objects
   *
   * @return a List of {@code java.io.File} objects representing the uriList
   */
  public List<File> asFileList() {
    List<File> resultList = new ArrayList<File>();
    StringTokenizer stringTokenizer = new StringTokenizer(_uriList.toString(), DELEMITER);
    while (stringTokenizer.hasMoreTokens()) {
      // Tokens that are file URIs are converted to their paths; other tokens are used as paths as is.
      String token = stringTokenizer.nextToken();
      try {
        resultList.add(new File(new URI(token)));
      } catch (URISyntaxException | IllegalArgumentException e) {
        resultList.add(new File(token));
      }
    }
    return resultList;
  }

  /**
   * Returns the uriList as an array of URI strings.
   *
   * @return an array of URI strings
   */
  public String[] toArray() {
    StringTokenizer stringTokenizer = new StringTokenizer(_uriList.toString(), DELEMITER);
    // countTokens uses the same delimiters as the loop, so the array is filled exactly.
    String[] result = new String[stringTokenizer.countTokens()];
    int count = 0;
    while (stringTokenizer.hasMoreTokens()) {
      result[count++] = stringTokenizer.nextToken();
    }
    return result;
  }

  /**
   * Returns a copy of this list with its own uri buffer.
   */
  @Override
  public Object clone() {
    try {
      UriList copy = (UriList) super.clone();
      // The buffer is copied so that changes to the clone do not reach this list.
      copy._uriList = new StringBuilder(_uriList);
      return copy;
    } catch (CloneNotSupportedException ignore) {
      // Cannot happen because the class implements Cloneable.
      throw new InternalError();
    }
  }

  @Override
  public Iterator<URI> iterator() {
    // The iterator runs over a fresh snapshot, so changes made while iterating are not seen.
    return asList().iterator();
  }

  @Override
  public String toString() {
    return _uriList.toString();
  }

  /**
   * Returns a reader for this uri list.
   *
   * @return the reader for this uri list
   */
  public Reader asReader() {
    return new StringReader(_uriList.toString());
  }
}
