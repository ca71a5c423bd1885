/*
 * Table model for the media import preview, with six columns over the MediaImportObject array held
 * by the superclass through getObjects and setObjects. Toggling a checkbox goes through
 * select(obj, value), which settles local name clashes among objects that share a name. revalidate
 * then rebuilds the cached array of checked objects that getObjectsToImport returns. Renaming a
 * row re-runs the store and local conflict checks in MediaImportWizard. The owner panel supplies
 * the data holder and table, and it receives cursor changes and status pane updates; without an
 * owner, the cursor calls do nothing.
 */
package de.galbevo.firstspirit.client.wizard.mediaimport;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.wizard.WizardDataHolder;
import de.galbevo.firstspirit.client.wizard.WizardSortedColumnTableModel;

import java.awt.Cursor;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JTable;

/**
 * Table model of the media import preview.
 */
public class ImportDataModel extends WizardSortedColumnTableModel {
  /**
   * Index of the icon column.
   */
  public static final int ICON_COLUMN = 0;
  /**
   * Index of the name column.
   */
  public static final int NAME_COLUMN = 1;
  /**
   * Index of the medium status column.
   */
  public static final int MEDIUM_STATUS_COLUMN = 2;
  /**
   * Index of the conflict column.
   */
  public static final int CONFLICTS_COLUMN = 3;
  /**
   * Index of the relative path column.
   */
  public static final int REL_PATH_COLUMN = 4;
  /**
   * Index of the import box column.
   */
  public static final int IMPORT_BOX_COLUMN = 5;

  /**
   * Only this row's name cell is editable. It starts at 0, so row 0 is editable until
   * setRowEditable changes it, and it is reset to -1 after each name edit.
   */
  private int _editRow;
  private WizardDataHolder _dataHolder;
  private JTable _table;
  private ImportMediaPreviewPanel _owner;
  private MediaImportWizard _wizard;
  private ResourceBundle _resourceBundle;
  /**
   * Snapshot of the checked objects; it stays null until revalidate first runs.
   */
  private MediaImportObject[] importObjects;

  /**
   * Constructor without wizard reference.
   */
  public ImportDataModel(ImportMediaPreviewPanel panel) {
    this(panel, null);
  }

  /**
   * Constructor.
   * 
   * @param panel The owner
   * @param wizard Reference to the wizard
   */
  public ImportDataModel(ImportMediaPreviewPanel panel, MediaImportWizard wizard) {

    // The wizard may be null through the one-argument constructor, but renaming a row calls
    // _wizard.checkForStoreNameConflicts, so name edits need a wizard.
    this._wizard = wizard;
    if (panel != null) {
      setDataHolder(panel.getDataHolder());
      setTable(panel.getTable());
    }
    _owner = panel;
  }

  public void setOwner(ImportMediaPreviewPanel component) {
    _owner = component;
  }

  /**
   * Sets the data holder containing the media.
   */
  public void setDataHolder(WizardDataHolder dataHolder) {
    this._dataHolder = dataHolder;
  }

  /**
   * Returns the data holder.
   */
  public WizardDataHolder getDataHolder() {
    return _dataHolder;
  }

  /**
   * Sets the table.
   */
  public void setTable(JTable table) {
    _table = table;
  }

  /**
   * Returns the table.
   */
  public JTable getTable() {
    return _table;
  }

