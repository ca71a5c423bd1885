/*
 * A tabbed pane whose tab headers are TabTitlePanel components, each showing an underlined title,
 * a grey description and two arrow buttons that move the selection to the neighbouring tab.
 * insertTab builds a panel for every tab. setSelectedIndex, deSelect and rollOverChanged keep each
 * panel's selected colouring and arrow controls in step with the selection. The arrows show on the
 * selected tab when at least two tabs exist and are hidden elsewhere. One SelectionCallback at a
 * time can be bound; it is told of each selection made through setSelectedIndex, but not of a
 * clear made through deSelect.
 */
package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.gui.CustomLineBorder;
import de.galbevo.firstspirit.common.gui.FsColors;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

import org.jdesktop.swingx.color.ColorUtil;

@SuppressWarnings({"serial", "UnusedDeclaration"})
public class FsTabbedPane extends JTabbedPane {

  // Index of the last hovered, unselected tab whose controls were hidden. It starts at 0 as an int
  // default and is set to -1 once that tab's controls have been hidden again.
  private int _lastRollover;
  private SelectionCallback _selectionCallback;

  // Hex colour string put into the title HTML while a tab is not selected.
  private static final String NON_SELECTION_FOREGROUND = FsColors.toHexString(FsColors.Font.GREY);

  public FsTabbedPane() {
    this(TOP);
  }

  public FsTabbedPane(final int tabPlacement) {
    this(tabPlacement, SCROLL_TAB_LAYOUT);
  }

  public FsTabbedPane(final int tabPlacement, final int tabLayoutPolicy) {
    super(TOP, SCROLL_TAB_LAYOUT);
    // The custom UI and the null border give the pane its look; the tab headers themselves come
    // from the TabTitlePanel set in insertTab.
    setUI(new FsTabbedPaneUI());
    setBorder(null);
    setOpaque(true);
  }


  @Override
  public void insertTab(String title, Icon icon, Component component, String descr, int index) {
    // The plain tab title joins title and description with a space, and the tip passed on is null.
    // What the user actually sees is the TabTitlePanel installed below.
    super.insertTab(title + " " + descr, icon, component, null, index);
    TabTitlePanel titlePanel = new TabTitlePanel(this, title, descr);
    // Arrows show only if the new tab is the selected one and it is not the sole tab.
    titlePanel.showControls(getSelectedIndex() == index && getTabCount() > 1);
    setTabComponentAt(index, titlePanel);
  }

  public void setTitleAt(int index, String title, String description) {
    // The cast assumes the tab was added through insertTab, so its tab component is a
    // TabTitlePanel. The revalidate afterwards lets the header width follow the new text.
    TabTitlePanel tabComponentAt = (TabTitlePanel) getTabComponentAt(index);
    tabComponentAt.setTitle(title);
    tabComponentAt.setDescription(description);
    tabComponentAt.revalidate();
    tabComponentAt.repaint();
  }

  public void setTitleInactiveAt(int index, boolean inactive) {
    TabTitlePanel tabComponentAt = (TabTitlePanel) getTabComponentAt(index);
    tabComponentAt.setInactive(inactive);
  }

  // Unmarks the selected tab and hides its arrows. model.clearSelection then sets the selection to
  // -1 directly, bypassing the overridden setSelectedIndex, so no callback fires.
  public void deSelect() {
    int selectedIndex = getSelectedIndex();
    if (selectedIndex > -1) {
      TabTitlePanel tabComponentAt = (TabTitlePanel) getTabComponentAt(selectedIndex);
      tabComponentAt.setSelected(false);
      tabComponentAt.showControls(false);
      model.clearSelection();
    }
  }

  @Override
  public void setSelectedIndex(int index) {
    // The old tab is unmarked before super changes the index; setSelectedIndex(-1) therefore only
    // clears the old tab's state.
    int selectedIndex = getSelectedIndex();
    if (selectedIndex > -1) {
      TabTitlePanel tabComponentAt = (TabTitlePanel) getTabComponentAt(selectedIndex);
      tabComponentAt.setSelected(false);
      tabComponentAt.showControls(false);
    }
    super.setSelectedIndex(index);
    // The newly selected tab, if any, is marked selected and the callback fires.
    if (index > -1) {
      final TabTitlePanel tabComponentAt = (TabTitlePanel) getTabComponentAt(index);
      // The null check covers a tab that has no title panel yet, as between super.insertTab and
      // setTabComponentAt.
      if (tabComponentAt != null) {
        tabComponentAt.setSelected(true);
        tabComponentAt.showControls(getTabCount() > 1);
        // Fires even when the same index is selected again, since the new index is never compared
        // with the old one.
        if (_selectionCallback != null) {
          _selectionCallback.onSelection(index);
        }
      }
    }
  }

