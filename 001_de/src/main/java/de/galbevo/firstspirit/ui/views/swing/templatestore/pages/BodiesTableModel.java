/*
 * Keeps an editable, ordered copy of template bodies as the rows of a Swing table. setBodies fills
 * it from template bodies and from the Allowed entries that link page templates to bodies. Rows
 * live in an OrderedMap keyed by body name, so row indexes and name lookups both go through one
 * map. After loading, each creation, removal, move or Body property change is recorded in a
 * ChangeSupport, which answers isModified and notifies modification listeners until the next
 * setBodies clears it. Table events for these edits are posted later through
 * EventDispatchThreadHelper instead of being fired inline.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.pages;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.Listable;
import de.galbevo.common.util.OrderDecoratingMap;
import de.galbevo.common.util.OrderedMap;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.access.store.templatestore.Allowed;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateBody;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.ui.common.ChangeSupport;
import de.galbevo.firstspirit.ui.common.SignalListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;

/**
 * Table model for modifiable bodies.
 */
public class BodiesTableModel
    extends AbstractTableModel
{
  private final static long serialVersionUID = 1L;

  /**
   * Callback into the owning view, asked on every SECTIONS cell render; when it answers true, the
   * cell shows one localized text and the body's own section list is ignored.
   */
  public interface Host
  {
    /*
     * Whether to display that all sections are allowed instead of listing the single
     * sections that are allowed.
     */
    boolean allowsAllSections();
  }

  /*
   * Columns of this table.
   */
  public enum Column
  {
    ICON,
    NAME,
    SECTIONS,
    HIDDEN;

    public static int count()
    {
      return values().length;
    }

    /**
     * Column indexes map to constants by ordinal, so table column order equals declaration order;
     * for example 2 gives SECTIONS, while 4 or -1 throws IllegalArgumentException.
     */
    public static Column get(final int ordinal)
    {
      if ((0 <= ordinal) && (ordinal < count()))
      {
        return values()[ordinal];
      }
      throw new IllegalArgumentException("no such column '" + ordinal + "'");
    }
  }

  // Modifiers for events.
  private enum Modifier
  {
    ROW,
    /**
     * ADDED, REMOVED and EDITED serve as property keys for ChangeSupport.update.
     */
    ADDED,
    REMOVED,
    EDITED
  }

  // Fake event properties.
  private final static Object ROW = new Object();
  private final static Object REMOVED = new Object();

  private final SpecialistsBroker _broker;
  private final Host _host;
  private final LocalizationAgent _localizationAgent;

  /**
   * Holds change entries per body and property; cleared at the end of setBodies, so isModified
   * reflects only edits made after loading.
   */
  private final ChangeSupport<Body> _changes;
  /**
   * Keys are body names, which indexOf and the Allowed lookup in setBodies rely on; setBodies
   * replaces the whole map.
   */
  private OrderedMap<String,Body> _bodies;
  /**
   * Used by Body.addSection to keep each body's section list sorted.
   */
  private Comparator<? super Template> _sectionComparator;

  /**
   * Constructor.
   *
   * @param broker broker
   * @param host host
   */
  BodiesTableModel(SpecialistsBroker broker, Host host)
  {
    _broker = broker;
    _host = host;
    _localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
    _changes = new ChangeSupport<Body>();
    _bodies = new OrderDecoratingMap<String,Body>();
    // The comparator is an inner class and reaches this model's broker for each comparison.
    _sectionComparator = new TemplateComparator();
  }

  public List<? extends Body> getBodies()
  {
    return _bodies.values();
  }

  /**
   * Initialize the table model with the given bodies and alloweds properties.
   *
   * @param templateBodies the bodies, not null.
   * @param alloweds the page templates mapped to bodies, may be null.
   */
  public void setBodies(List<? extends TemplateBody> templateBodies, Listable<Allowed> alloweds)
  {
    // Only editorial languages are copied, so display names and descriptions in other languages
    // are not carried into the model.
    final List<Language> languages = _broker.requireSpecialist(LanguageAgent.TYPE).getEditorialLanguages();

    _bodies = new OrderDecoratingMap<String,Body>();
    for (final TemplateBody templateBody : templateBodies)
    {
      final Body body = new Body(templateBody.getName());
      // These setters call fireBodyChanged, but the body is not yet in the map, so its index is -1
      // and no change is recorded.
      body.setHidden(templateBody.isHidden());

      for (final Language language : languages)
      {
        final LanguageInfo languageInfo = templateBody.getLanguageInfo(language);
        body.setDisplayName(language, languageInfo.getDisplayName());
        body.setDescription(language, languageInfo.getDescription());
      }

      _bodies.put(body.getName(), body);
    }

    if (alloweds != null)
    {
      for (final Allowed allowed : alloweds)
      {
        final Template template = allowed.getTemplate();
        // Entries with a null or deleted template are skipped, so such templates never become
        // sections.
        if ((template != null) && (! template.isDeleted()))
        {
          final List<TemplateBody> allowedBodies = allowed.getAllowedBodies();
          for (TemplateBody templateBody : allowedBodies)
          {
            Body bodyDecorator = _bodies.get(templateBody.getName());
            // Allowed bodies whose name matches no loaded body are ignored.
            if (bodyDecorator != null)
            {
              // Unlike the setters above, this call does record an EDITED change, because the body
              // is already in the map.
              bodyDecorator.addSection(template);
            }
          }
        }
      }
    }

    // Clearing must come after the section loop, or the EDITED entries from addSection would make
    // a freshly loaded model report itself as modified.
    _changes.clear();
    fireTableDataChanged();
  }

  /**
   * Return whether this model was modified in some way since {@link #setBodies(java.util.List,Listable)} was last called.
   *
   * @return {@code true} if this model was modified; {@code false} otherwise.
   */
  public boolean isModified()
  {
    return _changes.hasChanges();
  }

  /**
   * Add the given listener to be notified when this model is modified.
   *
   * @param listener listener
   */
  public void addModificationListener(SignalListener listener)
  {
    _changes.addListener(listener);
  }

  /**
   * Remove the given listener from being notified when this model is modified.
   *
   * @param listener listener
   */
  public void removeModificationListener(SignalListener listener)
  {
    _changes.removeListener(listener);
  }

  // Implementation-------------------------------------------------------------------------------------

  @Override
  public int getRowCount()
  {
    return _bodies.size();
  }

  @Override
  public int getColumnCount()
  {
    return Column.count();
  }

  @Override
  public boolean isCellEditable(int row, int column)
  {
    // Cells are never edited in place; changes go through the Body setters.
    return false;
  }

  @Override
  public Class<?> getColumnClass(int columnIndex)
  {
    Column column = Column.get(columnIndex);
    switch (column)
    {
      case ICON:
        return Icon.class;
      case NAME:
      case SECTIONS:
        return String.class;
      case HIDDEN:
        return Boolean.class;
    }
    throw new IllegalStateException("No such column '" + columnIndex + "'.");
  }

  @Override
  public String getColumnName(int columnIndex)
  {
    Column column = Column.get(columnIndex);
    switch (column)
    {
      case ICON:
        return "";
      case NAME:
        return _localizationAgent.getMessage("fs-resource.fs.client.gui.views.TemplateView.PageProperties.Body_UniqueName");
      case SECTIONS:
        return _localizationAgent.getMessage("fs-resource.fs.client.gui.views.TemplateView.PageProperties.Body_AllowedTemplates");
      case HIDDEN:
        // The header uses the not-hidden text because getValueAt negates the hidden flag for this
        // column.
        return _localizationAgent.getMessage("fs-resource.fs.client.gui.views.TemplateView.PageProperties.Body_NotHidden");
    }
    throw new IllegalStateException("No such column '" + columnIndex + "'.");
  }

  @Override
  public Object getValueAt(int row, int columnIndex)
  {
    Column column = Column.get(columnIndex);
    switch (column)
    {
      case ICON:
        // Every row shows the same icon.
        return IconLibrary.TEMPLATESTORE_BODY;
      case NAME:
        return getBody(row).getName();
      case SECTIONS:
      {
        if (_host.allowsAllSections())
        {
          return _localizationAgent.getMessage("fs-resource.fs.client.gui.views.TemplateView.PageProperties.Body_AllSections");
        }
        else
        {
          // Deleted templates are filtered at render time because a section may be deleted after
          // it was added to the body.
          Body body = _bodies.getValue(row);
          UIAgent uiAgent = _broker.requireSpecialist(UIAgent.TYPE);

          // create list of the display names of all non-deleted sections
          List<String> names = new ArrayList<String>();
          for (final Template template: body.getSections())
          {
            if (! template.isDeleted())
              names.add(uiAgent.getDisplayName(template));
          }

          // For example, sections A and B with B deleted render as "A"; with both deleted, the
          // no-sections message is shown.
          if (names.isEmpty())
            return _localizationAgent.getMessage("fs-resource.fs.client.gui.views.TemplateView.PageProperties.Body_NoSections");
          else
            return StringUtil.implode(names, ", ");
        }
      }
      case HIDDEN:
        // Negated so that a checked cell means the body is visible.
        return ! _bodies.getValue(row).isHidden();
    }
    throw new IllegalStateException("No such column '" + columnIndex + "'.");
  }

  /**
   * Create a new body with the given properties.
   *
   * @param name the body's name.
   * @param displayNames the body's displayNames mapped to its languages.
   *
   * @return the new body.
   */
  public Body create(String name, Map<Language, String> displayNames)
  {
    final Body body = new Body(name);

    // The body is not in the map yet, so these setters record nothing; the single ADDED entry
    // below stands for the whole creation.
    for (final Map.Entry<Language, String> entry : displayNames.entrySet())
    {
      body.setDisplayName(entry.getKey(), entry.getValue());
    }

    _bodies.put(body.getName(), body);
    _changes.update(body, Modifier.ADDED, true, false);

    EventDispatchThreadHelper.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        // The index is looked up when the task runs, so a body removed in the meantime yields -1
        // and no insert event is fired.
        final int index = indexOf(body);
        if (index != -1)
        {
          fireTableRowsInserted(index, index);
        }
      }
    });

    return body;
  }

  /**
   * Return the index of the given body.
   *
   * @param body body
   * @return the index of the given body, or {@code -1} if no such body exists.
   */
  public int indexOf(Body body)
  {
    return _bodies.indexOf(body.getName());
  }

  public Body getBody(int row)
  {
    return _bodies.getValue(row);
  }

  /**
   * Remove the given rows.
   *
   * @param rows rows
   */
  public void removeAll(int[] rows)
  {
    // Sorts the caller's array in place, then removes from the highest index down so earlier
    // removals don't shift rows still to be removed; rows {1, 3} remove 3 first, then 1.
    Arrays.sort(rows);
    for (int iRow=rows.length-1; iRow >= 0; --iRow)
    {
      final int selectedRow = rows[iRow];
      final Body body = _bodies.remove(selectedRow);
      if (! _changes.update(body, Modifier.ADDED, false, false))
      {
        _changes.update(body, Modifier.REMOVED, true, false);
      }
    }

    EventDispatchThreadHelper.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        fireTableDataChanged();
      }
    });
  }

  /**
   * Move the rows down.
   *
   * @param rows selected rows.
   */
  public void moveDown(int[] rows)
  {
    // Works from the bottom up; a selected row that cannot move lowers maxRow, so a selected block
    // at the bottom stays together. With 5 rows and selection {2, 4}: row 4 stays and maxRow
    // becomes 3, then row 2 moves to 3. The array is updated with the new positions.
    int maxRow = _bodies.size() - 1;

    Arrays.sort(rows);
    for (int iRow=rows.length-1; iRow >= 0; --iRow)
    {
      final int currentRow = rows[iRow];
      if (currentRow < maxRow)
      {
        rows[iRow] = switchWithNextRow(currentRow);
      }
      else
      {
        maxRow = currentRow - 1;
      }
    }

    EventDispatchThreadHelper.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        fireTableDataChanged();
      }
    });
  }

  /**
   * Move the rows up.
   *
   * @param rows selected rows.
   */
  public void moveUp(int[] rows)
  {
    Arrays.sort(rows);

    // Mirror of moveDown working from the top. With selection {0, 1, 3}: rows 0 and 1 stay,
    // raising minRow to 2, then row 3 moves to 2, leaving {0, 1, 2}.
    int minRow = 0;
    for (int iRow = 0; iRow < rows.length; iRow++)
    {
      final int currentRow = rows[iRow];
      if (currentRow > minRow)
      {
        final int prevRow = currentRow - 1;
        // Moving the row above down one place moves the current row up one place.
        switchWithNextRow(prevRow);
        rows[iRow] = prevRow;
      }
      else
      {
        minRow = currentRow + 1;
      }
    }

    EventDispatchThreadHelper.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        fireTableDataChanged();
      }
    });
  }

  /**
   * Move the row to position row+1, move the original occupant of row+1 to row.
   *
   * @param row the row to be moved down.
   *
   * @return the new position of the row to move.
   */
  private int switchWithNextRow(int row)
  {
    final int nextRow = row + 1;
    // The next body is read before the removal shifts it into the current row.
    final Body nextBody = _bodies.getValue(nextRow);
    final String key = _bodies.getKey(row);
    // After removal the former next body sits at row, so inserting at nextRow puts this body just
    // after it; [A, B, C] with row 1 becomes [A, C, B].
    final Body body = _bodies.remove(row);

    _bodies.add(nextRow, key, body);
    // Records the position change of both swapped bodies under the ROW key.
    _changes.update(body, ROW, nextRow, row);
    _changes.update(nextBody, ROW, row, nextRow);

    return nextRow;
  }

  private void fireBodyChanged(final Body body)
  {
    // Bodies not yet in the map, as during setBodies and create, give -1 and so record no change.
    final int index = _bodies.indexOf(body.getName());
    if (index >= 0)
    {
      _changes.update(body, Modifier.EDITED, true, false);
      // The index is captured now, so the later update event uses the row the body had at the time
      // of the change.
      EventDispatchThreadHelper.invokeLater(new Runnable()
      {
        @Override
        public void run()
        {
          fireTableRowsUpdated(index, index);
        }
      });
    }
  }

  /**
   * Modifiable representation of a page body.
   */
  public class Body
  {
    /**
     * Final because the name is the body's key in the model's map.
     */
    private final String _name;
    private boolean _hidden;
    private Map<Language, String> _displayNames;
    private Map<Language, String> _descriptions;
    /**
     * Kept sorted by the model's TemplateComparator; getSections hands out this list itself, so
     * changes made through it skip fireBodyChanged.
     */
    private List<Template> _sections;

    Body(String name)
    {
      _name = name;
      _displayNames = new HashMap<Language, String>();
      _descriptions = new HashMap<Language, String>();
      _sections = new ArrayList<Template>();
    }

    public String getName()
    {
      return _name;
    }

    public boolean isHidden()
    {
      return _hidden;
    }

    public void setHidden(boolean hidden)
    {
      // Each setter reports through fireBodyChanged, which records an EDITED change and repaints
      // the row.
      _hidden = hidden;
      fireBodyChanged(this);
    }

    public Map<Language, String> getDisplayNames()
    {
      // Read-only views over the live maps.
      return Collections.unmodifiableMap(_displayNames);
    }

    public String getDisplayName(Language language)
    {
      return _displayNames.get(language);
    }

    public void setDisplayName(Language language, String name)
    {
      _displayNames.put(language, name);
      fireBodyChanged(this);
    }

    public Map<Language, String> getDescriptions()
    {
      return Collections.unmodifiableMap(_descriptions);
    }

    public String getDescription(Language language)
    {
      return _descriptions.get(language);
    }

    public void setDescription(Language language, String description)
    {
      _descriptions.put(language, description);
      fireBodyChanged(this);
    }

    public boolean addSection(Template template)
    {
      // Duplicates, judged by equals, are rejected without notifying the model.
      if (_sections.contains(template))
        return false;
      _sections.add(template);
      // keep the sections sorted by display name
      Collections.sort(_sections, _sectionComparator);
      fireBodyChanged(this);
      return true;
    }

    public boolean removeSection(Template template)
    {
      if (_sections.remove(template))
      {
        fireBodyChanged(this);
        return true;
      }
      return false;
    }

    public void clearSections()
    {
      _sections.clear();
      // Notifies even when the list was already empty.
      fireBodyChanged(this);
    }

    public List<Template> getSections()
    {
      return _sections;
    }
  }

  /**
   * Template comparator which sorts alphabetically by display names, nulls last.
   */
  private class TemplateComparator implements Comparator<Template>, Serializable
  {
    private final static long serialVersionUID = 1L;

    public int compare(Template t1, Template t2)
    {
      // Nulls sort last: compare(null, t) returns 1 and compare(t, null) returns -1.
      if (t1 == null)
      {
        return (t2 == null) ? 0 : 1;
      }
      else if (t2 == null)
      {
        return -1;
      }
      final UIAgent uiAgent = _broker.requireSpecialist(UIAgent.TYPE);
      // String.compareTo orders by character values, so the ordering is case-sensitive, with
      // upper-case letters before lower-case ones.
      return uiAgent.getDisplayName(t1).compareTo(uiAgent.getDisplayName(t2));
    }
  }
}
