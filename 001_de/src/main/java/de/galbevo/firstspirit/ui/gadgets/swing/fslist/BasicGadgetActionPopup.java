/*
 * Builds and manages a Swing popup menu for a list of gadget actions. The constructor copies the
 * actions, and a popup listener fills the menu each time it is about to appear and empties it when
 * it closes or is cancelled, so the items are rebuilt on every opening. Each non-separator action
 * is wrapped once in a PopupAction, cached by identity. That wrapper mirrors the action
 * descriptor's text, icon and enabled state and forwards clicks. Icons are painted over a rounded
 * background in the color of the store type.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.CustomPopupMenu;
import de.galbevo.firstspirit.common.gui.GUIResources;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;

class BasicGadgetActionPopup {
  /**
   * Longest menu label in characters. A 60-character text shows its first 50 characters as the
   * label and keeps the full text in the tooltip.
   */
  public static final int MAX_ACTION_NAME_LENGTH = 50;

  private final JPopupMenu _popup;
  private final LinkedList<GadgetAction> _actions;
  /**
   * Wrappers are keyed by object identity, so distinct but equal actions each get their own
   * wrapper. Each wrapper is created, and registered as a descriptor listener, once per action
   * rather than once per opening.
   */
  private final Map<GadgetAction, Action> _delegates = new IdentityHashMap<GadgetAction, Action>();
  private final Store.Type _storeType;

  BasicGadgetActionPopup(Iterable<GadgetAction> actions, Store.Type storeType) {
    _popup = new CustomPopupMenu("GagetUIPopup");
    _actions = new LinkedList<GadgetAction>();
    _storeType = storeType;

    setup(actions);
    installListener();
  }

  JPopupMenu getComponentPopup() {
    return _popup;
  }

  /**
   * Copies every action in order into _actions, separators included. It also removes separator
   * entries from the caller's iterable, so that iterable's iterator must support remove whenever
   * it holds a separator.
   */
  private void setup(Iterable<GadgetAction> actions) {
    Iterator<GadgetAction> iterator = actions.iterator();
    while (iterator.hasNext()) {
      GadgetAction gadgetAction = iterator.next();
      _actions.add(gadgetAction);
      if ("SEPARATOR".equals(gadgetAction.getActionDescriptor().actionCommand())) {
        iterator.remove();
      }
    }
  }

  private void installListener() {
    _popup.addPopupMenuListener(new PopupMenuListener());
  }

  public void show(Component invoker, MouseEvent event) {
    show(invoker, event.getX(), event.getY());
  }

  public void show(Component invoker, int x, int y) {
    _popup.show(invoker, x, y);
  }

  public void setVisible(boolean b) {
    _popup.setVisible(b);
  }

  /**
   * Separator entries become menu separators; every other action gets one PopupAction wrapper
   * that is reused on every opening.
   */
  private void add(Iterable<GadgetAction> actions) {
    // Each call appends to the popup, so it depends on the popup having been emptied by the close
    // or cancel handler.
    for (GadgetAction action : actions) {
      if ("SEPARATOR".equals(action.getActionDescriptor().actionCommand())) {
        _popup.addSeparator();
      } else {
        Action delegate = _delegates.get(action);
        if (delegate == null) {
          delegate = new PopupAction(action, _storeType);
          _delegates.put(action, delegate);
        }
        _popup.add(delegate);
      }
    }
  }

  /**
   * Rebuilds the menu for each showing. On open it adds a leading separator and then all stored
   * actions. On close or cancel, removeAll keeps items from piling up across openings.
   */
  private class PopupMenuListener implements javax.swing.event.PopupMenuListener {
    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
      _popup.addSeparator();
      add(_actions);
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      _popup.removeAll();
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {
      _popup.removeAll();
    }
  }

  /**
   * Swing action mirroring one gadget action. Label, tooltip, command, accelerator and icon are
   * read from the descriptor at construction and kept current through its property changes.
   * Triggering it delegates to the gadget action's own action.
   */
  private static class PopupAction extends AbstractAction implements PropertyChangeListener {
    private static final long serialVersionUID = 1L;
    private final transient GadgetAction _action;
    private final Store.Type _storeType;

    PopupAction(GadgetAction action, Store.Type storeType) {
      super(action.getPlainText());
      _storeType = storeType;

      putValue(Action.ACTION_COMMAND_KEY, action.getActionDescriptor().actionCommand());

      String plainText = action.getPlainText();
      putValue(Action.SHORT_DESCRIPTION, plainText);
      putValue(Action.NAME, plainText.length() > MAX_ACTION_NAME_LENGTH ? plainText.substring(0, MAX_ACTION_NAME_LENGTH) : plainText);
      // The accelerator is parsed from the descriptor's keystroke string.
      putValue(Action.ACCELERATOR_KEY, AWTKeyStroke.getAWTKeyStroke(action.getActionDescriptor().keystroke()));
      ImageIcon icon = IconLibrary.getIcon(action.getActionDescriptor().icon());
      // The library icon is passed through ImageUtil.createGrayImage and then wrapped in an
      // ActionIcon that paints the store-type background.
      putValue(Action.SMALL_ICON, new ActionIcon(new ImageIcon(ImageUtil.createGrayImage(icon.getImage(), 10)), _storeType));
      _action = action;
      // Subscribes to descriptor changes so that the enabled state, icon and texts follow later
      // updates; the initial enabled state is copied right after.
      _action.getActionDescriptor().addPropertyChangeListener(this);
      setEnabled(_action.getActionDescriptor().enabled());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      _action.getAction().actionPerformed(e);
    }

    /**
     * The update is posted with invokeLater, so setEnabled and putValue, which notify Swing
     * listeners, run on the event dispatch thread whatever the caller's thread. For "enabled" the
     * new value must be a non-null Boolean because it is unboxed.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
      EventDispatchThreadHelper.invokeLater(
          new Runnable() {
            @Override
            public void run() {
              if ("enabled".equals(evt.getPropertyName())) {
                final boolean newState = (Boolean) evt.getNewValue();
                setEnabled(newState);
              }
              if ("icon".equals(evt.getPropertyName())) {
                final String newIcon = (String) evt.getNewValue();
                if (_action != null) {
                  final ImageIcon icon = IconLibrary.getIcon(newIcon);
                  putValue(Action.SMALL_ICON, new ActionIcon(new ImageIcon(ImageUtil.createGrayImage(icon.getImage(), 10)), _storeType));
                }
              }
              // Re-reads the plain text for both tooltip and label.
              if ("i18n-attributes".equals(evt.getPropertyName())) {
                if (_action != null) {
                  putValue(Action.SHORT_DESCRIPTION, _action.getPlainText());
                  putValue(Action.NAME, _action.getPlainText());
                }
              }
            }
          });
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("PopupAction");
      sb.append("{_action=").append(_action);
      sb.append('}');
      return sb.toString();
    }

    /**
     * Icon wrapper that paints a rounded rectangle in the store type's "basic" color behind the
     * delegate. It reports as its image a precomputed copy drawn on a "secondary-selection"
     * background.
     */
    private static class ActionIcon extends ImageIcon {
      private static final long serialVersionUID = 1L;
      private final ImageIcon _delegate;
      private final transient Image _disabledImage;
      private final Store.Type _storeType;

      private ActionIcon(ImageIcon delegate, Store.Type storeType) {
        _delegate = delegate;
        // _delegate is assigned first because createDisabledImage reads its width and height.
        _disabledImage = createDisabledImage(delegate);
        _storeType = storeType;
      }

      private synchronized Image createDisabledImage(ImageIcon delegate) {
        final int iconWidth = _delegate.getIconWidth();
        final int iconHeight = _delegate.getIconHeight();
        // ABGR keeps the area outside the rounded corners (arcs of 3 pixels) transparent.
        final BufferedImage result = new BufferedImage(iconWidth, iconHeight, BufferedImage.TYPE_4BYTE_ABGR);
        final Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        final Color color = GUIResources.getColor("secondary-selection");
        g.setColor(color);
        g.fillRoundRect(0, 0, iconWidth, iconHeight, 3, 3);
        g.drawImage(delegate.getImage(), 0, 0, null);
        return result;
      }

      @Override
      @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
      public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
        final int iconWidth = _delegate.getIconWidth();
        final int iconHeight = _delegate.getIconHeight();
        final Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        final Color color = GUIResources.getColor(_storeType, "basic");
        g2d.setColor(color);
        // The background matches the delegate's position and size, and the delegate is drawn on
        // top of it.
        g2d.fillRoundRect(x, y, iconWidth, iconHeight, 3, 3);
        _delegate.paintIcon(c, g2d, x, y);
      }

      @Override
      public synchronized int getIconWidth() {
        return _delegate.getIconWidth();
      }

      @Override
      public synchronized int getIconHeight() {
        return _delegate.getIconHeight();
      }

      /**
       * Returns the precomputed image instead of the delegate's, so any caller taking the image
       * gets the secondary-selection variant.
       */
      @Override
      public synchronized Image getImage() {
        return _disabledImage;
      }
    }
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("BasicGadgetActionPopup");
    sb.append("{_popup=").append(_popup);
    sb.append(", _actions=").append(_actions);
    sb.append('}');
    return sb.toString();
  }

}
