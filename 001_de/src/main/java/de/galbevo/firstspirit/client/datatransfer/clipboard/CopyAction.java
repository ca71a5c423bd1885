package de.galbevo.firstspirit.client.datatransfer.clipboard;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.agency.ClipboardAgentImpl;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.TransferContext;
import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataProvider;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.common.gui.RenderableField;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ActionType;

import jalnevia.EditorPane;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

/**
 * TextAction that copies the selection of text components (and their derivatives JTextField
 * and JTextArea) mapped to the conventional CTRL+C shortcut and additionally pushes
 * a transferable of the {@link TransferDataProvider} to the clipboard agent.
 */
@findbugs.SuppressWarnings("SE_BAD_FIELD")
public class CopyAction<T> extends TextAction {
  private static final long serialVersionUID = 1L;
  private static final ActionType TRANSFER_REQUEST_TYPE = ActionType.COPY;

  /**
   * The default accelerator key is <kbd>CTRL+C</kbd>.
   */
  public static final KeyStroke KEY_STROKE =
          KeyStroke.getKeyStroke(
                  KeyEvent.VK_C,
                  Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(),
                  false);

  /**
   * Not final so CutAction can replace it after this constructor has run.
   */
  protected ActionType _actionType = TRANSFER_REQUEST_TYPE;

  protected final JComponent _component;
  protected KeyStroke _keyStroke;
  protected final TransferDataProvider<T> _transferDataProvider;
  private final ClipboardCopyHandler<T> _clipboardCopyHandler;

  /**
   * Creates a copy action.
   *
   * @param transferDataProvider The TransferDataProvider for the transferable.
   * @param component            The JComponent for which the keyStroke is registered.
   * @param clipboardCopyHandler The handler that creates the transferable.
   */
  public CopyAction(final TransferDataProvider<T> transferDataProvider, final JComponent component,
                    final ClipboardCopyHandler<T> clipboardCopyHandler) {

    // The same string is used as action name key and as ACTION_COMMAND_KEY.
    super("de.galbevo.firstspirit.client.datatransfer.CopyHandler");

    _component = component;
    _keyStroke = KEY_STROKE;
    _transferDataProvider = transferDataProvider;
    _clipboardCopyHandler = clipboardCopyHandler;

    final GuiHost guiHost = LookUp.get(GuiHost.class);
    // Falls back to the literal "copy" when no GuiHost is registered.
    final String name = guiHost != null ? guiHost.getResourceBundle().getString("global_Copy") : "copy";
    final String fullName = name + " (" + KeymapUtil.getKeystrokeDisplayText(_keyStroke) + ')';

    putValue(Action.NAME, name);
    putValue(Action.SMALL_ICON, IconLibrary.copySmallIcon);
    putValue(Action.ACCELERATOR_KEY, _keyStroke);
    putValue(Action.ACTION_COMMAND_KEY, "de.galbevo.firstspirit.client.datatransfer.CopyHandler");
    putValue(Action.SHORT_DESCRIPTION, fullName);
    putValue(Action.LONG_DESCRIPTION, fullName);
  }

  /**
   * Performs the default text copy and then pushes a transferable of the {@code TransferDataProvider}
   * to the clipboard agent, provided the agent is enabled and both the transferDataProvider
   * and the _clipboardCopyHandler are not null.
   *
   * @param e the action event
   */
  @Override
  public void actionPerformed(final ActionEvent e) {

    // The plain text copy always runs first, even when the clipboard agent is disabled.
    defaultDispatch(e);

    final ClipboardAgentImpl clipboardAgent = ClipboardAgentImpl.INSTANCE;
    if (clipboardAgent.isDisabled()) {
      return;
    }

    // Only act for a showing component or a focused one triggered from a menu item
    final boolean keyEventPopup = isContextMenuAction(e);
    // Continue if the component is showing, or if the action came from a menu item while the
    // component has focus.
    if (!(keyEventPopup && _component.isFocusOwner()) && !_component.isShowing()) {
      return;
    }

    if (_transferDataProvider != null && _clipboardCopyHandler != null) {
      // The action type is published in the shared TransferContext before the handler builds the
      // transferable, so it sees COPY or CUT.
      TransferContext.getInstance().setAction(_actionType.intValue());
      final FsTransferable<T> transferable = _clipboardCopyHandler.createTransferable(_transferDataProvider);
      clipboardAgent.push(transferable);
    }
  }

  protected void defaultDispatch(final ActionEvent e) {
    // An EditorPane source takes precedence over a JTextComponent target.
    final EditorPane editorPane = getEditorPane(e);
    if (editorPane != null) {
      editorPane.copy();
    } else {
      final JTextComponent target = getTextComponent(e);
      if (target != null) {
        target.copy();
      }
    }
  }

  protected static EditorPane getEditorPane(final ActionEvent e) {
    if (e != null) {
      final Object o = e.getSource();
      if (o instanceof EditorPane) {
        return (EditorPane) o;
      }
    }
    return null;
  }

  private static boolean isContextMenuAction(final ActionEvent e) {
    // Requires a non-null event.
    return e.getSource() instanceof JMenuItem;
  }

  /**
   * @return false if the state update fails, otherwise {@code super.isEnabled()}
   * after {@link #updateState()}.
   */
  @Override
  public boolean isEnabled() {
    // Any exception from updateState disables the action instead of propagating.
    try {
      updateState();
    } catch (final Exception ignore) {
      return false;
    }
    return super.isEnabled();
  }

  /**
   * Invoked by {@link #isEnabled()} to callback the {@link TransferDataProvider}
   * for an updated enable check.
   */
  public void updateState() {
    if (!_component.isShowing()) {
      setEnabled(false);
      return;
    }

    // Plain text components need a non-empty selection; RenderableField is exempt from this check.
    if (_component instanceof JTextComponent && !(_component instanceof RenderableField)) {
      final String selectedText = ((JTextComponent) _component).getSelectedText();
      if (selectedText == null || selectedText.isEmpty()) {
        setEnabled(false);
        return;
      }
    }

    // With the agent disabled, a showing component with a selection is enabled without consulting
    // the provider.
    if (ClipboardAgentImpl.INSTANCE.isDisabled()) {
      setEnabled(true);
      return;
    }

    if (_transferDataProvider != null) {
      // Same order as in actionPerformed: the action type is set before the provider is asked.
      TransferContext.getInstance().setAction(_actionType.intValue());
      final Collection<? extends TransferDataItem<? extends T>> transferableDataItems = _transferDataProvider.getTransferableDataItems();
      // Enabled only while the provider offers at least one item.
      setEnabled(!transferableDataItems.isEmpty());
    } else {
      setEnabled(false);
    }
  }

  public KeyStroke getKeyStroke() {
    return _keyStroke;
  }

  @Override
  public String toString() {
    return "CopyAction{" +
            "_actionType=" + _actionType +
            ", _component=" + _component +
            ", _keyStroke=" + _keyStroke +
            ", _transferDataProvider=" + _transferDataProvider +
            ", _clipboardCopyHandler=" + _clipboardCopyHandler +
            '}';
  }
}
