package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.InheritAnnotations;
import de.galbevo.common.util.Objects;

/**
 * Language dependent information container for buttons.
 */
@SuppressWarnings("UnusedDeclaration")
@InheritAnnotations
public class GomButtonLangInfo extends DefaultGomLangInfo
{
  private static final long serialVersionUID = 1L;
  private String _script;

  /**
   * Do not use this constructor, it is just for GOM purposes.
   */
  public GomButtonLangInfo()
  {
    super();
  }

  /**
   * Creates a new instance.
   *
   * @param lang the associated language short code.
   * @param name the button name.
   * @param script the button script.
   */
  public GomButtonLangInfo(final String lang, final String name, final String script)
  {
    super(lang, name, null);
    _script = script;
  }

  /**
   * @return the language dependent script setting or {@code null}.
   */
  @GomDoc(
          description = "Language dependent script setting.",
          since = "3.1"
  )
  public String getScript()
  {
    return _script;
  }

  /**
   * @param script the language dependent script setting, may be {@code null}.
   */
  public void setScript(final String script)
  {
    _script = script;
  }

  @Override
  public GomButtonLangInfo cloneAndComplete(final GomLangInfo source)
  {
    // This instance's own script is copied first and wins. The source fills it only when it is
    // null, and only if the source is a different button info.
    final GomButtonLangInfo langInfo = (GomButtonLangInfo)super.cloneAndComplete(source);
    langInfo._script = _script;
    if (source != this && (source instanceof GomButtonLangInfo))
    {
      final GomButtonLangInfo buttonSource = (GomButtonLangInfo)source;
      if (langInfo._script == null)
      {
        langInfo._script = buttonSource._script;
      }
    }
    return langInfo;
  }

  @Override
  protected GomButtonLangHashCode createHashCode()
  {
    return new GomButtonLangHashCode(7212);
  }

  @Override
  public int hashCode()
  {
    return super.hashCode();
  }

  @Override
  public boolean equals(final Object obj, final boolean ignoreLanguage)
  {
    if (obj == this)
    {
      return true;
    }
    else if (obj instanceof GomButtonLangInfo)
    {
      // The ignoreLanguage flag is passed on unchanged as contentOnly to the typed comparison.
      return equals((GomButtonLangInfo)obj, ignoreLanguage);
    }
    return false;
  }

  protected boolean equals(final GomButtonLangInfo other, final boolean contentOnly)
  {
    // Scripts are compared null-safely on top of the base fields, so infos that differ only in
    // script are unequal.
    return super.equals(other, contentOnly) && Objects.equal(getScript(), other.getScript());
  }

  @Override
  public boolean isEmpty()
  {
    // An info with a script is never empty, even if all base fields are unset.
    return super.isEmpty() && getScript() == null;
  }

  /**
   * Adds the script to the base hash input, keeping hashing aligned with equals, which also
   * compares the script.
   */
  private final class GomButtonLangHashCode extends GomLangHashCode
  {
    private static final long serialVersionUID = 1L;

    protected GomButtonLangHashCode(final int initialCode)
    {
      super(initialCode);
    }

    @Override
    protected void append()
    {
      super.append();
      append(getScript());
    }
  }
}
