package de.galbevo.firstspirit.ui.views.swing;

import de.galbevo.common.base.control.DoneCallback;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.search.Match;
import de.galbevo.firstspirit.access.search.PatternClause;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.agency.ViewFocus;
import de.galbevo.firstspirit.aspects.AspectMap;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.EditorIdentifiers;
import de.galbevo.firstspirit.client.access.editor.swing.GuiEditorIdentifier;
import de.galbevo.firstspirit.client.common.LoadingIndicator;
import de.galbevo.firstspirit.client.gui.SwingMultiFormView;
import de.galbevo.firstspirit.client.gui.UiSettingsAware;
import de.galbevo.firstspirit.client.gui.ValueHoldingGadgetChangeSet;
import de.galbevo.firstspirit.client.gui.ValueStates;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tree.MatchesHighlighting;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.forms.PreconditionFailedException;
import de.galbevo.firstspirit.forms.rules.RulesDoNotTerminateException;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetFindFocusRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetFocusRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetHighlightSequencesRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetHighlightSequencesResponse;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetRequestHandler;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetResponse;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetValidationMessageRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetValidationMessageResponse;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.Anchoring;
import de.galbevo.firstspirit.ui.views.aspects.ChangeSetCapable;
import de.galbevo.firstspirit.ui.views.aspects.Focusable;
import de.galbevo.firstspirit.ui.views.aspects.LifeCycleAware;
import de.galbevo.firstspirit.ui.views.aspects.Modifiable;
import de.galbevo.firstspirit.ui.views.aspects.PreviewableView;
import de.galbevo.firstspirit.ui.views.aspects.SelectorDecorating;
import de.galbevo.firstspirit.ui.views.aspects.ShowingAware;
import de.galbevo.firstspirit.ui.views.aspects.StoringAware;
import de.galbevo.firstspirit.ui.views.aspects.Validating;
import de.galbevo.firstspirit.ui.views.aspects.Veto;
import de.galbevo.firstspirit.ui.views.aspects.ViewSynchronizing;
import de.galbevo.firstspirit.ui.views.controls.SelectorControl;

import java.awt.BorderLayout;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A view that presents a form, e.g. the metadata form.
 *
 */
public class FormView implements ControllableView {
	/** view context */
	private final ViewContext _context;
	
	/** element */
	private final IDProvider _element;

	/** multi form view */
	private SwingMultiFormView _formView;
	
	/** persistency language */
	private final Language _persistencyLanguage;

	/** aspects */
	private final AspectMap _aspects;

	/** view listener mediator */
	private final ViewListenerMediator _viewListeners;
	
	/** modification mediator */
	private final ModificationMediator _modificationMediator;
	
	/** validation mediator */
	private final ValidationMediator _validationMediator;

	/** anchor */
	private Anchoring.Anchor _anchor;

	/** the component containing the form view component */
	private JPanel _component;

	/** process that creates the form view component and adds it to the UI */
	private FormViewComponentCreation _componentProcess;

	/** is showing */
	private boolean _showing;

