package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.common.util.SortOrder;
import de.galbevo.firstspirit.access.store.ElementNotFoundRuntimeException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.ContentDataFactory;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.CommonConfiguration;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.common.number.PositiveInteger;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.ContentModeHelper;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Configurable fs list overview columns.
 *
 * @since 4.0
 */
@GomDoc(
        description = "Reflects a configurable fs list overview column.",
        since = "4.0"
)
public class GomColumnList extends AbstractGomList<GomColumnList.GomColumnEntry>
{
  private static final long serialVersionUID = 1L;

  /**
   * The XML tag representing {@code this} class.
   */
  public static final String TAG = "COLUMNS";

  @Override
  protected String getDefaultTag()
  {
    return TAG;
  }

  /**
   * Out-of-range indices at or above size return null instead of throwing; negative indices still
   * go to the superclass.
   */
  @Override
  public GomColumnEntry get(final int index)
  {
    if (index >= size())
    {
      return null;
    }
    return super.get(index);
  }

  @Override
  public Map<String, Class<? extends GomElement>> getGomElementMappings()
  {
    // Registers COLUMN children so they are read as GomColumnEntry, in addition to the inherited
    // mappings.
    Map<String, Class<? extends GomElement>> mappings = super.getGomElementMappings();
    mappings.put(GomColumnEntry.TAG, GomColumnEntry.class);
    return mappings;
  }

  /**
   * Normalizes sort orders, converts numeric column references to names, then checks each named
   * entry against the allowed columns.
   */
  public void validate(final CommonConfiguration<?> configuration, final GomCheckable.Context context, final Map<Integer, String> possibleColumnIndicesToNames)
      throws GomValidationError
  {
    SortOrder orderBy = null;
    Iterator<GomColumnEntry> iterator = iterator();
    while (iterator.hasNext())
    {
      GomColumnEntry columnEntry = iterator.next();

      // Ensure correct sort order
      if (columnEntry.getSortOrder() != null && orderBy == null)
      {
        // The first entry with a sort order keeps it unconditionally, even if it is "#identifier"
        // or the configuration is not for content data.
        orderBy = columnEntry.getSortOrder();
      }
      else if (columnEntry.getSortOrder() != null && orderBy != null
          || !(configuration instanceof ContentDataFactory.ContentDataConfiguration)
          || "#identifier".equals(columnEntry.name()))
      {
        // Later entries lose their order if an earlier one already holds one, if the configuration
        // is not for content data, or if the column is "#identifier". So at most one entry stays
        // sorted.
        columnEntry.setSortOrder(null);
      }
      // Migration runs before the check so legacy numeric text is first replaced by a name.
      migrateOldIndices(possibleColumnIndicesToNames, columnEntry, iterator);
      // Entries left without text, for example after mapping an unknown index, are not validated.
      if (columnEntry.getText() != null)
      {
        columnEntry.validate(configuration, context, possibleColumnIndicesToNames);
      }
    }
  }

  /**
   * Migrate a old column entry from a number reference to the name reference
   */
  private void migrateOldIndices(final Map<Integer, String> possibleColumnIndicesToNames, final GomColumnEntry columnEntry,
                                 Iterator<GomColumnEntry> iterator)
  {
    try
    {
      // Non-numeric text, including null, throws NumberFormatException and leaves the entry
      // untouched.
      int index = Integer.valueOf(columnEntry.getText());
      // An index missing from the map yields a null name.
      String name = possibleColumnIndicesToNames.get(index);
      GomColumnEntry tmpEntry = new GomColumnEntry();
      tmpEntry.setName(name);
      tmpEntry.setSortOrder(columnEntry.getSortOrder());
      // Remove columns that exists with name reference
      if (tmpEntry.getText() == null || tmpEntry.getText().length() == 0 || contains(tmpEntry))
      {
        // Drops the numeric entry if its index has no name or an equal named entry already exists.
        // For example, with [2, title] and 2→title, both unsorted, "2" is removed. If only "2" is
        // sorted, the entries are unequal, so "2" is kept and renamed.
        iterator.remove();
      }
      // Renaming happens even when the entry was just removed, and an unknown index sets the text
      // to null.
      columnEntry.setName(name);
    }
    catch (NumberFormatException ignore)
    {
      // not a migration case
    }
  }

