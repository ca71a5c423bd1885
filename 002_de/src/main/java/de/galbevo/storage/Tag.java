package de.galbevo.storage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Implements a tag to identify different revisions.
 * A tag exists in the context of a revision.
 */
public final class Tag implements Serializable, Comparable<Tag> {
  private static final long serialVersionUID = 0L;

  private final long _id;
  private final RevisionImpl _revision;
  private final String _name;
  private final String _editor;
  private final long _time;
  private final String _comment;
  private final Map<String, String> _properties;

  /**
   * Creates a new instance.
   *
   * @param id         the ID of the tag.
   * @param revision   the underlying revision.
   * @param name       the name.
   * @param time       the timestamp tag creation (and the commit).
   * @param editor     the user who created the tag and committed the new changes.
   * @param comment    the tag commit comment.
   * @param properties the optional properties (stored in the tag).
   */
  public Tag(long id,
             RevisionImpl revision,
             String name,
             long time,
             String editor,
             String comment,
             Map<String, String> properties) {
    _id = id;
    _name = name;
    _revision = revision;
    _time = time;
    _editor = editor;
    _comment = comment;
    // A TreeMap keeps the properties sorted by key. Both getPropertyNames() and toString() rely on
    // this order.
    _properties = new TreeMap<>();
    if (properties != null) {
      _properties.putAll(properties);
    }
  }

  /**
   * Creates a new instance by parsing the String representation of a tag.
   *
   * @throws java.lang.IllegalStateException if the string cannot successfully be parsed.
   */
  Tag(Repository repository, String string) {
    this(repository, string, -1L);
  }

  /**
   * Creates a new instance by parsing a String representation of a tag, using an explicit ID.
   *
   * @throws java.lang.IllegalStateException if the string cannot successfully be parsed.
   */
  Tag(Repository repository, String string, long id) {
    if (string != null && !string.isEmpty()) {
      // Accepts tab or newline as separators. Quoting escapes both inside values, so they cannot
      // split a field.
      StringTokenizer st = new StringTokenizer(string, "\t\n");
      // Six tokens are the fixed fields in toString() order: id, revision, name, time, editor,
      // comment.
      if (st.countTokens() < 6) {
        throw new IllegalStateException("Unable to parse tag, unexpected tokens: '" + string + '\'');
      }

      // reads all tokens in the correct order, following the toString()
      long parsedId = Long.parseLong(st.nextToken().substring(3)); // id=
      // -1 means no explicit ID was given, so the parsed ID is used.
      if (id == -1L) {
        _id = parsedId;
      } else {
        _id = id;
      }

      long revisionId = Long.parseLong(st.nextToken().substring(9)); // revision=

      String name = null;
      String token = st.nextToken();
      // "name=" alone, with nothing after it, stands for a null name. Empty strings therefore do
      // not survive a round trip.
      if (token.length() > 5) {
        name = token.substring(5); // name=
      }

      long time = Long.parseLong(st.nextToken().substring(5)); // time=

      String editor = null;
      token = st.nextToken();
      if (token.length() > 7) {
        editor = token.substring(7); // editor=
      }

      String comment = null;
      token = st.nextToken();
      if (token.length() > 8) {
        comment = token.substring(8); // comment=
      }

      // assign values to fields
      _name = unquote(name, false);
      _revision = repository.getRevision(revisionId);
      _time = time;
      _editor = unquote(editor, false);
      _comment = unquote(comment, false);

      // parse properties
      _properties = new TreeMap<>();
      while (st.hasMoreTokens()) {
        token = st.nextToken();
        // Tokens with no unescaped '=' are skipped silently.
        int i = getSeparatorIndex(token);
        if (i != -1) {
          _properties.put(unquote(token.substring(0, i), true), unquote(token.substring(i + 1), true));
        }
      }
    } else {
      throw new IllegalStateException("Unable to parse tag, empty string!");
    }
  }

  /**
   * @return the ID of this tag.
   */
  public long getId() {
    return _id;
  }

  /**
   * @return the revision of this tag.
   */
  public final RevisionImpl getRevision() {
    return _revision;
  }

  /**
   * @return the name of this tag.
   */
  public final String getName() {
    return _name;
  }

  /**
   * @return the editor that created this tag.
   */
  public final String getEditor() {
    return _editor;
  }

  /**
   * @return the time when this tag was created (and committed).
   */
  public final long getTime() {
    return _time;
  }

  /**
   * @return the comment added during the commit.
   */
  public final String getComment() {
    return _comment;
  }

  /**
   * @return the sorted list of property keys, may be empty but never <code>null</code>.
   */
  public List<String> getPropertyNames() {
    return new ArrayList<>(_properties.keySet());
  }

  /**
   * Returns the value of the requested property.
   *
   * @param name the property key.
   * @return the property value or <code>null</code> if not found.
   */
  public String getProperty(String name) {
    return _properties.get(name);
  }

