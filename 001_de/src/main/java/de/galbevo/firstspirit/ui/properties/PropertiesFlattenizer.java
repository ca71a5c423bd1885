/*
 * Flattens a tree of property nodes into a list of sections whose children are plain, non-section
 * nodes, plus a list of nodes found outside any section. Visiting a Section runs a fresh
 * flattenizer over its children, wraps the plain nodes it finds in a VirtualSection under the
 * section's label, and appends the deeper sections after it. A Toggle with children becomes a
 * ToggleSection whose first child is a wrapper switch, and is then flattened like any section.
 * Results build up in the two public lists across calls and are never cleared.
 */
package de.galbevo.firstspirit.ui.properties;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.ui.properties.PropertiesModel.Node;
import de.galbevo.firstspirit.ui.properties.PropertiesModel.Section;
import de.galbevo.firstspirit.ui.properties.PropertiesModel.Toggle;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * A Reducer that flattens sections, toggles and other section-like nodes and combines them into a flat list
 * of sections and simple properties.
 */
public class PropertiesFlattenizer extends PropertiesNodeVisitor.Reducer {

  /**
   * Flattened sections in visit order; a parent's VirtualSection always comes before the sections
   * nested in it.
   */
  public ArrayList<Section> sections;

  /**
   * Nodes met directly by this instance. At the top level these lie outside every section; in a
   * nested collector they are one section's own plain children.
   */
  public ArrayList<Node> simpleNodes;

  private final LocalizationAgent _localizationAgent;

  public PropertiesFlattenizer(LocalizationAgent localizationAgent) {
    _localizationAgent = localizationAgent;
    sections = new ArrayList<Section>();
    simpleNodes = new ArrayList<Node>();
  }

  public void flatten(List<? extends Node> nodes) {
    for (Node node : nodes) {
      node.visit(this);
    }
  }

  @Override
  public void visit(final Section section) {

    // A separate collector keeps the section's children out of this instance's simpleNodes.
    PropertiesFlattenizer nodeCollector = new PropertiesFlattenizer(_localizationAgent);
    nodeCollector.flatten(section.getChildren());

    // A section with no plain children of its own yields no VirtualSection, but its nested
    // sections still appear. The label must be non-null only in this case, or requireNonNull
    // throws.
    if (!nodeCollector.simpleNodes.isEmpty()) {
      final String label = Objects.requireNonNull(section.getLabel());
      sections.add(new VirtualSection(label, nodeCollector.simpleNodes));
    }

    for(Section s : nodeCollector.sections) {
      sections.add(s);
    }
  }

  @Override
  public void visit(final Toggle toggle) {
    final List<? extends Node> children = toggle.getChildren();
    // A toggle without children counts as an ordinary plain node.
    if (children == null || children.isEmpty()) {
      visitNode(toggle);
    } else {
      // The argument's static type is ToggleSection, so this resolves to visit(Section). For a
      // toggle labelled A with children x and y, the result is a VirtualSection "A" holding the
      // wrapper switch, then x and y.
      visit(new ToggleSection(toggle, children, _localizationAgent));
    }
  }

  protected void visitNode(Node node) {
    simpleNodes.add(node);
  }

  /**
   * Presents a toggle that has children as a SHEET section labelled with the toggle's own label,
   * with editability delegated to the wrapper.
   */
  private static class ToggleSection implements Section {

    private List<? extends Node> _children;
    private final ToggleWrapper _toggle;

    public ToggleSection(final Toggle toggle, final List<? extends Node> children,
                         LocalizationAgent localizationAgent) {
      // This localized text becomes the label of the switch row, since the toggle's own label
      // moves to the section.
      final String label = localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesEditor_activate");
      _children = children;
      _toggle = new ToggleWrapper(label, toggle);
    }

    @Override
    public Style getPreferredStyle() {
      return Style.SHEET;
    }

    @Override
    public List<? extends Node> getChildren() {
      // Builds a new list on each call, with the wrapper first so the switch appears above the
      // nodes it controls.
      final LinkedList<Node> nodes = new LinkedList<Node>();
      nodes.add(_toggle);
      nodes.addAll(_children);
      return nodes;
    }

    @Override
    public void visit(PropertiesNodeVisitor visitor) {
      visitor.visit(this);
    }

    @Override
    public String getLabel() {
      return _toggle.getSectionLabel();
    }

    @Override
    public boolean isEditable() {
      return _toggle.isEditable();
    }

    @Override
    public void setEditable(boolean editable) {
      _toggle.setEditable(editable);
    }
  }

  /**
   * Stands in for the original toggle as a plain switch. Changing its selection or editability
   * passes the change to the original and updates the editability of the original's children.
   */
  private static class ToggleWrapper implements Toggle {
    private final Toggle _toggle;
    private final String _label;

    public ToggleWrapper(String label, Toggle toggle) {
      _label = label;
      _toggle = toggle;
    }

    @Override
    public void visit(PropertiesNodeVisitor visitor) {
      visitor.visit(this);
    }

    @Override
    public String getLabel() {
      return _label;
    }

    public String getSectionLabel() {
      return _toggle.getLabel();
    }

    @Override
    public boolean isEditable() {
      return _toggle.isEditable();
    }

    @Override
    public void setEditable(boolean editable) {
      _toggle.setEditable(editable);
      updateEditabilityOfChildren();
    }

    private void updateEditabilityOfChildren() {
      final List<? extends Node> children = _toggle.getChildren();
      if (children != null) {
        // Children stay editable only while the toggle is both editable and selected. For example,
        // editable but unselected disables them all.
        final boolean editable = isEditable() && isSelected();
        for (Node child : children) {
          child.setEditable(editable);
        }
      }
    }

    /**
     * Returning null makes the flattenizer treat the wrapper as a plain node. Returning the
     * children would wrap it in another ToggleSection and recurse without end.
     */
    @Override
    public List<? extends Node> getChildren() {
      // do not return children
      return null;
    }

    @Override
    public boolean isSelected() {
      return _toggle.isSelected();
    }

    @Override
    public void setSelected(boolean selected) {
      _toggle.setSelected(selected);
      updateEditabilityOfChildren();
    }
  }
}
