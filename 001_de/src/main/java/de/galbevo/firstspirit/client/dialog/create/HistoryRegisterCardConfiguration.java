/*
 * Shows the selection history as a list card and turns a click on an entry into a select event on
 * the given action processor. The panel is built on the first getComponent call; until then
 * setFilter only stores the filter, which the first fill then uses. After each choice the shared
 * pattern is cleared and the list selection removed, so the same entry can be chosen again. The
 * card has no header component and no icon, only a localized title.
 */
package de.galbevo.firstspirit.client.dialog.create;

import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SelectionHistoryAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.gui.navigation.search.IDProviderListCellRenderer;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.register.RegisterCardConfiguration;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.store.access.StoreElements;

import java.awt.BorderLayout;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class HistoryRegisterCardConfiguration implements RegisterCardConfiguration {
	private final SpecialistsBroker _broker;
	private final ActionProcessor _actionProcessor;
	private final PatternNotifier _patternNotifier;
	/**
	 * Null means every history element is listed.
	 */
	private Filter<StoreElement> _filter;
	private JPanel _component;
	private JList _list;

	HistoryRegisterCardConfiguration(SpecialistsBroker broker, ActionProcessor actionProcessor, PatternNotifier patternNotifier) {
		_broker = broker;
		_actionProcessor = actionProcessor;
		_patternNotifier = patternNotifier;
	}

	@Override
	public JComponent getCardHeaderComponent() {
		return null;
	}

	@Override
	public Icon getIcon(boolean selected) {
		return null;
	}

	@Override
	public String getText() {
		LocalizationAgent agent = _broker.requireSpecialist(LocalizationAgent.TYPE);
		return agent.getMessage("fs-resource.fs.client.gui.ElementHistoryList_History");
	}

	@Override
	public JComponent getComponent() {
		if(_component == null) {
			_component = new JPanel(new BorderLayout(0,0));

			JPanel leftBar = new JPanel(new BorderLayout(0,0));
			leftBar.setOpaque(true);
			leftBar.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, UIManager.getColor("activeCaptionBorder")));

			GuiUtil.setPreferredWidth(leftBar, 29);
			_component.add(leftBar, BorderLayout.WEST);

			_list = new JList();
			_list.setFocusable(false);
			_list.setCellRenderer(new IDProviderListCellRenderer(_broker));
			_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			_list.addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					// Skips intermediate events while the selection is still changing, and the -1
					// case, which clearSelection below also triggers, so that call does not
					// re-enter.
					if(e.getValueIsAdjusting()) {
						return;
					}
					int selectedIndex = _list.getSelectedIndex();
					if(selectedIndex == -1) {
						return;
					}
					ListModel model = _list.getModel();
					IDProvider element = (IDProvider) model.getElementAt(selectedIndex);
					_patternNotifier.setPattern(null);
					ClientUtil.select(element).actionProcessor(_actionProcessor).execute();
					_list.clearSelection();
				}
			});
			// First fill; earlier setFilter calls returned early because _list was still null.
			updateListModel();

			WheelingScrollPane scrollPane = new WheelingScrollPane(_list,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setBorder(BorderFactory.createEmptyBorder());

			_component.add(scrollPane, BorderLayout.CENTER);
		}
		return _component;
	}

	public void setFilter(Filter<StoreElement> filter) {
		_filter = filter;
		updateListModel();
	}

	/**
	 * Builds a new model on each call, keeping history order and skipping null references, remote
	 * elements and elements the filter rejects; does nothing before the list exists.
	 */
	private void updateListModel() {
		if(_list == null) {
			return;
		}
		DefaultListModel model = new DefaultListModel();
		SelectionHistoryAgent historyAgent = _broker.requireSpecialist(SelectionHistoryAgent.TYPE);
		Collection<SelectionHistoryAgent.IDProviderReference> history = historyAgent.getHistory();
		for(SelectionHistoryAgent.IDProviderReference reference : history) {
			IDProvider element = reference.getElement();
			if(element != null
				&& !StoreElements.isRemote(element)
				&& (_filter == null || _filter.accept(element))) {
				model.addElement(element);
			}
		}
		_list.setModel(model);
	}
}
