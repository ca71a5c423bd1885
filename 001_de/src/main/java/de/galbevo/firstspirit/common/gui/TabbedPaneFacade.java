/*
 * Keeps an ordered list of every tab beside an FsTabbedPane that shows only the visible ones, so a
 * hidden tab can be shown again at its old position. Each TabContext stores its own title, icon,
 * component and state, and its setters write to the pane only while the tab is visible, at a pane
 * index found by counting the visible contexts before it. Indexes given to getTab, getTabCount and
 * setSelectedIndex, and returned by getSelectedIndex, are positions in the full list, not pane
 * positions. Tabs must come from addTab, because checkTab rejects contexts that are not in the
 * list.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.firstspirit.ui.common.swing.FsTabbedPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * An assistant class to deal with a tabbed pane.
 *
 */
public class TabbedPaneFacade {
	/**
	 * Returned by getBounds for tabs without a pane index; every caller gets this one shared
	 * instance.
	 */
	private static final Rectangle INVISIBLE_RECT = new Rectangle();
	private final FsTabbedPane _component;
	/**
	 * Holds all added tabs, visible or hidden, in insertion order; this order decides where a
	 * re-shown tab is inserted.
	 */
	private final List<TabContext> _tabContexts = new ArrayList<TabContext>();

	/**
	 * Creates a facade for the given tabbed pane.
	 *
	 * @param tabbedPane the tabbed pane to engage
	 */
	public TabbedPaneFacade(FsTabbedPane tabbedPane) {
		_component = tabbedPane;
	}

	public FsTabbedPane getTabbedPane() {
		return _component;
	}

	public TabContext addTab(final String title, final Component component) {
		return addTab(title, null, component);
	}

	public TabContext addTab(final String title, final Icon icon, final Component component) {
		TabContext tabContext = new TabContext(title, icon, component);
		_tabContexts.add(tabContext);
		getTabbedPane().addTab(title, icon, component);
		return tabContext;
	}

	private void setTabVisible(final TabContext tabContext, final boolean visible) {
		checkTab(tabContext);

		if (tabContext.isVisible() == visible) return;

		if (visible) {
			// The insert position is the number of visible tabs listed before this one; e.g. with
			// A visible, B hidden and C being shown, C is inserted at 1.
			int targetIndex = 0;
			for (TabContext context : _tabContexts) {
				if (context.equals(tabContext)) break;
				if (context.isVisible()) {
					targetIndex += 1;
				}
			}
			getTabbedPane().insertTab(tabContext.getTitle(), tabContext.getIcon(), tabContext.getComponent(), null, targetIndex);
			// Selects the inserted tab only when the pane had no selection, e.g. when it was
			// empty.
			if (getTabbedPane().getSelectedIndex() == -1) {
				getTabbedPane().setSelectedIndex(targetIndex);
			}
		} else {
			final int realIndex = getRealIndex(tabContext);
			// If the removed tab was selected, its left neighbour is selected afterwards, or, when
			// it was at index 0, the tab that moved into index 0, if any is left.
			final boolean wasSelected = realIndex > -1 && realIndex == getTabbedPane().getSelectedIndex();
			if (wasSelected) getTabbedPane().setSelectedIndex(-1);
			getTabbedPane().removeTabAt(realIndex);
			if (wasSelected) {
				if (realIndex > 0) {
					getTabbedPane().setSelectedIndex(realIndex - 1);
				} else if (getTabbedPane().getTabCount() > realIndex) {
					getTabbedPane().setSelectedIndex(realIndex);
				}
			}
		}
		// Hides the whole pane once no tab is shown and shows it again when one returns.
		getTabbedPane().setVisible(getTabbedPane().getTabCount() > 0);
		getTabbedPane().revalidate();
		getTabbedPane().repaint();
	}

	private void checkTab(TabContext tabContext) {
		if (!_tabContexts.contains(tabContext)) {
			throw new IllegalArgumentException();
		}
	}

	private int getRealIndex(TabContext tabContext) {
		if (tabContext.isVisible()) {
			// Starts at -1 so the first visible context gets 0; e.g. A visible, B hidden, C
			// visible gives C the index 1. Hidden contexts get -1.
			int realIndex = -1;
			for (TabContext aTabContext : _tabContexts) {
				if (aTabContext.isVisible()) realIndex += 1;
				if (aTabContext.equals(tabContext)) return realIndex;
			}
		}
		return -1;
	}

	/**
	 * Counts hidden tabs too, unlike the pane's own tab count.
	 */
	public int getTabCount() {
		return _tabContexts.size();
	}

