package de.galbevo.firstspirit.ui.properties.swing.sheet;

import de.galbevo.firstspirit.ui.common.ActionCallback;
import de.galbevo.firstspirit.ui.properties.PropertiesModel;
import de.galbevo.firstspirit.ui.properties.SwingDialogView;
import de.galbevo.firstspirit.ui.properties.swing.PropertyDialogEditor;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A property editor/visualizer for a {@code Dialog} property: the cell shows the value's display
 * text; the value is edited in the popout dialog holding the property's {@link SwingDialogView}.
 */
public class DialogPropertyCellEditor implements PropertyCellEditor<PropertiesModel.Dialog>, PropertyDialogEditor {

  private ActionCallback _callback = new ActionCallback.Adapter();
  private PropertiesModel.Dialog _property;
  private SwingDialogView _view;
  private Object _value;

  @Override
  public void load(final PropertiesModel.Dialog property) {
    _property = property;
    // Dropped so that getView asks the newly loaded property for its view.
    _view = null;
    _value = property.getValue();
  }

  @Override
  public void store(final PropertiesModel.Dialog property) {
    property.setValue(_value);
  }

  @Override
  public void setActionCallback(final ActionCallback callback) {
    _callback = callback == null ? new ActionCallback.Adapter() : callback;
  }

  @Override
  public JComponent getCellEditorComponent() {
    // There is no in-cell editing; the value changes only through the dialog.
    return getCellVisualizerComponent();
  }

  @Override
  public void stopEditing() {
    // the value is only changed in the dialog
    _callback.onCancel();
  }

  @Override
  public JComponent getCellVisualizerComponent() {
    return new JLabel(_property != null ? _property.getDisplayText(_value) : "");
  }

  private SwingDialogView getView() {
    if (_view == null) {
      // Fetched once per load, so load must have been called before.
      _view = _property.getView(SwingDialogView.class);
    }
    return _view;
  }

  @Override
  public JComponent getDialogEditorComponent() {
    final SwingDialogView view = getView();
    // Each opening shows the cell's current value, so edits in a dialog closed without commit are
    // not kept.
    view.setValue(_value);
    return view.getWidget();
  }

  @Override
  public Icon getDialogEditorIcon() {
    return _property != null ? getView().getSmallIcon() : null;
  }

  @Override
  public void onDialogEditorCommit() {
    // The cell value changes only here; store then hands it to the property.
    _value = getView().getValue();
    _callback.onCommit();
  }
}
