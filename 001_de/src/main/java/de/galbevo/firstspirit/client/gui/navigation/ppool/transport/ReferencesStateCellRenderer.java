/*
 * Table cell renderer that shows a warning icon when the FeatureCreationModel reports missing
 * references for a row's element. One JButton is reused for every cell; each render call sets its
 * icon and tooltip through updateState and returns it. A constructor flag decides whether cell
 * values are IDProvider elements or FeatureEntryTreeNode instances.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.transport;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.feature.FeatureCreationModel;
import de.galbevo.firstspirit.feature.FeatureModel;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders the current reference state of a TransportElement
 */
public class ReferencesStateCellRenderer implements TableCellRenderer {

  private final FeatureCreationModel _model;

  /**
   * Shared across all cells, so each render must set or clear its icon, or the previous cell's
   * state remains.
   */
  private final JButton _btn;

  private final LocalizationAgent _localizationAgent;

  /**
   * False when the two-argument constructor is used, so values are then treated as IDProvider
   * elements.
   */
  private boolean _valueIsTreeNode;

  public ReferencesStateCellRenderer(SpecialistsBroker broker, FeatureCreationModel model) {
    _localizationAgent = broker.requireSpecialist( LocalizationAgent.TYPE );
    _model = model;
    // Starts without icon, and the unfilled, unfocused button paints little more than the icon.
    _btn = new JButton( (Icon) null );
    _btn.setContentAreaFilled( false );
    _btn.setFocusPainted( false );
  }

  public ReferencesStateCellRenderer(SpecialistsBroker broker, FeatureCreationModel referencesModel, boolean valueIsTreeNode) {
    this( broker, referencesModel );
    _valueIsTreeNode = valueIsTreeNode;
  }

  @Override
  public Component getTableCellRendererComponent( JTable table, Object value, boolean selected, boolean hasFocus, int row, int column ) {
    if (_valueIsTreeNode) {
      final FeatureEntryTreeNode treeNode = (FeatureEntryTreeNode) value;
      // Nodes outside the FEATURE_ENTRY and FEATURE_ENTRY_CHILD states query the model with false
      // as last argument; nodes in those states use true.
      if (treeNode.getState()!=FeatureEntryTreeNode.State.FEATURE_ENTRY
          && treeNode.getState()!=FeatureEntryTreeNode.State.FEATURE_ENTRY_CHILD) {
        if (treeNode instanceof ContentEntryEntityTreeNode) {
          final ContentEntryEntityTreeNode contentEntryEntityTreeNode = (ContentEntryEntityTreeNode) treeNode;
          updateState( _model.hasMissingReferences(contentEntryEntityTreeNode.getElement(), contentEntryEntityTreeNode.getEntityGids(), false) );
        } else {
          // Non-content nodes outside the feature entry states are always shown without icon or
          // tooltip.
          updateState( null );
        }
      } else {
        if (treeNode instanceof ContentEntryEntityTreeNode) {
          final ContentEntryEntityTreeNode contentEntryEntityTreeNode = (ContentEntryEntityTreeNode) treeNode;
          updateState( _model.hasMissingReferences(contentEntryEntityTreeNode.getElement(), contentEntryEntityTreeNode.getEntityGids(), true) );
        } else {
          final IDProvider idProvider = treeNode.getElement();
          // When the node has no element, updateState is not called and the button is returned as
          // the previously rendered cell left it.
          if (idProvider!=null) {
            updateState( _model.hasMissingReferences(idProvider, true) );
          }
        }
      }
    } else {
      // Without the tree-node flag, the value is cast directly; any other value type raises a
      // ClassCastException here.
      IDProvider element = (IDProvider) value;
      updateState( _model.hasMissingReferences( element, true ) );
    }
    return _btn;
  }

  /**
   * Null clears icon and tooltip, ESSENTIAL shows a red mark and OPTIONAL a yellow one, each with
   * its localized tooltip. Any other value falls through the switch and leaves the button
   * unchanged.
   */
  private void updateState( FeatureModel.FeatureReferencesType referencesType ) {
    if (referencesType == null) {
      _btn.setIcon( null );
      _btn.setToolTipText( null );
    } else {
      switch (referencesType) {
        case ESSENTIAL:
          _btn.setIcon( IconLibrary.getIcon( "feature/exclamation_mark_red" ) );
          _btn.setToolTipText( _localizationAgent.getMessage( "fs-resource.fs.client.gui.navigation.ppool.transport.ReferencesStateCellRenderer.MissingEssentialTooltip" ) );
          break;
        case OPTIONAL:
          _btn.setIcon( IconLibrary.getIcon( "feature/exclamation_mark_yellow" ) );
          _btn.setToolTipText( _localizationAgent.getMessage( "fs-resource.fs.client.gui.navigation.ppool.transport.ReferencesStateCellRenderer.MissingOptionalTooltip" ) );
          break;
      }
    }
  }

}
