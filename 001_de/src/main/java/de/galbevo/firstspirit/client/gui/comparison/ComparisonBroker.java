/*
 * Wraps a specialist broker for comparison views. Its local OperationAgent answers
 * ContrastChildFormsOperation itself and hands every other operation type to the wrapped broker's
 * agent. The contrast operation opens a dialog with two tabbed views side by side, one for a child
 * form and one for its opposite, and their differences are recomputed whenever either view changes
 * state. Both views share a host that sends visualize, assimilate and bounds requests to the
 * ORIGINAL view held in a shared EnumMap. On close, a modified original view can be stored back
 * into the child form and reported to the gadget's child-form aspects.
 */
package de.galbevo.firstspirit.client.gui.comparison;

import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.agency.DelegatingSpecialistBroker;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.OperationType;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.FsMultiSplitPane;
import de.galbevo.firstspirit.client.gui.tree.store.Aspect;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormContext;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormModifiable;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormModifying;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ContrastChildFormsOperation;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.EnumMap;
import java.util.Objects;

import javax.swing.WindowConstants;

/**
 * A delegating specialist broker for comparison views, which may provide specialized implementations
 */
class ComparisonBroker extends DelegatingSpecialistBroker {
	private final SpecialistsBroker _delegate;

	ComparisonBroker(final SpecialistsBroker delegate) {
		super(delegate, true);
		_delegate = delegate;
	}

	/**
	 * Only the OperationAgent type is answered locally, with a new agent on each call. All other
	 * types yield null here.
	 */
	public <S> S requestLocalSpecialist(final SpecialistType<S> type) {
		// provide OperationAgent impl for overriding within comparison
		if (OperationAgent.TYPE.equals(type)) {
			return type.cast(new ComparisonOperationAgent(_delegate));
		} else {
			return null;
		}
	}

	/**
	 * An operation agent, which provides specialized implementations for operations
	 */
	private static class ComparisonOperationAgent implements OperationAgent {
		private final SpecialistsBroker _broker;

		ComparisonOperationAgent(final SpecialistsBroker broker) {
			_broker = broker;
		}

		@SuppressWarnings("unchecked")
		@Override
		public <P> P getOperation(final OperationType<P> type) {
			if (ContrastChildFormsOperation.TYPE.equals(type)) {
				return type.cast(new ContrastChildFormsOperationsImpl(_broker));
			}
			// Asks the wrapped broker, not this one, so every other operation comes from the
			// surrounding agent. A missing agent yields null.
			final OperationAgent delegate = _broker.requestSpecialist(OperationAgent.TYPE);
			return delegate != null ? delegate.getOperation(type) : null;
		}
	}

	/**
	 * "contrastChildForms" operation implementation
	 */
	private static class ContrastChildFormsOperationsImpl implements ContrastChildFormsOperation {
		private final SpecialistsBroker                _broker;
		/**
		 * This same map is handed to ChildFormComparisonHost, so views put here in perform become
		 * visible to the host afterwards.
		 */
		private final EnumMap<Aspect, TabbedView>      _views;
		private       ChildFormComparisonInformationProvider _comparisonInformation;
		private       ChildFormContext                 _childFormContext;

		ContrastChildFormsOperationsImpl(final SpecialistsBroker broker) {
			_broker = broker;
			_views = new EnumMap<Aspect, TabbedView>(Aspect.class);
		}

		@Override
		public void setComparisonInformation(final ComparisonInformationProvider comparisonInformation) {
			// The given provider is wrapped so that the views get a host that routes to the
			// dialog's own ORIGINAL view.
			_comparisonInformation = new ChildFormComparisonInformationProvider(comparisonInformation, _views);
		}

		@Override
		public void setChildFormContext(final ChildFormContext childFormContext) {
			_childFormContext = childFormContext;
		}

