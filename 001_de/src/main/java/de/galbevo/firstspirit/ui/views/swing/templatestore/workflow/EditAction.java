/*
 * Defines the fixed set of designer edit commands, pairing each constant with a toolbar icon, a
 * smaller menu icon, resource keys for its title and tooltip, and a keyboard shortcut. The values
 * are set once by the private constructor and only read back through the getters. Shortcuts for
 * cut, copy and paste ask the default AWT toolkit for the platform's menu shortcut modifier while
 * the enum class initializes, so their modifier differs by platform. Undo, redo and print use a
 * fixed Ctrl modifier instead. The new-element, remove and zoom commands use bare keys with no
 * modifier.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.workflow;

import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

public enum EditAction {

  /**
   * Modifier 0 means the plain key alone triggers the shortcut; getKeyStroke(int, int) always
   * builds a key-pressed stroke, not a key-released one.
   */
  NEW_ACTIVITY(
      IconLibrary.activity,
      IconLibrary.popupActivity,
      "de.galbevo.firstspirit.workflow.control.actions.NewActivityAction.Name",
      "de.galbevo.firstspirit.workflow.control.actions.NewActivityAction.ToolTip",
      KeyStroke.getKeyStroke(KeyEvent.VK_A, 0)
  ),

  NEW_STATE(
      IconLibrary.state,
      IconLibrary.popupState,
      "de.galbevo.firstspirit.workflow.control.actions.NewStateAction.Name",
      "de.galbevo.firstspirit.workflow.control.actions.NewStateAction.ToolTip",
      KeyStroke.getKeyStroke(KeyEvent.VK_S, 0)
  ),

  NEW_TRANSITION(
      IconLibrary.transition,
      IconLibrary.popupTransition,
      "de.galbevo.firstspirit.workflow.control.actions.NewTransitionAction.Name",
      "de.galbevo.firstspirit.workflow.control.actions.NewTransitionAction.ToolTip",
      KeyStroke.getKeyStroke(KeyEvent.VK_T, 0)
  ),

  /**
   * Alt+Enter opens properties; the title key is reused as the tooltip key, so both lookups
   * resolve to the same text.
   */
  PROPERTIES(
      IconLibrary.properties,
      IconLibrary.popupProperties,
      "de.galbevo.firstspirit.workflow.control.actions.PropertyAction.Name",
      "de.galbevo.firstspirit.workflow.control.actions.PropertyAction.Name",
      KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.ALT_MASK)
  ),

  UNDO(
      IconLibrary.undo,
      IconLibrary.undoSmallIcon,
      "de.galbevo.firstspirit.workflow.control.actions.UndoAction.Name",
      "de.galbevo.firstspirit.workflow.control.actions.UndoAction.Name",
      KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK)
  ),

  /**
   * The masks are distinct single bits, so adding them equals OR-ing them: SHIFT_MASK 1 plus
   * CTRL_MASK 2 gives 3, which is Ctrl+Shift+Z and so stays apart from plain Ctrl+Z for undo.
   */
  REDO(
      IconLibrary.redo,
      IconLibrary.redoSmallIcon,
      "de.galbevo.firstspirit.workflow.control.actions.RedoAction.Name",
      "de.galbevo.firstspirit.workflow.control.actions.RedoAction.Name",
      KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.SHIFT_MASK + InputEvent.CTRL_MASK)
  ),

  /**
   * getMenuShortcutKeyMask is evaluated once, when the enum class loads, and the resulting stroke
   * is kept for the program's lifetime.
   */
  CUT(
      IconLibrary.cut,
      IconLibrary.cutSmallIcon,
      "de.galbevo.firstspirit.workflow.control.actions.CutAction.Name",
      "de.galbevo.firstspirit.workflow.control.actions.CutAction.Name",
      KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())
  ),

  COPY(
      IconLibrary.copy,
      IconLibrary.copySmallIcon,
      "de.galbevo.firstspirit.workflow.control.actions.CopyAction.Name",
      "de.galbevo.firstspirit.workflow.control.actions.CopyAction.Name",
      KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())
  ),

  PASTE(
      IconLibrary.paste,
      IconLibrary.pasteSmallIcon,
      "de.galbevo.firstspirit.workflow.control.actions.PasteAction.Name",
      "de.galbevo.firstspirit.workflow.control.actions.PasteAction.Name",
      KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())
  ),

  REMOVE(
      IconLibrary.TRASH,
      IconLibrary.deleteSmallIcon,
      "de.galbevo.firstspirit.workflow.control.actions.RemoveAction.Name",
      "de.galbevo.firstspirit.workflow.control.actions.RemoveAction.Name",
      KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0)
  ),

  /**
   * Zoom normal, in and out use bare keys, so they are matched without Ctrl or Shift held.
   */
  ZOOM_NORMAL(
      IconLibrary.zoomOneToOneIcon,
      IconLibrary.popupZoomOneToOneIcon,
      "de.galbevo.firstspirit.workflow.control.actions.ZoomNormalAction.Name",
      "de.galbevo.firstspirit.workflow.control.actions.ZoomNormalAction.ToolTipText",
      KeyStroke.getKeyStroke(KeyEvent.VK_NUMBER_SIGN, 0)
  ),

  ZOOM_IN(
      IconLibrary.zoomInIcon,
      IconLibrary.popupZoomInIcon,
      "de.galbevo.firstspirit.workflow.control.actions.ZoomInAction.Name",
      "de.galbevo.firstspirit.workflow.control.actions.ZoomInAction.Name",
      KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, 0)),

  ZOOM_OUT(
      IconLibrary.zoomOutIcon,
      IconLibrary.popupZoomOutIcon,
      "de.galbevo.firstspirit.workflow.control.actions.ZoomOutAction.Name",
      "de.galbevo.firstspirit.workflow.control.actions.ZoomOutAction.Name",
      KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0)
  ),

  PRINT(
      IconLibrary.print,
      IconLibrary.popupPrint,
      "de.galbevo.firstspirit.workflow.control.actions.PrintAction.Name",
      "de.galbevo.firstspirit.workflow.control.actions.PrintAction.Name",
      KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK)
  );


  /**
   * Stores the five values unchanged; nothing is checked for null here.
   */
  private EditAction(ImageIcon icon, ImageIcon menuIcon,
                     String titleKey, String tooltipKey, KeyStroke keyStroke) {
    _icon = icon;
    _menuIcon = menuIcon;
    _titleKey = titleKey;
    _tooltipKey = tooltipKey;
    _keyStroke = keyStroke;
  }

  /**
   * icon is the larger image for toolbars, while menuIcon is the smaller image used in popup
   * menus.
   */
  public ImageIcon icon() {
    return _icon;
  }

  public ImageIcon menuIcon() {
    return _menuIcon;
  }

  /**
   * These return resource keys, not display text; callers must resolve them through a resource
   * bundle.
   */
  public String getTitleKey() {
    return _titleKey;
  }

  public String getTooltipKey() {
    return _tooltipKey;
  }

  public KeyStroke getKeyStroke() {
    return _keyStroke;
  }

  /**
   * Each field is written only by the constructor, so every value is fixed for the life of the
   * constant.
   */
  private ImageIcon _icon;
  private ImageIcon _menuIcon;
  private String _titleKey;
  private final String _tooltipKey;
  private KeyStroke _keyStroke;
}
