/*
 * Combobox form field for the CMS_INPUT_COMBOBOX tag, adding two YES/NO settings, editable and
 * single-line, to its superclass. The getters return the stored value, which may be null, while
 * editable() and singleLine() turn it into a boolean that applies the declared default.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;

/**
 * Combobox form field.
 *
 * @since 2.0
 */
@GomDoc(
        description = "Combobox form field.",
        since = "2.0"
)
public class GomCombobox extends AbstractGomCombobox implements TextGomFormElement, GomSingleLineable
{
  private static final long serialVersionUID = 1L;

  /**
   * The XML tag representing {@code this} class.
   */
  public static final String TAG = "CMS_INPUT_COMBOBOX";

  private YesNo _editable;
  private YesNo _singleLine;

  @Override
  protected String getDefaultTag()
  {
    return TAG;
  }

  @GomDoc(
      description = "Defines, whether the value may be manually edited.",
      since = "3.1"
  )
  @Default("NO")
  public YesNo getEditable()
  {
    return _editable;
  }

  public void setEditable(final YesNo editable)
  {
    _editable = editable;
  }

  @GomDoc(
      description = "Make the component be single-line instead of being framed.",
      since = "4.0"
  )
  @Default("YES")
  public YesNo getSingleLine()
  {
    return _singleLine;
  }

  @Override
  public void setSingleLine(final YesNo singleLine)
  {
    _singleLine = singleLine;
  }

  /**
   * Only an explicit YES makes the field editable; null or NO gives false, which matches the
   * declared default NO.
   */
  public boolean editable()
  {
    return getEditable() == YesNo.YES;
  }

  /**
   * Anything other than an explicit NO, including null, counts as single-line, which matches the
   * declared default YES.
   */
  public boolean singleLine()
  {
    return getSingleLine() != YesNo.NO;
  }
}