  void rollOverChanged(final int rolloverTabIndex) {
    // -1 means no tab is under the mouse, and it leaves all state unchanged.
    if (rolloverTabIndex == -1) {
      return;
    }

    // Hides the arrows of the previously hovered tab, unless that tab has since become selected.
    // The tab-count check skips an index that no longer exists after tabs were removed.
    if (_lastRollover > -1) {
      if (getSelectedIndex() != _lastRollover) {
        if (getTabCount() > _lastRollover) {
          TabTitlePanel tabComponentAt = (TabTitlePanel) getTabComponentAt(_lastRollover);
          tabComponentAt.showControls(false);
          _lastRollover = -1;
        }
      }
    }

    // A hovered tab that is not selected also gets its arrows hidden and is remembered in
    // _lastRollover. Hovering the selected tab changes nothing.
    TabTitlePanel tabComponentAt = (TabTitlePanel) getTabComponentAt(rolloverTabIndex);
    if (tabComponentAt != null) {
      if (getSelectedIndex() != rolloverTabIndex) {
        tabComponentAt.showControls(false);
        _lastRollover = rolloverTabIndex;
      }
    }
  }

  /**
   * Add a {@link SelectionCallback}. Only one callback can be bound at a time.
   *
   * @param selectionCallback the callback to bind
   * @throws java.lang.IllegalStateException thrown if tried to add another callback while one SelectionCallback is already bound
   */
  public void addSelectionCallback(SelectionCallback selectionCallback) {
    if (_selectionCallback != null) {
      throw new IllegalStateException("SelectionCallback already bound. callback=" + _selectionCallback);
    }
    _selectionCallback = selectionCallback;
  }

  public void removeSelectionCallback(SelectionCallback selectionCallback) {
    // The bound callback is matched by reference. Passing null while nothing is bound passes the
    // check.
    if(_selectionCallback!=selectionCallback){
      throw new IllegalStateException("SelectionCallback not bound. callback=" + _selectionCallback);
    }
    _selectionCallback = null;
  }

  public interface SelectionCallback {
    void onSelection(int selectedIndex);
  }

  // Header component for one tab. It holds the title and description labels and the arrow
  // controls, and it renders the selection colour through HTML font tags.
  private static class TabTitlePanel extends JPanel {

    private static final Color INACTIVE_FOREGROUND = FsColors.Font.LIGHTGREY;
    private static final Color ACTIVE_FOREGROUND = FsColors.Font.GREY;
    private static final String SELECTION_FOREGROUND = FsColors.toHexString(FsColors.Generic.BLACKBERRY);
    private String _title;

    private final JLabel _titleLabel;
    private final JLabel _countLabel;
    private boolean _selected;
    private final JButton _arrowRight;
    private final JLabel _arrowDivider;
    private final JButton _arrowLeft;
    private final JTabbedPane _tabbedPane;