	public int getSelectedIndex() {
		// Maps the pane selection back to a full-list index: the (n+1)th visible context is the
		// selected one; e.g. pane index 1 with A visible, B hidden, C visible returns 2. With no
		// selection (-1) no count matches, so -1 is returned.
		final int realSelectedIndex = getTabbedPane().getSelectedIndex();

		int visibleTabs = 0;
		for (int i = 0; i < _tabContexts.size(); i++) {
			TabContext tabContext = _tabContexts.get(i);
			if (tabContext.isVisible()) {
				visibleTabs += 1;
				if (visibleTabs == realSelectedIndex + 1) {
					return i;
				}
			}
		}

		return -1;
	}

	public TabContext getTab(int index) {
		return _tabContexts.get(index);
	}

	/**
	 * An index at or above the tab count is ignored, -1 clears the selection, and a hidden tab is
	 * not selected because select checks visibility.
	 */
	public void setSelectedIndex(int index) {
		if (index < getTabCount()) {
			if (index != -1) {
				final TabContext tabContext = _tabContexts.get(index);
				tabContext.select();
			} else {
				getTabbedPane().setSelectedIndex(-1);
			}
		}
	}

	/**
	 * Inner class bound to its facade, so only the facade's addTab creates contexts; values set
	 * while hidden are kept and used when the tab is inserted again.
	 */
	public class TabContext {
		private String _title;
		private Icon _icon;
		private Component _component;
		private boolean _visible = true;
		private FsTabbedPane.TabState _state;

		private TabContext(String title, Icon icon, Component component) {
			_title = title;
			_icon = icon;
			_component = component;
		}

		public String getTitle() { return _title; }

		public void setTitle(String title) {
			_title = title;
			if (isVisible()) {
				final int realIndex = getRealIndex(this);
				if (realIndex > -1) {
					TabbedPaneFacade.this.getTabbedPane().setTitleAt(realIndex, _title);
				}
			}
		}

		public Icon getIcon() { return _icon; }

		public void setIcon(Icon icon) {
			_icon = icon;
			if (isVisible()) {
				final int realIndex = getRealIndex(this);
				if (realIndex > -1) {
					TabbedPaneFacade.this.getTabbedPane().setIconAt(realIndex, _icon);
				}
			}
		}

		public FsTabbedPane.TabState getState() {
			return _state;
		}

		public void setState(FsTabbedPane.TabState state) {
			_state = state;
			if (isVisible()) {
				final int realIndex = getRealIndex(this);
				TabbedPaneFacade.this.getTabbedPane().setStateAt(realIndex, _state);
			}
		}

		public Component getComponent() { return _component; }

		public void setComponent(Component component) {
			_component = component;
			if (isVisible()) {
				final int realIndex = getRealIndex(this);
				if (realIndex > -1) {
					TabbedPaneFacade.this.getTabbedPane().setComponentAt(realIndex, _component);
				}
			}
		}

		public boolean isVisible() { return _visible; }

		public void setVisible(boolean visible) {
			if (isVisible() != visible) {
				// The pane is changed before the flag flips: setTabVisible compares against the
				// old flag, and when hiding, getRealIndex needs the tab still marked visible to
				// find its pane index.
				TabbedPaneFacade.this.setTabVisible(this, visible);
				_visible = visible;
			}
		}

		public boolean isSelected() {
			if (isVisible()) {
				final int realIndex = getRealIndex(this);
				return realIndex > -1 && realIndex == TabbedPaneFacade.this.getTabbedPane().getSelectedIndex();
			}
			return false;
		}

		public void select() {
			if (isVisible() && !isSelected()) {
				final int realIndex = getRealIndex(this);
				if (realIndex > -1) {
					TabbedPaneFacade.this.getTabbedPane().setSelectedIndex(realIndex);
				}
			}
		}

		public Color getForeground() {
			if (isVisible()) {
				final int realIndex = getRealIndex(this);
				if (realIndex > -1) {
					return TabbedPaneFacade.this.getTabbedPane().getForegroundAt(realIndex);
				}
			}
			// Falls back to the pane's own foreground when the tab has no pane index.
			return TabbedPaneFacade.this.getTabbedPane().getForeground();
		}

		public Rectangle getBounds() {
			if (isVisible()) {
				final int realIndex = getRealIndex(this);
				if (realIndex > -1) {
					return TabbedPaneFacade.this.getTabbedPane().getBoundsAt(realIndex);
				}
			}
			return INVISIBLE_RECT;
		}

		public int getIndex() {
			return getRealIndex(this);
		}

	}

}
