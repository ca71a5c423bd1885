/*
 * Builds a panel that lists reference entries with a check box per row and lets the user pick the
 * transportable ones. An "add" link passes the picked elements to a handler supplied by the
 * caller. The provider and its cell renderer share one selection set: the renderer toggles single
 * entries on check-box clicks, and the select-all box adds or removes whole lists. Each change
 * enables or disables the link through updateActionLabelState. setRefs replaces the entries,
 * clearing the selection at once and updating the list model on the event dispatch thread. Clicks
 * outside the check-box column open the clicked element.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool;

import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.gui.UnderlinedLabel;
import de.galbevo.firstspirit.client.gui.navigation.search.IDProviderSnippetPanel;
import de.galbevo.firstspirit.common.gui.CustomLineBorder;
import de.galbevo.firstspirit.common.gui.FsColors;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

/**
 * Superklasse für Referenzlisten Provider für Nachbarelemente.
 *
 */
public abstract class AbstractContentReferencesListProvider {

	/**
	 * Sichtbare Zeilen in den Listen
	 */
	private static final int VISIBLE_ROW_COUNT = 5;
	private final JCheckBox _selectAllJCb;
	private final JList _referenceJList;
	private final ElementListCellRenderer _refListCellRenderer;
	/**
	 * Tracks the select-all state apart from the check box itself; the action listener flips it on
	 * each click, so it decides whether a click adds or removes entries.
	 */
	private boolean _selectAllSelected;
	/**
	 * The list last passed to setRefs; the mouse handler also reads it to map a row index to its
	 * entry.
	 */
	private List<? extends IDProviderProvider> _referencesList;
	/**
	 * Shared with the cell renderer, which toggles entries in it; holds the entry wrappers, not
	 * their elements.
	 */
	private final Set<IDProviderProvider> _selectedElements;

	/** Das Panel des Controls */
	private final JPanel _contentPanel = new JPanel();
	private final UnderlinedLabel _addSelectedActionLabel;