    private TabTitlePanel(JTabbedPane tabbedPane, String title, String description) {
      _tabbedPane = tabbedPane;
      _title = title;
      setBorder(null);
      final Font font = getFont().deriveFont(Font.PLAIN, 11);
      setFont(font);

      double E = 0;
      // Thirteen columns: the title goes in column 1, the description in 3, _arrowRight in 5, the
      // divider in 9 and _arrowLeft in 11. The E columns are zero wide, and the empty preferred
      // column 7 takes no width. The single content row is 28 pixels high between two zero-height
      // rows.
      final double[][] size = {{10, TableLayout.PREFERRED, 3, TableLayout.PREFERRED, 6, TableLayout.PREFERRED, E, TableLayout.PREFERRED, E, TableLayout.PREFERRED, E, TableLayout.PREFERRED, 4}, // Columns
          {E, 28, E} // Rows
      };
      final LayoutManager layout = new TableLayout(size);
      setLayout(layout);
      // _selected is still false at this point, so new panels always start with
      // NON_SELECTION_FOREGROUND.
      final String color = _selected ? SELECTION_FOREGROUND : NON_SELECTION_FOREGROUND;
      _titleLabel = new JLabel("<html><body style='white-space: nowrap;'><u><font color='" + color + "'>" + _title + "</font></u></body></html>");
      _titleLabel.setFont(font);
      add(_titleLabel, "1, 1, 1, 1");
      _countLabel = new JLabel("<html><body style='white-space: nowrap;'><font color='#A3A3A3'>" + description + "</font></body></html>");
      _countLabel.setFont(font);
      add(_countLabel, "3, 1, 3, 1");
      _arrowRight = new JButton(IconLibrary.getIcon("small_arrow_right"));
      _arrowRight.setBorder(new CustomLineBorder(0, 1, 0, 0));
      _arrowRight.setContentAreaFilled(false);
      _arrowRight.setFocusPainted(false);
      _arrowRight.setFocusable(false);
      _arrowRight.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // _arrowRight selects the tab one position lower. On tab 0 this gives -1, which the
          // bounds check rejects.
          final int index = _tabbedPane.indexOfTabComponent(TabTitlePanel.this) - 1;
          if (index >= 0 && index < _tabbedPane.getTabCount()) {
            _tabbedPane.setSelectedIndex(index);
          }
        }
      });
      add(_arrowRight, "5, 1, 5, 1");
      // The divider's colour is read from the look-and-feel key "activeCaptionBorder" and turned
      // into a hex string for the font tag.
      _arrowDivider = new JLabel("<html><body style='white-space: nowrap;'><font color='" + ColorUtil.toHexString(UIManager.getColor("activeCaptionBorder")) + "'>|</font></body></html>");
      _arrowDivider.setBorder(null);
      add(_arrowDivider, "9, 1, 9, 1");
      _arrowLeft = new JButton(IconLibrary.getIcon("small_arrow_left"));
      _arrowLeft.setBorder(null);
      _arrowLeft.setContentAreaFilled(false);
      _arrowLeft.setFocusPainted(false);
      _arrowLeft.setFocusable(false);
      _arrowLeft.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // _arrowLeft selects the tab one position higher. On the last of three tabs this gives
          // 3, which equals getTabCount and is rejected.
          final int index = _tabbedPane.indexOfTabComponent(TabTitlePanel.this) + 1;
          if (index >= 0 && index < _tabbedPane.getTabCount()) {
            _tabbedPane.setSelectedIndex(index);
          }
        }
      });
      add(_arrowLeft, "11, 1, 11, 1");
    }

    private void setTitle(String title) {
      _title = title;
      // Keeps the current selection colouring. The title text is placed into the HTML as given.
      final String color = _selected ? SELECTION_FOREGROUND : FsColors.toHexString(FsColors.Font.GREY);
      _titleLabel.setText("<html><body style='white-space: nowrap;'><u><font color='" + color + "'>" + _title + "</font></u></body></html>");
    }

    private void setDescription(String descr) {
      final String color = _selected ? SELECTION_FOREGROUND : FsColors.toHexString(FsColors.Font.GREY);
      // The description always stays in the fixed grey, whatever the selection state.
      _countLabel.setText("<html><body style='white-space: nowrap;'><font color='#A3A3A3'>" + descr + "</font></body></html>");
    }

    private void setSelected(boolean selected) {
      // The title HTML is rebuilt from the stored _title. The flag is then stored, so later
      // setTitle calls use the same colour.
      final String color = selected ? SELECTION_FOREGROUND : FsColors.toHexString(FsColors.Font.GREY);
      _titleLabel.setText("<html><body style='white-space: nowrap;'><u><font color='" + color + "'>" + _title + "</font></u></body></html>");
      _selected = selected;
    }

    private void showControls(boolean show) {
      // Container.add moves a component that is already present instead of adding it twice, so
      // repeated showControls(true) calls do not duplicate the arrows. validate lays out the
      // change at once.
      if (!show) {
        remove(_arrowLeft);
        remove(_arrowDivider);
        remove(_arrowRight);
      } else {
        add(_arrowRight, "5, 1, 5, 1");
        add(_arrowDivider, "9, 1, 9, 1");
        add(_arrowLeft, "11, 1, 11, 1");
      }
      validate();
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
      // A mouse event on the panel selects this tab; the event is still passed on in every case.
      final int index = _tabbedPane.indexOfTabComponent(this);
      // A panel that is not installed in the pane has index -1 and selects nothing.
      if (index >= 0 && index < _tabbedPane.getTabCount()) {
        _tabbedPane.setSelectedIndex(index);
        super.processMouseEvent(e);
      } else {
        super.processMouseEvent(e);
      }
    }

    public void setInactive(final boolean inactive) {
      // Sets the title label foreground to light grey when inactive and to grey otherwise, then
      // repaints it.
      _titleLabel.setForeground(inactive ? INACTIVE_FOREGROUND : ACTIVE_FOREGROUND);
      _titleLabel.repaint();
    }
  }
}
