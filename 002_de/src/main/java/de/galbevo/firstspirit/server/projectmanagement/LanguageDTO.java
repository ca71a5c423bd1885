package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.common.UncheckedException;
import de.galbevo.common.util.EncodingUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.common.xml.XMLSerializerHook;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This DTO represents a language.
 */
public final class LanguageDTO implements Serializable, de.galbevo.common.Cloneable<LanguageDTO>, XMLSerializerHook, Comparable<LanguageDTO> {

  private static final long serialVersionUID = 2L;
  /**
   * Equality, hash code, ordering and toString use only the abbreviation. Name, locale and the
   * flags never affect them.
   */
  private String abbreviation;
  private String name;
  /**
   * New languages are generated unless this is switched off.
   */
  private boolean shouldGenerate = true;
  private boolean ignoreValidation;
  private boolean isMasterLanguage;
  private String m_htmlEncoding;

  private Locale locale;
  private Map<String, String> _names = new HashMap<String, String>();

  public LanguageDTO() {
  }

  /**
   * @param abbreviation The language abbreviation.
   * @param name The ordinary name of this language.
   * @param locale The special locale of the language.
   */
  public LanguageDTO(final String abbreviation, final String name, final Locale locale) {
    this();
    if (abbreviation == null) {
      throw new NullPointerException();
    }
    // Interned so that equal abbreviations share one String instance. A null abbreviation is
    // refused above with a NullPointerException.
    this.abbreviation = abbreviation.intern();
    // A blank name is stored as null, which makes getName fall back to the locale's display name.
    // " Deutsch " is stored as "Deutsch".
    if (name != null && !name.trim().isEmpty()) {
      this.name = name.trim();
    } else {
      this.name = null;
    }
    if (locale != null) {
      setLocale(locale);
    }
  }

  /**
   * This method returns the extra short name of the language
   * which is most often used as an ID.
   *
   * @return The extra short name of the language.
   */
  public String getAbbreviation() {
    return this.abbreviation;
  }

  /**
   * Used to access the locale of this language.
   *
   * @return The locale of this language.
   */
  public Locale getLocale() {
    if (this.locale == null) {
      // Lower-cased with the fixed English locale so the result does not depend on the JVM default
      // locale. "DE" becomes "de".
      final String languageCode = this.abbreviation.toLowerCase(Locale.ENGLISH);
      this.locale = intern(new Locale(languageCode, "", ""));
      // A name equal to the locale's own display name is dropped, so getName keeps following the
      // locale instead of a stored copy.
      if (this.locale.getDisplayName(this.locale).equals(this.name)) {
        this.name = null; // ignore name since it is equal to the display name
      }
    }
    return this.locale;
  }

  /**
   * Use this method to set the locale of this language.
   *
   * @param value The new locale for this language.
   */
  public void setLocale(final Locale value) {
    if (value == null) {
      throw new NullPointerException("provided locale is null");
    }
    // Same rule as in getLocale: a name that matches the new locale's display name is cleared.
    this.locale = intern(value);
    if (this.locale.getDisplayName(this.locale).equals(this.name)) {
      this.name = null; // ignore name since it is equal to the display name
    }
  }

  /**
   * Set a specific charset for language specific HTML content.
   *
   * @param value The name of a new html encoding charset.
   */
  public void setHTMLEncoding(final String value) {
    m_htmlEncoding = value;
  }

  /**
   * Get the specific charset for language specific HTML content.
   *
   * @return The name of the encoding charset.
   */
  public String getHTMLEncoding() {
    if (m_htmlEncoding != null) {
      return m_htmlEncoding;
    } else {
      // null means no language-specific charset, so the HTML default from EncodingUtil is
      // returned. setHTMLEncoding(null) restores this fallback.
      return EncodingUtil.getDefaultEncoding("html");
    }
  }

  /**
   * This method returns the name of this language for
   * the users interface of the Client.
   *
   * @return The ordinary name of this language.
   */
  public String getName() {
    if (this.name == null) {
      final Locale locale = getLocale();
      return locale.getDisplayName(locale); // default to display name
    }
    return this.name;
  }

  /**
   * Tests whether two languages equal or not by comparing
   * their internally stored abbreviation. Returns false
   * if the object to compare is not a LanguageDTO object.
   *
   * @param o The second language used for the comparison.
   * @return A boolean value indicating the equality of both languages.
   */
  public boolean equals(final Object o) {
    // Only instances of exactly LanguageDTO can be equal. A null abbreviation equals only another
    // null abbreviation.
    return o == this
        || (o != null && o.getClass() == LanguageDTO.class && equals((LanguageDTO) o));
  }

  private boolean equals(final LanguageDTO lang) {
    return (getAbbreviation() == null) ? (lang.getAbbreviation() == null) :
        getAbbreviation().equals(lang.getAbbreviation());
  }

  public int hashCode() {
    if (this.abbreviation == null) {
      // A fixed value for a null abbreviation, so all such DTOs, which are equal, also hash alike.
      return 0xEB3;
    }
    return this.abbreviation.hashCode();
  }