  /**
   * Creates unique media object names, taking into account another store name space. The parameter
   * <CODE>storeNames</CODE> can be null.
   */
  public void makeUniquenames(MediaImportObject[] importObjects, Map storeNames) {
    // Objects are renamed in place, in array order. The first holder of a name keeps it. A later
    // object whose name is already taken in the cache, or maps to a non-null value in storeNames,
    // loses any numeric "_N" suffix and gets the lowest free counter. For example, "a", "a", "a_1"
    // become "a", "a_1", "a_2".
    if (importObjects == null || importObjects.length < 1) {
      return;
    }
    if (storeNames == null) {
      storeNames = new HashMap();
    }

    HashMap<String, MediaImportObject> cache = new HashMap<String, MediaImportObject>(importObjects.length);

    String new_name = null;
    String divider = "_";
    for (MediaImportObject object : importObjects) {
      if (cache.get(object.name) != null || storeNames.get(object.name) != null) {
        int idx = object.name.lastIndexOf(divider);
        // idx > 0 leaves names such as "_3" untouched, and a non-numeric tail such as "a_b" keeps
        // its suffix.
        if (idx > 0) {
          String count = object.name.substring(idx + 1);
          try {
            Integer.parseInt(count);
            object.name = object.name.substring(0, idx);
          } catch (NumberFormatException ignored) {
          }
        }
        int counter = 1;
        while (true) {
          new_name = object.name + divider + counter;
          if (cache.get(new_name) == null && storeNames.get(new_name) == null) {
            object.name = new_name;
            cache.put(object.name, object);
            break;
          } else {
            counter++;
          }
        }

      } else {
        cache.put(object.name, object);
      }
    }
  }

  /**
   * Sets the row whose name cell is editable.
   */
  public void setRowEditable(int row) {
    _editRow = row;
  }

  @Override
  public int getColumnCount() {
    return 6;
  }

  @Override
  public String getColumnName(int columnIndex) {
    if (columnIndex == ICON_COLUMN) {
      return getResourceBundle().getString(
          "de.galbevo.firstspirit.client.wizard.mediaimport.previewIconColumn");
    } else if (columnIndex == NAME_COLUMN) {
      return getResourceBundle().getString(
          "de.galbevo.firstspirit.client.wizard.mediaimport.previewNameColumn");
    } else if (columnIndex == MEDIUM_STATUS_COLUMN) {
      return getResourceBundle().getString(
          "de.galbevo.firstspirit.client.wizard.mediaimport.previewStatusColumn");
    } else if (columnIndex == CONFLICTS_COLUMN) {
      return getResourceBundle().getString(
          "de.galbevo.firstspirit.client.wizard.mediaimport.previewConflictsColumn");
    } else if (columnIndex == REL_PATH_COLUMN) {
      return getResourceBundle().getString(
          "de.galbevo.firstspirit.client.wizard.mediaimport.previewRelPathColumn");
    } else if (columnIndex == IMPORT_BOX_COLUMN) {
      return getResourceBundle().getString(
          "de.galbevo.firstspirit.client.wizard.mediaimport.previewCheckColumn");
    }
    return "";
  }

  private ResourceBundle getResourceBundle() {
    if (_resourceBundle == null) {
      _resourceBundle = LookUp.get(ResourceBundle.class);
    }
    return _resourceBundle;
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    // Row 0 is read to determine the column class. Without rows, Object is returned.
    if (getRowCount() == 0) {
      return Object.class;
    }
    // The table chooses renderers from row 0's value types, for example Boolean for the checkbox
    // column.
    return getValueAt(0, columnIndex).getClass();
  }

  @Override
  public int getRowCount() {
    // Without objects the table has no rows instead of failing.
    return getObjects() == null ? 0 : getObjects().length;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    MediaImportObject[] medien = (MediaImportObject[]) getObjects();
    if (columnIndex == ICON_COLUMN) {
      if (medien[rowIndex].isPicture()) {
        return medien[rowIndex].isLanguageDependent()
            ? IconLibrary.MEDIASTORE_PICTURE_LANGUAGE
            : IconLibrary.MEDIASTORE_PICTURE;
      } else {
        return medien[rowIndex].isLanguageDependent()
            ? IconLibrary.MEDIASTORE_FILE_LANGUAGE
            : IconLibrary.MEDIASTORE_FILE;
      }
    } else if (columnIndex == NAME_COLUMN) {
      return medien[rowIndex].name;
    } else if (columnIndex == MEDIUM_STATUS_COLUMN) {
      return MediaImportWizard.getObjectStatus(medien[rowIndex]);
    } else if (columnIndex == REL_PATH_COLUMN) {
      StringBuffer path = new StringBuffer(medien[rowIndex].path);
      // A leading separator is dropped, so "/img/a.png" is shown as "img/a.png" on systems that
      // use "/".
      if (path.charAt(0) == File.separatorChar) {
        path.deleteCharAt(0);
      }
      return path.toString();
    } else if (columnIndex == IMPORT_BOX_COLUMN) {
      return new Boolean(medien[rowIndex].isSelected());
    } else if (columnIndex == CONFLICTS_COLUMN) {
      return MediaImportWizard.getObjectConflictStatus(medien[rowIndex]);
    }
    return "";
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    // Checkboxes are always editable; a name is editable only in the row set by setRowEditable.
    return ((columnIndex == IMPORT_BOX_COLUMN) || (columnIndex == NAME_COLUMN && _editRow == rowIndex));
  }

