/*
 * Feeds the reference lists of the feature transport, where each row wraps an element in an
 * IDProviderProvider. The superclass receives a callback that sends the checked elements to the
 * feature as an addToFeature event. Whether an element is transportable is decided by FeatureUtil,
 * both in this provider and in its cell renderer. The renderer disables the checkbox of rows that
 * are not transportable, and it marks Dataset rows with a red border and an explanatory tooltip.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.transport;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.navigation.ppool.AbstractContentReferencesListProvider;
import de.galbevo.firstspirit.client.gui.navigation.ppool.IDProviderProvider;
import de.galbevo.firstspirit.store.access.feature.FeatureUtil;

import java.awt.Color;
import java.awt.Component;
import java.util.Collection;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JList;

/**
 * References list provider for feature transport.
 * <p>
 *     The list values rendered by this implementation are of type {@link IDProviderProvider}.
 * </p>
 */
public class FeatureReferencesListProvider extends AbstractContentReferencesListProvider {

	/**
	 * Creates a {@link FeatureReferencesListProvider}.
	 *
	 * @param broker The {@link SpecialistsBroker} to be used.
	 * @param title The title to be used. Will be displayed above the references list.
	 * @param integrateSelectAllJCb Decides whether or not the "Select all"-Checkbox
	 *   should be integrated into the title text or not.
	 */
	public FeatureReferencesListProvider(final SpecialistsBroker broker, final String title, boolean integrateSelectAllJCb) {
		// The callback looks up the global ActionProcessor through LookUp each time it runs,
		// instead of taking one from the constructor, and processes an addToFeature event for the
		// elements passed to it.
		super(broker, title, integrateSelectAllJCb, new UnaryProcedure<Collection<IDProvider>>() {
			@Override
			public void invoke(Collection<IDProvider> elements) {
				ActionProcessor actionProcessor = LookUp.getNotNull(ActionProcessor.class);
				actionProcessor.process(FeatureTransportEvents.addToFeature(elements));
			}
		});
	}

	/**
	 * This is the same rule the renderer applies, so the provider and the rendered checkbox agree
	 * on which rows can be transported.
	 */
	@Override
	protected boolean isTransportable(IDProviderProvider ref) {
		return FeatureUtil.isTransportable(ref.getElement());
	}

	@Override
	protected ElementListCellRenderer createListCellRenderer(JList referenceJList, Runnable updateActionLabel, SpecialistsBroker broker, Set<IDProviderProvider> selectedElements) {
		return new ElementListCellRenderer(referenceJList, updateActionLabel, broker, selectedElements) {

			@Override
			protected boolean isTransportable(IDProviderProvider ref) {
				return FeatureUtil.isTransportable(ref.getElement());
			}

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// The list holds only IDProviderProvider values, so the cast relies on that.
				IDProviderProvider ref = (IDProviderProvider)value;
				IDProvider element = ref.getElement();

				// A reference without an element leaves the snippet empty instead of showing stale
				// content from the previous cell.
				if(element != null) {
					_snippetPanel.set(element);
				} else {
					_snippetPanel.clear();
				}

				// The checkbox mirrors the shared selection set, so the checked state survives
				// repainting.
				_checkBox.setSelected(_selectedRefs.contains(ref));
				if(!isTransportable(ref)) {
					_checkBox.setEnabled(false);
					// For a non-transportable Dataset, the tooltip names the entity and says it
					// lacks a GID, falling back to "<unknown>" when no display name exists; the
					// red border flags the row.
					if (element instanceof Dataset) {
						String displayName = _broker.requireSpecialist(UIAgent.TYPE).getDisplayName(element);
						_panel.setToolTipText(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage(
								"fs-resource.fs.client.gui.relationgraph.feature.FeatureRelationStyle.EntityWithoutGid", displayName != null ? displayName : "<unknown>"));
						_snippetPanel.setBorder(BorderFactory.createLineBorder(Color.RED));
					} else {
						// The same renderer component is reused for every cell, so the tooltip and
						// border left over from an earlier flagged row must be cleared here.
						reset();
					}
				} else {
					_checkBox.setEnabled(true);
					reset();
				}
				// Every cell gets back the same shared panel, which is why every branch above
				// resets or sets all of the decorations.
				return _panel;
			}

			private void reset() {
				_checkBox.setToolTipText(null);
				_snippetPanel.setBorder(null);
				_panel.setToolTipText(null);
			}
		};
	}

}
