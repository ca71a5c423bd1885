/*
 * A reference list in which an entry counts as transportable only when PPoolUtil.isAddable accepts
 * its element. Its renderer reuses one shared snippet panel and checkbox for every row: it shows
 * the element, the checkbox state from the selected set, and disables the checkbox for entries
 * that cannot be added.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.packages;

import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.navigation.ppool.AbstractContentReferencesListProvider;
import de.galbevo.firstspirit.client.gui.navigation.ppool.IDProviderProvider;
import de.galbevo.firstspirit.service.ppool.util.PPoolUtil;

import java.awt.Component;
import java.util.Collection;
import java.util.Set;

import javax.swing.JList;

public class PPoolReferencesListProvider extends AbstractContentReferencesListProvider {

	public PPoolReferencesListProvider(SpecialistsBroker broker, String title, boolean integrateSelectAllJCb,
			UnaryProcedure<Collection<IDProvider>> addRefsHandler) {
		super(broker, title, integrateSelectAllJCb, addRefsHandler);
	}

	@Override
	protected boolean isTransportable(IDProviderProvider ref) {
		// Uses the same rule as the renderer, so the checkbox state and the list's own checks
		// agree.
		return PPoolUtil.isAddable(ref.getElement());
	}

	@Override
	protected ElementListCellRenderer createListCellRenderer(JList referenceJList, Runnable updateActionLabel,
			SpecialistsBroker broker, Set<IDProviderProvider> selectedElements) {
		return new ElementListCellRenderer(referenceJList, updateActionLabel, broker, selectedElements) {

			@Override
			protected boolean isTransportable(IDProviderProvider ref) {
				return PPoolUtil.isAddable(ref.getElement());
			}

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {

				// Every list value must be an IDProviderProvider, or this cast fails.
				IDProviderProvider ref = (IDProviderProvider) value;
				IDProvider element = ref.getElement();
				if (element != null) {
					_snippetPanel.set(element);
				} else {
					// Cleared so the reused snippet panel does not keep the previous row's element
					// when this entry has none.
					_snippetPanel.clear();
				}
				// The checkbox follows the shared selected set, not the JList's isSelected flag.
				_checkBox.setSelected(_selectedRefs.contains(ref));
				if (!isTransportable(ref)) {
					_checkBox.setEnabled(false);
				} else {
					_checkBox.setEnabled(true);
				}

				// The same panel is returned for every row, so each call must reset every piece of
				// state shown.
				return _panel;
			}
		};
	}
}
