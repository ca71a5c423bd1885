/*
 * Holds the label and description of one language entry in a GOM element, compares entries by
 * value and keeps a lazily built hash in step with the fields. Every setter marks the shared
 * HashCode dirty, and GomLangHashCode reads the current language, label and description back
 * through the getters of the enclosing instance. cloneAndComplete gives a copy whose null fields
 * are filled from another entry, and DefaultGomLangInfos relies on equals with ignoreLanguage to
 * drop entries that repeat the fallback text.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Implied;
import de.galbevo.common.InheritAnnotations;
import de.galbevo.common.Mandatory;
import de.galbevo.common.util.HashCode;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.common.text.LanguageAbbreviation;

/**
 * Default implementation of {@link GomLangInfo}.
 */
@InheritAnnotations
public class DefaultGomLangInfo
    extends AbstractGomElement
    implements GomLangInfo, GomCheckable
{
  private static final long serialVersionUID = 1L;

  /**
   * Element tag used to identify this type in GOM.
   */
  public static final String TAG = "LANGINFO";

  private LanguageAbbreviation _lang;
  private String _label;
  private String _description;
  /**
   * Created on first use by getHashCode, so constructors that call a setter create it at once.
   */
  private HashCode _hashCode;

  /**
   * Default <code>DefaultGomLangInfo</code> constructor.
   */
  public DefaultGomLangInfo() {}

  /**
   * Create a new <code>DefaultGomLangInfo</code> for a specified language.
   *
   * @param lang the {@link LanguageAbbreviation} for which this <code>DefaultGomLangInfo</code> should be created.
   */
  public DefaultGomLangInfo(final LanguageAbbreviation lang) {
    // Goes through the setter so the hash is marked dirty like any later change.
    setLang(lang);
  }

  /**
   * Create a new <code>DefaultGomLangInfo</code> for a specified language.
   *
   * @param lang        the abbreviation of the language for which this <code>DefaultGomLangInfo</code> should be
   *                    created.
   * @param label       the label for this language.
   * @param description the description for this language.
   * @see LanguageAbbreviation#valueOf(String)
   */
  public DefaultGomLangInfo(final String lang, final String label, final String description) {
    // The string is turned into a LanguageAbbreviation before label and description are set.
    this(LanguageAbbreviation.valueOf(lang));
    setLabel(label);
    setDescription(description);
  }

  @Override
  protected String getDefaultTag() {
    return TAG;
  }

  @Mandatory
  @Implied("*")
  @InheritAnnotations
  public LanguageAbbreviation getLang() {
    return _lang;
  }

  @InheritAnnotations
  public String getDescription() {
    return _description;
  }

  @Implied
  @InheritAnnotations
  public String getLabel() {
    return _label;
  }

  public void setLang(final LanguageAbbreviation lang) {
    _lang = lang;
    // Each setter marks the hash dirty so hashCode reflects the same fields that equals compares.
    getHashCode().beDirty();
  }

  public void setDescription(final String description) {
    _description = description;
    getHashCode().beDirty();
  }

  public void setLabel(final String label) {
    _label = label;
    getHashCode().beDirty();
  }

  @Override
  public GomLangInfo cloneAndComplete(final GomLangInfo source) {
    try {
      // Uses the runtime class so subclasses clone to their own type; this needs an accessible
      // no-argument constructor.
      final DefaultGomLangInfo target = (DefaultGomLangInfo)getClass().newInstance();
      target._lang = _lang;
      target._label = _label;
      target._description = _description;
      // Only null fields are filled, and a null source or self leaves the plain copy; e.g. label
      // "Titel" with null description and a source description "Text" gives label "Titel",
      // description "Text".
      if (source != null && source != this) {
        if (target._lang == null) {
          target._lang = source.getLang();
        }
        if (target._label == null) {
          target._label = source.getLabel();
        }
        if (target._description == null) {
          target._description = source.getDescription();
        }
      }
      return target;
    } catch (InstantiationException | IllegalAccessException e) {
      // Reflection failures surface as an unchecked exception with no message.
      throw new IllegalStateException(); // Can not happen...
    }
  }

  @Override
  public boolean equals(Object obj) {
    return equals(obj, false);
  }

  /**
   * With ignoreLanguage true only label and description are compared, so the same texts under two
   * languages count as equal.
   */
  public boolean equals(Object obj, boolean ignoreLanguage) {
    if (obj == this) {
      return true;
    } else if (obj instanceof DefaultGomLangInfo) {
      return equals((DefaultGomLangInfo)obj, ignoreLanguage);
    } else {
      return false;
    }
  }

  protected boolean equals(final DefaultGomLangInfo other, final boolean ignoreLanguage) {
    if (!ignoreLanguage && !Objects.equal(getLang(), other.getLang())) {
      return false;
    } else {
      return Objects.equal(getLabel(), other.getLabel())
          && Objects.equal(getDescription(), other.getDescription());
    }
  }

  protected final HashCode getHashCode() {
    if (_hashCode == null) {
      _hashCode = createHashCode();
    }
    return _hashCode;
  }

  protected GomLangHashCode createHashCode() {
    // Subclasses can override to return a hash that appends further fields.
    return new GomLangHashCode(4712);
  }

  @Override
  public int hashCode() {
    return getHashCode().toHashCode();
  }

  public boolean isEmpty() {
    // The language is not considered, so an entry that has only a language counts as empty.
    return getLabel() == null && getDescription() == null;
  }

  public void verify() throws IllegalStateException {
    if (getLang() == null) {
      throw new IllegalStateException("Must provide a language!");
    }
  }

  public void validate(final Context context) throws GomValidationError {}

  /**
   * Non-static so append can read the enclosing entry's current values.
   */
  public class GomLangHashCode extends HashCode {
    private static final long serialVersionUID = 1L;

    public GomLangHashCode(final int initialCode) {
      super(initialCode);
    }

    @Override
    protected void append() {
      append(getLang());
      append(getLabel());
      append(getDescription());
    }
  }
}
