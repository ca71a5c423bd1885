/*
 * Shows an entity, and everything reachable from its attribute values, as a tree in a dialog.
 * setRoot installs a tree model with three rules: an entity's children are wrapper nodes for its
 * attributes, sorted by name; an attribute's children are those of its value; a list's children
 * are its elements. Every other value is a leaf. Each wrapper carries its child index, so
 * getIndexOfChild can answer without searching. A single reused label renders the nodes, showing
 * type names for entities and name=value text for attributes.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.query;

import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.store.gui.view.AbstractTreeModel;
import de.galbevo.or.schema.Entity;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

public class EntityTreeDialog extends SelfDisposingDialog {

  // Fields =====================================================================================================================

  private final JTree _tree;

  // Constructors ===============================================================================================================

  public EntityTreeDialog(final Window owner, SpecialistsBroker specialistsBroker) {
    super(owner, true);

    final LocalizationAgent localizationAgent = specialistsBroker.requireSpecialist(LocalizationAgent.TYPE);

    setTitle(localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.contentstore.detailView"));

    // The tree shows JTree's default sample model until setRoot is called.
    _tree = new JTree();
    _tree.setCellRenderer(new EntityTreeCellRenderer());
    final JScrollPane treePane = new JScrollPane(_tree);

    setContentPane(treePane);
    setSize(800, 500);
    // Closing only hides the dialog.
    setDefaultCloseOperation(HIDE_ON_CLOSE);
    GuiUtil.centerWindow(this, owner);
  }

  // Methods ====================================================================================================================

  public void setRoot(Entity root) {
    // Each call installs a new model, replacing the tree's earlier content.
    ListTreeModel model = new ListTreeModel(root);
    _tree.setModel(model);
  }

  // Inner Classes ==============================================================================================================

  /**
   * A light-weight tree cell renderer.
   */
  private static class EntityTreeCellRenderer implements TreeCellRenderer {
    /**
     * One label is reused for every node, so each call resets its text, colors and opacity.
     */
    private final JLabel _label;

    private EntityTreeCellRenderer() {
      _label = new JLabel();
    }

    @Override
    public Component getTreeCellRendererComponent(
        final JTree tree,
        final Object value,
        final boolean selected,
        final boolean expanded,
        final boolean leaf,
        final int row,
        final boolean hasFocus) {
      _label.setBackground(Color.lightGray);

      // Entities show their type name; all other nodes, including attribute wrappers, show
      // toString, for example title="Hi".
      if (value instanceof Entity) {
        _label.setText((((Entity) value).getEntityType().getName()));
      } else {
        _label.setText(value.toString());
      }

      _label.setForeground(Color.black);
      // The label is opaque only when selected, so the light gray background marks just the
      // selection.
      _label.setOpaque(selected);

      return _label;
    }
  }

  /**
   * A tree model that visualizes an entity tree.
   */
  private static class ListTreeModel extends AbstractTreeModel {

    private final Entity _root;

    /**
     * Constructs a new instance.
     *
     * @param root the root entity.
     */
    ListTreeModel(final Entity root) {
      super();
      _root = root;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getRoot() {
      return _root;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getChild(final Object parent, final int index) {
      if (parent instanceof List) {
        return ((List) parent).get(index);
      } else if (parent instanceof Entity) {
        final Entity po = (Entity) parent;
        // Attribute names are copied and sorted on each call, so child index i is the i-th name in
        // alphabetical order; names {title, id} put id at 0 and title at 1.
        final List<String> names = new ArrayList<String>(po.getEntityType().getAttributeNames());
        Collections.sort(names);
        // Attribute here is the nested wrapper class of this file, not the schema Attribute.
        return new Attribute(po, names.get(index), index);
      } else if (parent instanceof Attribute) {
        // An attribute node has the children of its value, so a list-valued attribute expands into
        // its elements.
        return getChild(((Attribute) parent).getValue(), index);
      }

      // Any other parent yields a placeholder text node.
      return "NULL";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getChildCount(final Object parent) {
      if (parent instanceof List) {
        return ((List) parent).size();
      } else if (parent instanceof Entity) {
        return ((Entity) parent).getAttributeNames().size();
      } else if (parent instanceof Attribute) {
        // Attribute wrappers report their value's child count, matching getChild.
        return getChildCount(((Attribute) parent).getValue());
      }

      return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIndexOfChild(final Object parent, final Object child) {
      if (parent instanceof List) {
        return ((List) parent).indexOf(child);
      } else if (child instanceof Attribute) {
        return ((Attribute) child).getIndex();
      } else if (parent instanceof Attribute) {
        return getIndexOfChild(((Attribute) parent).getValue(), child);
      }

      return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLeaf(final Object node) {
      // Entities and lists are never leaves, even when empty; an attribute is a leaf exactly when
      // its value is.
      if (node instanceof Entity || node instanceof List) {
        return false;
      } else if (node instanceof Attribute) {
        return isLeaf(((Attribute) node).getValue());
      } else {
        return true;
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsNode(final Object node) {
      return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getParent(final Object node) {
      return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isVisible() {
      return true;
    }
  }

  /**
   * Lightweight node for one named attribute of an entity; the value is read from the entity on
   * each request rather than stored.
   */
  private static final class Attribute {

    private final Entity _entity;
    private final String _name;
    private final int _index;

    /**
     * Constructs a new instance.
     *
     * @param entity    the entity, which holds this attribute.
     * @param attribute the attribute, which is represented by this object
     */
    Attribute(final Entity entity, final String attribute, final int index) {
      _entity = entity;
      _name = attribute;
      _index = index;
    }

    /**
     * Returns the attribute's index in the entity attribute list.
     *
     * @return the index.
     */
    public int getIndex() {
      return _index;
    }

    /**
     * Returns a string representation of the attribute.
     *
     * @return a string representation.
     */
    @Override
    public String toString() {
      return _name + '=' + valueToString();
    }

    /**
     * Returns the attribute's value.
     *
     * @return the value.
     */
    public Object getValue() {
      return _entity.getValue(_name);
    }

    /**
     * Returns a string representation of the value.
     *
     * @return a string representation.
     */
    public Object valueToString() {
      // Strings are quoted, entities become their type name and lists become their size in
      // brackets, such as [3]; other values, null included, are returned as they are.
      final Object o = getValue();

      if (o instanceof String) {
        return "\"" + o + '"';
      } else if (o instanceof Entity) {
        return ((Entity) o).getEntityType().getName();
      }
      if (o instanceof List) {
        return "[" + ((List) o).size() + ']';
      }

      return o;
    }
  }

}
