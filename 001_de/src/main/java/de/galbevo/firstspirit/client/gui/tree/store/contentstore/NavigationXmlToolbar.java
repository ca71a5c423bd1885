/*
 * Horizontal Swing panel with up to four row-navigation buttons. Each button is shown only if its
 * bit is set in the display mask, and each click is forwarded to the matching NavigationSupport
 * method. Tooltips come from the host's resource bundle, while action names are fixed strings.
 * disableButtons later sets the enabled state of the existing buttons from another mask. Both
 * listener callbacks are empty.
 */
package de.galbevo.firstspirit.client.gui.tree.store.contentstore;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.FormLockAware;
import de.galbevo.firstspirit.client.gui.FormLockListner;
import de.galbevo.firstspirit.client.gui.MultiSourceModificationAware;
import de.galbevo.firstspirit.client.gui.MultiSourceModificationListener;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

public class NavigationXmlToolbar extends JPanel implements MultiSourceModificationListener, FormLockListner {

    private static final long serialVersionUID = 1L;

    /**
     * Single-bit flags that can be OR-combined; for example 128 | 1024 = 1152 shows only the first
     * and last buttons.
     */
    public final static int FIRST_ENTRY_MASK = 128;
  public final static int PREVIOUS_ENTRY_MASK = 256;
  public final static int NEXT_ENTRY_MASK = 512;
  public final static int LAST_ENTRY_MASK = 1024;

  /**
   * An action stays null when its button is not shown, which is why later code null-checks each
   * one.
   */
  private Action actionFirst;
  private Action actionPrevious;
  private Action actionNext;
  private Action actionLast;

  public NavigationXmlToolbar(final GuiHost host, final NavigationSupport navigation, final int buttonDisplayMask) {
    setBorder(BorderFactory.createEmptyBorder());
    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

    // Testing with > 0 works because every mask is a single positive bit.
    if((buttonDisplayMask & FIRST_ENTRY_MASK) > 0) {
      actionFirst = new AbstractAction("first entry") { // NON-NLS
        @Override
        public void actionPerformed(final ActionEvent e) {
          navigation.gotoFirstRow();
        }
      };
      JButton btn = new StoreHoverButton(actionFirst, Store.Type.CONTENTSTORE, IconLibrary.ARROW_LEFT2END);
      btn.setToolTipText(host.getResourceBundle().getString("de.galbevo.firstspirit.client.views.ContentView.EditContent.first")); // NON-NLS
      add(btn);
    }

    if((buttonDisplayMask & PREVIOUS_ENTRY_MASK) > 0) {
      actionPrevious = new AbstractAction("previous entry") { // NON-NLS
        @Override
        public void actionPerformed(final ActionEvent e) {
          navigation.gotoPreviousRow();
        }
      };
      JButton btn = new StoreHoverButton(actionPrevious, Store.Type.CONTENTSTORE, IconLibrary.ARROW_LEFT);
      btn.setToolTipText(host.getResourceBundle().getString("de.galbevo.firstspirit.client.views.ContentView.EditContent.previous")); // NON-NLS
      add(btn);
    }

    if((buttonDisplayMask & NEXT_ENTRY_MASK) > 0) {
      actionNext = new AbstractAction("next entry") { // NON-NLS
        @Override
        public void actionPerformed(final ActionEvent e) {
          navigation.gotoNextRow();
        }
      };
      JButton btn = new StoreHoverButton(actionNext, Store.Type.CONTENTSTORE, IconLibrary.ARROW_RIGHT);
      btn.setToolTipText(host.getResourceBundle().getString("de.galbevo.firstspirit.client.views.ContentView.EditContent.next")); // NON-NLS
      add(btn);
    }

    if((buttonDisplayMask & LAST_ENTRY_MASK) > 0) {
      actionLast = new AbstractAction("last entry") { // NON-NLS
        @Override
        public void actionPerformed(final ActionEvent e) {
          navigation.gotoLastRow();
        }
      };
      JButton btn = new StoreHoverButton(actionLast, Store.Type.CONTENTSTORE, IconLibrary.ARROW_RIGHT2END);
      btn.setToolTipText(host.getResourceBundle().getString("de.galbevo.firstspirit.client.views.ContentView.EditContent.last")); // NON-NLS
      add(btn);
    }

    // A 15-pixel strut follows the buttons only when at least one of them is shown.
    if((buttonDisplayMask & (FIRST_ENTRY_MASK | PREVIOUS_ENTRY_MASK | NEXT_ENTRY_MASK | LAST_ENTRY_MASK)) > 0) {
      add(Box.createHorizontalStrut(15));
    }

    // Every action that was created starts enabled.
    if(actionFirst != null) {
      actionFirst.setEnabled(true);
    }
    if(actionPrevious != null) {
      actionPrevious.setEnabled(true);
    }
    if(actionNext != null) {
      actionNext.setEnabled(true);
    }
    if(actionLast != null) {
      actionLast.setEnabled(true);
    }
  }

  /**
   * Set bits disable and clear bits enable, so each call fixes the whole state. For example, 384
   * (128 | 256) disables first and previous and enables next and last. Bits for buttons that do
   * not exist have no effect.
   */
  public void disableButtons(final int buttonMask) {
    if(actionFirst != null) {
      actionFirst.setEnabled(!((buttonMask & FIRST_ENTRY_MASK) > 0));
    }
    if(actionPrevious != null) {
      actionPrevious.setEnabled(!((buttonMask & PREVIOUS_ENTRY_MASK) > 0));
    }
    if(actionNext != null) {
      actionNext.setEnabled(!((buttonMask & NEXT_ENTRY_MASK) > 0));
    }
    if(actionLast != null) {
      actionLast.setEnabled(!((buttonMask & LAST_ENTRY_MASK) > 0));
    }
  }

  /**
   * Both listener callbacks ignore their events, so modifications and locks do not change the
   * buttons.
   */
  @Override
  public void onModification(final MultiSourceModificationAware source) {}

  @Override
  public void onLock(final FormLockAware source) {}
}