  public int compareTo(final LanguageDTO other) {
    if (getAbbreviation() == null) {
      // A null abbreviation sorts before any non-null one.
      return (other.getAbbreviation() == null) ? 0 : -1;
    }
    return getAbbreviation().compareTo(other.getAbbreviation());
  }

  public boolean shouldGenerate() {
    return this.shouldGenerate;
  }

  public void setGenerate(final boolean value) {
    this.shouldGenerate = value;
  }

  /**
   * Returns whether or not validation of the mastertree is ignored
   * when generating the project in this language.
   * <p/>
   * Always returns false while the feature <code>TS_204544</code> is disabled.
   *
   * @return TRUE to ignore validation. Otherwise this method returns FALSE.
   */
  public boolean ignoreValidation() {
    // While the feature is disabled, the stored flag is ignored but kept, so it takes effect again
    // once the feature is enabled.
    if (TsFeatures.TS_204544.isDisabled()) {
      return false;
    }
    return this.ignoreValidation;
  }

  /**
   * Sets whether or not validation of the mastertree should be ignored
   * when generating the project in this language.
   *
   * @param ignoreValidation TRUE if validation should be ignored. FALSE otherwise.
   */
  public void setIgnoreValidation(boolean ignoreValidation) {
    this.ignoreValidation = ignoreValidation;
  }

  public boolean isMasterLanguage() {
    return this.isMasterLanguage;
  }

  public void setMasterLanguage(final boolean status) {
    this.isMasterLanguage = status;
  }

  /**
   * Each language shall have a shortcut key as an ID.
   *
   * @param abbrevation The key to set.
   */
  public void setAbbreviation(final String abbrevation) {
    // Unlike the constructor, this neither interns nor rejects null.
    this.abbreviation = abbrevation;
  }

  /**
   * Each language in the Client has a nice name which can be given
   * by using this method on the languages data container.
   *
   * @param value The name of this language.
   */
  public void setName(final String value) {
    this.name = value;
  }

  @Override
  public String toString() {
    return this.abbreviation;
  }

  @Override
  public LanguageDTO clone() {
    try {
      // The shallow copy would share _names. Copying the map lets the clone and the original
      // change display names independently.
      final LanguageDTO clone = (LanguageDTO)super.clone();
      if (_names != null) {
        clone._names = new HashMap<String, String>(_names);
      }
      return clone;
    } catch (CloneNotSupportedException e) {
      throw new UncheckedException(e);
    }
  }

  @Override
  public void beforeSave() {
  }

  @Override
  public void afterLoad() {
    // The locale may be null here. intern returns null then, and getLocale rebuilds it from the
    // abbreviation.
    this.locale = intern(this.locale);
    if (this.abbreviation != null) {
      this.abbreviation = this.abbreviation.intern();
    }
    if (this.name != null) {
      this.name = this.name.intern();
    }
    if (_names != null) {
      final HashMap<String, String> names = new HashMap<String, String>(_names.size());
      for (Map.Entry<String, String> entry : _names.entrySet()) {
        final String value = entry.getValue();
        // Entries with null values are dropped, and the kept keys and values are interned.
        if (value != null) {
          names.put(entry.getKey().intern(), value.intern());
        }
      }
      _names = names;
    }
  }

  public String getDisplayName(final Language language) {
    if (_names == null) {
      return null;
    }
    // Keyed by the other language's abbreviation. Returns null when no name is set for it.
    return _names.get(language.getAbbreviation());
  }

  public void setDisplayName(final Language language, final String name) {
    if (_names == null) {
      _names = new HashMap<String, String>();
    }
    // A null name removes the entry instead of storing null.
    if (name == null) {
      _names.remove(language.getAbbreviation());
    } else {
      _names.put(language.getAbbreviation(), name);
    }
  }

  Map<String, String> getDisplayNames() {
    // Returns the live map, not a copy. It is null if setDisplayNames was given null.
    return _names;
  }

  void setDisplayNames(final Map<String, String> names) {
    _names = names;
  }

  private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // Default deserialization skips the constructor, so the strings are interned here. The locale
    // and _names are left as read.
    if (this.abbreviation != null) {
      this.abbreviation = this.abbreviation.intern();
    }
    if (this.name != null) {
      this.name = this.name.intern();
    }
  }

  // canonicalizes the locale through a serialization round trip; falls back to the given value on failure
  private static Locale intern(final Locale value) {
    try {
      // toByteArray is overridden to hand out the internal buffer without copying. The read below
      // is bounded by size(), so unused buffer bytes are ignored.
      final ByteArrayOutputStream bout = new ByteArrayOutputStream(200) {
        @Override
        public byte[] toByteArray() {
          return buf;
        }
      };
      final ObjectOutputStream oout = new ObjectOutputStream(bout);
      oout.writeObject(value);
      oout.close();
      final ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bout.toByteArray(), 0, bout.size()));
      // Reading back goes through Locale's own deserialization, and this round trip is what
      // canonicalizes the value.
      return (Locale) in.readObject();
    } catch (Exception e) {
      return value;
    }
  }

}
