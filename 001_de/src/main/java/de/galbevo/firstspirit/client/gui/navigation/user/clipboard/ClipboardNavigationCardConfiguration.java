package de.galbevo.firstspirit.client.gui.navigation.user.clipboard;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.TransferEvent;
import de.galbevo.firstspirit.client.datatransfer.ui.clipboard.ClipboardComponent;
import de.galbevo.firstspirit.client.gui.navigation.AbstractNavigationCardConfiguration;
import de.galbevo.firstspirit.client.gui.navigation.NavigationCardContext;
import de.galbevo.firstspirit.client.gui.navigation.aspects.TransferDispatching;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * {@link NavigationCardConfiguration} implementation for the navigation
 * card with the FirstSpirit clipboard content
 */
public class ClipboardNavigationCardConfiguration extends AbstractNavigationCardConfiguration implements TransferDispatching {

	private final GuiHost _host;
	private GuiHostDelegatingSpecialistsBroker _broker;

	private JComponent _component;

	private final ClipboardComponent _clipboardComponent;

	/**
	 * Constructs the {@link NavigationCardConfiguration} for the FirstSpirit clipboard.
	 *
	 * @param host the {@link GuiHost} that provides access to the server
	 */
	public ClipboardNavigationCardConfiguration(final GuiHost host) {
		_host = host;
		// The broker is created here, during construction, because the clipboard component needs
		// it right away.
		_clipboardComponent = new ClipboardComponent(getBroker());
		// The configuration registers itself as its own transfer aspect, so drag and drop on this
		// card is routed to the clipboard component.
		putAspect(TransferDispatching.TYPE, this);
	}

	@Override
	public boolean dispatchAccept(final TransferEvent transferEvent) {
		return _clipboardComponent.acceptTransfer(transferEvent);
	}

	@Override
	public boolean dispatchConsume(final TransferEvent transferEvent) {
		return _clipboardComponent.consumeTransfer(transferEvent);
	}

	@Override
	public boolean dispatchHasLock() {
		return _clipboardComponent.hasTransferLock();
	}

	@Override
	public void dispatchSetLock(final boolean lock) {
		_clipboardComponent.setTransferLock(lock);
	}

	@Override
	public JComponent getComponent() {
		if (_component == null) {
			// The component is built once on first request, and the first clipboard entry is
			// expanded only at that point.
			_component = _clipboardComponent.getComponent();
			_clipboardComponent.expandFirstEntry();
		}
		return _component;
	}

	/**
	 * Returns the icon to be associated with the navigation card identified by this configuration.
	 *
	 * @param selected whether the card is currently selected
	 *
	 * @return an icon that should be used to represent this configuration, may be <code>null</code>
	 */
	@Override
	public Icon getIcon(final boolean selected) {
		return selected ? IconLibrary.navigationCardUserDefinedClipboardActive : IconLibrary.navigationCardUserDefinedClipboard;
	}

	/**
	 * Returns the name to be associated with the navigation card identified by this configuration.
	 *
	 * @return a name that should be used to represent this configuration, will not be <code>null</code>
	 */
	@Override
	public String getText() {
		return _host.getResourceBundle().getMessage("fs-resource.fs.client.datatransfer.clipboard_FsClipboard");
	}

	private SpecialistsBroker getBroker() {
		if (_broker == null) {
			_broker = GuiHostDelegatingSpecialistsBroker.from(_host);
		}
		return _broker;
	}

	/**
	 * Sets the context and propagates it to the clipboard component
	 *
	 * @param navigationCardContext navigation card context
	 */
	@Override
	public void setContext(final NavigationCardContext navigationCardContext) {
		super.setContext(navigationCardContext);
		// This null check guards against setContext being called from the superclass constructor,
		// before the field has been assigned.
		if (_clipboardComponent != null) {
			_clipboardComponent.setContext(navigationCardContext);
		}
	}

}
