/*
 * Renders content entry tree nodes by configuring this label component itself and returning it.
 * Each node gets an icon, a text and an enabled state. An EntitiesTreeNode supplies its own icon;
 * a node the optional callback marks as an entry root gets the element icon with an overlay; any
 * other node gets the plain element icon. Store, project properties and root folder elements are
 * labelled with a localized type name, and all other elements with the node's own name. The text
 * label is enabled when the render parameters report a change or when the enabled callback accepts
 * the node.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool;

import de.galbevo.common.function.UnaryFunction;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.globalstore.ProjectProperties;
import de.galbevo.firstspirit.access.store.templatestore.RootFolder;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.gui.navigation.ppool.transport.EntitiesTreeNode;
import de.galbevo.firstspirit.client.gui.tree.renderer.AccessTreeCellRenderer;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.store.gui.CMSTreeCellLabel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.tree.TreeCellRenderer;

public class ContentEntryTreeRenderer extends CMSTreeCellLabel implements TreeCellRenderer {
  /**
   * The line border and the empty border both take one pixel on each side, so the label keeps its
   * size when focus moves between rows.
   */
  private static final Border FOCUS_BORDER = BorderFactory.createLineBorder(Color.gray, 1);
  private static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(1, 1, 1, 1);

  private final Host _host;
  private final UnaryFunction<Boolean, ContentEntryTreeNode> _nodeEnabledCallback;
  /**
   * Stays null with the two-argument constructor; then no node counts as an entry root and no
   * overlay is drawn.
   */
  private UnaryFunction<Boolean, ContentEntryTreeNode> _isEntryRootCallback = null;

  public ContentEntryTreeRenderer(Host host, UnaryFunction<Boolean, ContentEntryTreeNode> nodeEnabledCallback) {
    _host = host;
    _nodeEnabledCallback = nodeEnabledCallback;
  }

  public ContentEntryTreeRenderer(Host host, UnaryFunction<Boolean, ContentEntryTreeNode> nodeEnabledCallback, UnaryFunction<Boolean, ContentEntryTreeNode> isEntryRootCallback) {
    _host = host;
    _nodeEnabledCallback = nodeEnabledCallback;
    _isEntryRootCallback = isEntryRootCallback;
  }

  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    // Only content entry nodes update the icon and text; any other value gets this component back
    // as it stands.
    if (value instanceof ContentEntryTreeNode) {
      final ContentEntryTreeNode node = (ContentEntryTreeNode)value;
      final IDProvider element = node.getElement();
      boolean isEntryRoot = false;
      if (_isEntryRootCallback != null) {
        isEntryRoot = _isEntryRootCallback.invoke(node);
      }

      // This check comes before the entry-root check, so an entities node keeps its own icon even
      // when the callback marks it as an entry root.
      if (value instanceof EntitiesTreeNode) {
        setIcon(((EntitiesTreeNode)value).getIcon());
      }
      else if (isEntryRoot) {
        setIcon(IconLibrary.getCachedOverlay(StoreElementIcons.getIcon(element), IconLibrary.getIcon("feature/overlay_in_feature_red")));
      }
      else {
        setIcon(StoreElementIcons.getIcon(element));
      }

      decorateLabel(node, selected, hasFocus);
    }
    return this;
  }

  private void decorateLabel(final ContentEntryTreeNode node, final boolean selected, final boolean hasFocus) {
    IDProvider element = node.getElement();
    // These three element kinds are labelled with a text looked up in the host's resource bundle,
    // using the resource key from the features of the element's class rather than the node's name.
    if ((element instanceof Store) || (element instanceof ProjectProperties) || (element instanceof RootFolder)) {
      setText(_host.getResourceBundle().getString(StoreElements.getFeatures(element.getClass()).getResourceKey()));
    }
    else {
      setText(node.getName(_host));
    }

    CMSTreeCellLabel.NodeLabel label = getTextLabel();
    AccessTreeCellRenderer.TreeCellRenderParameter renderParams = getRenderParams(element, selected);
    // The string built from the render parameters becomes the component name of the text label.
    label.setName(renderParams.construct());
    // enable node for changed templates
    label.setEnabled(renderParams.isChanged() || _nodeEnabledCallback.invoke(node));
    label.setBorder(hasFocus ? FOCUS_BORDER : EMPTY_BORDER);
  }

  /**
   * Subclasses can override this to add parameters. The base version sets only the store type, and
   * only for a selected, non-null element; unselected rows get default parameters.
   */
  protected AccessTreeCellRenderer.TreeCellRenderParameter getRenderParams(IDProvider element, boolean selected) {
    final AccessTreeCellRenderer.TreeCellRenderParameter renderParams = new AccessTreeCellRenderer.TreeCellRenderParameter();
    if (selected && element != null) {
      renderParams.setStoreType(element.getStore().getType());
    }
    return renderParams;
  }

}