  /**
   * Updates internal data.
   */
  public void revalidate() {
    // Counts first and then fills an array of exactly that size, so the selections must not change
    // between the two passes.
    int count = getCheckedCount();
    this.importObjects = new MediaImportObject[count];

    MediaImportObject[] medien = (MediaImportObject[]) getObjects();
    int loop = 0;
    for (MediaImportObject medium : medien) {
      if (medium.isSelected()) {
        this.importObjects[loop++] = medium;
      }
    }
  }

  /**
   * Returns the objects to import.
   */
  public MediaImportObject[] getObjectsToImport() {
    return importObjects;
  }

  /**
   * Deletes the objects with given indices.
   * 
   * @param rows The indices of the objects to delete
   */
  public void delete(int[] rows) {
    // rows must hold distinct, valid indices, because the result size is taken as the object count
    // minus rows.length. For example, 5 objects with rows {1,3} keep objects 0, 2 and 4. More rows
    // than objects leaves the data unchanged, and an equal count clears everything.
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    MediaImportObject[] medien = (MediaImportObject[]) getObjects();
    int diff = medien.length - rows.length;
    if (diff < 0) {
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      return;
    }
    if (diff == 0) {
      medien = new MediaImportObject[0];
      setObjects(medien);
      revalidate();
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      return;
    }
    MediaImportObject[] objects = new MediaImportObject[diff];
    int loop = 0;
    for (int i = 0; i < medien.length; i++) {
      boolean found = false;
      for (int row : rows) {
        if (row == i) {
          found = true;
        }
      }
      if (!found) {
        objects[loop] = medien[i];
        loop++;
      }
    }
    medien = objects;
    setObjects(medien);
    // Name conflicts are checked again because the remaining set of names has changed; the branch
    // that clears everything skips this check.
    MediaImportWizard.checkForNameConflicts(medien);
    revalidate();
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

  /**
   * Returns the number of objects that are selected for import.
   * 
   * @return the number of objects that are selected for import
   */
  public int getCheckedCount() {
    int count = 0;

    MediaImportObject[] objs = (MediaImportObject[]) getObjects();

    for (MediaImportObject obj : objs) {
      if (obj.isSelected()) {
        count++;
      }
    }
    return count;
  }

  /**
   * Returns the objects with a given name.
   */
  public MediaImportObject[] getObjectsWithName(String name) {
    Vector<MediaImportObject> v = new Vector<MediaImportObject>();
    for (int i = 0; i < getObjects().length; i++) {
      if (name.equals(((MediaImportObject) getObjects()[i]).name)) {
        v.add((MediaImportObject) getObjects()[i]);
      }
    }
    MediaImportObject[] objs = new MediaImportObject[v.size()];
    objs = v.toArray(objs);
    return objs;
  }

  /**
   * Selects the objects with given indices.
   * 
   * @param rows The indices to select
   * @param select <CODE>True</CODE> to select the objects, <CODE>false</CODE> to deselect them.
   */
  public void select(int[] rows, boolean select) {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    MediaImportObject[] objs = (MediaImportObject[]) getObjects();

    // Indices past the end are ignored, and only objects whose state actually changes go through
    // select(obj, value).
    for (int row : rows) {
      if (row < objs.length) {
        if (objs[row].isSelected() != select) {
          select(objs[row], select);
        }
      }
    }
    revalidate();
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

  /**
   * Selects all objects.
   * 
   * @param select <CODE>True</CODE> to select the objects, <CODE>false</CODE> to deselect them.
   */
  public void selectAll(boolean select) {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    MediaImportObject[] objs = (MediaImportObject[]) getObjects();

    // When selecting, the cache records names already taken. Among objects with a local name
    // conflict, only the first of each name is marked valid and selected. Objects with a store
    // conflict are skipped, and a conflict-free object also claims its name against later
    // conflicting ones. Deselecting simply clears every selected object.
    Map<String, String> cache = new HashMap<String, String>();

    for (MediaImportObject obj : objs) {
      if (select) {
        if (obj.hasLocalNameConflict()) {
          if (cache.get(obj.name) == null) {
            cache.put(obj.name, "");
            obj.setValid(true, MediaImportObject.LOCAL_NAME_CONFLICT);
            obj.setSelected(true);
          }
        } else if (!obj.hasStoreConflict()) {
          cache.put(obj.name, "");
          obj.setSelected(true);
        }
      } else if (obj.isSelected()) {
        obj.setSelected(false);
      }
    }
    revalidate();
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

  /**
   * Sets the <CODE>selected</CODE> value of the given object.
   */
  public void select(MediaImportObject obj, boolean value) {
    // Objects with a store conflict can never change state here. Selecting an object calls
    // setValid(false, LOCAL_NAME_CONFLICT) on each same-named object not yet flagged, and
    // deselects any that were already flagged, so only one object of that name stays selected.
    // Deselecting flags the object itself when other objects share its name.
    if (obj.hasStoreConflict()) {
      return;
    }
    if (value) {
      MediaImportObject[] objs = getObjectsWithName(obj.name);

      for (MediaImportObject mio : objs) {
        if (mio != obj) {
          if (!mio.hasLocalNameConflict()) {
            mio.setValid(false, MediaImportObject.LOCAL_NAME_CONFLICT);
          } else {
            if (mio.isSelected()) {
              mio.setSelected(false);
            }
          }
        }
      }
      obj.setValid(true, MediaImportObject.LOCAL_NAME_CONFLICT);
    } else {
      if (getObjectsWithName(obj.name).length > 1) {
        obj.setValid(false, MediaImportObject.LOCAL_NAME_CONFLICT);
      }
    }
    if (obj.isSelected() != value) {
      obj.setSelected(value);
    }
  }

  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    if (columnIndex == IMPORT_BOX_COLUMN) {
      Boolean value = (Boolean) aValue;
      // A null value is ignored. After a change, revalidate refreshes the import list before the
      // repaint and the owner's status pane update.
      if (value == null) {
        return;
      }
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      select((MediaImportObject) getObjects()[rowIndex], value.booleanValue());
      revalidate();
      this._table.repaint();
      if (_owner != null) {
        _owner.updateStatusPane();
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
    } else if (columnIndex == NAME_COLUMN) {
      // Editability ends with every name edit, even when the new value is rejected.
      setRowEditable(-1);

      MediaImportObject obj = (MediaImportObject) getObjects()[rowIndex];
      if (obj == null) {
        return;
      }
      String val = (String) aValue;
      // Null or empty names leave the old name unchanged. The store conflict check runs before the
      // local check over all objects.
      if (val != null && val.length() > 0) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        obj.name = val;
        _wizard.checkForStoreNameConflicts((MediaImportObject[]) getObjects());
        MediaImportWizard.checkForNameConflicts((MediaImportObject[]) getObjects());
        this._table.repaint();
        if (_owner != null) {
          _owner.updateStatusPane();
          setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
      }
    }
  }

  /**
   * Cursor changes go only to the owner panel and are dropped when there is none.
   */
  private void setCursor(Cursor cursor) {
    if (_owner != null) {
      _owner.setCursor(cursor);
    }
  }
}
