/*
 * Draws the nodes of the message board tree. A node holding a MessageBoard is shown with a folder
 * icon and a localized label, and a node holding a Message gets a message icon and the message
 * title. The constructor picks both icons once from the store type, so all cells of one tree share
 * the same pair. Any other node keeps the default text and icon set by the superclass call.
 */
package de.galbevo.firstspirit.ui.views.swing;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.MessageBoardAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renderer fuer den Board-Tree.
 */
class MessageBoardRenderer extends DefaultTreeCellRenderer {

  /**
   * Used on every paint to fetch the localization specialist for the board label.
   */
  private final SpecialistsBroker _broker;
  private final Icon _folderIcon;
  private final Icon _messageIcon;

  public MessageBoardRenderer(SpecialistsBroker broker, Store.Type storeType) {
    _broker = broker;
    _folderIcon = getFolderIcon(storeType);
    _messageIcon = getMessageIcon(storeType);
  }

  @Override
  public Component getTreeCellRendererComponent(JTree tree,
                                                Object value,
                                                boolean sel,
                                                boolean expanded,
                                                boolean leaf,
                                                int row,
                                                boolean hasFocus) {
    // The superclass sets the default text (the value's toString), the selection colours and the
    // leaf or folder icon first; the branches below only override icon and text.
    super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    if (value instanceof DefaultMutableTreeNode) {
      final Object userObject = ((DefaultMutableTreeNode) value).getUserObject();
      if (userObject instanceof MessageBoardAgent.MessageBoard) {
        setIcon(_folderIcon);
        // The board label is looked up again on each render rather than cached, so it follows
        // whatever the localization agent returns at paint time.
        setText(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("de.galbevo.firstspirit.client_NodeMsg"));
      } else if (userObject instanceof MessageBoardAgent.Message) {
        final MessageBoardAgent.Message message = (MessageBoardAgent.Message) userObject;
        setIcon(_messageIcon);
        setText(message.getTitle());
      }
    }
    // Swing renderers return one shared component, so this same instance is reconfigured for every
    // cell.
    return this;
  }

  /**
   * Maps the store type to its folder icon; any type not named in the switch falls through to
   * PAGESTORE_FOLDER, and a null type throws NullPointerException at the switch.
   */
  private static Icon getFolderIcon(final Store.Type storeType) {
    switch (storeType) {
      case CONTENTSTORE:
        return IconLibrary.CONTENTSTORE_FOLDER;
      case MEDIASTORE:
        return IconLibrary.MEDIASTORE_FOLDER;
      case SITESTORE:
        return IconLibrary.SITESTORE_FOLDER;
      case TEMPLATESTORE:
        return IconLibrary.TEMPLATESTORE_FOLDER;
      case GLOBALSTORE:
        return IconLibrary.GLOBALSTORE_FOLDER;
    }
    return IconLibrary.PAGESTORE_FOLDER;
  }

  /**
   * Same mapping as getFolderIcon but for message icons, with PAGESTORE_MESSAGE for any unlisted
   * type.
   */
  private static Icon getMessageIcon(final Store.Type storeType) {
    switch (storeType) {
      case CONTENTSTORE:
        return IconLibrary.CONTENTSTORE_MESSAGE;
      case MEDIASTORE:
        return IconLibrary.MEDIASTORE_MESSAGE;
      case SITESTORE:
        return IconLibrary.SITESTORE_MESSAGE;
      case TEMPLATESTORE:
        return IconLibrary.TEMPLATESTORE_MESSAGE;
      case GLOBALSTORE:
        return IconLibrary.GLOBALSTORE_MESSAGE;
    }
    return IconLibrary.PAGESTORE_MESSAGE;
  }
}