	/**
	 * constructor
	 * 
	 * @param context view context
	 * @param element element whose data is going to be edited
	 * @param release release
	 * @param formView multi form view
	 * @param persistencyLanguage persistency language
	 * @param selectorControl selector, can be <code>null</code>
	 */
	public FormView(final ViewContext context, final IDProvider element, final boolean release, final SwingMultiFormView formView, final Language persistencyLanguage, final SelectorControl selectorControl) {
		_context = context;
		_element = element;
		_formView = formView;
		_persistencyLanguage = persistencyLanguage;
		_viewListeners = new ViewListenerMediator();

		_anchor = Anchoring.Anchor.START;
		
		_aspects = new AspectMap();
		_aspects.put(Anchoring.TYPE, new Anchoring() {

			@Override
			public Anchor getAnchor() {
				return _anchor;
			}
		});
		_aspects.put(Focusable.TYPE, new Focusable() {

			@Override
			public FormViewFocus getFocus() {
				return determineViewFocus(element, release);
			}

			@Override
			public boolean setFocus(final Object focus) {
				return handleViewFocus(focus);
			}
		});
		_aspects.put(PreviewableView.TYPE, new PreviewableView() {
			@Override
			public View.Identifier getIdentifier() {
				return FormView.this.getIdentifier();
			}

			@Override
			public void preview(final PreviewHost previewHost) {
				previewHost.showExternalPreview();
			}
		});

		final ModificationMediator.Host modificationHost;
		// A read-only form view never counts as modified itself; only the optional selector can
		// report changes.
		if (_formView.isModifiable()) {
			modificationHost = new ModificationMediator.Host() {

				@Override
				public boolean isModified() {
					return FormView.this.isModified() || (selectorControl != null && selectorControl.isModified(persistencyLanguage));
				}
			};
		} else {
			modificationHost = new ModificationMediator.Host() {

				@Override
				public boolean isModified() {
					return selectorControl != null && selectorControl.isModified(persistencyLanguage);
				}
			};
		}
		_modificationMediator = new ModificationMediator(modificationHost);
		_aspects.put(Modifiable.TYPE, _modificationMediator);
		_formView.addModificationListener(_modificationMediator);

		final ValidationMediator.Host validationHost;
		// Validation is reported only for modifiable forms; a read-only form gets the empty
		// adapter.
		if (_formView.isModifiable()) {
			validationHost = new FormViewValidationHost(element, release);
		} else {
			validationHost = new ValidationMediator.HostAdapter();
		}

		_validationMediator = new ValidationMediator(validationHost);
		_aspects.put(Validating.TYPE, _validationMediator);
		_formView.addValidationListener(_validationMediator);

		if (selectorControl != null) {
			_aspects.put(SelectorDecorating.TYPE, new SelectorDecorating() {

				@Override
				public void decorate(final Selector selector) {
					selectorControl.setUp(selector, persistencyLanguage);
				}
			});
		}
		
		_aspects.put(StoringAware.TYPE, new StoringAware.Adapter() {
			
			@Override
			public void onBeforeStore() throws Veto {
				FormView.this.onBeforeStore();
			}
			
			@Override
			public void onAfterStore() {
				FormView.this.onAfterStore();
			}
		});

		_aspects.put(LifeCycleAware.TYPE, new LifeCycleAware.Adapter() {

			@Override
			public void onBeforeAbort() {
				FormView.this.onBeforeAbort();
			}
		});

		_aspects.put(ViewSynchronizing.TYPE, new ViewSynchronizing() {

			@Override
			public void synchronize() throws Veto {
				FormView.this.synchronize();
			}
		});
		
		_aspects.put(ShowingAware.TYPE, new ShowingAware.Adapter() {

			@Override
			public void onBeforeShow(final TabContext context) throws Veto {
				// The component exists and no process is running, so an earlier process was
				// canceled by reload(); the form is rebuilt behind a loading indicator. On the
				// first show _component is still null and getComponent() creates it instead.
				if ((_component != null) && ((_componentProcess == null) || _componentProcess.isCanceled())) {
					// if NOT called the first time BUT the component was processed before => reload
					_componentProcess = new FormViewComponentReload(context);
					_componentProcess.perform();
				}
			}

			@Override
			public void onBeforeHide() throws Veto {
				// Hiding adopts values from the other language without waiting for rules, so the
				// tab switch is not blocked.
				synchronizeSiblingViews(false);
			}

			@Override
			public void onAfterShow() {
				_showing = true;
			}

			@Override
			public void onAfterHide() {
				_showing = false;
			}
		});

		_aspects.put(MatchesHighlighting.TYPE, new MatchesHighlighting() {

			@Override
			public boolean canHighlight(final Pattern pattern) {
				return FormView.this.canHighlight(pattern, element);
			}

			@Override
			public void highlight(final Pattern pattern) {
				FormView.this.highlight(pattern, element, release);
			}

			@Override
			public void clearHighlights() {
				highlight(null);
			}
		});

		_aspects.put(SwingGadgetRequestHandler.TYPE, new SwingGadgetRequestHandler() {

			@Override
			public <R extends SwingGadgetResponse> R handle(final SwingGadgetRequest<R> swingGadgetRequest) {
				return _formView.handle(swingGadgetRequest);
			}
		});

		_aspects.put(ChangeSetCapable.TYPE, new FormViewChangeSetCapable());

		_aspects.put(UiSettingsAware.TYPE, new UiSettingsAware() {

			@Override
			public void onDisplayLanguageChange() {
				_formView.setDisplayLanguage(_context.getUiSettings().getDisplayLanguage());
			}
		});
	}
	
