/*
 * Stacks two reference lists vertically and fills them from getOutgoingReferences: the pair's key
 * goes to the first list and the first count, the value to the second. refreshRefList runs that
 * lookup off the calling thread when called on the EDT, and posts checkbox and count updates back
 * through invokeLater. The recursive checkbox is created here but placed by the owner, and
 * toggling it reloads both lists.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.packages;

import de.galbevo.common.function.BinaryProcedure;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Panel which shows two {@link PPoolReferencesListProvider} components, one for the references of the current package pool Package content elements
 * and one for the references of the package dependencies
 */
public class PPoolReferencesPanel extends JPanel {

	private final SpecialistsBroker							_broker;
	private final PackagePoolReferencesModel				_refModel;
	private boolean											_includeEntityContainerRefs	= false;
	/**
	 * Key handler is given to the first list, value handler to the second.
	 */
	private Pair<UnaryProcedure<Collection<IDProvider>>, UnaryProcedure<Collection<IDProvider>>>		_own2DependantAddHandler;
	private final BinaryProcedure<Collection<PackagePoolReferencesModel.PackagePoolReference>, Collection<PackagePoolReferencesModel.PackagePoolReference>>	_refCountCallBack;
	/**
	 * Sorted copies that replace the earlier ones on each refresh.
	 */
	private List<PackagePoolReferencesModel.PackagePoolReference>						_ownPackRefList;
	private List<PackagePoolReferencesModel.PackagePoolReference>						_dependantPackRefList;
	private UIAgent											_uiAgent;
	/**
	 * Not added to this panel; the owner places it through getRecursiveJCb.
	 */
	private JCheckBox										_recursiveJCb;
	private IDProvider										_element;
	private PPoolReferencesListProvider						_ownPackageRefListPanel;
	private PPoolReferencesListProvider						_dependantPckRefListPanel;

	public PPoolReferencesPanel(SpecialistsBroker broker, PackagePoolReferencesModel referencesModel,
			IDProvider element,
			Pair<UnaryProcedure<Collection<IDProvider>>, UnaryProcedure<Collection<IDProvider>>> own2DependantAddHandler,
			BinaryProcedure<Collection<PackagePoolReferencesModel.PackagePoolReference>, Collection<PackagePoolReferencesModel.PackagePoolReference>> refCountCallBack) {
		_broker = broker;
		_element = element;
		_refModel = referencesModel;
		_own2DependantAddHandler = own2DependantAddHandler;
		_refCountCallBack = refCountCallBack;

		init();
	}

	private void init() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);

		_recursiveJCb =
				new JCheckBox(localizationAgent.getMessage(
						"fs-resource.fs.client.multisite.contenttransport.FeatureReferencesPanel.IncludeChildren"));
		_recursiveJCb.addActionListener(new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				// A manual toggle reloads with the checkbox state and never auto-switches.
				refreshRefList(_recursiveJCb.isSelected(), false);
			}
		});

		_uiAgent = _broker.requireSpecialist(UIAgent.TYPE);
		_ownPackageRefListPanel = new PPoolReferencesListProvider(
				_broker,
				localizationAgent
						.getMessage(
								"fs-resource.fs.client.gui.navigation.ppool.packages.PPoolReferencesPanel.OwnPackRefs"),
				true,
				_own2DependantAddHandler.getKey());

		// The first list is added above the second, and BoxLayout keeps that order.
		add(_ownPackageRefListPanel.getComponent());

		_dependantPckRefListPanel = new PPoolReferencesListProvider(
				_broker,
				localizationAgent
						.getMessage(
								"fs-resource.fs.client.gui.navigation.ppool.packages.PPoolReferencesPanel.DependantPackRefs"),
				true,
				_own2DependantAddHandler.getValue());
		add(_dependantPckRefListPanel.getComponent());

		// The first load is non-recursive but may switch to recursive when it finds nothing.
		refreshRefList(false, true);

	}

	public JCheckBox getRecursiveJCb() {
		return _recursiveJCb;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void refreshRefList(final boolean recursive, final boolean inAutoSwitch) {
		Runnable runnable = new Runnable() {

			public void run() {

				boolean autoSwitch = inAutoSwitch;
				final IDProvider element = _element;
				final boolean enableRecursive = enableRecursive(element);

				if (!enableRecursive) {
					// A childless element never auto-switches, so its non-recursive result is
					// shown even when empty.
					autoSwitch = false;
				}

				Pair<Collection<PackagePoolReferencesModel.PackagePoolReference>, Collection<PackagePoolReferencesModel.PackagePoolReference>> missingRefs =
						_refModel.getOutgoingReferences(element, recursive, true);

				final boolean enableRecCb = enableRecursive;
				EventDispatchThreadHelper.invokeLater(new Runnable() {

					@Override
					public void run() {
						_recursiveJCb.setEnabled(enableRecCb);
					}
				});

				Collection<PackagePoolReferencesModel.PackagePoolReference> missingEssentialRefs = missingRefs.getKey();
				Collection<PackagePoolReferencesModel.PackagePoolReference> missingOptionalRefs = missingRefs.getValue();

				// Example: the first call (false, true) for an element with children finds both
				// sets empty, so it calls (true, false) and ticks the checkbox; the nested call
				// has inAutoSwitch false and cannot switch again.
				if (!recursive && (autoSwitch && (missingEssentialRefs.isEmpty() && missingOptionalRefs.isEmpty()))) {
					refreshRefList(true, false);

					EventDispatchThreadHelper.invokeLater(new Runnable() {

						@Override
						public void run() {
							_recursiveJCb.setSelected(true);
						}
					});

					// Returns so the empty non-recursive result does not overwrite the lists
					// already filled by the recursive call.
					return;
				}

				// Copies before sorting so the model's collections are left unchanged.
				_ownPackRefList = new ArrayList<PackagePoolReferencesModel.PackagePoolReference>(missingEssentialRefs);
				Collections.sort(_ownPackRefList, PackagePoolReferencesModel.PackagePoolReference.COMPARATOR);

				_dependantPackRefList = new ArrayList<PackagePoolReferencesModel.PackagePoolReference>(missingOptionalRefs);
				Collections.sort(_dependantPackRefList, PackagePoolReferencesModel.PackagePoolReference.COMPARATOR);

				// Raw casts because setRefs takes a different list element type; the method-level
				// SuppressWarnings covers them.
				_ownPackageRefListPanel.setRefs((List) _ownPackRefList);
				_dependantPckRefListPanel.setRefs((List) _dependantPackRefList);

				EventDispatchThreadHelper.invokeLater(new Runnable() {
					public void run() {
						// Hands over the unsorted originals; the flyout uses only their sizes.
						_refCountCallBack.invoke(missingEssentialRefs, missingOptionalRefs);
					}
				});
			}
		};

		// On the EDT the work goes to GuiUtil.execute; from any other thread it runs inline, so
		// every GUI change inside goes through invokeLater.
		if (SwingUtilities.isEventDispatchThread()) {
			GuiUtil.execute(runnable);
		} else {
			runnable.run();
		}
	}

	private boolean enableRecursive(IDProvider element) {
		// True when the first result of getChildren with the flag false is non-null, that is, when
		// the element has at least one child in that query.
		return element.getChildren(IDProvider.class, false).getFirst() != null;
	}
}
