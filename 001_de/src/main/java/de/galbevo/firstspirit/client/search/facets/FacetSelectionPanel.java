/*
 * Builds the facet filter area of a search view: an expandable header whose flyout lists facet
 * views, plus a stacked list of the facet values currently applied. addFacet may run off the event
 * thread, so it keeps facets in a concurrent set and hands all Swing work to the event thread.
 * Default facets get a view at once, and the others are offered through an "add more" popup of
 * checkbox items. Selections arrive through onFacetSelection, are recorded in _selection, shown as
 * removable rows grouped per value name, and reported to registered ChangeListeners. A move into
 * SearchState.STARTED wipes facets, selection and views.
 */
package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.common.util.OrderDecoratingSet;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.navigation.search.SearchState;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.search.GuiSearchModel;
import de.galbevo.firstspirit.client.search.facets.GuiFacets.GuiFacet;
import de.galbevo.firstspirit.client.search.facets.GuiFacets.GuiFacetSelectionCallback;
import de.galbevo.firstspirit.client.search.facets.GuiFacets.GuiFacetValue;
import de.galbevo.firstspirit.client.ui.ScrollablePopupMenu;
import de.galbevo.firstspirit.client.ui.StrippedLabel;
import de.galbevo.firstspirit.common.gui.CustomLineBorder;
import de.galbevo.firstspirit.common.gui.ExpandablePanel;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.common.gui.TooltipWindowManager;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.server.search.Facet;
import org.apache.commons.lang.StringEscapeUtils;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts as both the flyout content provider for its ExpandablePanel and the callback that receives
 * facet value selections.
 */
@findbugs.SuppressWarnings({"SE_TRANSIENT_FIELD_NOT_RESTORED", "SE_BAD_FIELD"})
public class FacetSelectionPanel extends JPanel implements ExpandablePanel.ComponentProvider, GuiFacetSelectionCallback {

	// Names set through GuiUtil.setGuiTestName so the panel and its header can be located by GUI
	// tests.
	public static final String TEST_NAME_ExpandablePanel = FacetSelectionPanel.class.getName() + ".ExpandablePanel";
	public static final String TEST_NAME = FacetSelectionPanel.class.getName();
	private final GuiSearchModel _guiSearchModel;
	private final SpecialistsBroker _broker;

	// Concurrent set because addFacet adds to it outside its invokeLater blocks, while
	// createAddMorePopup iterates it from a mouse event.
	private final Set<GuiFacet> _guiFacets;
	// Selected values; a false result from add is what stops addFacetValueIfAbsent from building a
	// second row for the same value.
	private final Set<GuiFacetValue> _selection;

	// Maps a value's getName() to its group panel and must stay in step with the children of
	// _appliedFacetsPanel, since getFacetPanel adds a group only when the key is absent.
	private final Map<String, SelectedFacetsPanel> _appliedfacets;
	protected ExpandablePanel _expandablePanel;
	private final JPanel _appliedFacetsPanel;
	private JComponent _expansionComponent;
	private JPanel _facetComponentsPanel;
	private GuiFacets _guiFacetFactory;
	private JPopupMenu _addMorePopup;
	private JPanel _selectableFacetsPanel;
	// Volatile because setSearchState writes it and addFacet reads it, and the two may run on
	// different threads.
	private volatile SearchState _searchState;

