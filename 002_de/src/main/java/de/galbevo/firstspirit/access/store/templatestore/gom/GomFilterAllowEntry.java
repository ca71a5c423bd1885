/*
 * Filter entry of kind ALLOW carrying a store element filter type; its string form is that type's
 * own string form.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;

public class GomFilterAllowEntry extends AbstractGomFilterEntry
{
  private static final long serialVersionUID = 0;

  public static final String TAG = "ALLOW";

  private FilterType _filterType;

  public GomFilterAllowEntry()
  {
    /* do nothing */
  }

  public GomFilterAllowEntry( final FilterType filterType )
  {
    _filterType = filterType;
  }


  @Override
  protected String getDefaultTag()
  {
    return TAG;
  }

  @GomDoc(description = "The store element filter type.", since = "4.2")
  @Mandatory
  @Override
  public FilterType getType()
  {
    return _filterType;
  }

  public void setType( final FilterType filterType )
  {
    _filterType = filterType;
  }

  @Override
  public EntryType getEntryType()
  {
    return EntryType.ALLOW;
  }

  @Override
  public String getStringRepresentation()
  {
    // Throws NullPointerException when no type was set, since the no-argument constructor leaves
    // it null.
    return getType().getStringRepresentation();
  }
}
