/*
 * Opens a store element in the client and returns form data linked to that opening. Callers first
 * set the language, field name, override values and editable mode, because perform reads this
 * state only when it runs. perform checks remote status and visibility, then builds a show command
 * with optional focus and tab settings. It chains a lock callback and a value-override callback
 * behind an UnblockingDoneCallback, executes the command and wraps the result in a
 * BlockingAsyncFormData.
 */
package de.galbevo.firstspirit.ui.operations;

import de.galbevo.common.base.control.DoneCallback;
import de.galbevo.firstspirit.ApiDelegatesFactory;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.agency.EditorialViewControlAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIStoreAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.EditorIdentifiers;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.forms.BlockingAsyncFormData;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.RemoteFormData;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.JavaClientDisplayElementConfiguratorImpl;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetOverrideValuesRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetRequestHandler;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.swing.FormViewFocus;

public abstract class AbstractOpenElementFormOperation {


	protected final SpecialistsBroker _broker;
	protected final LocalizationAgent _localizationAgent;    // our strings

	private Language _language;
	private String _name;
	private FormData _formData;
	private boolean _openEditable;
	/**
	 * Created lazily by getConfigurator; while it is null, perform leaves the command's tab and
	 * background settings untouched.
	 */
	private JavaClientDisplayElementConfiguratorImpl _configurator;


	AbstractOpenElementFormOperation(final SpecialistsBroker broker) {

		_broker = broker;
		// Defaults to false, so no lock callback is built unless setOpenEditable(true) is called.
		_openEditable = false;
		_localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);    // our strings
	}


	/**
	 * When a language is set, perform focuses the form view for that language and for the field
	 * given to setField; otherwise no focus is requested.
	 */
	void setLanguage(final Language language) {

		_language = language;
	}


	/**
	 * The name is only used together with a language; without setLanguage it has no effect.
	 */
	public void setField(final String name) {

		_name = name;

	}

	/**
	 * A non-null FormData makes perform push these values into the opened editor as overrides once
	 * the show command is done.
	 */
	public void setFormData(final FormData formData) {

		_formData = formData;

	}

	public void setOpenEditable(final boolean openEditable) {

		_openEditable = openEditable;

	}

	/**
	 * Returns the same instance on every call, and the first call creates it; only a created
	 * configurator makes perform apply new-tab and background settings.
	 */
	JavaClientDisplayElementConfiguratorImpl getConfigurator() throws IllegalArgumentException {

		if (_configurator == null) {
			_configurator = new JavaClientDisplayElementConfiguratorImpl();
		}

		return _configurator;
	}


	/**
	 * The remote check sits outside the try, so its exception passes through unchanged; an
	 * IllegalStateException from any later step becomes an elementNotFound failure instead.
	 */
	RemoteFormData perform(final IDProvider element, final GomEditorProvider form, final boolean meta) throws OperationSetupException {

		if (StoreElements.isRemote(element)) {
			// we can't display remote elements
			final String displayName = _broker.requireSpecialist(UIAgent.TYPE).getDisplayName(element);
			throw new OperationSetupException("cannotDisplayRemoteElement", _localizationAgent.getMessage("fs-resource.fs.ui.operations.DisplayElementOperation_CannotDisplayRemoteElement", displayName));
		}
		try {

			// do we have permission to display the element?
			if (!element.getPermission().canSee()) {
				throw new OperationSetupException("noPermissionForElement", _localizationAgent.getMessage("fs-resource.fs.client_NoPermissionForElement"));
			}

			final ClientUtil.ShowCommand command = ClientUtil.show(element);
			// wait until the element has been loaded
			command.waitForLoad(true);

			if (_language != null) {
				// The editor identifier combines the element, the language and the field name, and
				// the focus is then attached to the view belonging to that language.
				final EditorIdentifier id = EditorIdentifiers.derive(element, false, _language, _name, null);
				final FormViewFocus focus = new FormViewFocus(id, true, false);
				final UIViewAgent viewAgent = _broker.requireSpecialist(UIViewAgent.TYPE);
				final View.Identifier viewId = viewAgent.getIdentifier(_language);
				command.focusOn(viewAgent.createFocus(viewId, focus));
			}
			if (_configurator != null) {
				command.forceNewTab(_configurator.enforcesNewTab())
						.invertOpenInBackground(_configurator.invertsOpenInBackground());
			}
			// The lock callback, which is null when not opening editable, becomes the post action
			// of the override callback, so onDone locks first and then sends the override values.
			final DoneCallback lock = createLockCallback(element);
			final DoneCallback callback = createOverrideValuesCallback(element, lock);
			// The same wrapper is passed to both the command and BlockingAsyncFormData, which ties
			// the returned form data to completion of the show command.
			final UnblockingDoneCallback blocking = new UnblockingDoneCallback(callback);
			command.callBack(blocking);

			command.execute();

			return ApiDelegatesFactory.createRemoteFormData(new BlockingAsyncFormData(_broker, element, form, meta, blocking));

		} catch (final IllegalStateException e) {
			// probably the element has been deleted => discard
			throw new OperationSetupException("elementNotFound", _localizationAgent.getMessage("fs.client.gui.tree.store.mediastore.GuiMediaFolder_errormsg1", element.getReferenceName()));
		}
	}


	private DoneCallback createOverrideValuesCallback(final IDProvider element, final DoneCallback postAction) {

		// Without override values no wrapper is needed, so the lock callback, which may be null,
		// is returned as it is.
		if (_formData == null) {
			return postAction;
		}
		return new DoneCallback() {

			@Override
			public void onFailure(final Throwable cause) {

			}


			@Override
			public void onDone() {

				// postAction is null when the element is not being opened for editing.
				if (postAction != null) {
					postAction.onDone();
				}
				final EditorialViewControlAgent.UIControl control = _broker.requireSpecialist(EditorialViewControlAgent.TYPE).requireControl(element);
				final SwingGadgetRequestHandler requestHandling = control.getAspect(SwingGadgetRequestHandler.TYPE);
				// The override values are only sent when the element's control offers a
				// SwingGadgetRequestHandler aspect; otherwise they are dropped without notice.
				if (null != requestHandling) {
					requestHandling.handle(new SwingGadgetOverrideValuesRequest(_formData));
				}
			}

		};

	}


	private DoneCallback createLockCallback(final IDProvider element) {

		// Locking needs both setOpenEditable(true) and change permission; in every other case null
		// is returned and no lock step runs.
		if (_openEditable && element.getPermission().canChange()) {
			return new DoneCallback() {

				@Override
				public void onFailure(final Throwable cause) {

				}


				@Override
				public void onDone() {

					final GuiStoreElement uiElement = _broker.requireSpecialist(UIStoreAgent.TYPE).getUiElement(element);
					// When no UI element is found, the element is simply left unlocked.
					if (uiElement != null) {
						try {
							uiElement.setLock(true);
						} catch (final LockException e1) {
							// we cannot change and thus don't need to display
						} catch (final ElementDeletedException e1) {
							// ignored
						}
					}

				}

			};
		}
		return null;

	}
}
