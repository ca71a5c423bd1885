package de.galbevo.firstspirit.client.gui.navigation.ppool.transport;

import de.galbevo.common.function.BinaryProcedure;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.feature.FeatureCreationModel;
import de.galbevo.firstspirit.feature.FeatureModel;
import de.galbevo.firstspirit.feature.FeatureModel.FeatureReference;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Panel listing the missing essential and optional references of an element.
 */
public class FeatureReferencesPanel extends JPanel {

	private final SpecialistsBroker _broker;
	/**
	 * The model may be queried from a background thread in refreshRefList.
	 */
	private final FeatureCreationModel _refModel;
	private final BinaryProcedure<Collection<FeatureReference<?>>, Collection<FeatureReference<?>>> _refCountCallBack;

	/**
	 * Represents the missing references of the current panel context.
	 */
	private List<FeatureReference<?>> _essentialRefList;
	private List<FeatureReference<?>> _optionalRefList;

	private UIAgent _uiAgent;

	private JCheckBox _recursiveJCb;
	private final IDProvider _element;

	/**
	 * Representation of the references that are essential.
	 */
	private FeatureReferencesListProvider _essentialRefListPanel;

	/**
	 * Representation of the references that are optional.
	 */
	private FeatureReferencesListProvider _optionalRefListPanel;

	/**
	 * When this is not null, the panel checks these entities of a Content2 instead of doing an
	 * element-wide search, and recursion is disabled.
	 */
	private Collection<UUID> _entityGids;
	private boolean _includeEntityContainerRefs;

	/**
	 * Initializes this panel with the given references data.
	 *
	 * @param broker The specialists broker to use.
	 * @param referencesModel The references model to use.
	 * @param ref The element whose references are shown.
	 * @param refCountCallBack The callback function to be notified of the missing essential and optional references
	 */
	public FeatureReferencesPanel(final SpecialistsBroker broker,
										FeatureCreationModel referencesModel,
										IDProvider ref,
										BinaryProcedure<Collection<FeatureReference<?>>,
										Collection<FeatureReference<?>>> refCountCallBack) {
		_broker = broker;
		_element = ref;
		_refModel = referencesModel;
		_refCountCallBack = refCountCallBack;

		// init runs the first refresh, so every field it reads must be set before this call.
		init();
	}

	/**
	 * Initializes this panel with the given references data.
	 *
	 * @param broker The specialists broker to use.
	 * @param referencesModel The references model to use.
	 * @param ref The content element whose references are shown.
	 * @param entityGids The Gids of the entities to be checked
	 * @param includeEntityContainerRefs Whether the references of the entity container are included.
	 * @param refCountCallBack The callback function to be notified of the missing essential and optional references
	 */
	public FeatureReferencesPanel(final SpecialistsBroker broker,
			FeatureCreationModel referencesModel,
			Content2 ref,
			Collection<UUID> entityGids,
			boolean includeEntityContainerRefs,
			BinaryProcedure<Collection<FeatureReference<?>>, Collection<FeatureReference<?>>> refCountCallBack) {
		_broker = broker;
		_element = ref;
		_refModel = referencesModel;
		_refCountCallBack = refCountCallBack;
		_entityGids = entityGids;
		_includeEntityContainerRefs = includeEntityContainerRefs;

		init();
	}

