/*
 * Backs a six-column Swing table of feature descriptors for one storage location and tracks which
 * row the user has selected. setStorageIdentifier loads the list on a worker thread through
 * GuiUtil.execute and shows a loading indicator on the table meanwhile. It then swaps the list in
 * and fires a data change on the event dispatch thread. The model listens to the table's
 * selection, so user clicks update the selected item. A UUID passed to setSelectedItem is kept and
 * re-applied after each successful load.
 */
package de.galbevo.firstspirit.admin.gui.schedule.feature;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.feature.FeatureMeta;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ManagerBroker;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.LoadingIndicator;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.feature.FeatureStorageIdentifier;
import de.galbevo.firstspirit.manager.FeatureManager;
import de.galbevo.firstspirit.ui.common.swing.FsTable;

import java.awt.Color;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Table Model for lists of {@link de.galbevo.firstspirit.access.feature.FeatureMeta}.
 * 
 */
public class FeatureMetaTableModel extends AbstractTableModel implements ListSelectionListener{
  private static final long serialVersionUID = 1L;  
  
  /**
   * The list is replaced as a whole and never changed in place; it starts empty, so the row count
   * is 0 before any load.
   */
  private List<FeatureMeta> _featureDescriptors;
  private final SpecialistsBroker _broker;
  private final FsTable _jTable;
  /**
   * The row last picked in the table, or null when nothing is selected.
   */
  private transient FeatureMeta _selectedItem;
  /**
   * Kept by UUID rather than by object because each load replaces every FeatureMeta instance, so
   * only the identifier can find the same feature again.
   */
  private UUID _selectionUUID;
  
  /**
   * Creates a new instance of this model with the given broker and table.
   */
  public FeatureMetaTableModel(SpecialistsBroker broker, FsTable jTable) {
    _broker = broker;
    _jTable = jTable;
    // From construction on, every selection change of this table reaches valueChanged.
    _jTable.getSelectionModel().addListSelectionListener(this);
    _featureDescriptors = Collections.emptyList();
  }
  
  @Override
  public int getRowCount() {
    return _featureDescriptors.size();
  }

  @Override
  public int getColumnCount() {
    // This count must match the cases in getValueAt, getColumnClass and getColumnName; any index
    // from 6 up falls to their defaults.
    return 6;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    final FeatureMeta descriptor = getFeatureDescriptor(rowIndex);
    switch (columnIndex) {
      case 0:
        return descriptor.getDisplayName();
      case 1:
        return descriptor.getProjectName();
      case 2:
        return descriptor.getRevisionId();
      case 3:
        return descriptor.isRelease();
      case 4:
        return descriptor.getSymbolicHostname();
      case 5:
        return descriptor.getUuid();
      default:
        return "***";
    }
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    switch (columnIndex) {
      case 0: return String.class;
      case 1: return String.class;
      case 2: return Long.class;
      case 3: return Boolean.class;
      case 4: return String.class;
      case 5: return UUID.class;
      default: return String.class;
    }
  }

  @Override
  public String getColumnName(int column) {
    // The localization agent is looked up from the broker on every call rather than cached.
    final LocalizationAgent localizationAgent = 
      _broker.requireSpecialist(LocalizationAgent.TYPE);
    
    switch (column) {
      case 0:
        return localizationAgent.getMessage("fs-resource.fs.admin.gui.schedule.FeatureTaskDialog_FeatureSet");
      case 1:
        return localizationAgent.getMessage("de.galbevo.firstspirit.admin_ProjectNameMsg");
      case 2:
        return localizationAgent.getMessage("fs-resource.fs.admin.gui.ChooseTagDialog_Revision");
      case 3:
        return localizationAgent.getMessage("fs-resource.fs.client.gui.applications.ElementTabConfiguration_Status_Released");
      case 4:
        return localizationAgent.getMessage("global_Server");
      case 5: 
        // This header is a fixed text and is not localized.
        return "UUID";
      default:
        return "***";
    }
  }
  
