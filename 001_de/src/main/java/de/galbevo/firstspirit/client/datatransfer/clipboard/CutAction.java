package de.galbevo.firstspirit.client.datatransfer.clipboard;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.agency.ClipboardAgentImpl;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataProvider;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ActionType;

import jalnevia.EditorPane;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

/**
 * Cut variant of CopyAction; it reuses ClipboardCopyHandler to create the transferable.
 */
public class CutAction<T> extends CopyAction<T> {
  private static final long serialVersionUID = 1L;
  private static final ActionType TRANSFER_REQUEST_TYPE = ActionType.CUT;
  /**
   * The default accelerator key is <kbd>CTRL+X</kbd>.
   */
  public static final KeyStroke KEY_STROKE =
          KeyStroke.getKeyStroke(
                  KeyEvent.VK_X,
                  Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(),
                  false);

  /**
   * Creates a cut action.
   *
   * @param transferDataProvider The TransferDataProvider for the transferable.
   * @param component            The TextComponent on which the keyStroke is registered.
   * @param clipboardCutHandler  The handler that creates the transferable.
   */
  public CutAction(final TransferDataProvider<T> transferDataProvider, final JComponent component,
                   final ClipboardCopyHandler<T> clipboardCutHandler) {

    super(transferDataProvider, component, clipboardCutHandler);
    // The super constructor ran with the copy action type and keystroke. The action type,
    // keystroke, name, accelerator, icon and short description are therefore replaced here.
    _actionType = TRANSFER_REQUEST_TYPE;
    _keyStroke = KEY_STROKE;
    final GuiHost guiHost = LookUp.get(GuiHost.class);
    final String name = guiHost != null ? guiHost.getResourceBundle().getString("global_Cut") : "cut";
    final String fullName = name + " (" + KeymapUtil.getKeystrokeDisplayText(_keyStroke) + ')';

    putValue(Action.NAME, name);
    putValue(Action.ACCELERATOR_KEY, _keyStroke);
    putValue(Action.SMALL_ICON, IconLibrary.cutSmallIcon);
    putValue(Action.SHORT_DESCRIPTION, fullName);
  }

  @Override
  protected void defaultDispatch(final ActionEvent e) {
    final ClipboardAgentImpl clipboardAgent = ClipboardAgentImpl.INSTANCE;
    // With the agent enabled, the selected text is only copied, not removed from the component.
    // Text is actually cut only when the agent is disabled.
    if (!clipboardAgent.isDisabled()) {
      super.defaultDispatch(e);
    } else {
      final EditorPane editorPane = getEditorPane(e);
      if (editorPane != null) {
        editorPane.cut();
      } else {
        final JTextComponent target = getTextComponent(e);
        if (target != null) {
          target.cut();
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   *
   * @return true if the transferDataProvider is not null and
   * the {@link de.galbevo.firstspirit.client.datatransfer.io.TransferDataProvider#isEraseSupporting()} method return value is true
   * and {@code super.isEnabled():true}.
   */
  @Override
  public boolean isEnabled() {
    // Short-circuit order: updateState() (run by super.isEnabled) is skipped when the provider is
    // null or does not support erasing.
    return
            _transferDataProvider != null
                    && _transferDataProvider.isEraseSupporting()
                    && super.isEnabled();
  }

  /**
   * Invoked by {@link #isEnabled()} to callback the {@link TransferDataProvider}
   * for an updated enable check.
   */
  @Override
  public void updateState() {
    if (!_component.isShowing()) {
      setEnabled(false);
      return;
    }
    // A non-editable text component cannot be cut, whatever its selection.
    if (_component instanceof JTextComponent && ((JTextComponent) _component).isEditable() == false) {
      setEnabled(false);
      return;
    }

    super.updateState();
  }


  @Override
  public String toString() {
    return "CutAction" + super.toString();
  }
}