	/**
	 * Returns, if view is currently showing.
	 * 
	 * @return is showing
	 */
	public boolean isShowing() {
		return _showing;
	}

	/**
	 * Reloads this view with the specified multi form view.
	 * 
	 * @param formView new multi-form view
	 */
	public void reload(final SwingMultiFormView formView) {
		// Listeners move from the old multi form view to the new one, so the mediators never hear
		// events from a replaced view.
		_formView.removeModificationListener(_modificationMediator);
		_formView.removeValidationListener(_validationMediator);
		_formView = formView;
		_formView.addModificationListener(_modificationMediator);
		_formView.addValidationListener(_validationMediator);

		if (_component != null) {
			// A running creation is canceled so its queued EDT task returns early and cannot swap
			// the old form component back in over the new one.
			if ((_componentProcess != null) && (!_componentProcess.isFinished())) {
				_componentProcess.cancel();
			}

			// Clearing the process lets the next onBeforeShow start a reload when the view is
			// hidden now and shown later.
			_componentProcess = null;
			_component.removeAll();
			// While hidden the panel stays empty; the form component is built lazily on the next
			// show.
			if (isShowing()) {
				_component.add(_formView.getComponent(_persistencyLanguage), BorderLayout.CENTER);
				_component.revalidate();
			}
		}
	}

	/**
	 * Synchronizes this view with its sibling views.
	 * 
	 * @throws Veto rules do not terminate
	 */
	private void synchronize() throws Veto {
		// A hidden view is not synchronized, since it took over its state from the siblings when
		// it was hidden.
		if (isShowing()) {
			try {
				synchronizeSiblingViews(true);
			} catch (RulesDoNotTerminateException e) {
				// A veto with an empty callback aborts the operation without any user dialog when
				// the rules do not terminate.
				throw new Veto(this, new Runnable() {

					@Override
					public void run() {
						// NOTE: no callback required
					}
				});
			}
		}
	}

	/**
	 * Notifies this view prior to its store operation.
	 * 
	 * @throws Veto precondition failed (report thrown message to user)
	 */
	private void onBeforeStore() {
		try {
			_formView.onBeforeStore(_persistencyLanguage);
		} catch (RulesDoNotTerminateException e) {
			throw new Veto(this, new Runnable() {

				@Override
				public void run() {
					// NOTE: no callback required
				}
			});
		} catch (PreconditionFailedException e) {
			// A failed precondition aborts the store and shows the exception message to the user
			// as an error dialog.
			throw new Veto(this, new Runnable() {

				@Override
				public void run() {
					handleInvalidStateException(e.getMessage());
				}
			});
		}
	}

	/**
	 * Handles exceptions thrown in on before store methods of a form view.
	 * 
	 * @param message message
	 */
	private void handleInvalidStateException(final String message) {
		final RequestOperation operation = Objects.requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
		operation.setKind(RequestOperation.Kind.ERROR);
		operation.addOk();
		operation.perform(message);
	}

	/**
	 * Notifies this view after its store operation.
	 */
	private void onAfterStore() {
		_formView.onAfterStore(_persistencyLanguage);
		// After a store or abort the view is reset to unmodified so listeners stop reporting
		// pending changes.
		_modificationMediator.onModification(false);
	}

	/**
	 * Synchronizes this view with its siblings.
	 */
	private void synchronizeSiblingViews(final boolean waitForRules) {
		_formView.adoptFromLanguage(_persistencyLanguage, waitForRules);
	}

	/**
	 * Notifies this view that its operation (e.g. store or roll-back) is aborted.
	 */
	private void onBeforeAbort() {
		_formView.onBeforeAbort(_persistencyLanguage);
		_modificationMediator.onModification(false);
	}