  private FeatureMeta getFeatureDescriptor(int rowIndex) {
    // Row indexes here are model indexes into the current list, not view indexes of a sorted
    // table.
    return _featureDescriptors.get(rowIndex);
  }
  
  public FeatureMeta getSelectedItem() {
    return _selectedItem;
  }
  
  @Override
  public void valueChanged(ListSelectionEvent e) {
    // Intermediate events sent while a selection is still being adjusted are ignored, and only the
    // final state is read.
    if (!e.getValueIsAdjusting()) {
      // The view row is converted to a model index so that a sorted table still maps to the right
      // list entry; -1 means no row is selected.
      int minSelectionIndex = _jTable.convertRowIndexToModel(_jTable.getSelectedRow());

      if (minSelectionIndex > -1) {
        _selectedItem = _featureDescriptors.get(minSelectionIndex);
      } else {
        _selectedItem = null;
      }
    }
  } 
  
  public void setSelectedItem(FeatureMeta descriptor) {
    _selectionUUID = descriptor.getUuid();
    setSelectedItem(_selectionUUID);
  }
  
  public void setSelectedItem(final UUID gid) {
    _selectionUUID = gid;
    // The row search is queued on the event dispatch thread, so it runs after any list swap queued
    // before it. If no UUID matches, the current selection is left unchanged.
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        for (int i = 0; i < _featureDescriptors.size(); i++) {
          if (getFeatureDescriptor(i).getUuid().equals(gid)) {
            _jTable.setRowSelectionInterval(i, i);
            return;
          }
        }
      }
    });
    _jTable.packColumns();
  }
  
  /**
   * Loads the feature descriptors of the current project from the given storage location
   * in the background; {@code null} clears the table.
   * 
   * @param storageIdentifier The storage location to list the features from. 
   */
  public void setStorageIdentifier(final FeatureStorageIdentifier storageIdentifier) throws IOException {
    // A null identifier clears the table at once on the calling thread, but the remembered
    // selection UUID is kept.
    if (storageIdentifier == null) {
      _featureDescriptors = Collections.emptyList();
      fireTableDataChanged();
    } else {
      GuiUtil.execute(new Runnable() {
        @Override
        public void run() {
          final LoadingIndicator comp = new LoadingIndicator(24, true);
          comp.setBackground(Color.WHITE);
          comp.setSize(24, 24);
          // The 24-pixel indicator is centred horizontally: a preferred width of 600 gives x = 300
          // - 12 = 288, placed 10 pixels from the top.
          comp.setLocation(_jTable.getPreferredSize().width / 2 - 12, 10);
          _jTable.add(comp);
          _jTable.repaint();
          final ProjectAgent projectAgent = _broker.requireSpecialist(ProjectAgent.TYPE);
          final long projectId = projectAgent.getId();
          final FeatureManager manager = _broker.requireSpecialist(ManagerBroker.TYPE).getManager(FeatureManager.class);
          try {
            // Runs on the worker thread started by GuiUtil.execute; the list is loaded here and
            // swapped in together with fireTableDataChanged on the event dispatch thread.
            final List<FeatureMeta> features = manager.listFeatures(projectId, storageIdentifier);
  
            EventDispatchThreadHelper.invokeLater(new Runnable() {
              @Override
              public void run() {
                _featureDescriptors = features;
                fireTableDataChanged();
                _jTable.packColumns();
              }
            });
            // The swap above is queued before this call queues its own row search, so the search
            // runs against the newly loaded list.
            if (_selectionUUID != null) {
              setSelectedItem(_selectionUUID);
            }
          } catch (IOException e) {
            Objects.rethrowException(e);
          } finally {
            // The indicator is removed whether the load succeeds or fails. This can happen before
            // the queued swap has run.
            _jTable.remove(comp);
            _jTable.repaint();
          }
        }
      });
    }
  }
}
