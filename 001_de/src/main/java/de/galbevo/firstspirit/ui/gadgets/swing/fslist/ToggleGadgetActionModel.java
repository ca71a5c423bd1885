/*
 * Connects a toolbar toggle button to a gadget action and its descriptor in both directions.
 * setTool copies name, icon, tooltip, command and key stroke from the descriptor onto the button.
 * onSelection runs the action with an EDIT event and then stores the selection on both the button
 * and the descriptor. Descriptor property changes come back through propertyChange, which updates
 * the action's enabled flag and the button's state, icon or tooltip. setTool must run before
 * onSelection, which uses the button without a null check.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.client.common.WeakListeners;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarToggleButton;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ToggleGadgetActionModel
    implements ToolbarToggleButton.Model, PropertyChangeListener {
  private final GadgetAction _action;
  private ToolbarToggleButton  _button;
  private final FsListSwingGadget _gadget;

  public ToggleGadgetActionModel(final GadgetAction action, final FsListSwingGadget gadget) {
    _action = action;
    _gadget = gadget;
    // Registers this model on the descriptor, so its selected, enabled, icon and i18n changes
    // reach propertyChange.
    _action.getActionDescriptor().addPropertyChangeListener(WeakListeners.propertyChange(this, _action));
  }

  @Override
  public void setTool(final ToolbarToggleButton button) {
    _button = button;
    _button.setName(_action.getActionDescriptor().actionCommand());
    _button.setIcon(IconLibrary.getIcon(_action.getActionDescriptor().icon()));
    _button.setTooltip(_action.getToolTipText());
    _button.setCommand(_action.getActionDescriptor().actionCommand());
    _button.setKeyStroke(_action.getActionDescriptor().keystroke());
  }

  @Override
  public void onSelection(final boolean selected) {
    // The event's id carries the tree table's selected row index, which is -1 when no row is
    // selected; the command is EDIT and the modifiers are -1.
    final ActionEvent edit = new ActionEvent(_gadget.getGadgetUI().getTreeTable(), _gadget.getGadgetUI().getTreeTable().getSelectedRow(), "EDIT", System.currentTimeMillis(), -1);
    _action.getAction().actionPerformed(edit);
    // Selection sticks only on an editable gadget; on a read-only one the button and descriptor
    // fall back to unselected even though the action already ran.
    _button.setSelected(_gadget.isEditable() && selected);
    _action.getActionDescriptor().setSelected(_gadget.isEditable() && selected);
  }

  @Override public void propertyChange(final PropertyChangeEvent evt) {
    if("selected".equals(evt.getPropertyName())){
      // The new value must be a non-null Boolean, and a selection change also enables or disables
      // the action.
      final boolean newState = (Boolean) evt.getNewValue();
      if (_button != null) {
        EventDispatchThreadHelper.invokeLater(new Runnable() {
          @Override public void run() {
            _button.setSelected(newState);
          }
        });
      }
      if(_action!=null){
        _action.setEnabled(newState);
      }
    }
    if("enabled".equals(evt.getPropertyName())){
      final boolean newState = (Boolean) evt.getNewValue();
      if(_action!=null){
        _action.setEnabled(newState);
      }
      if (_button != null) {
        _button.setEnabled(newState);
      }
    }
    if("update-state".equals(evt.getPropertyName())){
      // The value is parsed through its string form, so null or any text other than true (in any
      // case) gives false.
      final boolean newState = Boolean.valueOf(String.valueOf(evt.getNewValue()));
      if(_action != null){
        _action.setEnabled(newState);
      }
    }
    if("icon".equals(evt.getPropertyName())){
      final String newIcon = (String) evt.getNewValue();
      if (_button != null) {
        EventDispatchThreadHelper.invokeLater(new Runnable() {
          @Override public void run() {
            _button.setIcon(IconLibrary.getIcon(newIcon));
          }
        });
      }
    }
    if("i18n-attributes".equals(evt.getPropertyName()) ){
      if (_action != null && _button != null) {
        _button.setTooltip(_action.getToolTipText());
      }
    }
  }

}
