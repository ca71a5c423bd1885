/*
 * A popup menu UI that wraps a ScrollablePopupMenu in a PopupMenuScrollPanel when its preferred
 * height differs from its preferred scrollable viewport height. Any other menu is shown as it is.
 * In both cases the contents get a white background and a one-pixel border, and the shared
 * PopupFactory creates the popup for them.
 */
package de.galbevo.firstspirit.client.ui;

import de.galbevo.common.util.OsUtil;

import java.awt.Color;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPopupMenuUI;
import javax.swing.plaf.basic.DefaultMenuLayout;

public class ScrollablePopupMenuUI
    extends BasicPopupMenuUI
{
  private static final Color BACKGROUND = Color.white;
  private static final Color BORDER_COLOR = UIManager.getColor("inactiveCaptionBorder");

  /**
   * Swing's look-and-feel lookup calls this factory; each call returns a new, stateless instance.
   */
  public static ComponentUI createUI(JComponent c)
  {
    return new ScrollablePopupMenuUI();
  }

  @Override
  public Popup getPopup(JPopupMenu popupMenu, int x, int y)
  {
    return createPopup(popupMenu, x, y);
  }

  private static Popup createPopup(JPopupMenu popupMenu, int x, int y)
  {
    // add scroll tools if needed
    JComponent contents;
    if (popupMenu instanceof ScrollablePopupMenu // check if the popup should be scrollable
        && popupMenu.getPreferredSize().height != ((ScrollablePopupMenu)popupMenu).getPreferredScrollableViewportSize().height)
    {
      contents = new PopupMenuScrollPanel(popupMenu);
      // force BoxLayout instead of DefaultMenuLayout
      LayoutManager layout = popupMenu.getLayout();
      // The replacement keeps the old layout's axis, and it is made only when OsUtil reports Java
      // 6 or newer.
      if (layout instanceof DefaultMenuLayout && OsUtil.isJava6orNewer())
      {
        popupMenu.setLayout(new BoxLayout(popupMenu, ((DefaultMenuLayout)layout).getAxis()));
      }
    }
    else
    {
      contents = popupMenu;
    }

    contents.setBackground(BACKGROUND);
    contents.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, BORDER_COLOR));

    final PopupFactory popupFactory = PopupFactory.getSharedInstance();
    // The menu's invoker is passed as the popup's owner.
    return popupFactory.getPopup(popupMenu.getInvoker(), contents, x, y);
  }
}