  @Override
  public boolean add(final GomColumnEntry gomColumnEntry)
  {
    // Entries without text are rejected with IllegalStateException before the list changes.
    gomColumnEntry.verify();
    if (contains(gomColumnEntry))
    {
      // remove old entry, it's going to be replaced by the new entry
      int i = indexOf(gomColumnEntry);
      // Equality means the same text and sort order. The replacement is appended, so the column
      // moves to the end: adding "title" to [title, date] gives [date, title].
      remove(i);
    }
    return super.add(gomColumnEntry);
  }

  /**
   * Returns the first sorted entry, or null if none; after validate there is at most one.
   */
  public GomColumnEntry getSortOrderColumn()
  {
    for (GomColumnEntry columnEntry : this)
    {
      if (columnEntry.getSortOrder() != null)
      {
        return columnEntry;
      }
    }
    return null;
  }

  /**
   * Configurable column definition.
   */
  public static class GomColumnEntry extends GomInnerText
  {
    /**
     * The text holds either a column name or a legacy numeric index.
     */
    private static final long serialVersionUID = 0L;
    public static final String TAG = "COLUMN";

    /**
     * Show this column or not?
     */
    private YesNo _show;

    /**
     * May this column be manually resized?
     */
    private YesNo _resizable;

    /**
     * The width this column shall have on screen (in pixel).
     */
    private PositiveInteger _width;

    /**
     * Order rows by this column.
     */
    private SortOrder _sorderOrder;

    @Override
    protected String getDefaultTag()
    {
      return TAG;
    }

    public void validate(final CommonConfiguration<?> configuration, final GomCheckable.Context context,
                         final Map<Integer, String> possibleColumnIndicesToNames) throws GomValidationError
    {
      verify();
      // Any name that appears among the mapping's values is accepted.
      if (possibleColumnIndicesToNames.containsValue(name()))
      {
        return;
      }

      // Without a context the release state counts as absent, so "#released" is then accepted.
      boolean haveReleaseState = false;
      if(context!=null)
      {
        SpecialistsBroker specialistsBroker = UserServiceDelegatingSpecialistsBroker.from(context.getUserService());
        haveReleaseState = ContentModeHelper.hasReleaseState(specialistsBroker);
      }

      if(!haveReleaseState && "#released".equals(name()))
      {
        return;
      }

      // The name is quoted so regex characters in it match literally when the error location is
      // searched.
      String detail = ".*>(" + Pattern.quote(name()) + ")</";
      GomValidationError error = new GomValidationError("Column name not found.", this, detail);
      error.setErrorCode("fs-resource.fs.access.store.templatestore.gom.GomColumnEntry_ColumnNameNotFound");
      error.putContext("name", name());
      // Lists every index=name pair so the error shows which columns are allowed.
      error.putContext("allowed", Arrays.toString(possibleColumnIndicesToNames.entrySet().toArray()));
      throw error;
    }

    /**
     * @return The index value in form of a numeric value (text content)
     */
    public String getIndex()
    {
      return getText();
    }

    private boolean isIntValue()
    {
      try
      {
        //noinspection ResultOfMethodCallIgnored
        Integer.valueOf(getText());
        return true;
      }
      catch (NumberFormatException ignore)
      {
        return false;
      }
    }

    private int intValue()
    {
      return Integer.valueOf(getText());
    }

    /**
     * @param index The index value in form of a numeric value (text content) or a column name
     */
    @Deprecated
    public void setIndex(final String index) throws ParsingError
    {
      setName(index);
    }

    /**
     * Resolves the index numerical representation.<br/>
     * If content is numeric it will return that (this is to support old projects).<br/>
     * If content is a {@link #name()} reference, a lookup in the given {@code mapping} is done.
     *
     * @param mapping The mapping to lookup in
     * @return The numeric representation of this column
     */
    public int index(SpecialistsBroker specialistsBroker, final Map<Integer, String> mapping)
    {
      // Numeric text is returned directly without checking it against the mapping.
      if (isIntValue())
      {
        return intValue();
      }
      // If several indices share a name, the map's iteration order decides which is returned.
      for (Map.Entry<Integer, String> entry : mapping.entrySet())
      {
        if (name().equals(entry.getValue()))
        {
          return entry.getKey();
        }
      }
      // Without a release state "#released" falls back to index 1. All other unknown names throw.
      if("#released".equals(name()) && !ContentModeHelper.hasReleaseState(specialistsBroker))
      {
        return 1;
      }
      throw new ElementNotFoundRuntimeException(Store.Type.TEMPLATESTORE, name(), "fs-resource.fs.client.gadgets.swing.fslist_ElementNotFoundRuntimeException");
    }

