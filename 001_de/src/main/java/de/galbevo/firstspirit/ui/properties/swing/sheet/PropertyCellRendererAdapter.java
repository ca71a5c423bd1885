package de.galbevo.firstspirit.ui.properties.swing.sheet;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.properties.PropertiesModel;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Adapter implementation that wraps a property visualizer into a {@link TableCellRenderer} interface such that the
 * property visualizer can be used as a cell renderer.
 * <p>
 * For this we just return the {@link JComponent} component of the current property editor, which gets drawn and used
 * as a renderer.
 */
public class PropertyCellRendererAdapter extends AbstractPropertyCellEditorAdapter implements TableCellRenderer {
  private static final long serialVersionUID = 1L;

  public PropertyCellRendererAdapter(SpecialistsBroker specialistsBroker, PropertyVisualizerFactory propertyVisualizerFactory) {
    super(specialistsBroker, propertyVisualizerFactory);
  }

  @Override
  public JComponent getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                  boolean hasFocus, int row, int column) {
    // The cast assumes the table model stores PropertiesModel.Node values in this column; any
    // other value type throws ClassCastException. hasFocus is not passed on, so focus does not
    // change how the cell is drawn.
    return setupComponent(table, (PropertiesModel.Node) value, isSelected, row, column);
  }

  @Override
  protected <V extends PropertiesModel.Node> JComponent getAdaptedComponent(PropertyCellVisualizer<? super V> editor,
                                                                            V property) {
    // Rendering uses the read-only visualizer component, not an editor component, so a renderer
    // never holds a live editing field.
    return editor.getCellVisualizerComponent();
  }
}