	/**
	 * Handles the specified view focus.
	 * 
	 * @param focus focus
	 * @return handled
	 */
	private boolean handleViewFocus(final Object focus) {
		// Any other focus type, including null, is rejected; null fails on getClass() with a
		// NullPointerException.
		if (!(focus instanceof FormViewFocus)) {
			throw new IllegalArgumentException("unsupported type of focus: " + focus.getClass());
		}

		final FormViewFocus viewFocus = (FormViewFocus) focus;
		final EditorIdentifier editorIdentifier = viewFocus.focusedEditor;
		// A focus without an editor, or one with no editor name, clears the focus and counts as
		// handled.
		if (editorIdentifier == null) {
			// remove focus
			return true;
		}

		final String abbreviation = EditorIdentifier.Attachments.LANGUAGE_ABBREVIATION.get(editorIdentifier);
		// A focus is only accepted for this view's own persistency language; an identifier for
		// another language is an error.
		if (!_persistencyLanguage.getAbbreviation().equals(abbreviation)) {
			throw new IllegalArgumentException("wrong language");
		}
		final String editorName = editorIdentifier.getEditorName();
		if (editorName == null) {
			// remove focus 
			return true;
		}

		final Serializable key;
		final GuiEditorIdentifier guiEditorIdentifier = EditorIdentifier.Attachments.GUI_EDITOR_IDENTIFIER.get(editorIdentifier);
		if (guiEditorIdentifier != null) {
			key = guiEditorIdentifier.getTag();
		} else {
			// Without a GUI editor identifier the gadget is addressed by the fixed key "_FORM_".
			key = "_FORM_";
		}
		final GadgetIdentifier gadgetIdentifier = GadgetIdentifier.on(editorName, key).forLanguage(_persistencyLanguage);
		return _formView.handle(new SwingGadgetFocusRequest(gadgetIdentifier, viewFocus.markup, viewFocus.signedByDisplay, true)).canFocus();
	}

	/**
	 * Determines focus.
	 * 
	 * @param element element
	 * @param release release
	 * @return view focus
	 */
	private FormViewFocus determineViewFocus(final IDProvider element, final boolean release) {
		final SwingGadgetFindFocusRequest request = new SwingGadgetFindFocusRequest();
		_formView.handle(request);
		final GadgetIdentifier focus = request.getFocus();
		if (focus != null) {
			// A focus found by the form itself is marked up and signed by display; focuses from
			// highlighting or validation are not signed.
			return new FormViewFocus(EditorIdentifiers.derive(element, release, focus), true, true);
		}
		return null;
	}

	/**
	 * Determines whether this view is modified.
	 * 
	 * @return <code>true</code> when modified, <code>false</code> otherwise
	 */
	private boolean isModified() {
		return _formView.isModified(_persistencyLanguage);
	}

	/**
	 * Returns the aspect with the specified aspect as class (or type).
	 *
	 * @param aspect aspect type
	 * @param <T> aspect type
	 * @return aspect
	 */
	@Override
	public <T> T getAspect(final AspectType<T> aspect) {
		return _aspects.get(aspect);
	}

	/**
	 * Sets the anchor.
	 *
	 * @param anchor anchor
	 */
	public void setAnchor(final Anchoring.Anchor anchor) {
		this._anchor = anchor;
	}