    /**
     * @return The name only of this column
     */
    public String name()
    {
      // Both paths return the text unchanged, so a numeric reference comes back as its digits.
      try
      {
        //noinspection ResultOfMethodCallIgnored
        Integer.valueOf(getText());
      }
      catch (NumberFormatException ignore)
      {
        return getText();
      }
      return getText();
    }

    /**
     * @param columnName The name only of this column
     */
    public void setName(final String columnName)
    {
      setText(columnName);
    }

    /**
     * @return {@code true} will make this column visible, otherwise it will not be displayed.
     */
    @GomDoc(
            description = "Show the column with the specified index.",
            since = "4.2"
    )
    @Default("YES")
    public YesNo getShow()
    {
      return _show;
    }

    /**
     * @param show If set to {@code true}, this column will be displayed.
     */
    public void setShow(final YesNo show)
    {
      _show = show;
    }

    public boolean show()
    {
      // Unset visibility is written back as YES, so getShow returns YES after the first call.
      if (_show == null)
      {
        _show = YesNo.YES;
      }
      return getShow() == YesNo.YES;
    }

    /**
     * @return {@code true}, to allow this column to be resized manually.
     */
    @GomDoc(
            description = "Show the column with the specified index.",
            since = "4.2"
    )
    @Default("YES")
    public YesNo getResizable()
    {
      return _resizable;
    }

    /**
     * @param resizable If set to {@code true}, this column will be resizable by the manual user interaction.
     */
    public void setResizable(final YesNo resizable)
    {
      _resizable = resizable;
    }

    public boolean resizable()
    {
      // Unset counts as resizable, matching the declared default.
      return getResizable() == null || getResizable() == YesNo.YES;
    }

    /**
     * @return The default size of this column in pixels.
     */
    @GomDoc(
            description = "The column visual representation width in pixel.",
            since = "4.2"
    )
    public PositiveInteger getWidth()
    {
      return _width;
    }

    /**
     * @param width Sets the visual size of this column in pixel.
     */
    public void setWidth(final PositiveInteger width)
    {
      _width = width;
    }

    /**
     * Sets the visual size of this column in pixel.
     */
    public void setWidth(final int width)
    {
      _width = PositiveInteger.valueOf(width);
    }

    /**
     * @return The default size of this column in pixels.
     */
    public int width()
    {
      PositiveInteger positiveInteger = getWidth();
      if (positiveInteger != null)
      {
        return positiveInteger.intValue();
      }
      // Returns -1 when no width is configured.
      return -1;
    }

    /**
     * @param orderBy Defines the the sort order of this column or {@code null} to leave the order without any regard to this column.
     */
    public void setSortOrder(final SortOrder orderBy)
    {
      _sorderOrder = orderBy;
    }

    /**
     * @return Defines the the sort order of this column or {@code null} to leave the order without any regard to this column.
     */
    @GomDoc(
            description = "The sort order column. entries should be sorted by this column.",
            since = "4.2"
    )
    public SortOrder getSortOrder()
    {
      return _sorderOrder;
    }

    @Override
    public void verify() throws IllegalStateException
    {
      // Only null is rejected; an empty name passes.
      if(getText() == null)
      {
        throw new IllegalStateException("Must provide a column name!");
      }
    }

    @Override
    public boolean equals(final Object o)
    {
      if (this == o)
      {
        return true;
      }
      if (!(o instanceof GomColumnEntry))
      {
        return false;
      }
      final GomColumnEntry that = (GomColumnEntry)o;
      // Requires non-null text on this entry, which verify ensures for entries added through add.
      if (!getText().equals(that.getText()))
      {
        return false;
      }
      if (_sorderOrder != that._sorderOrder)
      {
        return false;
      }
      //noinspection RedundantIfStatement
      return true;
    }

    @Override
    public int hashCode()
    {
      // Hashes the same two fields that equals compares, treating null as 0.
      int result = _sorderOrder != null ? _sorderOrder.hashCode() : 0;
      result = 31 * result + (getText() != null ? getText().hashCode() : 0);
      return result;
    }
  }

}
