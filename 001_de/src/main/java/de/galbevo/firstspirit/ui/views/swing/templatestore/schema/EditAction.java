package de.galbevo.firstspirit.ui.views.swing.templatestore.schema;

import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * Represents all predefined edit actions.
 */
public enum EditAction {
  /** Create a new entity (table). */
  NEW_TABLE(
    IconLibrary.createTableIcon,
    IconLibrary.popupCreateTableIcon,
    "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.actions.createtable",
    "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.actions.createtable",
    KeyStroke.getKeyStroke(KeyEvent.VK_T, 0)),

  /** Rename the selected entity (table). */
  RENAME_TABLE(
    IconLibrary.renameSmallIcon,
    IconLibrary.renameSmallIcon,
    "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.actions.renametable",
    "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.actions.renametable",
    KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0)),

  /** Create a new attribute (column). */
  NEW_COLUMN(
    IconLibrary.createColumnIcon,
    IconLibrary.popupCreateColumnIcon,
    "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.actions.createcol",
    "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.actions.createcol",
    KeyStroke.getKeyStroke(KeyEvent.VK_C, 0)),

  /** Rename the selected attribute (column). */
  RENAME_COLUMN(
    IconLibrary.renameSmallIcon,
    IconLibrary.renameSmallIcon,
    "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.actions.renamecolumn",
    "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.actions.renamecolumn",
    KeyStroke.getKeyStroke(KeyEvent.VK_F2, InputEvent.SHIFT_MASK)),

  /** Remove the selected attribute (column). */
  REMOVE_COLUMN(
    IconLibrary.removeColumnIcon,
    IconLibrary.popupRemoveColumnIcon,
    "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.actions.removecol",
    "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.actions.removecol",
    KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK)),

  /** Create a new relation (foreign key). */
  NEW_FOREIGN_KEY(
    IconLibrary.createFkeyIcon,
    IconLibrary.popupCreateFkeyIcon,
    "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.actions.createfkey",
    "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.actions.createfkey",
    KeyStroke.getKeyStroke(KeyEvent.VK_F, 0)),

  /** Rename the selected relation (foreign key). */
  RENAME_FOREIGN_KEY(
    IconLibrary.renameSmallIcon,
    IconLibrary.renameSmallIcon,
    "fs-resource.gui.ui.views.schema.EditAction.renameForeignKey",
    "fs-resource.gui.ui.views.schema.EditAction.renameForeignKey",
    KeyStroke.getKeyStroke(KeyEvent.VK_F2, InputEvent.SHIFT_MASK)),

  /** View the currently defined relations (foreign keys). */
  EDIT_FOREIGN_KEYS(
    null,
    null,
    "fs-resource.gui.ui.views.schema.EditAction.editForeignKeys",
    "fs-resource.gui.ui.views.schema.EditAction.editForeignKeys",
    null),

  /** Edit the selected attribute (column). */
  COLUMN_PROPERTIES(
    IconLibrary.properties,
    IconLibrary.popupProperties,
    "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.actions.properties",
    "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.actions.properties",
    null),

  /** Remove the selected figure. */
  REMOVE(
    IconLibrary.TRASH,
    IconLibrary.deleteSmallIcon,
    "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.actions.delelements",
    "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.actions.delelements",
    KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0)),

  /** Reset the editor's zoom level to 100%. */
  ZOOM_NORMAL(
    IconLibrary.zoomOneToOneIcon,
    IconLibrary.popupZoomOneToOneIcon,
    "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.actions.zoom100",
    "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.actions.zoom100",
    KeyStroke.getKeyStroke(KeyEvent.VK_NUMBER_SIGN, 0)),

  /** Zoom into the figure. */
  ZOOM_IN(
    IconLibrary.zoomInIcon,
    IconLibrary.popupZoomInIcon,
    "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.actions.zoomin",
    "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.actions.zoomin",
    KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, 0)),

  /** Zoom out of the figure. */
  ZOOM_OUT(
    IconLibrary.zoomOutIcon,
    IconLibrary.popupZoomOutIcon,
    "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.actions.zoomout",
    "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.actions.zoomout",
    KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0)),

  /** Apply automatic layout. */
  LAYOUT(
    IconLibrary.layoutIcon,
    IconLibrary.popupLayoutIcon,
    "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.actions.autolayout",
    "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.actions.autolayout",
    null),

  /** Load a predefined layout. */
  LOAD_LAYOUT(
    IconLibrary.loadLayoutIcon,
    IconLibrary.popupLoadLayoutIcon,
    "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.actions.loadlayout",
    "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.actions.loadlayout",
    null),

  /** Print the editor content. */
  PRINT(
    IconLibrary.print,
    IconLibrary.popupPrint,
    "de.galbevo.firstspirit.client.print.control.actions.PrintAction.Name",
    "de.galbevo.firstspirit.client.print.control.actions.PrintAction.Name",
    KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK)),

  /** Create a new point on an edge. */
  NEW_POINT(
    null,
    null,
    "fs-resource.gui.ui.views.schema.EditAction.newPoint",
    "fs-resource.gui.ui.views.schema.EditAction.newPoint",
    null),

  /** Remove a point from an edge. */
  REMOVE_POINT(
    null,
    null,
    "fs-resource.gui.ui.views.schema.EditAction.removePoint",
    "fs-resource.gui.ui.views.schema.EditAction.removePoint",
    null),
  /**
   * Ends the constant list. Each constant passes toolbar icon, menu icon, title key, tooltip key
   * and accelerator.
   */
  ;

  /**
   * Set only in the constructor and never changed afterwards.
   */
  private ImageIcon _icon;
  private ImageIcon _menuIcon;
  private String _titleKey;
  private final String _tooltipKey;
  private KeyStroke _keyStroke;

  /**
   * Icons and the key stroke may be null. Title and tooltip keys are the same for every constant.
   */
  EditAction(final ImageIcon icon, final ImageIcon menuIcon, final String titleKey,
             final String tooltipKey, final KeyStroke keyStroke) {
    _icon = icon;
    _menuIcon = menuIcon;
    _titleKey = titleKey;
    _tooltipKey = tooltipKey;
    _keyStroke = keyStroke;
  }

  /**
   * Retrieves an icon representing the action.
   *
   * @return An image that represents the action.
   */
  public ImageIcon icon() {
    // Null for EDIT_FOREIGN_KEYS, NEW_POINT and REMOVE_POINT.
    return _icon;
  }

  /**
   * Retrieves an alternative icon, in case the action is being shown as a menu entry.
   *
   * @return An image that represents the action in menus.
   */
  public ImageIcon menuIcon() {
    // Null for the same constants that have no toolbar icon.
    return _menuIcon;
  }

  /**
   * Retrieves the action's title text key.
   *
   * @return The action's title text key.
   */
  public String getTitleKey() {
    return _titleKey;
  }

  /**
   * Retrieves the action's tooltip text key.
   *
   * @return The action's tooltip text key.
   */
  public String getTooltipKey() {
    return _tooltipKey;
  }

  /**
   * Retrieves the {@link KeyStroke} that is to be used as accelerator for this action.
   *
   * @return An accelerator key stroke, or <tt>null</tt> if there is none.
   */
  public KeyStroke getKeyStroke() {
    // Null for EDIT_FOREIGN_KEYS, COLUMN_PROPERTIES, LAYOUT, LOAD_LAYOUT, NEW_POINT and
    // REMOVE_POINT.
    return _keyStroke;
  }
}
