package de.galbevo.firstspirit.client.ui;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * A component below a title bar; a click on the title bar collapses (hides) or expands (shows) the
 * component. A change of the state is fired as property change "state" with {@link State} values.
 * Panes are stacked in a {@link CollapsiblePaneContainer}.
 */
public class CollapsiblePane extends JPanel {

  private static final long serialVersionUID = 1L;

  public enum State {
    EXPANDED,
    COLLAPSED
  }

  private final TitleBar _titleBar;
  private final Component _externalToolbar;
  private Component _component;
  /**
   * The pane starts collapsed, and setComponent relies on this: the component is added hidden
   * before the state is set explicitly.
   */
  private State _state = State.COLLAPSED;

  public CollapsiblePane(final String title, final Component component, final Component externalToolbar) {
    super(new BorderLayout());
    setOpaque(false);
    _externalToolbar = externalToolbar;
    _titleBar = new TitleBar(title, externalToolbar);
    _titleBar.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(final MouseEvent e) {
        // Only single clicks toggle. The second event of a double click has count 2, so it does
        // not toggle the pane back. A disabled pane ignores clicks.
        if (isEnabled() && e.getClickCount() == 1) {
          setCollapse(!isCollapsed());
        }
      }
    });
    add(_titleBar, BorderLayout.NORTH);
    setComponent(component);
    // No property change is fired while the pane is being constructed.
    setCollapse_FireNoEvent(true);
  }

  public TitleBar getTitleBar() {
    return _titleBar;
  }

  /**
   * @return the toolbar shown in the title bar, or null
   */
  public Component getExternalToolbarComponent() {
    return _externalToolbar;
  }

  public Component getComponent() {
    return _component;
  }

  public void setComponent(final Component component) {
    // The old component is removed. The new one takes its visibility from the current state, and
    // null leaves the center empty.
    if (_component != null) {
      remove(_component);
    }
    _component = component;
    if (component != null) {
      add(component, BorderLayout.CENTER);
      component.setVisible(!isCollapsed());
    }
    revalidate();
    repaint();
  }

  public void setTitle(final String title) {
    _titleBar.setTitle(title);
  }

  public void setShowTitle(final boolean show) {
    _titleBar.setVisible(show);
    revalidate();
  }

  public State getState() {
    return _state;
  }

  public boolean isCollapsed() {
    return _state == State.COLLAPSED;
  }

  public void setCollapse(final boolean collapse) {
    final State old = _state;
    setCollapse_FireNoEvent(collapse);
    // No event is fired when the state does not change, because the old and new values are equal.
    firePropertyChange("state", old, _state);
  }

  /**
   * As {@link #setCollapse(boolean)}, but no property change is fired.
   */
  public void setCollapse_FireNoEvent(final boolean collapse) {
    _state = collapse ? State.COLLAPSED : State.EXPANDED;
    if (_component != null) {
      _component.setVisible(!collapse);
    }
    _titleBar.setExpanded(!collapse);
    revalidate();
    repaint();
  }

  @Override
  public void setEnabled(final boolean enabled) {
    super.setEnabled(enabled);
    _titleBar.setEnabled(enabled);
  }

  @Override
  public Dimension getMaximumSize() {
    // The maximum height is the preferred height, so a BoxLayout does not stretch the pane
    // vertically; the width is unbounded.
    return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
  }

  /**
   * The title bar of a pane: an arrow showing the state, the title, and the toolbar of the pane.
   */
  public static class TitleBar extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JLabel _label;
    private String _title;

    TitleBar(final String title, final Component toolbar) {
      super(new BorderLayout(4, 0));
      _label = new JLabel();
      _label.setFont(_label.getFont().deriveFont(Font.BOLD));
      _label.setHorizontalTextPosition(SwingConstants.RIGHT);
      add(_label, BorderLayout.CENTER);
      if (toolbar != null) {
        add(toolbar, BorderLayout.EAST);
      }
      setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
      resetBackground();
      resetForeground();
      setTitle(title);
    }

    public String getTitle() {
      return _title;
    }

    public void setTitle(final String title) {
      _title = title;
      _label.setText(title);
    }

    void setExpanded(final boolean expanded) {
      _label.setIcon(UIManager.getIcon(expanded ? "Tree.expandedIcon" : "Tree.collapsedIcon"));
    }

    public void resetBackground() {
      final Color color = UIManager.getColor("Panel.background");
      // The title bar uses a darker panel background, or light gray if the look and feel has none.
      setBackground(color != null ? color.darker() : Color.LIGHT_GRAY);
    }

    public void resetForeground() {
      final Color color = UIManager.getColor("Label.foreground");
      setForeground(color);
      _label.setForeground(color);
    }

    @Override
    public void setForeground(final Color fg) {
      super.setForeground(fg);
      // _label is still null when this is called during the super constructor, before the
      // constructor body has run.
      if (_label != null) {
        _label.setForeground(fg);
      }
    }
  }

  /**
   * Stacks panes from top to bottom; the expand behaviour (names of the fs-list configuration values, e.g.
   * {@code EXPAND_FIRST}) decides which panes are expanded.
   */
  public static class CollapsiblePaneContainer extends JPanel implements Scrollable {

    private static final long serialVersionUID = 1L;

    private final transient SpecialistsBroker _broker;
    private final Store.Type _storeType;
    private final List<CollapsiblePane> _panes = new ArrayList<CollapsiblePane>();
    /**
     * Integer.MAX_VALUE means no limit.
     */
    private int _maxVisiblePanes = Integer.MAX_VALUE;
    private boolean _enableCollapseAll;
    private String _expandBehaviour = "COLLAPSE_ALL";
    private int _selectedIndex = -1;

    public CollapsiblePaneContainer(final SpecialistsBroker broker, final Store.Type storeType) {
      _broker = broker;
      _storeType = storeType;
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      setOpaque(false);
    }

    public SpecialistsBroker getBroker() {
      return _broker;
    }

    public Store.Type getStoreType() {
      return _storeType;
    }

    public void setMaxVisiblePanes(final int maxVisiblePanes) {
      // Zero or a negative value removes the limit.
      _maxVisiblePanes = maxVisiblePanes > 0 ? maxVisiblePanes : Integer.MAX_VALUE;
    }

    /**
     * If enabled, a click with the shift key on a title bar collapses or expands all panes.
     */
    public void setEnableCollapseAll(final boolean enable) {
      _enableCollapseAll = enable;
    }

    public void setExpandBehaviour(final String expandBehaviour) {
      _expandBehaviour = expandBehaviour;
    }

    public void addPaneAt(final String title, final Component component, final int index) {
      addPaneAt(title, component, index, null);
    }

    public void addPaneAt(final String title, final Component component, final int index, final Component toolbar) {
      final CollapsiblePane pane = new CollapsiblePane(title, component, toolbar);
      pane.setEnabled(isEnabled());
      pane.getTitleBar().addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(final MouseEvent e) {
          if (_enableCollapseAll && e.isShiftDown() && pane.isEnabled()) {
            // the pane itself has toggled already
            for (final CollapsiblePane other : _panes) {
              if (other != pane) {
                // The other panes take the new state of the clicked pane, so afterwards all panes
                // are collapsed or all are expanded.
                other.setCollapse(pane.isCollapsed());
              }
            }
          }
        }

        @Override
        public void mouseEntered(final MouseEvent e) {
          if ("EXPAND_FOLLOWS_MOUSE".equalsIgnoreCase(_expandBehaviour) && pane.isEnabled()) {
            // While the mouse moves over the title bars, only the pane under it stays expanded.
            expandOnly(pane);
          }
        }
      });
      // The index is clamped to 0..size. With 3 panes, index 10 appends at 3 and -2 inserts at 0.
      // The list and the child order get the same position, so indexes match.
      final int position = Math.max(0, Math.min(index, _panes.size()));
      _panes.add(position, pane);
      add(pane, position);
      revalidate();
      repaint();
    }

    /**
     * Collapses or expands a new pane as the expand behaviour says.
     *
     * @param expectedSize the number of panes expected in the container
     */
    public void processExpandBehavior(final CollapsiblePane pane, final int index, final int expectedSize) {
      final boolean expand;
      if ("EXPAND_ALL".equalsIgnoreCase(_expandBehaviour)) {
        expand = true;
      } else if ("EXPAND_FIRST".equalsIgnoreCase(_expandBehaviour)) {
        expand = index == 0;
      } else if ("EXPAND_LAST".equalsIgnoreCase(_expandBehaviour)) {
        // The larger of the expected and the current count is used, so the pane expected last is
        // the one expanded while panes are added one by one. With expectedSize 5 and 2 panes
        // present, only index 4 expands.
        expand = index == Math.max(expectedSize, _panes.size()) - 1;
      } else {
        expand = false;
      }
      // Unlike the pane constructor, this fires a "state" change.
      pane.setCollapse(!expand);
    }

    public CollapsiblePane detachPaneAt(final int index) {
      // An invalid index throws; the selected index is not adjusted here, only in removePaneAt.
      final CollapsiblePane pane = _panes.remove(index);
      remove(pane);
      revalidate();
      repaint();
      return pane;
    }

    public void removePaneAt(final int index) {
      // The selection follows the removal. Removing the selected pane clears it, and removing an
      // earlier pane shifts it down: selected 3, remove 1, gives 2.
      if (index == _selectedIndex) {
        _selectedIndex = -1;
      } else if (index < _selectedIndex) {
        _selectedIndex--;
      }
      detachPaneAt(index);
    }

    public CollapsiblePane getPaneAt(final int index) {
      return _panes.get(index);
    }

    public int getPaneCount() {
      return _panes.size();
    }

    public int indexOf(final CollapsiblePane pane) {
      return _panes.indexOf(pane);
    }

    /**
     * @return whether the panes changed places
     */
    public boolean swap(final int indexA, final int indexB) {
      // Equal, negative or out-of-range indexes change nothing and return false.
      if (indexA == indexB || indexA < 0 || indexB < 0 || indexA >= _panes.size() || indexB >= _panes.size()) {
        return false;
      }
      final CollapsiblePane paneA = _panes.get(indexA);
      final CollapsiblePane paneB = _panes.get(indexB);
      _panes.set(indexA, paneB);
      _panes.set(indexB, paneA);
      // The children are re-added in list order, so the display matches _panes.
      removeAll();
      for (final CollapsiblePane pane : _panes) {
        add(pane);
      }
      // The selection moves with the pane it belongs to.
      if (_selectedIndex == indexA) {
        _selectedIndex = indexB;
      } else if (_selectedIndex == indexB) {
        _selectedIndex = indexA;
      }
      revalidate();
      repaint();
      return true;
    }

    /**
     * Marks the pane as the selected one (by a border); with the expand behaviour {@code EXPAND_FOLLOWS_CURRENT}
     * only the selected pane is expanded.
     */
    public void markSelected(final int index, final boolean selected) {
      for (int i = 0; i < _panes.size(); i++) {
        // At most one pane gets a border; with selected false all borders are cleared.
        final boolean mark = selected && i == index;
        _panes.get(i).setBorder(mark ? BorderFactory.createLineBorder(getSelectionColor()) : null);
      }
      _selectedIndex = selected ? index : -1;
      // The bounds check keeps an out-of-range index from reaching expandOnly.
      if (selected && index >= 0 && index < _panes.size() && "EXPAND_FOLLOWS_CURRENT".equalsIgnoreCase(_expandBehaviour)) {
        expandOnly(_panes.get(index));
      }
    }

    private void expandOnly(final CollapsiblePane pane) {
      for (final CollapsiblePane other : _panes) {
        // Only panes not yet in the target state are changed (this one expanded, all others
        // collapsed), so panes already right fire no event.
        if (other.isCollapsed() != (other != pane)) {
          other.setCollapse(other != pane);
        }
      }
    }

    private Color getSelectionColor() {
      final Color color = UIManager.getColor("Tree.selectionBorderColor");
      return color != null ? color : Color.GRAY;
    }

    @Override
    public void setEnabled(final boolean enabled) {
      super.setEnabled(enabled);
      for (final CollapsiblePane pane : _panes) {
        pane.setEnabled(enabled);
      }
    }

    /**
     * The preferred size, its height limited to the height of the first panes up to the maximum
     * number of visible panes.
     */
    @Override
    public Dimension getPreferredScrollableViewportSize() {
      final Dimension size = getPreferredSize();
      // Only the first panes count. With a limit of 3 and 5 panes whose first three are 20, 40 and
      // 20 high, the viewport height is 80; the width stays that of the whole container.
      if (_panes.size() > _maxVisiblePanes) {
        int height = 0;
        for (int i = 0; i < _maxVisiblePanes; i++) {
          height += _panes.get(i).getPreferredSize().height;
        }
        size.height = height;
      }
      return size;
    }

    @Override
    public int getScrollableUnitIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
      return 16;
    }

    @Override
    public int getScrollableBlockIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
      return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
      // Following the viewport width means no horizontal scrolling; the height is not followed, so
      // the panes scroll vertically.
      return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
      return false;
    }
  }
}
