/*
 * A SHEET-style section holding a given list of nodes under a label. Editability starts false and
 * is only changed through setEditable, which also sets it on every child.
 */
package de.galbevo.firstspirit.ui.properties;

import de.galbevo.firstspirit.ui.properties.PropertiesModel.Node;
import de.galbevo.firstspirit.ui.properties.PropertiesModel.Section;

import java.util.List;

/**
 * A wrapper of a list of properties that need to be put into a section.
 */
public class VirtualSection implements Section {

  /**
   * The list passed in is kept as it is, so later changes to it show through getChildren.
   */
  private final List<? extends Node> _nodes;
  private String _label;
  private boolean _editable;

  public VirtualSection(final String label, final List<? extends Node> nodes) {
    _label = label;
    _nodes = nodes;
  }

  @Override
  public void visit(PropertiesNodeVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public String getLabel() {
    return _label;
  }

  @Override
  public boolean isEditable() {
    return _editable;
  }

  @Override
  public void setEditable(final boolean editable) {
    // Only this flag is stored here; each child's state is set separately by the loop below.
    _editable = editable;

    // propagate editable property to child nodes
    for (Node node : _nodes) {
      node.setEditable(editable);
    }
  }

  @Override
  public Style getPreferredStyle() {
    return Style.SHEET;
  }

  @Override
  public List<? extends Node> getChildren() {
    return _nodes;
  }
}