  /**
   * Sets an additional property.
   *
   * @param name  the property key.
   * @param value the property value.
   */
  public void setProperty(String name, String value) {
    _properties.put(name, value);
  }

  /**
   * Removes the given property.
   *
   * @param name the property key.
   */
  public void removeProperty(String name) {
    _properties.remove(name);
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();

    // write system properties
    sb.append("id=").append(_id);
    // The fields must stay in this order, because the parsing constructor reads them by position.
    sb.append("\nrevision=").append(_revision.getId());

    sb.append("\nname=");
    if (_name != null) {
      sb.append(quote(_name, false));
    }

    sb.append("\ntime=").append(_time);

    sb.append("\neditor=");
    if (_editor != null) {
      sb.append(quote(_editor, false));
    }

    sb.append("\ncomment=");
    if (_comment != null) {
      sb.append(quote(_comment, false));
    }

    // write additional properties
    for (Map.Entry<String, String> entry : _properties.entrySet()) {
      sb.append('\n');
      sb.append(quote(entry.getKey(), true));
      sb.append('=');
      sb.append(quote(entry.getValue(), true));
    }

    return sb.toString();
  }

  @Override
  public final int hashCode() {
    // Uses the ID only, which matches equals().
    return (int)(_id ^ (_id >>> 32));
  }

  @Override
  public final boolean equals(Object obj) {
    return obj instanceof Tag && ((Tag)obj).getId() == _id;
  }

  @Override
  public final int compareTo(Tag tag) {
    // Orders by revision first, then by ID within the same revision.
    if (tag.getRevision().equals(_revision)) {
      return (_id > tag.getId()) ? 1 : ((_id < tag.getId()) ? -1 : 0);
    }

    return _revision.compareTo(tag.getRevision());
  }

  /**
   * Escapes tab, newline, carriage return and backslash, and optionally '='. The index skips the
   * inserted character. For example, "a\tb" becomes "a\\tb".
   */
  private static String quote(String string, boolean quoteEquals) {
    if (string != null && string.length() > 0) {
      StringBuilder sb = new StringBuilder(string);
      for (int i = 0; i < sb.length(); i++) {
        char c = sb.charAt(i);
        if (c == '\t') {
          // replace tabs
          sb.setCharAt(i, '\\');
          sb.insert(i + 1, 't'); // \t
          i++;
        } else if (c == '\n') {
          // replace newlines
          sb.setCharAt(i, '\\');
          sb.insert(i + 1, 'n'); // \n
          i++;
        } else if (c == '\r') {
          // replace carriage returns
          sb.setCharAt(i, '\\');
          sb.insert(i + 1, 'r'); // \r
          i++;
        } else if (c == '\\') {
          // replace backslashes
          sb.setCharAt(i, '\\');
          sb.insert(i + 1, '\\');
          i++;
        } else if (quoteEquals && c == '=') {
          // replace =
          sb.setCharAt(i, '\\');
          sb.insert(i + 1, '=');
          i++;
        }
      }
      return sb.toString();
    } else {
      return string;
    }
  }

  /**
   * This is the inverse of quote. A trailing single backslash or an unknown escape throws
   * IllegalArgumentException.
   */
  private static String unquote(String string, boolean unquoteEquals) {
    if (string != null && string.length() > 0) {
      StringBuilder sb = new StringBuilder(string);
      for (int i = 0; i < sb.length(); i++) {
        char c = sb.charAt(i);
        if (c == '\\') {
          int j = i + 1;
          if (j >= sb.length()) {
            throw new IllegalArgumentException("Incomplete quoted char '" + string + "'!");
          }

          char c2 = sb.charAt(j);
          if (c2 == 't') {
            // replace tabs
            sb.setCharAt(i, '\t');
            sb.deleteCharAt(j);
          } else if (c2 == 'n') {
            // replace newlines
            sb.setCharAt(i, '\n');
            sb.deleteCharAt(j);
          } else if (c2 == 'r') {
            // replace carriage returns
            sb.setCharAt(i, '\r');
            sb.deleteCharAt(j);
          } else if (c2 == '\\') {
            // replace backslashes
            sb.setCharAt(i, '\\');
            sb.deleteCharAt(j);
          } else if (unquoteEquals && c2 == '=') {
            // replace =
            sb.setCharAt(i, '=');
            sb.deleteCharAt(j);
          } else {
            throw new IllegalArgumentException("Illegal quoted char '" + c + c2 + "'!");
          }
        }
      }
      return sb.toString();
    } else {
      return string;
    }
  }

  /**
   * Escaped characters are skipped, so the '=' found is always an unescaped one, or -1 if there is
   * none.
   */
  private int getSeparatorIndex(String keyValue) {
    if (keyValue != null) {
      for (int i = 0; i < keyValue.length(); i++) {
        char c = keyValue.charAt(i);
        if (c == '\\') {
          i++; // skip next char
        } else if (c == '=') {
          return i;
        }
      }
    }

    return -1;
  }
}
