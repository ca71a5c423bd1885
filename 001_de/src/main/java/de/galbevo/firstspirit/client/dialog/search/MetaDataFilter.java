package de.galbevo.firstspirit.client.dialog.search;

import java.util.HashMap;
import java.util.Map;

/**
 * Filter element for searching by meta data.
 */
public class MetaDataFilter extends AbstractSearchFilter<Map<String, String>>
{
  /**
   * EXACT is the default set by the constructor.
   */
  public static enum Mode
  {
    EXACT,

    RECURSIVE
  }

  /**
   * The mode in which to search.
   */
  private Mode _mode;

  /**
   * Creates a new meta data filter with the given name.
   * @param name The name of the filter.
   */
  public MetaDataFilter(final String name)
  {
    super(name);
    set(new HashMap<String, String>());
    setMode(Mode.EXACT);
  }

  @Override
  public void visit(final SearchFilterVisitor visitor)
  {
    visitor.visit(this);
  }

  /**
   * @return The mode in which to search.
   */
  public Mode getMode()
  {
    return _mode;
  }

  /**
   * This method sets the mode in which to search.
   * @param mode The mode in which to search.
   */
  public void setMode(final Mode mode)
  {
    _mode = mode;
  }
}
