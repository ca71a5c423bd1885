/*
 * Declares the breadcrumb contract: items are added through a model, which receives its item via
 * setTool and then drives that item's look while it handles navigation popups and activation.
 */
package de.galbevo.firstspirit.ui.views.aspects.breadcrumb;

import de.galbevo.firstspirit.ui.common.popup.Popup;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;

import java.awt.Color;

import javax.swing.Icon;

public interface Breadcrumb {
  void addItem(Item.Model model);

  void addStyledItem(Item.Model model);

  interface Item {
    void setIcon(Icon icon);

    void setOverlayIcon(Icon icon);

    void setText(String text);

    void setForeground(Color color);

    void setEnabled(boolean enabled);

    void setNavigationEnabled(boolean enabled);

    void setBorderColor(Color color);

    /**
     * Callbacks for one item; the implementation hands the item over through setTool before
     * placing it in the bar.
     */
    interface Model {
      void setTool(Item tool);

      void onNavigation(Popup p);

      void onActivation(ExecutionContext ctx);
    }
  }
}
