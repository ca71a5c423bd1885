/*
 * Lets the user pick one entity type from a list inside a confirm/cancel dialog. open builds the
 * list panel and hands it to the dialog. Selecting an entry stores it and enables apply, and a
 * double click applies directly. When a current entity type is passed in, a red localized warning
 * appears above the list. Callers then read isConfirmed and getTable; both need open to have been
 * called first, because the dialog is created there.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.query;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.common.swing.ConfirmCancelDialog;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.or.schema.EntityType;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.JXList;

public class SelectResultTableDialog {

  // Fields =====================================================================================================================

  private final JComponent _reference;
  private final SpecialistsBroker _broker;
  private final LocalizationAgent _localizationAgent;

  private ConfirmCancelDialog _dialog;
  /**
   * Last selected entity type. It is kept even when the dialog is cancelled, so it is meaningful
   * only together with isConfirmed.
   */
  private EntityType _table;

  private JXList _entityTypes;

  // Constructors ===============================================================================================================

  public SelectResultTableDialog(JComponent reference, SpecialistsBroker broker) {
    _reference = reference;
    _broker = broker;
    _localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
  }

  // Methods ====================================================================================================================

  public void open(final Collection<? extends EntityType> tables, EntityType entityType) {
    _dialog = new ConfirmCancelDialog(_reference, _broker);
    // Apply stays disabled until an entity type is selected.
    _dialog.setApplyEnabled(false);

    String title = _localizationAgent.getMessage("fs-resource.gui.ui.views.Query_selectResultTable");
    _dialog.open(title, createPanel(tables, entityType));
  }

  private JPanel createPanel(final Collection<? extends EntityType> tables, EntityType entityType) {
    final JPanel panel = GridBag.panel(_broker);

    // The entityType argument is only tested for null; it is not preselected in the list.
    if (entityType != null) {
      // The message's newlines are turned into HTML line breaks because the label text is HTML.
      final JLabel warningLabel = new JLabel("<html><b>" +
          _localizationAgent.getMessage("global_Attention") +
          ":</b> " +
          _localizationAgent.getMessage("fs-resource.gui.ui.views.Query_resetDefinitionWarning").replaceAll("\n", "<br>") +
          "</html>");
      warningLabel.setForeground(Color.red);
      warningLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
      panel.add(warningLabel, GridBag.forRemainingCells().getConstraints());
    }


    final EntityTypeModel entityTypeModel = new EntityTypeModel(tables);
    _entityTypes = new JXList(entityTypeModel);
    _entityTypes.setCellRenderer(new EntityTypeRenderer());
    _entityTypes.addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        onEntityTypeChanged();
      }
    });
    _entityTypes.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
          // A double click confirms through the dialog's apply method.
          _dialog.apply();
        }
      }
    });
    panel.add(new WheelingScrollPane(_entityTypes), GridBag.forExpansionCell().getConstraints());

    return panel;
  }

  private void onEntityTypeChanged() {
    // A null selection, for example after the selection is cleared, disables apply again.
    _table = (EntityType) _entityTypes.getSelectedValue();
    _dialog.setApplyEnabled(_table != null);
  }

  public boolean isConfirmed() {
    return _dialog.isConfirmed();
  }

  public EntityType getTable() {
    return _table;
  }

  // Inner Classes ==============================================================================================================

  private static class EntityTypeModel extends AbstractListModel {

    private static final long serialVersionUID = 1L;

    private ArrayList<EntityType> _tables;

    public EntityTypeModel(final Collection<? extends EntityType> tables) {
      // Copies the collection, so later changes to the caller's collection do not alter the list.
      _tables = new ArrayList<EntityType>(tables);
    }

    @Override
    public int getSize() {
      return _tables.size();
    }

    @Override
    public EntityType getElementAt(int index) {
      return _tables.get(index);
    }
  }

  private class EntityTypeRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      if (value instanceof EntityType) {
        // Shows the entity type's name in place of its toString text; the default renderer then
        // handles colors and selection.
        value = ((EntityType) value).getName();
      }

      return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
  }

}