	public AbstractContentReferencesListProvider(final SpecialistsBroker broker, final String title, final boolean integrateSelectAllJCb, final UnaryProcedure<Collection<IDProvider>> addRefsHandler) {
		_contentPanel.setLayout(new BoxLayout(_contentPanel, BoxLayout.Y_AXIS));
		_selectedElements = new HashSet<IDProviderProvider>();
		// Also handed to the renderer as its callback, so toggles on single rows update the add
		// link too.
		final Runnable updateActionLabel = new Runnable() {
			@Override
			public void run() {
				updateActionLabelState();
			}
		};

		_selectAllJCb = new JCheckBox(title);
		_selectAllJCb.setCursor(Cursor.getDefaultCursor());
		_selectAllJCb.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Works on the whole current list. When select-all was on, every entry is removed
				// from the selection; otherwise only entries passing isTransportable are added, so
				// blocked entries stay unchecked. For example, with three entries of which one is
				// not transportable, turning select-all on selects two.
				for (final IDProviderProvider element : _referencesList) {
					if (_selectAllSelected) {
						_selectedElements.remove(element);
					} else {
						if (isTransportable(element)) {
							_selectedElements.add(element);
						}
					}
				}
				_selectAllSelected = !_selectAllSelected;

				// Repaints so each row's check box reflects the changed set, then updates the add
				// link.
				_contentPanel.repaint();

				updateActionLabel.run();
			}

		});
		_selectAllJCb.setFocusPainted(false);

		if (integrateSelectAllJCb) {
			_contentPanel.add(createCheckBoxPanel(_selectAllJCb));
		}

		_referenceJList = new JList();
		_refListCellRenderer = createListCellRenderer(_referenceJList, updateActionLabel, broker, _selectedElements);
		_referenceJList.setCellRenderer(_refListCellRenderer);
		// A prototype lets JList size rows from one rendered entry; with no entry available, rows
		// get a fixed 35-pixel height instead.
		final IDProviderProvider firstEntry = getFirstEntry();
		if (firstEntry != null) {
			_referenceJList.setPrototypeCellValue(firstEntry);
		} else {
			_referenceJList.setFixedCellHeight(35);
		}
		_referenceJList.setVisibleRowCount(VISIBLE_ROW_COUNT);
		_referenceJList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				// The renderer first claims clicks inside the check-box column, and only other
				// clicks open the element. locationToIndex gives -1 for an empty list, and an
				// entry without an element is ignored.
				if (!_refListCellRenderer.doClick(e.getPoint())) {
					final int index = _referenceJList.locationToIndex(e.getPoint());
					if (index != -1) {
						final IDProviderProvider ref = _referencesList.get(index);
						final IDProvider element = ref.getElement();
						if (element != null) {
							ClientUtil.show(element).execute();
						}
					}
				}
			}
		});

		final JPanel listActionPanel = new JPanel(new BorderLayout());
		listActionPanel.add(new JScrollPane(_referenceJList), BorderLayout.CENTER);

		final LocalizationAgent locAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
		_addSelectedActionLabel = new UnderlinedLabel(
			locAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.FeatureReferencesListProvider_Add")
		);
		_addSelectedActionLabel.addClickListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				// Collects the elements of the selected entries in the set's iteration order and
				// hands them to the handler; the selection itself is left unchanged.
				final List<IDProvider> elements = new ArrayList<IDProvider>(_selectedElements.size());
				for (final IDProviderProvider featureReference : _selectedElements) {
					elements.add(featureReference.getElement());
				}

				addRefsHandler.invoke(elements);
			}
		});
		_addSelectedActionLabel.setToolTipText(
			locAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.FeatureReferencesListProvider_Add")
		);
		final Font font = _addSelectedActionLabel.getFont();
		// One point smaller than the label's default font, and disabled until the first selection
		// is made.
		_addSelectedActionLabel.setFont(font.deriveFont(font.getSize() - 1.0f));
		_addSelectedActionLabel.setEnabled(false);

		final JPanel actionPanel = new JPanel();
		actionPanel.setLayout(new BoxLayout(actionPanel, BoxLayout.X_AXIS));
		actionPanel.add(Box.createHorizontalStrut(3));
		actionPanel.add(_addSelectedActionLabel);
		actionPanel.add(Box.createHorizontalGlue());
		listActionPanel.add(actionPanel, BorderLayout.SOUTH);

		_contentPanel.add(listActionPanel);
		_contentPanel.add(Box.createVerticalGlue());
	}

	protected abstract ElementListCellRenderer createListCellRenderer(final JList list, final Runnable buttonStateCallback, final SpecialistsBroker broker, final Set<IDProviderProvider> selectedRefs);

	/**
	 * Prüft, ob ein Element ausgewählt werden darf.
	 *
	 * @param element element
	 * @return TRUE, wenn das Element ausgewählt werden darf, sonst FALSE
	 */
	protected abstract boolean isTransportable(final IDProviderProvider element);

	/**
	 * The link is enabled exactly when the shared selection set holds at least one entry.
	 */
	private void updateActionLabelState() {
		_addSelectedActionLabel.setEnabled(!_selectedElements.isEmpty());
	}

	public JCheckBox getSelectAllJCb() {
		return _selectAllJCb;
	}

	public JPanel getComponent() {
		return _contentPanel;
	}

	private JPanel createCheckBoxPanel(final JCheckBox checkbox) {
		final JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		checkbox.setForeground(FsColors.Font.STEELGREY);
		panel.add(checkbox);
		panel.add(Box.createHorizontalGlue());
		panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 20));
		panel.setName("registerCardTitle");
		panel.setPreferredSize(new Dimension(new Dimension(30, 22)));
		return panel;
	}


	public void setRefs(final List<? extends IDProviderProvider> refList) {
		// The selection is cleared at once, while the list model is swapped later on the event
		// dispatch thread.
		_selectedElements.clear();

		// The field and the renderer switch to the new list right away; the JList keeps its old
		// model until the queued task runs.
		_referencesList = refList;
		final IDProviderProvider firstEntry = getFirstEntry();
		if (firstEntry != null) {
			EventDispatchThreadHelper.invokeLater(new Runnable() {
				@Override
				public void run() {
					_referenceJList.setPrototypeCellValue(firstEntry);
				}
			});
		}
		_refListCellRenderer.setRefList(refList);

		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				_referenceJList.setModel(new ElementListModel(refList));
				// If select-all was on, doClick unchecks the box and runs the action listener.
				// That removes the new entries from the already cleared set and flips
				// _selectAllSelected off, so a new list never starts fully selected.
				if (_selectAllJCb.isSelected()) {
					_selectAllJCb.doClick();
				}
				// An empty list, as set by clear, leaves nothing to select, so the box is
				// disabled.
				_selectAllJCb.setEnabled(!refList.isEmpty());
				updateActionLabelState();
			}
		});
	}

	private IDProviderProvider getFirstEntry() {
		if (_referencesList == null) {
			return null;
		}
		final Iterator<? extends IDProviderProvider> iter = _referencesList.iterator();
		if (iter.hasNext()) {
			return iter.next();
		}
		return null;
	}

	/**
	 * Returns the live shared set rather than a copy, so callers see later changes.
	 */
	public Set<? extends IDProviderProvider> getSelectedElements() {
		return _selectedElements;
	}

	public void clear() {
		setRefs(Collections.<IDProviderProvider>emptyList());
	}

	/**
	 * Provides data for a list.
	 *
	 *
	 */
	private static class ElementListModel extends AbstractListModel {

		private final List<? extends IDProviderProvider> _refs;

		ElementListModel(final List<? extends IDProviderProvider> refs) {
			_refs = refs;
		}


		@Override
		public int getSize() {
			return _refs.size();
		}

		@Override
		public IDProviderProvider getElementAt(final int index) {
			return _refs.get(index);
		}
	}

	/**
	 * Paints every row with one reused panel, check box on the left and snippet on the right, and
	 * also handles check-box clicks for the provider.
	 */
	protected static abstract class ElementListCellRenderer implements ListCellRenderer {
		protected final JPanel _panel;
		protected final JCheckBox _checkBox;
		private final Runnable _buttonStateCallback;
		private final JList _list;
		protected final SpecialistsBroker _broker;
		private List<? extends IDProviderProvider> _refList;
		protected final Set<IDProviderProvider> _selectedRefs;

		protected IDProviderSnippetPanel _snippetPanel;

		public ElementListCellRenderer(final JList list, final Runnable buttonStateCallback, final SpecialistsBroker broker, final Set<IDProviderProvider> selectedRefs) {
			_buttonStateCallback = buttonStateCallback;
			_list = list;
			_broker = broker;
			_refList = Collections.emptyList();
			_selectedRefs = selectedRefs;

			_panel = new JPanel(new BorderLayout());
			_panel.setBorder(new CustomLineBorder(0, 0, 1, 0));
			_panel.setOpaque(false);

			_snippetPanel = new IDProviderSnippetPanel(broker, true);

			_checkBox = new JCheckBox();
			_panel.add(_checkBox, BorderLayout.WEST);
			_panel.add(_snippetPanel, BorderLayout.CENTER);
		}

		/**
		 * Hit-tests only the x coordinate against the check box's last laid-out bounds, and
		 * returns false outside that column so the caller can open the element. Inside the column
		 * the click is always consumed: a non-transportable entry is left as it is, otherwise its
		 * membership is toggled, then the list repaints and the callback updates the add link.
		 */
		public boolean doClick(final Point p) {
			final Rectangle cbBounds = _checkBox.getBounds();
			if (!(p.getX() >= cbBounds.getX() && p.getX() <= cbBounds.getX() + cbBounds.getWidth())) {
				return false;
			}
			final int index = _list.locationToIndex(p);
			// A click below the last row gives -1: nothing toggles, but the click still counts as
			// handled.
			if (index != -1) {
				final IDProviderProvider ref = _refList.get(index);
				if (!isTransportable(ref)) {
					return true;
				}
				if (_selectedRefs.contains(ref)) {
					_selectedRefs.remove(ref);
				} else {
					_selectedRefs.add(ref);
				}
			}
			_list.repaint();
			_buttonStateCallback.run();
			return true;
		}

		protected abstract boolean isTransportable(final IDProviderProvider ref);

		public void setRefList(final List<? extends IDProviderProvider> refList) {
			_refList = refList;
		}
	}

}
