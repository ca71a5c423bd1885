package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Monoglot;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.forms.RemoteFormData;
import de.galbevo.firstspirit.ui.gadgets.GadgetContextImpl;

/**
 * Internal implementation of the gadget context.
 *
 * <p><b>NOTE: THIS CLASS IS NOT PART OF THE OFFICIALLY SUPPORTED PUBLIC API AND
 * SHOULD ONLY BE USED INTERNALLY!</b></p>
 *
 */
public final class SwingGadgetContextImpl<G extends GomElement> implements SwingGadgetContext<G> {
	/**
	 * Context that takes most answers from the generic gadget context and adds the Swing-only
	 * settings kept here.
	 */
	private final NotificationHost _host;

	private final GadgetContextImpl<G> _gadgetContext;

	private final boolean _supportsInlineViewports;

	private final RemoteFormData _formData;

	private final SwingFormViewMode _viewMode;

	private final Monoglot _monoglot;

	/**
	 * Creates a new context.
	 *
	 * @param gadgetContext The generic context.
	 * @param formData The form data to work on.
	 * @param host The text change host.
	 * @param supportsInlineViewports whether the interface supports the display of inline viewports
	 * @param viewMode The view mode to show the form with.
	 * @param monoglot The monoglot to be used instead of modifying the value.
	 * @param <G> The type of gadget this context is used by.
	 *
	 * @return The context instance.
	 */
	public static <G extends GomElement> SwingGadgetContextImpl<G> with(final GadgetContextImpl<G> gadgetContext, final RemoteFormData formData, final NotificationHost host, final boolean supportsInlineViewports, final SwingFormViewMode viewMode, final Monoglot monoglot) {
		return new SwingGadgetContextImpl<>(gadgetContext, formData, host, supportsInlineViewports, viewMode, monoglot);
	}

	private SwingGadgetContextImpl(final GadgetContextImpl<G> gadgetContext, final RemoteFormData formData, final NotificationHost host, final boolean supportsInlineViewports, final SwingFormViewMode viewMode, final Monoglot monoglot) {
		_gadgetContext = gadgetContext;
		_formData = formData;
		_host = host;
		_supportsInlineViewports = supportsInlineViewports;
		_viewMode = viewMode;
		_monoglot = monoglot;
	}

	@Override
	public SwingFormViewMode getViewMode() {
		return _viewMode;
	}

	/**
	 * Grants access to the notification host.
	 *  @return The notification host.
	 */
	public NotificationHost getNotificationHost() {
		return _host;
	}

	@Override
	public RemoteFormData getElementFormData() throws RemoteFormData.InaccessibleException {
		// Null form data means the data of the edited element cannot be reached, so callers get an
		// InaccessibleException instead of null.
		if (_formData == null) {
			throw new RemoteFormData.InaccessibleException();
		} else {
			return _formData;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isRelease() {
		return _gadgetContext.isRelease();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isDefault() {
		return _gadgetContext.isDefault();
	}

	@Override
	public String getFormUid() {
		return _gadgetContext.getFormUid();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public G getGom() {
		return _gadgetContext.getGom();
	}

	@Override
	public Language getPersistencyLanguage() {
		return _gadgetContext.getPersistencyLanguage();
	}

	@Override
	public Language getDisplayLanguage() {
		return _gadgetContext.getDisplayLanguage();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SpecialistsBroker getBroker() {
		return _gadgetContext.getBroker();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IDProvider getElement() {
		return _gadgetContext.getElement();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Store.Type getStoreType() {
		return _gadgetContext.getStoreType();
	}

	/**
	 * @return Whether or not the interface supports viewports.
	 */
	public boolean supportsInlineViewports() {
		return _supportsInlineViewports;
	}

	@Override
	public Monoglot getMonoglot() {
		return _monoglot;
	}
}