		@Override
		public void perform(final ChildForm childForm, final ChildForm opposite) {
			// setComparisonInformation and setChildFormContext must both be called before perform.
			// The aspect must also be ORIGINAL, so the dialog is always opened from the original
			// side.
			if (_comparisonInformation == null) {
				throw new IllegalStateException("Comparison information must not be null");
			}

			if (_childFormContext == null) {
				throw new IllegalStateException("Child form context must not be null");
			}

			if (_comparisonInformation.getAspect() != Aspect.ORIGINAL) {
				throw new IllegalArgumentException("Contrast operation is to be performed based on original aspect");
			}

			final Window parent = GuiUtil.getActiveWindow(_broker.requireSpecialist(UIAgent.TYPE).getApplicationWindow());
			final SelfDisposingDialog dialog = new SelfDisposingDialog(parent, true);
			// Closing is left to the window listener below, which can veto it through
			// handleWindowClosing.
			dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

			final Aspect aspect = _comparisonInformation.getAspect();
			final ComparisonHost comparisonHost = _comparisonInformation.getHost();
			final ViewStateChangeListener viewStateListener;

			final FsMultiSplitPane splitPane = new FsMultiSplitPane(FsMultiSplitPane.Alignment.HORIZONTAL, 2);
			splitPane.addHierarchyListener(new HierarchyListener() {
				@Override
				public void hierarchyChanged(HierarchyEvent e) {
					if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
						// Runs once, on the first showing change, and puts the first divider at
						// the middle. For example, a width of 1000 and a divider size of 8 give
						// 504. The listener then removes itself.
						splitPane.setDividerLocation(0, (splitPane.getWidth() + splitPane.getDividerSize()) / 2);
						splitPane.removeHierarchyListener(this);
					}
				}
			});

			// determine the gom editor provider from the form of the current aspect's child form
			GomEditorProvider gomEditorProvider = null;
			if (childForm != null && opposite != null) {
				// Both forms must be present. Because perform has required the ORIGINAL aspect,
				// the provider is the form of childForm. Otherwise it stays null and
				// ChildFormDataProvider falls back to the child form's own form.
				gomEditorProvider = (aspect == Aspect.ORIGINAL ? childForm.getFormData().getForm() : opposite.getFormData().getForm());
			}

			// use reference state listener, which updates differences upon value changes within the dialog
			viewStateListener = new ViewStateChangeListener() {
				@Override
				public void viewStateChanged(final ViewStateChangedEvent event) {
					// A state change in either view makes the view of ORIGINAL's opposite aspect
					// recompute its differences against the original.
					_views.get(Aspect.ORIGINAL.opposite()).updateDifferences();
				}
			};

			TabbedView tabbedView;
			ComparisonElement element;

			// create tabbed view for the current aspect
			tabbedView = new TabbedView(dialog, comparisonHost, aspect, false, true);
			tabbedView.addViewStateChangeListener(viewStateListener);
			tabbedView.getComponent(); // initialize the component
			// Each element is pinned to the revision the host's navigator holds for its aspect.
			element = new ChildFormComparisonElement(childForm, gomEditorProvider, comparisonHost.getNavigator().get(aspect));
			tabbedView.setElement(element, false);
			Language selectedLanguage = comparisonHost.getSelectedLanguage(aspect);
			if (selectedLanguage != null) {
				tabbedView.setLanguage(selectedLanguage);
			}
			_views.put(aspect, tabbedView);

			// create tabbed view based on the opposite aspect
			tabbedView = new TabbedView(dialog, comparisonHost, aspect.opposite(), false, true);
			// The second view is linked to the first as its sibling, and both share the same state
			// listener.
			tabbedView.addSibling(_views.get(aspect));
			tabbedView.addViewStateChangeListener(viewStateListener);
			tabbedView.getComponent(); // initialize the component
			element = new ChildFormComparisonElement(opposite, gomEditorProvider, comparisonHost.getNavigator().get(aspect.opposite()));
			tabbedView.setElement(element, false);
			selectedLanguage = comparisonHost.getSelectedLanguage(aspect.opposite());
			if (selectedLanguage != null) {
				tabbedView.setLanguage(selectedLanguage);
			}
			_views.put(aspect.opposite(), tabbedView);

			// mark modifications in reference view
			_views.get(Aspect.REFERENCE).updateDifferences();

			// make original view editable
			_views.get(Aspect.ORIGINAL).setEditable(_comparisonInformation.getHost().isInEditingMode());

			// REFERENCE goes on the left and its opposite on the right, each with half the weight.
			// Both views must already be in _views for these lookups.
			splitPane.setComponentAt(0, _views.get(Aspect.REFERENCE).getComponent(), 0.5D);
			splitPane.setComponentAt(1, _views.get(Aspect.REFERENCE.opposite()).getComponent(), 0.5D);
			dialog.add(splitPane);
			dialog.pack();

			// give the dialog the bounds of the parent
			dialog.setBounds(parent.getBounds());

