/*
 * Group node of the page-groups tree: keeps a display name and the broker used for localization,
 * and supplies the text, description and colour the renderer shows.
 */
package de.galbevo.firstspirit.ui.views.swing.sitestore.pagegroups;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.datatransfer.ui.clipboard.StoreTypeTreeColorProvider;
import de.galbevo.firstspirit.client.ui.ColorProviding;

import java.awt.Color;

import javax.swing.tree.TreeNode;

public class PageGroupTreeNode extends DefaultModifiableTreeNode implements ColorProviding {

  private final SpecialistsBroker _broker;
  private String _text;

  PageGroupTreeNode(final TreeNode parent, final String name, final SpecialistsBroker broker) {
    super(parent);
    _broker = broker;
    _text = name;
  }

  public String getText() {
    return _text;
  }

  public String getDescription() {
    // Builds a localized message whose only argument is the current child count, e.g. three
    // children give "3"; the count is read on each call, so it follows adds and removes.
    return _broker.requireSpecialist(LocalizationAgent.TYPE)
        .getMessage("fs-resource.gui.ui.views.PageGroups_description", new String[]{Integer.toString(getChildCount())});
  }

  @Override
  public Color getColor() {
    return StoreTypeTreeColorProvider.INSTANCE.getColor(Store.Type.GLOBALSTORE);
  }
}