	private void init() {
		// panel
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));


		// includeChildrenJCb
		LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
		_recursiveJCb = new JCheckBox(localizationAgent.getMessage("fs-resource.fs.client.multisite.contenttransport.FeatureReferencesPanel.IncludeChildren"));
		_recursiveJCb.addActionListener(new AbstractAction() {

			private static final long serialVersionUID = 1L;

			public void actionPerformed(final ActionEvent e) {
				refreshRefList(_recursiveJCb.isSelected(), false);
			}
		});

		_uiAgent = _broker.requireSpecialist(UIAgent.TYPE);

		// essential refs panel
		_essentialRefListPanel = new FeatureReferencesListProvider(_broker, localizationAgent.getMessage("fs-resource.fs.client.multisite.contenttransport.FeatureReferencesPanel.RequiredRefs"), true);
		add(_essentialRefListPanel.getComponent());

		// optional refs panel
		_optionalRefListPanel = new FeatureReferencesListProvider(_broker, localizationAgent.getMessage("fs-resource.fs.client.multisite.contenttransport.FeatureReferencesPanel.OptionalRefs"), true);
		add(_optionalRefListPanel.getComponent());

		// The first load is not recursive but may switch itself to recursive mode if nothing is
		// missing.
		refreshRefList(false, true);
	}

	/**
	 * @return Recursive checkbox
	 */
	JCheckBox getRecursiveJCb() {
		return _recursiveJCb;
	}

	/**
	 * Retrieves the missing references of the element, optionally including its children.
	 *
	 * @param recursive recursive
	 * @param inAutoSwitch whether to switch to recursive mode automatically if no references are found
	 */
	private void refreshRefList(final boolean recursive, final boolean inAutoSwitch) {
		// The lookup may be slow: if called on the event dispatch thread it is moved to a
		// background task, otherwise it runs in the current thread.
		Runnable runnable = new Runnable() {
			public void run() {
				boolean autoSwitch = inAutoSwitch;
				Pair<Collection<FeatureReference<?>>, Collection<FeatureReference<?>>> missingRefs;
				IDProvider element = _element;
				boolean enableRecursive = enableRecursive(element);
				// Auto-switching only makes sense when the element has children.
				if (!enableRecursive) {
					autoSwitch = false;
				}

				if (_entityGids != null) {
					// The cast is valid because _entityGids is set only by the Content2
					// constructor.
					missingRefs = _refModel.getOutgoingMissingReferences((Content2) _element, _uiAgent.getDisplayLanguage(),
							_entityGids, _includeEntityContainerRefs);
					enableRecursive = false;
				} else {
					missingRefs = _refModel.getOutgoingReferences(element, _uiAgent.getDisplayLanguage(), recursive, true);
				}
				final boolean enableRecCb = enableRecursive;
				EventDispatchThreadHelper.invokeLater(new Runnable() {

					public void run() {
						_recursiveJCb.setEnabled(enableRecCb);
					}
				});

				final Collection<FeatureReference<?>> missingEssentialRefs = missingRefs.getKey();
				final Collection<FeatureReference<?>> missingOptionalRefs = missingRefs.getValue();

				if (!recursive && autoSwitch && missingEssentialRefs.isEmpty() && missingOptionalRefs.isEmpty()) {
					// With no direct missing references, the recursive result is shown instead and
					// the checkbox is ticked to match; the inner call passes false so it cannot
					// switch again.
					refreshRefList(true, false);
					EventDispatchThreadHelper.invokeLater(new Runnable() {

						public void run() {
							_recursiveJCb.setSelected(true);
						}
					});
					return;
				}

				// setup references list
				_essentialRefList = new ArrayList<FeatureReference<?>>(missingEssentialRefs);
				Collections.sort(_essentialRefList, FeatureModel.FeatureReference.COMPARATOR);
				_optionalRefList = new ArrayList<FeatureReference<?>>(missingOptionalRefs);
				Collections.sort(_optionalRefList, FeatureModel.FeatureReference.COMPARATOR);
				_essentialRefListPanel.setRefs(_essentialRefList);
				_optionalRefListPanel.setRefs(_optionalRefList);

				EventDispatchThreadHelper.invokeLater(new Runnable() {

					public void run() {
						// The callback gets the unsorted model collections, not the sorted copies.
						_refCountCallBack.invoke(missingEssentialRefs, missingOptionalRefs);
					}
				});
			}

		};
		if (SwingUtilities.isEventDispatchThread()) {
			GuiUtil.execute(runnable);
		} else {
			runnable.run();
		}
	}

	/**
	 * Returns a boolean value indicating if the given element has children
	 * @param element Selected tree node element
	 *
	 * @return Value indicating whether recursive mode can be enabled
	 */
	private boolean enableRecursive(final IDProvider element) {
		// Only the first child is fetched, which is enough to tell whether any children exist.
		IDProvider child = element.getChildren(IDProvider.class, false).getFirst();
		return child != null;
	}

}