			// The dialog is hidden and disposed only when handleWindowClosing allows it.
			dialog.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(final WindowEvent e) {
					final TabbedView tabbedView = _views.get(Aspect.ORIGINAL);
					final boolean close = handleWindowClosing(tabbedView, _childFormContext, childForm);
					if (close) {
						dialog.setVisible(false);
						dialog.dispose();
					}
				}
			});

			dialog.setVisible(true);
		}

		/**
		 * @param tabbedView the edited view
		 * @param context    the child form context
		 * @param childForm  the dedicated child form
		 *
		 * @return <code>true</code> to close the view and otherwise <code>false</code>
		 */
		private boolean handleWindowClosing(final TabbedView tabbedView, final ChildFormContext context, final ChildForm childForm) {
			final ChildFormModifiable modifiable;
			final ChildFormModifying modifying;

			// A missing child form or an unmodified view closes at once.
			if (childForm != null && tabbedView.isModified()) {

				final ValueState state = tabbedView.getValidationState();
				// With validation errors the edits cannot be saved. Answering yes closes the
				// dialog and discards the changes, and any other answer keeps it open.
				if (state == ValueState.ERROR) {
					final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
					final RequestOperation operation = Objects.requireNonNull(
							_broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE)
					);
					operation.setTitle(localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.GuiXmlDialog.dismiss.title"));
					final RequestOperation.Answer yes = operation.addYes();
					operation.addNo();

					final RequestOperation.Answer choice = operation.perform(localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.GuiXmlDialog.dismiss.msg"));

					return yes.equals(choice);

				} else {
					final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
					final RequestOperation operation = Objects.requireNonNull(
							_broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE)
					);
					operation.setTitle(localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.GuiXmlDialog.save.title"));
					final RequestOperation.Answer yes = operation.addYes();
					final RequestOperation.Answer no = operation.addNo();
					operation.addCancel();

					final RequestOperation.Answer choice = operation.perform(localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.GuiXmlDialog.save.msg"));

					// On yes, the view is stored into the child form's data, and the gadget is
					// told the child form was modified and given that data, where those aspects
					// exist.
					if (yes.equals(choice)) {

						final FormData formData = childForm.getFormData();
						tabbedView.store(formData);
						modifiable = context.getGadget().getAspect(ChildFormModifiable.TYPE);
						if (modifiable != null) {
							modifiable.onModification(childForm.getIdentifier(), true);
						}
						modifying = context.getGadget().getAspect(ChildFormModifying.TYPE);
						if (modifying != null) {
							modifying.setFormData(childForm.getIdentifier(), formData);
						}

					} else {
						// No closes without storing, while cancel or any other answer keeps the
						// dialog open.
						if (!no.equals(choice)) {
							return false;
						}
					}

				}
			}
			return true;
		}
	}

	/**
	 * Delegates everything but the host, which is replaced by a ChildFormComparisonHost over the
	 * shared view map.
	 */
	private static class ChildFormComparisonInformationProvider implements ComparisonInformationProvider {
		private final ComparisonInformationProvider _delegate;
		private final ChildFormComparisonHost       _host;

		ChildFormComparisonInformationProvider(final ComparisonInformationProvider delegate, final EnumMap<Aspect, TabbedView> views) {
			_delegate = delegate;
			_host = new ChildFormComparisonHost(delegate.getHost(), views);
		}

		@Override
		public Aspect getAspect() {
			return _delegate.getAspect();
		}

		@Override
		public boolean showsLatestRevision() {
			return _delegate.showsLatestRevision();
		}

		@Override
		public ComparisonHost getHost() {
			return _host;
		}
	}

	/**
	 * Before perform has put the ORIGINAL view, visualize and assimilateValue do nothing and
	 * getBounds returns null, which ChangesBar turns into an empty rectangle.
	 */
	private static class ChildFormComparisonHost extends DelegatingComparisonHost {
		private final EnumMap<Aspect, TabbedView> _views;

		ChildFormComparisonHost(final ComparisonHost delegate, final EnumMap<Aspect, TabbedView> views) {
			super(delegate);
			_views = views;
		}

		@Override
		public void visualize(final GadgetIdentifier identifier) {
			final TabbedView view = _views.get(Aspect.ORIGINAL);
			if (view != null) {
				view.visualize(identifier);
			}
		}

		@Override
		public void assimilateValue(final GadgetIdentifier identifier) {
			final TabbedView view = _views.get(Aspect.ORIGINAL);
			if (view != null) {
				view.assimilateValue(identifier);
			}
		}

		@Override
		public Rectangle getBounds(final GadgetIdentifier identifier) {
			final TabbedView view = _views.get(Aspect.ORIGINAL);
			return view != null ? view.getBounds(identifier) : null;
		}
	}
}
