/*
 * Extends the per-language label and description info with an optional label expression, and folds
 * that expression into cloning, equality, hashing and emptiness. cloneAndComplete copies the
 * expression and fills it from a different source of the same type only when it is null. Equality
 * and the hash contribution both include the expression, so two infos that differ only in
 * expression are unequal.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.common.text.LanguageAbbreviation;

/**
 * Language-specific configuration element holding a label expression.
 */
public class GomExpressionLangInfo extends DefaultGomLangInfo
{
  private static final long serialVersionUID = 1L;

  private String _expression;

  public GomExpressionLangInfo() {}

  public GomExpressionLangInfo(final LanguageAbbreviation lang) {
    super(lang);
  }

  public GomExpressionLangInfo(final String lang, final String label, final String description) {
    super(lang, label, description);
  }

  // ############################# GOM-Described #############################

  @GomDoc(description = "Expression to be used for producing labels. Regular CMS_VALUE-Expression extended with %lang% for language abbreviation replacement.", since = "4.0")
  public String getExpression()
  {
    return _expression;
  }

  public void setExpression( final String text )
  {
    _expression = text;
  }

  @Override
  public GomExpressionLangInfo cloneAndComplete( final GomLangInfo source )
  {
    // Relies on the superclass returning an instance of this class; any other type makes this cast
    // throw ClassCastException.
    final GomExpressionLangInfo langInfo = (GomExpressionLangInfo) super.cloneAndComplete( source );
    langInfo._expression = _expression;
    if ( source != this && source instanceof GomExpressionLangInfo ) {
      final GomExpressionLangInfo dateSource = (GomExpressionLangInfo) source;
      // The own value wins: own null with source expression x gives x, while own y stays y.
      if ( langInfo._expression == null ) {
        langInfo._expression = dateSource._expression;
      }
    }
    return langInfo;
  }

  @Override
  public boolean equals( Object obj, final boolean ignoreLanguage )
  {
    if ( obj == this ) {
      return true;
    }
    if ( obj instanceof GomExpressionLangInfo ) {
      return equals( (GomExpressionLangInfo) obj, ignoreLanguage );
    }
    return false;
  }

  /**
   * contentOnly receives the ignoreLanguage flag from the public overload and is passed straight
   * to the superclass check.
   */
  protected boolean equals( final GomExpressionLangInfo other, final boolean contentOnly )
  {
    return super.equals( other, contentOnly ) && Objects.equal( getExpression(), other.getExpression() );
  }

  @Override
  protected GomExpressionLangHashCode createHashCode() {
    return new GomExpressionLangHashCode( 7512 );
  }

  @Override
  public int hashCode()
  {
    return super.hashCode();
  }

  @Override
  public boolean isEmpty() {
    // An empty-string expression counts as set, so such an info is not empty.
    return super.isEmpty() && getExpression() == null;
  }

  /**
   * Non-static inner class so append can read the enclosing info's expression.
   */
  public class GomExpressionLangHashCode extends GomLangHashCode
  {
    private static final long serialVersionUID = 1L;

    public GomExpressionLangHashCode( final int initialCode )
    {
      super( initialCode );
    }

    @Override
    protected void append()
    {
      // Inherited fields are appended first, then the expression.
      super.append();
      append( GomExpressionLangInfo.this.getExpression() );
    }
  }
}
