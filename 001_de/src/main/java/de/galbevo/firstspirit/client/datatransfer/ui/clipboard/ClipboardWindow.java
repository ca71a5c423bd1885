/*
 * A non-modal, always-on-top dialog shows a clipboard component next to its owner window and
 * lowers its opacity while unfocused. Showing it places it beside the owner's left or right edge,
 * whichever side has more room, bottom-aligned with the owner, and then selects the first
 * clipboard row. The dialog listens to its own focus changes to switch opacity.
 */
package de.galbevo.firstspirit.client.datatransfer.ui.clipboard;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.client.gui.util.AWTUtilitiesWrapper;
import de.galbevo.firstspirit.client.gui.util.ScreenUtil;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

/**
 * Kinda Aero look and feel for clipboard popup. Reduces opacity on lost of focus.
 * Click outside of the clipboard triggers popup disposal.
 *
 */
@findbugs.SuppressWarnings("RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE")
class ClipboardWindow extends SelfDisposingDialog implements WindowFocusListener {

  private final transient ClipboardComponent _clipboardComponent;

  ClipboardWindow(final ClipboardComponent clipboardComponent, final Frame ownerFrame) {
    // The title uses the localized clipboard message when the broker supplies a localization
    // agent, and falls back to the plain word otherwise. false makes the dialog non-modal, and the
    // graphics configuration comes from the same wrapper used for the opacity changes below.
    super(ownerFrame,
          "FirstSpirit " + (clipboardComponent.getBroker().requestSpecialist(LocalizationAgent.TYPE) != null ? clipboardComponent.getBroker().requestSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.datatransfer.clipboard_FsClipboard") : "Clipboard"),
          false, AWTUtilitiesWrapper.getTranslucencyCapableGC());

    _clipboardComponent = clipboardComponent;
    setName( "clipboardWindow" );
    setAlwaysOnTop( true );
    addWindowFocusListener( this );
  }

  /**
   * Same setup as the frame constructor, for a dialog owner.
   */
  ClipboardWindow(final ClipboardComponent clipboardComponent, final Dialog ownerDialog) {
    super(ownerDialog,
          "FirstSpirit " + (clipboardComponent.getBroker().requestSpecialist(LocalizationAgent.TYPE) != null ? clipboardComponent.getBroker().requestSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.datatransfer.clipboard_FsClipboard") : "Clipboard"),
          false, AWTUtilitiesWrapper.getTranslucencyCapableGC());

    _clipboardComponent = clipboardComponent;
    setAlwaysOnTop( true );
    setName( "clipboardWindow" );
    addWindowFocusListener( this );
  }

  @Override
  public void setVisible(final boolean value) {
    // Position: left and right bottom of parent component
    final Container clipboardParent = getParent();
    // Positioning only happens when showing and when the owner is on screen, because
    // getLocationOnScreen needs a showing component.
    if (clipboardParent != null && clipboardParent.isShowing() && value) {
      final Rectangle screenBounds = ScreenUtil.getDefaultScreenBounds();
      final int distanceRight = screenBounds.width - (clipboardParent.getLocationOnScreen().x + clipboardParent.getWidth());
      // Example: screen width 1920, owner at x 1500 with width 300, dialog width 250.
      // distanceRight is 120, too small, so xRight is 1670. distanceLeft 1500 fits, so xLeft is
      // 1250. Since 1500 > 120, the dialog goes to 1250, flush against the owner's left edge.
      final int xRight = distanceRight > getWidth() ? clipboardParent.getLocationOnScreen().x + clipboardParent.getWidth() : screenBounds.width - getWidth();
      final int distanceLeft = clipboardParent.getLocationOnScreen().x;
      final int xLeft = distanceLeft > getWidth() ? distanceLeft - getWidth() : screenBounds.x;
      final int x = distanceLeft > distanceRight ? xLeft : xRight;

      // This y puts the dialog's bottom edge on the owner's bottom edge.
      setLocation(x, clipboardParent.getLocationOnScreen().y + clipboardParent.getHeight() - getHeight());
    }
    // The first-row selection below runs on hide as well as on show.
    super.setVisible(value);
    // Select first row by default for LaF of clipboard entries
    _clipboardComponent.setSelectionInterval(0, 0);
  }

  @Override
  public void windowGainedFocus(final WindowEvent e) {
    AWTUtilitiesWrapper.setWindowOpacity(ClipboardWindow.this, 1.0f);
    // The opaque flag is only switched for undecorated dialogs, mirroring windowLostFocus.
    if (isUndecorated()) {
      AWTUtilitiesWrapper.setWindowOpaque( ClipboardWindow.this, true );
    }
  }

  @Override
  public void windowLostFocus(final WindowEvent e) {
    // Unfocused, the dialog drops to 80 percent opacity until focus returns.
    AWTUtilitiesWrapper.setWindowOpacity(ClipboardWindow.this, 0.8f);
    if (isUndecorated()) {
      AWTUtilitiesWrapper.setWindowOpaque( ClipboardWindow.this, false );
    }
  }

  @Override
  public String toString() {
    return "ClipboardWindow{" +
      "_clipboardComponent=" + _clipboardComponent +
      '}';
  }

} // End of ClipboardWindow