	/**
	 * Returns the persistency language.
	 *
	 * @return language
	 */
	public Language getPersistencyLanguage() {
		return _persistencyLanguage;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View.Identifier getIdentifier() {
		return _context.requireSpecialist(UIViewAgent.TYPE).getIdentifier(_persistencyLanguage);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Icon getIcon() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDisplayName() {
		return _context.requireSpecialist(UIAgent.TYPE).getDisplayName(_persistencyLanguage);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public JComponent getComponent() {
		if (_component == null) {
			_component = new JPanel(new BorderLayout(0, 0));
			_componentProcess = new FormViewComponentCreation();
			_componentProcess.perform();
		}

		return _component;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addViewListener(final ViewListener listener) {
		_viewListeners.add(listener);
	}

	/**
	 * Determines whether the specified pattern has at least one textual match in the specified element.
	 * 
	 * @param pattern pattern
	 * @param element element
	 * @return <code>true</code> when there are matches, <code>false</code> otherwise
	 */
	private boolean canHighlight(final Pattern pattern, final IDProvider element) {
		final Data data;
		// The meta language reads the element's metadata; other languages need a DataProvider, and
		// any other element is an illegal state.
		if (_persistencyLanguage.equals(_context.requireSpecialist(LanguageAgent.TYPE).getMetaLanguage())) {
			data = element.getMeta();
		} else if (element instanceof DataProvider) {
			data = ((DataProvider) element).getData();
		} else {
			throw new IllegalStateException();
		}
		
		if (data != null) {
			final Request request = new Request();
			request.addClause(new PatternClause(pattern.pattern()));
			// The search stops at the first editor with a match, so the result only says whether
			// any match exists.
			for (final DataValue dataValue : data) {
				final EditorValue<?> editor = dataValue.getEditor();
				if (editor != null) {
					final List<? extends Match> matches = editor.getMatches(_persistencyLanguage, request);
					if (!matches.isEmpty()) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Highlights the specified pattern in the element's matched editors. 
	 * 
	 * @param pattern pattern (can be <code>null</code> to remove highlighting)
	 * @param element element
	 * @param release release
	 */
	private void highlight(final Pattern pattern, final IDProvider element, final boolean release) {
		// A null pattern sends a null expression, which clears the highlighting.
		final String expression = pattern != null ? pattern.pattern() : null;
		final SwingGadgetHighlightSequencesResponse response = _formView.handle(new SwingGadgetHighlightSequencesRequest(_persistencyLanguage, expression));
		final List<GadgetIdentifier> identifiers = response.getIdentifiers();
		if (identifiers != null && !identifiers.isEmpty()) {
			// Only the first matched gadget receives focus.
			final GadgetIdentifier gadgetIdentifier = identifiers.get(0);
			final EditorIdentifier editorIdentifier = EditorIdentifiers.derive(element, release, gadgetIdentifier);
			if (editorIdentifier != null) {
				final FormViewFocus viewFocus = new FormViewFocus(editorIdentifier, true, false);
				this.handleViewFocus(viewFocus);
			}
		}
	}

	/**
	 * Throws a veto that focuses this view and shows a validation error afterwards.
	 *
	 * @throws Veto always
	 */
	public void veto() throws Veto {
		throw new Veto(this, getElementFocusingCallback(getIdentifier(), new Runnable() {

			@Override
			public void run() {
				showValidationError();
			}
		}));
	}

	/**
	 * Returns the callback that focuses the specified element and executes the specified reporting callback afterwards.
	 * 
	 * @param identifier view identifier
	 * @param reportingCallback reporting callback
	 * @return callback
	 */
	private Runnable getElementFocusingCallback(final View.Identifier identifier, final Runnable reportingCallback) {
		return new Runnable() {

			@Override
			public void run() {
				// The element is shown first with this view focused, and the error dialog opens
				// only once that is done.
				final ViewFocus viewFocus = _context.requireSpecialist(UIViewAgent.TYPE).createFocus(identifier, null);
				final DoneCallback.Adapter doneCallback = new DoneCallback.Adapter() {

					@Override
					public void onDone() {
						reportingCallback.run();
					}
				};
				ClientUtil.show(_element)
					.focusOn(viewFocus)
					.callBack(doneCallback)
					.execute();
			}
		};
	}

	/**
	 * Shows a validation error.
	 */
	private void showValidationError() {
		final String message = _context.requireSpecialist(LocalizationAgent.TYPE).getMessage( "fs-resource.fs.client.action.Action_OpenIssues");

		final RequestOperation operation = Objects.requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
		operation.setKind(RequestOperation.Kind.ERROR);
		operation.addOk();
		operation.perform(message);
	}

	/**
	 * Change set capability of this view.
	 */
	private class FormViewChangeSetCapable implements ChangeSetCapable {

		@Override
		public ValueHoldingGadgetChangeSet getChangeSet() {
			return _formView.collectChanges().get(_persistencyLanguage);
		}

		@Override
		public void setChangeSet(final ValueHoldingGadgetChangeSet changeSet) {
			_formView.applyChanges(Collections.singletonMap(_persistencyLanguage, changeSet));
		}
	}

	/**
	 * Host implementation for the mediator of the {@link Validating} aspect.
	 * 
	 */
	private class FormViewValidationHost extends ValidationMediator.HostAdapter {

		/** element */
		private final IDProvider _element;

		/** release */
		private final boolean _release;

		/**
		 * constructor
		 *
		 * @param element element
		 * @param release release
		 */
		FormViewValidationHost(final IDProvider element, final boolean release) {
			_element = element;
			_release = release;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Set<?> getSources() {
			return _formView.getSources(_persistencyLanguage);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public ValueState getValidationState() {
			return _formView.getValidationState(_persistencyLanguage);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public ValueState getValidationState(final Object sourceId) {
			return _formView.getValidationState(_persistencyLanguage, sourceId);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getValidationMessage(final Object sourceId) {
			if (sourceId instanceof GadgetIdentifier) {
				final Language language = _formView.getDisplayLanguage();
				// The message uses the form's display language and falls back to the persistency
				// language when none is set.
				final SwingGadgetValidationMessageRequest messageRequest = new SwingGadgetValidationMessageRequest((GadgetIdentifier) sourceId, language != null ? language : _persistencyLanguage);
				final SwingGadgetValidationMessageResponse messageResponse = _formView.handle(messageRequest);
				return messageResponse.getMessage();
			} else {
				return null; // NOTE: only gadget based sources are supported
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getMessageForState(final ValueState state) {
			return ValueStates.getMessageForState(state, _context);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void visualize(final Object sourceId) {
			if (sourceId instanceof GadgetIdentifier) {
				final EditorIdentifier editorIdentifier = EditorIdentifiers.derive(_element, _release, (GadgetIdentifier) sourceId);
				if (editorIdentifier != null) {
					final FormViewFocus viewFocus = new FormViewFocus(editorIdentifier, true, false);
					handleViewFocus(viewFocus);
				}
			}
		}

		@Override
		public void invalidate() {
			_formView.invalidate(_persistencyLanguage);
		}

		@Override
		public void revalidate() {
			_formView.revalidate(_persistencyLanguage);
		}
	}

	/**
	 * Process of creation of the form view component and the insertion in the view. 
	 * 
	 */
	private class FormViewComponentCreation {

		/** is canceled */
		private boolean _canceled;

		/** is finished */
		private boolean _finished;

		/**
		 * Performs the process.
		 */
		public void perform() {
			updateFormViewComponent();
		}

		/**
		 * Updates the form view component.
		 */
		void updateFormViewComponent() {
			// The form component is built on the calling thread; only inserting it into the panel
			// is posted to the EDT.
			final JComponent formViewComponent = _formView.getComponent(_persistencyLanguage);
			EventDispatchThreadHelper.invokeLater(new Runnable() {

				@Override
				public void run() {
					// A process canceled before the EDT task runs must not replace the panel
					// content.
					if (isCanceled()) {
						return;
					}
					// The process is marked finished before the swap, so reload() no longer
					// cancels it from this point on.
					onFinish();

					_component.removeAll();
					_component.add(formViewComponent, BorderLayout.CENTER);
					_component.revalidate();
					_component.repaint();
					
					_viewListeners.onViewConstruction();
				}
			});
		}

		/**
		 * Cancels the process.
		 */
		void cancel() {
			_canceled = true;
		}

		/**
		 * Does this process got canceled.
		 * 
		 * @return canceled
		 */
		boolean isCanceled() {
			return _canceled;
		}

		/**
		 * Finishes the process.
		 */
		void onFinish() {
			_finished = true;
		}

		/**
		 * Finished.
		 * 
		 * @return finished
		 */
		boolean isFinished() {
			return _finished;
		}
	}

	/**
	 * During the creation of the form view component a {@link LoadingIndicator} is added. 
	 * 
	 */
	private class FormViewComponentReload extends FormViewComponentCreation {

		/** tab context */
		private final TabContext _tabContext;

		/**
		 * constructor
		 * 
		 * @param tabContext tab context
		 */
		FormViewComponentReload(final TabContext tabContext) {
			_tabContext = tabContext;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void perform() {
			// The loading indicator is set up on the EDT, while GuiUtil.execute builds the form
			// outside it.
			EventDispatchThreadHelper.invokeLater(new Runnable() {

				@Override
				public void run() {
					if (isCanceled()) {
						return;
					}
					
					setLoading(true);
					_component.removeAll();
					//Spinner icon until Component will load //
					_component.add(new LoadingIndicator(32), BorderLayout.CENTER);

					GuiUtil.execute(new Runnable() {

						@Override
						public void run() {
							// Cancellation is checked again because reload() may cancel the
							// process between the two scheduled steps.
							if (isCanceled()) {
								return;
							}
							updateFormViewComponent();
						}
					});
				}
			});
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		void onFinish() {
			super.onFinish();

			setLoading(false);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		void cancel() {
			super.cancel();

			// Canceling also clears the tab's loading flag so the indicator does not stay on.
			setLoading(false);
		}

		/**
		 * Sets the 'loading' property of tab context. This invokes the setProperty methods if tab context is set,
		 * otherwise nothing is performed.
		 * @param loading new state
		 */
		private void setLoading(final boolean loading) {
			// The tab context may be null; then the loading property is never set.
			if(_tabContext != null) {
				_tabContext.setProperty("loading", loading);
			}
		}
	}
}
