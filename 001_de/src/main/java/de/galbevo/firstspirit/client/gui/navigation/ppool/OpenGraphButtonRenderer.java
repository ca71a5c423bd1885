/*
 * Shows a button in table rows that opens a graph for the row's element through the supplied
 * handler. The renderer returns a blank panel when a row has no element, or when the row is
 * neither hovered nor visible. A row is visible when alwaysVisible is set or it is the highlight
 * row. A hovered row gets the active icon. The editor caches the element with a sticky lookup and
 * returns the same button. The button's action reads that cached element, calls the handler and
 * stops editing.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool;

import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;

public class OpenGraphButtonRenderer extends ElementRenderer {
  private JButton _showBtn;
  private JPanel _empty;

  // DEPENDENCIES
  private LocalizationAgent _localizationAgent;

  // CONTEXT
  private final boolean _alwaysVisible;
  private final UnaryProcedure<IDProvider> _openGraphHandler;

  public OpenGraphButtonRenderer(SpecialistsBroker broker, UnaryProcedure<IDProvider> openGraphHandler) {
    // Short form: the button is always visible and elements come from casting cell values.
    this(broker, true, null, openGraphHandler);
  }

  public OpenGraphButtonRenderer(SpecialistsBroker broker, boolean alwaysVisible, UnaryFunction<IDProvider, Object> elementProvider, UnaryProcedure<IDProvider> openGraphHandler) {
    super(elementProvider);
    _alwaysVisible = alwaysVisible;
    _openGraphHandler = openGraphHandler;

    _empty = new JPanel();
    // The specialist is fetched at construction, but is used only to set the button tooltip when
    // the button is created.
    _localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    final IDProvider element = getElement(value, false);
    if (element == null) {
      return _empty;
    }

    final boolean isHovered = getHoverRow() == row;
    // Example: with alwaysVisible false, highlight row 3 and hover row 5, row 3 shows the plain
    // icon, row 5 the active icon, and every other row the blank panel.
    final boolean visible = _alwaysVisible || getHighligtRow() == row;
    if (!isHovered && !visible) {
      return _empty;
    }

    // The button is created lazily and always with the action listener, since the editor reuses it.
    if (_showBtn == null) {
      initEditBtn();
    }

    if (isHovered) {
      _showBtn.setIcon(IconLibrary.open_feature_graph_active);
    } else {
      _showBtn.setIcon(IconLibrary.open_feature_graph);
    }
    return _showBtn;
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
    final IDProvider element = getElement(value, true);
    if (element == null) {
      return null;
    }

    // The editor may run before any render has created the button, so it is created here as well.
    if (_showBtn == null) {
      initEditBtn();
    }
    return _showBtn;
  }

  private void initEditBtn() {
    _showBtn = new JButton(IconLibrary.open_feature_graph);
    _showBtn.setContentAreaFilled(false);
    _showBtn.setFocusPainted(false);
    _showBtn.setToolTipText(_localizationAgent.getMessage("fs-resource.fs.client.feature.FeatureEntriesComponent.ShowRefGraph"));
    _showBtn.addActionListener(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Uses the element cached by the editor's sticky lookup, not the value last rendered.
        final IDProvider element = getElement();
        if (element != null) {
          _openGraphHandler.invoke(element);
        }
        // Editing stops whether or not the handler ran, which clears the cached element.
        stopCellEditing();
      }
    });
  }

  @Override
  public Object getCellEditorValue() {
    return null;
  }
}
