/*
 * Shows each entry of a list gadget as a tab in a JTabbedPane inside a wrapper panel, putting a
 * loading placeholder in each new tab and swapping in the real form view when setView delivers it.
 * Tab captions are painted by a TabbedPaneIcon that also draws a coloured state bar, so the pane's
 * own tab text stays empty and titles are read and written through the icon. Selecting a tab loads
 * the matching sub form, and releasing the mouse on the pane copies the selected tab into the tree
 * table and requests a settings sync. One tab's component can be detached and later reattached,
 * with its index and component kept in two shared fields. Tab indices are assumed to equal the
 * gadget's view indices, so inserts, removals, swaps and title updates all address tabs by that
 * index.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.ContentDataFactory;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.EntityFormData;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.EntityFormDataAccessor;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.AbstractConfiguration;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomFsList;
import de.galbevo.firstspirit.client.common.WeakListeners;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.keymap.KeymapSupporter;
import de.galbevo.firstspirit.client.keymap.MouseShortcut;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.IntervalSelection;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.IdentifiedFormData;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.Mark;
import de.galbevo.firstspirit.ui.gadgets.aspects.StatefulProblem;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.or.schema.Entity;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.Serializable;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.SingleSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;

@findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
public final class TabbedViewport extends AbstractViewport
{
	/**
	 * Class object passed to Logging as the category for this viewport's debug messages.
	 */
	private static final Class<?> LOGGER = TabbedViewport.class;

	public static final Color TAB_BACKGROUND_COLOR = new Color(243, 243, 243);
	/**
	 * Empty label put into a tab while its real component is detached, so the tab and its index
	 * stay in place.
	 */
	private static final JLabel DETACHED_COMPONENT_SPACER = new JLabel();

	/**
	 * Created on first use by getTabModel and installed as the pane's selection model in the
	 * constructor.
	 */
	private SingleSelectionModel _tabModel;

	private final ValueStateTabbedPane _tabbedPane;
	private final JPanel _container;
	/**
	 * Only stored by onModification and returned by isModified; nothing else here reads it.
	 */
	private boolean _isModified;
	private final FsListGadgetUI _gadgetUI;
	private final SwingGadgetContext<GomFsList> _gadgetContext;
	/**
	 * The single listener from addMouseListener; it is never attached to a component here, only
	 * called by ViewportPopupAction with a synthetic right-click release.
	 */
	private MouseListener _mouseListener;

	/**
	 * Component currently taken out of its tab, or null; non-null means detached mode, in which
	 * selection changes and identifier updates leave tab components alone.
	 */
	private transient Component _detachedPane;
	/**
	 * Tab index the detached component came from; set to -1 again by attach.
	 */
	private transient int _detachedIndex;

	/**
	 * Kept as fields because the pane receives wrappers built by WeakListeners instead of these
	 * objects.
	 */
	private final ChangeListener _changeListener;
	private final TabMouseListener _tabMouseListener;
	private final TabHierarchyListener _tabHierarchyListener;

	/**
	 * Creates a new tabbed viewport using the specified gadget UI.
	 *
	 * @param gadgetUI the gadget UI
	 */
	public TabbedViewport(final FsListGadgetUI gadgetUI)
	{
		super(gadgetUI);

		_gadgetUI = gadgetUI;
		_gadgetContext = _gadgetUI.getGadget().getContext();

		_tabbedPane = new ValueStateTabbedPane();
		_container = new ContainerPanel(_tabbedPane);
		_container.setOpaque(false);

		final GomFsList form = gadgetUI.getForm();
		// Reads the form's tabbedview layout property "tab-layout-policy", maps it to a
		// TabLayoutPolicyPropertyValue constant by name, and applies that constant's int value as
		// the pane's layout policy.
		final String tabLayoutPolicyName = AbstractConfiguration.TabLayoutPolicyPropertyValue.valueOf(
				FsListUtil.determineLayoutPropertyValue(form, ContentDataFactory.ContentDataConfiguration.ContentLayoutIdentifier.tabbedview,
						"tab-layout-policy")
		).name();
		final int tabLayoutPolicy = AbstractConfiguration.TabLayoutPolicyPropertyValue.valueOf(tabLayoutPolicyName)
				.getIntValue();
		_tabbedPane.setTabLayoutPolicy(tabLayoutPolicy);
		_tabbedPane.setModel(getTabModel());

		_tabbedPane.setBackground(TAB_BACKGROUND_COLOR);
		_tabbedPane.setOpaque(false);
		_container.add(_tabbedPane, BorderLayout.CENTER);

		_tabMouseListener = new TabMouseListener();
		// Clicks on the pane go to TabMouseListener, which mirrors the selected tab into the tree
		// table.
		_tabbedPane.addMouseListener(WeakListeners.create(MouseListener.class, _tabMouseListener, _tabbedPane));

		_tabHierarchyListener = new TabHierarchyListener();
		// When the pane becomes showing, TabHierarchyListener reapplies the tree table's selected
		// row.
		_tabbedPane.addHierarchyListener(WeakListeners.create(HierarchyListener.class, _tabHierarchyListener, _tabbedPane));

		_changeListener = new ChangeListener()
		{
			@Override
			public void stateChanged(final ChangeEvent e)
			{
				// On every tab selection change, loads the sub form of the newly selected entry
				// unless a view is detached.
				GuiUtil.execute(new Runnable()
				{
					@Override
					public void run()
					{
						// Populates the gadget first, so get(selectedIndex) finds the entry behind
						// the tab.
						_gadgetUI.getGadget().ensureGadgetFullyPopulated();
						final JTabbedPane pane = (JTabbedPane)e.getSource();
						int selectedIndex = pane.getSelectedIndex();
						// Skips -1 (no tab selected) and any index without a matching gadget
						// entry.
						if (selectedIndex > -1 && selectedIndex < _gadgetUI.getGadget().size())
						{
							try
							{
								final FormData formData = _gadgetUI.getGadget().get(selectedIndex);
								// The cast requires every gadget entry to be IdentifiedFormData.
								final Long id = ((IdentifiedFormData)formData).getId();
								// While a view is detached, loading is driven by detachViewAt and
								// setDetachedView.
								if (!hasDetachedView())
								{
									loadSubForm(id);
								}
							}
							catch (IndexOutOfBoundsException e1)
							{
								// Index errors are logged at debug level only outside the content
								// store; in the content store they are ignored.
								if (_gadgetContext.getStoreType() != Store.Type.CONTENTSTORE)
								{
									Logging.logDebug("Should never happen.", e1, LOGGER);
								}
							}
						}
					}
				});
			}
		};
		_tabbedPane.addChangeListener(WeakListeners.change(_changeListener, _tabbedPane));
		// A right mouse click on the container runs ViewportPopupAction under this client action
		// id.
		KeymapSupporter.support(_container).registerClientAction("de.galbevo.firstspirit.ui.gadgets.swing.fslist.StackedViewport_showViewportPopup", new ViewportPopupAction(this, gadgetUI),
				MouseShortcut.createMouseShortcut("button3"));
	}

	@Override
	protected void addPane(int subFormViewIndex)
	{
		// Inserts a LoadingIndicatorComponent at the view index; setView later replaces it with
		// the real view for the same entry.
		final FsListSwingGadget gadget = _gadgetUI.getGadget();
		final EntityFormData formData = (EntityFormData)gadget.get(subFormViewIndex);
		final String label = getTitle(subFormViewIndex);
		final JComponent view = new LoadingIndicatorComponent();
		// Top inset is half the pane's preferred height, e.g. a 40 px tab strip gives a 20 px
		// inset above the indicator.
		view.setBorder(BorderFactory.createEmptyBorder(_tabbedPane.getPreferredSize().height / 2, 0, 0, 0));
		// The test name carries the entry id so that onIdentifierModification and setView can
		// rename it when the id changes.
		de.galbevo.common.gui.GuiUtil.setGuiTestName(view, "SubFormViewWrapperIndex_" + formData.getId());
		_tabbedPane.insertTab(label, null, view, label, subFormViewIndex);
		// The tab index is looked up from the component rather than reused, and a red foreground
		// marks an entry whose entity does not exist yet.
		markPersistentState(formData, _tabbedPane.indexOfComponent(view));
	}

	@Override
	protected void removePane(final Long subFormTmdTemplateId, final int subFormViewIndex)
	{
		// Only the view index is used; later tabs shift down by one.
		_tabbedPane.removeTabAt(subFormViewIndex);
	}

	@Override
	public void onIdentifierModification(Long oldSubFormIdentifier, Long newSubFormIdentifier)
	{
		final FsListSwingGadget gadget = _gadgetUI.getGadget();
		// Looks the tab up by the new identifier, so the gadget must already map that id to its
		// view index.
		final int viewIndex = gadget.subFormModel2View(newSubFormIdentifier);
		if (viewIndex > -1 && !hasDetachedView())
		{
			try
			{
				final Component view = _tabbedPane.getComponentAt(viewIndex);
				if (view instanceof JComponent)
				{
					de.galbevo.common.gui.GuiUtil.setGuiTestName((JComponent)view, "SubFormViewWrapperIndex_" + newSubFormIdentifier);
				}
			}
			catch (RuntimeException e)
			{
				// Failures such as getComponentAt rejecting an index past the tab count are logged
				// at debug level and otherwise ignored.
				Logging.logDebug(e.getMessage(), e, TabbedViewport.class);
			}
		}
	}

	@Override
	public void setView(final String title, final Serializable subFormIdentifier, final JComponent view)
	{
		// Runs later on the event dispatch thread, so the view is placed after this call returns.
		EventDispatchThreadHelper.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				// A view for the detached entry goes to the detached slot; otherwise it replaces
				// the tab's component at the gadget's view index.
				if (!setDetachedView(subFormIdentifier, view))
				{
					final FsListSwingGadget gadget = _gadgetUI.getGadget();
					final int viewIndex = gadget.subFormModel2View(subFormIdentifier);
					// Unknown identifiers (-1) and detached mode leave the tabs unchanged.
					if (viewIndex > -1 && !hasDetachedView())
					{
						final EntityFormData formData = (EntityFormData)gadget.get(viewIndex);
						// Sets the caption through the icon; see ValueStateTabbedPane.setTitleAt.
						_tabbedPane.setTitleAt(viewIndex, title);
						de.galbevo.common.gui.GuiUtil.setGuiTestName(view, "SubFormViewWrapperIndex_" + subFormIdentifier);
						_tabbedPane.setComponentAt(viewIndex, view);
						markPersistentState(formData, _tabbedPane.indexOfComponent(view));
						// Revalidates the pane's parents so the new view is laid out and painted.
						validateParentHierarchy(_tabbedPane);
					}
				}
			}
		});
	}

	private boolean setDetachedView(final Serializable subFormIdentifier, final JComponent view)
	{
		// Matches only when a pane is detached and the entry at the detached index has the given
		// identifier.
		if (_detachedPane != null && _gadgetUI.getGadget().get(_detachedIndex).getId().equals(subFormIdentifier))
		{
			// Replaces the stored component reference; the view is not added to any container
			// here.
			_detachedPane = view;
			// Revalidates and repaints the new view's parent if it already has one.
			final Container parent = _detachedPane.getParent();
			if (parent != null)
			{
				parent.validate();
				parent.repaint();
			}
			// Then asks loadSubForm for the entry after the detached one.
			loadSubForm(_detachedIndex + 1);
			return true;
		}
		return false;
	}

	private boolean hasDetachedView()
	{
		return _detachedPane != null;
	}

	@Override
	public void updateView(final Long subFormTmdTemplateId)
	{
		final FsListSwingGadget gadget = _gadgetUI.getGadget();
		// The identifier must map to an existing view: -1 reaches getIconAt, which throws for a
		// negative index.
		final int subFormViewIndex = gadget.subFormModel2View(subFormTmdTemplateId);
		final String label = getTitle(subFormViewIndex);
		_tabbedPane.setTitleAt(subFormViewIndex, label);
	}

	@Override
	public JComponent getView(final Serializable subFormId)
	{
		final int viewIndex = _gadgetUI.getGadget().subFormModel2View(subFormId);
		// Same index mapping as updateView; the result is the placeholder while the real view is
		// still loading.
		return (JComponent)_tabbedPane.getComponentAt(viewIndex);
	}

	private void markPersistentState(final EntityFormData data, final int tabIndex)
	{
		final Entity entity = EntityFormDataAccessor.getEntity(data);
		// Only entities in NOT_EXISTS state get a red foreground, and nothing here resets the
		// colour.
		if ((entity != null) && (Entity.PersistentState.NOT_EXISTS == entity.getState()))
		{
			_tabbedPane.setForegroundAt(tabIndex, Color.RED);
		}
	}

	@Override
	public void addMouseListener(MouseListener mouseListener)
	{
		// Replaces any earlier listener instead of adding another.
		_mouseListener = mouseListener;
	}

	/**
	 * May be null until addMouseListener has run; ViewportPopupAction calls it without a check.
	 */
	public MouseListener getMouseListener()
	{
		return _mouseListener;
	}

	@Override
	public void setVisible(boolean visible)
	{
		_container.setVisible(visible);
	}

	@Override
	public void onModification(boolean isModified)
	{
		_isModified = isModified;
	}

	@Override
	public JComponent getComponent()
	{
		return _container;
	}

	@Override
	public boolean isModified()
	{
		return _isModified;
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		_container.setEnabled(enabled);
	}

	@Override
	public int getViewCount()
	{
		// Includes a tab whose component is detached, since the spacer keeps it in the pane.
		return _tabbedPane.getTabCount();
	}

	@Override
	public FsListViewport.DetachedFormView detachViewAt(final int index)
	{
		// Detaching happens lazily in getComponent; because the index and component are shared
		// fields, only one tab can be detached at a time.
		return new FsListViewport.DetachedFormView()
		{
			public String _title;
			public String _toolTip;

			@Override
			public Component getComponent()
			{
				// Title and tooltip are recorded when the component is taken, so getTitle returns
				// null before getComponent has been called.
				_title = getTabbedPane().getTextAt(index);
				_toolTip = getTabbedPane().getToolTipTextAt(index);
				_detachedIndex = index;
				_detachedPane = getTabbedPane().getComponentAt(index);
				// Loads the entry's sub form before the spacer replaces the component in the tab.
				loadSubForm(index);
				getTabbedPane().setComponentAt(_detachedIndex, DETACHED_COMPONENT_SPACER);
				return _detachedPane;
			}

			@Override
			public String getTitle()
			{
				return _title;
			}

			@Override
			public void attach()
			{
				getTabbedPane().setComponentAt(_detachedIndex, _detachedPane);
				// Clearing both fields ends detached mode, so hasDetachedView returns false again.
				_detachedIndex = -1;
				_detachedPane = null;
			}
		};
	}

	@Override
	public boolean swap(final int sourceViewIndex, final int targetViewIndex)
	{
		// Puts the indices in order, so every case below has source lower than target.
		if (sourceViewIndex > targetViewIndex)
		{
			return swap(targetViewIndex, sourceViewIndex);
		}
		if (sourceViewIndex < 0)
		{
			return false;
		}
		if (targetViewIndex >= getTabbedPane().getTabCount())
		{
			return false;
		}
		final Component sourceComponent = getTabbedPane().getComponentAt(sourceViewIndex);
		final Component targetComponent = getTabbedPane().getComponentAt(targetViewIndex);
		final String sourceText = getTabbedPane().getTextAt(sourceViewIndex);
		final Icon sourceIcon = getTabbedPane().getIconAt(sourceViewIndex);
		final String sourceTooltip = getTabbedPane().getToolTipTextAt(sourceViewIndex);
		final String targetText = getTabbedPane().getTextAt(targetViewIndex);
		final Icon targetIcon = getTabbedPane().getIconAt(targetViewIndex);
		final String targetTooltip = getTabbedPane().getToolTipTextAt(targetViewIndex);

		// Removing the higher index first keeps the lower one valid; for swap(2, 5) tab 5 goes,
		// then tab 2, old 5 is inserted at 2 and old 2 at 5, leaving tabs 3 and 4 in their places.
		getTabbedPane().remove(targetViewIndex);
		getTabbedPane().remove(sourceViewIndex);
		// insertTab builds fresh icons, so both tabs return to ValueState.OK until setProblems
		// runs again.
		getTabbedPane().insertTab(targetText, targetIcon, targetComponent, targetTooltip, sourceViewIndex);
		getTabbedPane().insertTab(sourceText, sourceIcon, sourceComponent, sourceTooltip, targetViewIndex);
		// Lets the base class reorder its own state for the same pair.
		super.swap(sourceViewIndex, targetViewIndex);
		return true;
	}

	@Override
	public void setSelectedIndex(int selectedRow)
	{
		try
		{
			// JTabbedPane throws IndexOutOfBoundsException for indices below -1 or at or past the
			// tab count; here that is logged at debug level instead.
			_tabbedPane.setSelectedIndex(selectedRow);
		}
		catch (IndexOutOfBoundsException e)
		{
			Logging.logDebug("no problem? swapped some entries in detached view mode?", e, LOGGER);
		}
	}

	@Override
	public void setSelectedIndex(final int selectedRow, final Boolean isOuterTabbedPaneSelected)
	{
		// The outer-pane flag has no effect in this viewport.
		setSelectedIndex(selectedRow);
	}

	private SingleSelectionModel getTabModel()
	{
		if (_tabModel == null)
		{
			_tabModel = new DefaultSingleSelectionModel();
		}
		return _tabModel;
	}

	private ValueStateTabbedPane getTabbedPane()
	{
		return _tabbedPane;
	}

	/**
	 * Resets every tab to OK, then applies each problem by tab index; e.g. three tabs and {1:
	 * ERROR} leave tabs 0 and 2 OK and tab 1 with an error bar.
	 */
	@Override
	public void setProblems(Map<Integer, StatefulProblem> problems)
	{
		for (int i = 0; i < getTabbedPane().getTabCount(); i++)
		{
			((TabbedPaneIcon)getTabbedPane().getIconAt(i)).setValueState(ValueState.OK);
		}

		for (Map.Entry<Integer, StatefulProblem> problemEntry : problems.entrySet())
		{
			final ValueState valueState = problemEntry.getValue().getState();
			((TabbedPaneIcon)getTabbedPane().getIconAt(problemEntry.getKey())).setValueState(valueState);
		}
	}

	/**
	 * Wraps the tab pane in a BorderLayout and raises the minimum height so the form area keeps
	 * room below the tabs.
	 */
	private static class ContainerPanel extends JPanel
	{
		private final JTabbedPane _tabbedPane;

		private ContainerPanel(final JTabbedPane tabbedPane)
		{
			super(new BorderLayout());
			_tabbedPane = tabbedPane;
		}

		@Override
		public Dimension getMinimumSize()
		{
			final Dimension size = super.getMinimumSize();
			if (_tabbedPane != null)
			{
				// Minimum height is the tab pane's preferred height plus 100, e.g. 30 px tabs give
				// 130 px; with no pane set the plain minimum is returned.
				size.height = _tabbedPane.getPreferredSize().height + 100;
			}
			return size;
		}
	}

	/**
	 * Tab pane whose tab text is always empty; each tab's title lives in its TabbedPaneIcon, so
	 * callers must use getTextAt rather than getTitleAt.
	 */
	private static class ValueStateTabbedPane extends JTabbedPane
	{
		@Override
		public void insertTab(String title, Icon icon, Component component, String tip, int index)
		{
			// Any icon passed in is dropped; the selected flag reflects only whether this index
			// was the selected one at insert time.
			final Icon paneIcon = new TabbedPaneIcon(this, title, ValueState.OK, getSelectedIndex() == index);
			super.insertTab("", paneIcon, component, tip, index);
		}

		public String getTextAt(int index)
		{
			// Tabs without an icon yield an empty title.
			final TabbedPaneIcon iconAt = (TabbedPaneIcon)getIconAt(index);
			if (iconAt == null)
			{
				return "";
			}
			return iconAt.getTitle();
		}

		@Override
		public void setTitleAt(int index, String title)
		{
			((TabbedPaneIcon)getIconAt(index)).setTitle(title);
		}
	}

	/**
	 * Mirrors the selected tab into the tree table when a mouse button is released on the pane.
	 */
	private class TabMouseListener extends MouseAdapter
	{
		@Override
		public void mouseReleased(MouseEvent e)
		{
			// Uses the pane's selected index rather than the click point, so the row follows the
			// tab the click has just selected.
			final int index = _tabbedPane.getSelectedIndex();
			final ListSelectionModel selectionModel = _gadgetUI.getTreeTable().getSelectionModel();
			selectionModel.clearSelection();
			selectionModel.addSelectionInterval(index, index);
			// Notifies the handler with a synthetic, final (non-adjusting) selection event for
			// that single row.
			_gadgetUI.getHandler().valueChanged(new ListSelectionEvent(this, index, index, false));

			((SettingsSynchronizationModelImpl)_gadgetUI.getGadget().getSettingsSynchronizationModel()).setSynchronizeSubFormRequest(new SynchronizeSubForm(true, index, TabbedViewport.this));
			_gadgetUI.getGadget().getSettingsUpdateHost().updateSettings();
		}
	}

	private class TabHierarchyListener implements HierarchyListener
	{
		@Override
		public void hierarchyChanged(HierarchyEvent e)
		{
			// Acts only when showing status changed and the changed component now shows.
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && e.getChanged().isShowing())
			{
				// Reapplies the tree table's selected row as an interval selection through the UI
				// handle processor, then notifies the handler.
				final GadgetActionEvent.GadgetUIContext context = _gadgetUI.createGadgetUIContext();
				final int row = _gadgetUI.getTreeTable().getSelectedRow();
				context.handle((GadgetActionEvent.UIHandle)new IntervalSelection(new int[]{row, row}));
				final UiHandleProcessor processor = _gadgetUI.getHandler().getUiHandleProcessor();
				processor.process(context);
				_gadgetUI.getHandler().valueChanged(new ListSelectionEvent(this, row, row, false));
			}
		}
	}

	/**
	 * Right-click action that selects the tab under the mouse pointer and forwards a synthetic
	 * popup-trigger release to the viewport's mouse listener.
	 */
	private static class ViewportPopupAction extends AbstractAction
	{
		private final FsListGadgetUI _gadgetUI;
		private final TabbedViewport _viewport;
		private final JTabbedPane _source;

		private ViewportPopupAction(final TabbedViewport viewport, final FsListGadgetUI gadgetUI)
		{
			super("ShowViewportPopup");
			_viewport = viewport;
			_gadgetUI = gadgetUI;
			// The source pane is captured once; the action always targets this viewport's tab
			// pane.
			_source = _viewport.getTabbedPane();
		}

		@Override
		public void actionPerformed(final ActionEvent e)
		{
			// Converts the current pointer position from screen to pane coordinates, since the
			// action event carries no location.
			final Point location = MouseInfo.getPointerInfo().getLocation();
			SwingUtilities.convertPointFromScreen(location, _source);
			final Component component = _source.getComponentAt(location);
			// When the point hits no tab component, getComponentAt returns the pane itself and the
			// index is -1.
			final int index = _source.indexOfComponent(component);
			final GadgetActionEvent.GadgetUIContext uiContext = _gadgetUI.createGadgetUIContext();
			uiContext.handle((GadgetActionEvent.UIHandle)new IntervalSelection(new int[] { index, index }));
			_gadgetUI.getHandler().getUiHandleProcessor().process(uiContext);
			// Forwards a BUTTON3 release marked as a popup trigger at the converted location; a
			// listener must have been set through addMouseListener.
			_viewport.getMouseListener().mouseReleased(new MouseEvent(_source, e.getID(), e.getWhen(), e.getModifiers(), location.x, location.y, 1, true, MouseEvent.BUTTON3));
		}

		@Override
		public String toString()
		{
			final StringBuilder sb = new StringBuilder();
			sb.append("ViewportPopupAction");
			sb.append('{');
			sb.append("_gadgetUI=").append(_gadgetUI);
			sb.append(", _viewport=").append(_viewport);
			sb.append(", _source=").append(_source);
			sb.append('}');
			return sb.toString();
		}
	}

	/**
	 * <code>Icon</code> that paints the title and the value state in the tab of a <code>JTabbedPane</code>.
	 */
	public static final class TabbedPaneIcon implements Icon
	{
		/**
		 * Placement is read once at construction, so later placement changes do not affect
		 * existing icons.
		 */
		private final int _tabPlacement;
		private String _title;
		/**
		 * Pixel width of the title in the pane's font; this is the icon width, so the tab sizes to
		 * its text.
		 */
		private int _width;
		private ValueState _valueState;
		/**
		 * Fixed at construction; painting uses it only for the one-pixel shift with top placement.
		 */
		private final boolean _selected;
		private final JTabbedPane _tabbedPane;

		/**
		 * Creates a new tabbed pane icon for the title.
		 *
		 * @param pane       the tabbed pane
		 * @param title      the title
		 * @param valueState the value state
		 * @param selected   whether it's selected
		 */
		public TabbedPaneIcon(final JTabbedPane pane, final String title, final ValueState valueState, final boolean selected)
		{
			_tabbedPane = pane;
			_valueState = valueState;
			_selected = selected;
			setTitle(title);

			_tabPlacement = _tabbedPane.getTabPlacement();
		}

		public String getTitle()
		{
			return _title;
		}

		public void setTitle(String text)
		{
			_title = text;
			// The width is recomputed on every title change, using the pane's current font.
			_width = SwingUtilities.computeStringWidth(_tabbedPane.getFontMetrics(_tabbedPane.getFont()), _title);
		}

		@Override
		public int getIconHeight()
		{
			// The icon reports a height of only 2, so the tab's height comes from the look and
			// feel rather than the text.
			return 2;
		}

		@Override
		public int getIconWidth()
		{
			return _width;
		}

		@Override
		public void paintIcon(final Component c, final Graphics g, final int ignoredX, final int ignoredY)
		{
			GuiUtil.configureGraphics(g);

			final Color oldColor = g.getColor();
			final Rectangle tabBounds = new Rectangle(0, 0, _width, _tabbedPane.getFontMetrics(_tabbedPane.getFont()).getHeight());
			// Drawing starts 8 px above the given y; bounds.width equals _width, so the centring
			// term below is always zero.
			final Rectangle bounds = new Rectangle(ignoredX, ignoredY - 8, tabBounds.width, tabBounds.height);
			final int textOffset = bounds.x;

			Color border = null;
			// Only WARN and ERROR get a bar colour; every other state draws the title alone.
			switch (_valueState)
			{
				case WARN:
					border = Mark.INVALID_VALUE_WARNING.getBorderColor();
					break;

				case ERROR:
					border = Mark.INVALID_VALUE.getBorderColor();
					break;
				default:
			}

			// The bar extends 11 px left of the text and 10 px right of it; e.g. x = 10 and width
			// 60 give x = -1 and width 81.
			final Rectangle statusRect = new Rectangle(textOffset - 11, bounds.y, bounds.width + 21, 2);

			final FontMetrics metrics = g.getFontMetrics();
			final Point stringPoint = new Point(textOffset + (bounds.width - _width) / 2, bounds.y + metrics.getHeight());

			if (_tabPlacement == SwingConstants.TOP || _tabPlacement == SwingConstants.BOTTOM)
			{
				// Horizontal tabs: the bar loses 2 px of width; with bottom placement it moves 17
				// px down and the text 4 px up.
				statusRect.width -= 2;
				if (_tabPlacement == SwingConstants.TOP)
				{
					if (_selected)
					{
						statusRect.y += 1;
						stringPoint.y += 1;
					}
				}
				else
				{
					statusRect.y += 17;
					stringPoint.y -= 4;
				}
			}
			else
			{
				// Vertical tabs: the bar becomes a 3 px strip of font height minus 2, placed 1 px
				// in from the left or at the right edge.
				statusRect.width = 3;
				statusRect.height = tabBounds.height - 2;
				statusRect.y -= 2;
				if (_tabPlacement == SwingConstants.LEFT)
				{
					statusRect.x += 1;
				}
				else
				{
					statusRect.x += tabBounds.width - 3 - statusRect.width;
				}
				stringPoint.y -= 2;
			}

			// The bar is painted only for a warning or error colour.
			if (border != null)
			{
				g.setColor(border);
				g.fillRect(statusRect.x, statusRect.y, statusRect.width, statusRect.height);
			}

			if (_title != null)
			{
				final Icon iconAt = _tabbedPane.getIconAt(_tabbedPane.getSelectedIndex());
				final boolean selected = this == iconAt;
				g.setColor(selected ? _tabbedPane.getForeground() : UIManager.getColor("textInactiveText"));
				g.setColor(_tabbedPane.getForeground());
				g.drawString(_title, stringPoint.x, stringPoint.y);
			}
			// Restores the caller's colour so later painting is unaffected.
			g.setColor(oldColor);
		}

		/**
		 * Sets the state of the valuestate.
		 *
		 * @param valueState the valuestate
		 */
		public void setValueState(ValueState valueState)
		{
			// Does not repaint; the new state shows only on the next paint of the tab.
			_valueState = valueState;
		}
	}
}