	public FacetSelectionPanel(final GuiSearchModel guiSearchModel, final SpecialistsBroker broker, final String text) {
    _guiSearchModel = guiSearchModel;
    _broker = broker;
    _guiFacets = new ConcurrentHashSet<GuiFacet>();
    _appliedfacets = new ConcurrentHashMap<String, SelectedFacetsPanel>();
    _selection = new OrderDecoratingSet<GuiFacetValue>();

		// Test-Name
		GuiUtil.setGuiTestName(this, TEST_NAME);

		this.setLayout(new BorderLayout(0, 0));

		// Passing this as the ComponentProvider lets the header obtain the flyout contents lazily
		// through getComponent.
		_expandablePanel = new ExpandablePanel(text, this, broker);
		GuiUtil.setGuiTestName(_expandablePanel, TEST_NAME_ExpandablePanel);
		this.add(_expandablePanel, BorderLayout.NORTH);

		_appliedFacetsPanel = new JPanel();
		_appliedFacetsPanel.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 0));
		_appliedFacetsPanel.setLayout(new BoxLayout(_appliedFacetsPanel, BoxLayout.Y_AXIS));
		_appliedFacetsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		_appliedFacetsPanel.setAlignmentY(Component.TOP_ALIGNMENT);

		this.add(_appliedFacetsPanel, BorderLayout.CENTER);
	}

	protected GuiSearchModel getGuiSearchModel() {
		return _guiSearchModel;
	}

	/**
	 * Displays or hides the Flyout of this Component.
	 * 
	 * @param show
	 *          true if the Flyout should be displayed, false if it should be hidden.
	 */
	void showFlyout(boolean show) {
		_expandablePanel.showFlyout(show);
	}
	
	public SpecialistsBroker getBroker() {
		return _broker;
	}

	// Fields are reset at once, but Swing children are removed later on the event thread. Nulling
	// _expansionComponent and _addMorePopup makes both be rebuilt from the new facet set. The
	// selectable and facet-component panels are kept and only emptied.
	void clear() {
		_expansionComponent = null;
		_guiFacets.clear();
		_selection.clear();
    _addMorePopup = null;
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        _appliedFacetsPanel.removeAll();
        _appliedfacets.clear();
        getFacetsComponentsPanel().removeAll();
      }
    });
	}

	Set<GuiFacet> getGuiFacets() {
		return _guiFacets;
	}

	@findbugs.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
	public void addFacet(final Facet facet) {
    // The set rejects a facet equal to one already stored, so a repeated facet yields add ==
    // false.
    final GuiFacet guiFacet = getGuiFacetFactory().create(facet);
		final boolean add = _guiFacets.add(guiFacet);
		// A new default facet gets its view on the event thread, and it is shown and expanded only
		// when the tooltip window is available for the header.
		if(add && guiFacet.isDefault()) {
      EventDispatchThreadHelper.invokeLater(new Runnable() {
        @Override
        public void run() {
          final FacetPanel facetPanel = addFacetView(guiFacet);
          if (TooltipWindowManager.isAvailable(_expandablePanel)) {
            guiFacet.setShowing(true);
            updateFlyout();
            facetPanel.setExpanded(true);
          }
        }
      });
    } else if (_searchState == SearchState.FINISHED) {
      for (final GuiFacet currentGuiFacet : _guiFacets) {
        if (currentGuiFacet.equals(guiFacet)) {
          EventDispatchThreadHelper.invokeLater(new Runnable() {
            @Override
            public void run() {
              currentGuiFacet.updateFrom(guiFacet);
            }
          });
          return;
        }
      }
    }

	}

	// Both callers run on the event thread. The search model is registered as the facet's
	// selection callback before the view is appended and validated.
	private FacetPanel addFacetView(final GuiFacet guiFacet) {
		final FacetPanel facetView = getGuiFacetFactory().createFacetView(guiFacet, this);
    guiFacet.addSelectionCallback(_guiSearchModel);
		getFacetsComponentsPanel().add(facetView);
    getFacetsComponentsPanel().validate();
    return facetView;
	}

	// The shared tooltip window is re-fed and repacked only while it is visible. This panel is
	// repainted only while it is shown.
	private void updateFlyout() {
		TooltipWindowManager tooltipWindowManager = TooltipWindowManager.sharedInstance(_expandablePanel, false, true);
		tooltipWindowManager.enableKeyEvents(true);
		if (tooltipWindowManager.getWindow().isVisible()) {
			tooltipWindowManager.component(getComponent());
			tooltipWindowManager.getWindow().pack();
		}
		
		if (isVisible()) {
		  revalidate();
		  repaint();
		}
	}

	private GuiFacets getGuiFacetFactory() {
		if (_guiFacetFactory == null) {
			_guiFacetFactory = new GuiFacets(_broker);
		}
		return _guiFacetFactory;
	}

	// Built once until clear. The table layout has zero-width border rows and columns around a
	// single cell that fills the width and is fixed at 600 pixels high.
	@Override
	public JComponent getComponent() {
		if (_expansionComponent == null) {
			_expansionComponent = new JPanel();
			// JPanel where all facets reside
			final double border = 0;
			final double[][] size = {{border, TableLayout.FILL, border}, {border, 600, border}};
			final TableLayout tbl = new TableLayout(size);
			_expansionComponent.setLayout(tbl);

			// add all components
			_expansionComponent.add(getSelectableFacetsPanel(), "1, 1, 1, 1");
		}
		return _expansionComponent;
	}

	// Created once and kept across clear: the add-more bar sits north, and the facet views sit in
	// a wheel-scrolling pane in the center.
	private JPanel getSelectableFacetsPanel() {
		if (_selectableFacetsPanel == null) {
			_selectableFacetsPanel = new JPanel();
			_selectableFacetsPanel.setLayout(new BorderLayout(0, 0));

			_selectableFacetsPanel.add(createAddMorePanel(), BorderLayout.NORTH);

			final JScrollPane scrollPane = new WheelingScrollPane(getFacetsComponentsPanel());
			scrollPane.setBorder(null);

			_selectableFacetsPanel.add(scrollPane, BorderLayout.CENTER);
		}
		return _selectableFacetsPanel;
	}

	// The "+" label toggles the popup, opening it at the panel's right edge. The text beside it
	// only opens the popup, below the "+" label.
	protected final JPanel createAddMorePanel() {
		@SuppressWarnings("hiding")
		final JPanel addMorePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		addMorePanel.setOpaque(true);
		addMorePanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		
		JLabel plusLabel = new JLabel("+");
		plusLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		plusLabel.setFont(plusLabel.getFont().deriveFont(Font.BOLD, plusLabel.getFont().getSize() + 1f));
		plusLabel.setForeground(FsColors.Generic.BLACKBERRY);
		
		plusLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(final MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					if (getAddMorePopup().isShowing()) {
						getAddMorePopup().setVisible(false);
					} else {
						getAddMorePopup().show(addMorePanel, addMorePanel.getWidth(), 0);
					}
				}
			}
		});
		
		addMorePanel.add(plusLabel);

		final JLabel plusLabelText = new JLabel((_broker.requireSpecialist(LocalizationAgent.TYPE)).getMessage("fs-resource.fs.client.gui.search.facets.FacetSelectionsPanel_AddMoreFacets"));
		plusLabelText.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		plusLabelText.setForeground(UIManager.getColor("textInactiveText"));
		plusLabelText.setFont(plusLabelText.getFont().deriveFont(plusLabelText.getFont().getSize() - 1f));
		
		plusLabelText.addMouseListener(new AddMorePopupMouseAdapter(plusLabel));
		addMorePanel.add(plusLabelText);

		return addMorePanel;
	}

	// Cached until clear nulls it, so its checkboxes list the facets that were present when it was
	// first requested.
	protected JPopupMenu getAddMorePopup() {
		if (_addMorePopup == null) {
			_addMorePopup = createAddMorePopup();
		}
		return _addMorePopup;
	}

	// Checking an item builds an expanded view and scrolls to it. Unchecking removes the view and
	// re-feeds the tooltip window. Either way, listeners are notified.
	protected JPopupMenu createAddMorePopup() {
		final JPopupMenu result = new ScrollablePopupMenu((_broker.requireSpecialist(LocalizationAgent.TYPE)).getMessage("fs-resource.fs.client.gui.search.facets.FacetSelectionsPanel_AddMoreFacets"));

		@SuppressWarnings("serial")
		AbstractAction action = new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final GuiFacetCheckboxMenuItem box = (GuiFacetCheckboxMenuItem) e.getSource();

				if (box.isSelected()) {
					FacetPanel facetPanel = addFacetView(box.getGuiFacet());
					box.setView(facetPanel);
          facetPanel.setExpanded(true);
          facetPanel.scrollRectToVisible(facetPanel.getBounds());
					fireChangeEvent();
				} else {
					box.removeView(getFacetsComponentsPanel());
          getFacetsComponentsPanel().validate();
          getFacetsComponentsPanel().revalidate();
          getFacetsComponentsPanel().repaint();
          TooltipWindowManager tooltipWindowManager = TooltipWindowManager.sharedInstance(_expandablePanel, false, true);
          tooltipWindowManager.enableKeyEvents(true);
          tooltipWindowManager.component(getComponent());
					fireChangeEvent();
				}
			}
		};

		// initialize a List from the main _guiFacets Set, so as to sort its elements
		final List<GuiFacet> facets = new ArrayList<GuiFacet>(_guiFacets);
		final Comparator<GuiFacet> facetComparator = new Comparator<GuiFacet>() {
			@Override
			public int compare(final GuiFacet a, final GuiFacet b) {
				return a.getTitle().compareTo(b.getTitle());
			}
		};
		// Titles are ordered by String.compareTo, so the order is case-sensitive: "Zebra" sorts
		// before "apple".
		Collections.sort(facets, facetComparator);

		for (final GuiFacet guiFacet : facets) {
			// Default facets are left out because addFacet already gives them a view.
			if (!guiFacet.isDefault()) {
				result.add(new GuiFacetCheckboxMenuItem(guiFacet, action));
			}
		}

		return result;
	}

	private JPanel getFacetsComponentsPanel() {
		if (_facetComponentsPanel == null) {
			_facetComponentsPanel = new JPanel();
			final BoxLayout boxLayout = new BoxLayout(_facetComponentsPanel, BoxLayout.Y_AXIS);
			_facetComponentsPanel.setLayout(boxLayout);
			_facetComponentsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			_facetComponentsPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		}
		return _facetComponentsPanel;
	}

	// Lookup-or-create keyed by the value's getName(). Creating a group also appends it to
	// _appliedFacetsPanel, so two values sharing a name, e.g. two "Author" values, end up as rows
	// in one group.
	private SelectedFacetsPanel getFacetPanel(final GuiFacetValue guiFacet) {
		if (!_appliedfacets.containsKey(guiFacet.getName())) {
			final SelectedFacetsPanel selectedFacetsPanel = new SelectedFacetsPanel(guiFacet);
			_appliedFacetsPanel.add(selectedFacetsPanel);
			_appliedFacetsPanel.revalidate();
			_appliedFacetsPanel.repaint();
			_appliedfacets.put(guiFacet.getName(), selectedFacetsPanel);
		}
		return _appliedfacets.get(guiFacet.getName());
	}

	// The caller must check the result: false means the value was already selected and nothing was
	// added.
	private boolean addFacetValueIfAbsent(final GuiFacetValue guiFacetValue) {
		if (!_selection.add(guiFacetValue)) {
			return false;
		}

		SelectedFacetsPanel facetPanel = getFacetPanel(guiFacetValue);
		JPanel facetValueComponent = createFacetValueComponent(guiFacetValue, facetPanel);
		
		facetPanel.addFacetComponent(facetValueComponent);

		return true;
	}

	// The columns are a zero-width gap, the icon at its preferred width, the label filling the
	// remaining space, the remove button at its preferred width, and a 15-pixel right margin.
	// There is a single row that fills the height.
	private JPanel createFacetValueComponent(final GuiFacetValue guiFacetValue, final SelectedFacetsPanel facetPanel) {
		final double[][] size = {{0, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, 15}, {0, TableLayout.FILL, 0}};
		LayoutManager tbl = new TableLayout(size);

		final JPanel facetValueComponent = new JPanel();
		facetValueComponent.setLayout(tbl);

		facetValueComponent.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));

		final JButton button = new JButton("x");
		button.setToolTipText(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("global_Remove"));
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		button.setFont(button.getFont().deriveFont(button.getFont().getSize() - 1f));
		button.setForeground(UIManager.getColor("textInactiveText"));
		button.setContentAreaFilled(false);

		// Drops the value from the selection and its row from the group, then clears the owning
		// facet's selection.
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				_selection.remove(guiFacetValue);
				facetPanel.removeFacetComponent(facetValueComponent);
				guiFacetValue.getGuiFacet().clearSelection();
			}
		});

		final JLabel facetValueLabel = new StrippedLabel(StringEscapeUtils.unescapeHtml(guiFacetValue.getAlternateText()));
		facetValueLabel.setForeground(UIManager.getColor("textInactiveText"));
		facetValueLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		facetValueLabel.setBackground(new Color(249, 249, 251));
		facetValueLabel.setOpaque(false);
		facetValueLabel.setFont(facetValueLabel.getFont().deriveFont(facetValueLabel.getFont().getSize() - 1f));
		// While hovered, the label shows a line border and becomes opaque so that its light
		// background shows. On exit, the original empty border returns.
		facetValueLabel.addMouseListener(new MouseAdapter() {

			private final Border _origBorder = facetValueLabel.getBorder();
			private final Border _compoundBorder = new CustomLineBorder(1, 1, 1, 1);

			@Override
			public void mouseEntered(final MouseEvent e) {
				facetValueLabel.setBorder(_compoundBorder);
				facetValueLabel.setOpaque(true);
				facetValueLabel.validate();
			}

			@Override
			public void mouseExited(final MouseEvent e) {
				facetValueLabel.setBorder(_origBorder);
				facetValueLabel.setOpaque(false);
				facetValueLabel.validate();
			}

			@Override
			public void mouseClicked(final MouseEvent e) {
				// The flyout is expanded first so that the facet's component can be shown and
				// scrolled to.
				if (!_expandablePanel.isExpanded()) {
					_expandablePanel.setExpanded(true);
				}

				final GuiFacet guiFacet = guiFacetValue.getGuiFacet();
				final JComponent component = guiFacet.getComponent();
				if (component != null) {
					guiFacet.show();
					// invoke later in order to scroll after the UI updates (which has been initialized
					// by guiFacet.show())
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							getComponent().scrollRectToVisible(component.getBounds());
						}
					});
				}
			}
		});
		
		final JLabel comp = new JLabel(guiFacetValue.getIcon());
		comp.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		facetValueComponent.add(comp, "1, 1, 1, 1");
		facetValueComponent.add(facetValueLabel, "2, 1, 2, 1");
		facetValueComponent.add(button, "3, 1, 3, 1, R, C");
		return facetValueComponent;
	}

	// Uses JComponent's inherited listenerList, the same list that fireChangeEvent reads.
	public void addChangeListener(final ChangeListener changeListener) {
		this.listenerList.add(ChangeListener.class, changeListener);
	}

	// Listeners are called synchronously, on whatever thread calls this method.
	private void fireChangeEvent() {
		final ChangeEvent changeEvent = new ChangeEvent(this);
		for (ChangeListener changeListener : this.listenerList.getListeners(ChangeListener.class)) {
			changeListener.stateChanged(changeEvent);
		}
	}

	/**
	 * @return An unmodifiable set of all selected instances of {@link GuiFacetValue}.
	 */
	public Set<GuiFacetValue> getSelection() {
		return Collections.unmodifiableSet(_selection);
	}

	@Override
	public void onFacetSelection(final GuiFacetValue oldSelection, final GuiFacetValue newSelection) {
		// The old value's whole group panel is removed and its map key dropped, not just its row.
		// Since getFacetPanel creates a group when the key is missing, the remove call always has
		// a panel to act on.
		if (oldSelection != null) {
			_selection.remove(oldSelection);
			_appliedFacetsPanel.remove(getFacetPanel(oldSelection));
			_appliedfacets.remove(oldSelection.getName());
			if (newSelection == null) {
				this.revalidate();
				this.repaint();
			}
		}

		// Example: switching from value A to B. A's group has been dropped, so
		// addFacetValueIfAbsent builds a new group for B through getFacetPanel, which attaches it.
		// The parent check then re-adds only a group that lost its parent.
		if (newSelection != null && addFacetValueIfAbsent(newSelection)) {
			final JPanel facetPanel = getFacetPanel(newSelection);
			if (facetPanel.getParent() == null) {
				_appliedFacetsPanel.add(facetPanel);
				this.revalidate();
				this.repaint();
			}
		}

		fireChangeEvent();
	}

  public void setSearchState(SearchState searchState) {
    // Only a transition into STARTED clears the panel; a repeated STARTED keeps the current
    // facets.
    if (_searchState != searchState && searchState == SearchState.STARTED) {
      clear();
    }

    _searchState = searchState;
  }

	// Opens the popup below the "+" label on a left-button release or a popup trigger. Unlike the
	// "+" label's own listener, it never hides the popup.
	private class AddMorePopupMouseAdapter extends MouseAdapter {

		private final JLabel _plusLabel;

		private AddMorePopupMouseAdapter(final JLabel plusLabel) {
			_plusLabel = plusLabel;
		}

		@Override
		public void mouseReleased(final MouseEvent mouseEvent) {
			if (SwingUtilities.isLeftMouseButton(mouseEvent) || mouseEvent.isPopupTrigger()) {
				getAddMorePopup().show(_plusLabel, 0, _plusLabel.getHeight());
			}
		}
	}
}
