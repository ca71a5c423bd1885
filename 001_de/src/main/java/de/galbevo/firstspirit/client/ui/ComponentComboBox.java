package de.galbevo.firstspirit.client.ui;

import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;

import java.util.Collection;
import java.util.TreeSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Combo box offering the names of the module components of a given type; as editable box it also takes
 * names typed in.
 */
public class ComponentComboBox extends JComboBox<String> {

  private static final long serialVersionUID = 1L;

  public ComponentComboBox(final ModuleManager moduleManager, final Class<?> componentType) {
    // An empty entry comes first, so that no component can be chosen.
    addItem("");
    // Without a module manager or its components, only the empty entry is offered.
    final Collection<ComponentDescriptor> components = moduleManager != null ? moduleManager.getComponents(componentType) : null;
    if (components != null) {
      // TreeSet sorts the names and drops duplicates.
      final TreeSet<String> names = new TreeSet<String>();
      for (final ComponentDescriptor component : components) {
        names.add(component.getName());
      }
      for (final String name : names) {
        addItem(name);
      }
    }
  }

  /**
   * @return the name chosen or typed in, or null
   */
  public String getSelectedComponent() {
    // When editable, the editor's text is read, since typed text may not be in the selection yet.
    // The result is trimmed.
    final Object selected = isEditable() ? getEditor().getItem() : getSelectedItem();
    return selected != null ? selected.toString().trim() : null;
  }

  public void setSelectedComponent(final String name) {
    // The cast assumes the DefaultComboBoxModel that JComboBox creates. An unknown name is added
    // so that it can be shown selected; null and empty names are only selected.
    if (name != null && !name.isEmpty() && ((DefaultComboBoxModel<String>) getModel()).getIndexOf(name) < 0) {
      addItem(name);
    }
    setSelectedItem(name);
  }
}
