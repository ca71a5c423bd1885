/*
 * Opens a store element in the client's editorial view by resolving its UI element and executing a
 * show command. perform rejects null, rejects remote elements unless remote support was enabled in
 * the constructor and checks visibility. It then applies the optional language focus and
 * configurator settings; a configurator that wants locking adds a callback that locks the element
 * after it is shown. A missing UI element and an IllegalStateException are both reported as
 * elementNotFound.
 */
package de.galbevo.firstspirit.ui.operations;

import de.galbevo.common.base.control.DoneCallback;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIStoreAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.JavaClientDisplayElementConfiguratorImpl;

import java.util.Objects;

/**
 * Implementation of the {@link DisplayElementOperation} interface.
 * <p/>
 * Due to the setter methods a <code>DisplayElementOperationImpl</code> is rather designed as a single-use object.
 *
 */
public class DisplayElementOperationImpl implements DisplayElementOperation {


	private final SpecialistsBroker _broker;
	/**
	 * When false, perform refuses remote elements before any permission check.
	 */
	private final boolean _remoteSupported;

	/**
	 * Created on the first getConfigurator call; while null, perform applies no tab, background or
	 * lock settings.
	 */
	private JavaClientDisplayElementConfiguratorImpl _configurator;
	private Language _language;
	private final LocalizationAgent _localizationAgent;    // our strings

	public DisplayElementOperationImpl(final SpecialistsBroker broker, final boolean remoteSupported) {

		_broker = broker;
		_remoteSupported = remoteSupported;
		_localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);    // our strings
	}


	@Override
	public void setLanguage(final Language language) {

		_language = language;
	}


	@Override
	@SuppressWarnings("unchecked")
	public <C extends ClientSpecificConfigurator> C getConfigurator(final Class<C> type) throws IllegalArgumentException {

		// Only JavaClientDisplayElementConfigurator and its subtypes are accepted, and every call
		// returns the same instance; a requested subtype that the implementation does not
		// implement fails in type.cast with a ClassCastException.
		if (!JavaClientDisplayElementConfigurator.class.isAssignableFrom(type)) {
			throw new IllegalArgumentException("Configurator type not supported: " + type.getName());
		}
		if (_configurator == null) {
			_configurator = new JavaClientDisplayElementConfiguratorImpl();
		}

		return type.cast(_configurator);
	}


	@Override
	public void perform(final IDProvider element) throws OperationSetupException {

		Objects.requireNonNull(element, "element must not be null");
		if (!_remoteSupported && StoreElements.isRemote(element)) {
			// we can't display remote elements
			final String displayName = _broker.requireSpecialist(UIAgent.TYPE).getDisplayName(element);
			throw new OperationSetupException("cannotDisplayRemoteElement", _localizationAgent.getMessage("fs-resource.fs.ui.operations.DisplayElementOperation_CannotDisplayRemoteElement", displayName));
		}
		try {
			// do we have permission to display the element?
			if (!element.getPermission().canSee()) {
				throw new OperationSetupException("noPermissionForElement", _localizationAgent.getMessage("fs-resource.fs.client_NoPermissionForElement"));
			}

			// The lookup uses requestSpecialist, so a missing UIStoreAgent yields null and leads
			// to the elementNotFound failure below rather than an exception.
			final GuiStoreElement guiStoreElement = getGuiStoreElement(element);
			if (guiStoreElement == null) {
				throw new OperationSetupException("elementNotFound", _localizationAgent.getMessage("fs.client.gui.tree.store.mediastore.GuiMediaFolder_errormsg1",
						element.getReferenceName()));
			}

			final ClientUtil.ShowCommand command = ClientUtil.show(guiStoreElement);
			if (_language != null) {
				final UIViewAgent viewAgent = _broker.requireSpecialist(UIViewAgent.TYPE);
				// The focus names only the view for the language and carries no form-specific
				// target.
				command.focusOn(viewAgent.createFocus(viewAgent.getIdentifier(_language), null));
			}
			if (_configurator != null) {
				command.forceNewTab(_configurator.enforcesNewTab())
						.invertOpenInBackground(_configurator.invertsOpenInBackground());
				// Locking needs both the configurator's request and change permission; onFailure
				// does nothing, so a failed show leaves the element unlocked.
				if (_configurator.wantsToLock() && element.getPermission().canChange()) {
					command.callBack(new DoneCallback() {

						@Override
						public void onFailure(final Throwable cause) {

						}


						@Override
						public void onDone() {

							try {
								guiStoreElement.setLock(true);
							} catch (final LockException e1) {
								// we cannot change and thus don't need to display
							} catch (final ElementDeletedException e1) {
								// ignored
							}

						}

					});
				}
			}
			command.execute();
		} catch (final IllegalStateException e) {
			// probably the element has been deleted => discard
			throw new OperationSetupException("elementNotFound", _localizationAgent.getMessage("fs.client.gui.tree.store.mediastore.GuiMediaFolder_errormsg1", element.getReferenceName()));
		}

	}


	private GuiStoreElement getGuiStoreElement(final IDProvider element) {

		final UIStoreAgent uiStoreAgent = _broker.requestSpecialist(UIStoreAgent.TYPE);
		if (uiStoreAgent != null) {
			return uiStoreAgent.getUiElement(element);
		}
		return null;
	}
}
