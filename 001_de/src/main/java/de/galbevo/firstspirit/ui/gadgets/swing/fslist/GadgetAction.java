/*
 * Ties an action descriptor to a toolbar action. On construction it copies the descriptor's icon
 * and middle-click flag and sets a tooltip. After that, it passes the descriptor's property
 * changes to the action on the event dispatch thread. A tooltip whose pixel width in a default
 * JLabel font reaches 200 is wrapped in an HTML table of that width. Empty is a variant with a
 * no-op action that ignores property changes.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ActionDescriptor;
import de.galbevo.firstspirit.client.common.WeakListeners;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.common.StringUtil;

import java.awt.Component;
import java.awt.FontMetrics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class GadgetAction implements PropertyChangeListener {
  /**
   * Pixel limit for an unwrapped tooltip, and the width of the HTML table used for longer ones.
   */
  private static final int MAX_TOOLTIP_TEXT_LEN = 200;
  private static final FontMetrics FONT_METRICS;

  static {
    // Metrics come from a fresh JLabel's default font and are computed once when the class loads.
    final Component label = new JLabel();
    FONT_METRICS = label.getFontMetrics(label.getFont());
  }

  private final ActionDescriptor _actionDescriptor;
  private String _toolTipText;
  protected ToolbarAction _action;
  private boolean _installMiddleMouseClick;
  /**
   * Unwrapped tooltip text, kept apart from the possibly HTML-wrapped _toolTipText.
   */
  private String _plaintText;

  private GadgetAction() {
    // Passes only nulls; only Empty uses it, and it then sets its own action.
    this(null, null, null);
  }

  public GadgetAction(ActionDescriptor actionDescriptor, ToolbarAction action, String toolTipText) {
    super();
    _actionDescriptor = actionDescriptor;
    _action = action;
    _plaintText = toolTipText;
    // E.g. text measuring 250 pixels is wrapped into HTML, while text measuring 150 is kept as it
    // is.
    _toolTipText = (SwingUtilities.computeStringWidth(FONT_METRICS, toolTipText) >= MAX_TOOLTIP_TEXT_LEN) ? computeToolTipText(MAX_TOOLTIP_TEXT_LEN, toolTipText) : toolTipText;
    if (action != null) {
      action.setTooltipText(_toolTipText);
    }

    if (actionDescriptor != null) {
      _installMiddleMouseClick = actionDescriptor.installMiddleMouseClick();

      final String icon = actionDescriptor.icon();
      if (icon != null && _action != null) {
        _action.setIcon(IconLibrary.getIcon(icon));
      }

      // Registered through WeakListeners together with the action, so descriptor changes reach
      // propertyChange; with no descriptor nothing is registered.
      _actionDescriptor.addPropertyChangeListener(WeakListeners.propertyChange(this, _action));
    }
  }

  public ToolbarAction getAction() {
    return _action;
  }

  public ActionDescriptor getActionDescriptor() {
    return _actionDescriptor;
  }

  public String getToolTipText() {
    return _toolTipText;
  }

  public String getPlainText() {
    return _plaintText;
  }

  public boolean installMiddleMouseClick() {
    return _installMiddleMouseClick;
  }

  void setEnabled(boolean enabled) {
    // While the descriptor is locked, calls here leave the action's enabled state unchanged.
    if (_action != null && (_actionDescriptor == null || !_actionDescriptor.isLocked())) {
      _action.setEnabled(enabled);
    }
  }

  void lock(boolean lock) {
    // Needs a descriptor; with none this throws NullPointerException.
    _actionDescriptor.lock(lock);
  }

  boolean isEmpty() {
    // True only when descriptor, action and tooltip are all null.
    return _actionDescriptor == null && _action == null && _toolTipText == null;
  }

  private static String computeToolTipText(int maxToolTipTextLength, String toolTipText) {
    // '<' is escaped so the text is not read as markup, and newlines become <br> inside the table.
    return "<html><table width='" + maxToolTipTextLength + "'><tr><td>" +
           StringUtil.addLineSeparatorAt(toolTipText, MAX_TOOLTIP_TEXT_LEN)
                   .replace("<", "&lt;")
                   .replace("\n", "<br>")
           + "</td></tr></table>";
  }

  @Override
  public void propertyChange(final PropertyChangeEvent evt) {
    // Updates are queued through EventDispatchThreadHelper so the Swing action changes on the
    // event dispatch thread.
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        if ("enabled".equals(evt.getPropertyName())) {
          boolean newState = (Boolean) evt.getNewValue();
          if (_action != null) _action.setEnabled(newState);
        }

        // A selected change also drives the enabled state rather than any selection state.
        if ("selected".equals(evt.getPropertyName())) {
          boolean newState = (Boolean) evt.getNewValue();
          if (_action != null) _action.setEnabled(newState);
        }

        if ("update-state".equals(evt.getPropertyName())) {
          // The value is read through its string form, so only text equal to "true", ignoring
          // case, enables the action.
          boolean newState = Boolean.valueOf(String.valueOf(evt.getNewValue()));
          if (_action != null) _action.setEnabled(newState);
        }

        if ("icon".equals(evt.getPropertyName())) {
          String newIcon = (String) evt.getNewValue();
          if (_action != null)
            _action.setIcon(IconLibrary.getIcon(newIcon));
        }


        if ("i18n-attributes".equals(evt.getPropertyName())) {
          String[] i18nAttr = (String[]) evt.getNewValue();
          if (_action != null && i18nAttr != null) {
            // The text is looked up again with the new attributes, and the action always gets the
            // HTML form here, whatever its width.
            _toolTipText = CMSResourceBundle.getString(_actionDescriptor.i18n(), i18nAttr);
            _plaintText = _toolTipText;
            _action.setTooltipText(computeToolTipText(MAX_TOOLTIP_TEXT_LEN, _toolTipText));
          }
        }

        if ("i18n".equals(evt.getPropertyName()) && _action != null) {
          final String i18n = String.valueOf(evt.getNewValue());
          _action.putValue(AbstractAction.LONG_DESCRIPTION, i18n);
          _plaintText = i18n;
          _action.setTooltipText(computeToolTipText(MAX_TOOLTIP_TEXT_LEN, i18n));
        }
      }
    });
  }

  /**
   * Has no descriptor and a no-op action, so it never registers or reacts to property changes.
   */
  static class Empty extends GadgetAction {
    Empty() {
      super();
      _action = new EmptyAction();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
    }

    private static class EmptyAction extends ToolbarAction {
      @Override
      public void actionPerformed() {
      }
    }
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("GadgetAction");
    sb.append("{_actionDescriptor=").append(_actionDescriptor);
    sb.append(", _toolTipText='").append(_toolTipText).append('\'');
    sb.append(", _action=").append(_action);
    sb.append(", _installMiddleMouseClick=").append(_installMiddleMouseClick);
    sb.append('}');
    return sb.toString();
  }
}
