/*
 * Adapts a navigation card configuration to the register's card interface. Icon, text and
 * component are forwarded to the wrapped configuration, and the header component comes from its
 * CardHeaderComponentProviding aspect, or is null when that aspect is missing. getDelegate lets
 * callers find the register card that belongs to a given configuration.
 */
package de.galbevo.firstspirit.client.gui.navigation;

import de.galbevo.firstspirit.client.gui.navigation.aspects.CardHeaderComponentProviding;
import de.galbevo.firstspirit.client.ui.register.RegisterCardConfiguration;

import javax.swing.Icon;
import javax.swing.JComponent;

class DelegatingRegisterCardConfiguration implements RegisterCardConfiguration {
	private final NavigationCardConfiguration _delegate;

	public DelegatingRegisterCardConfiguration(final NavigationCardConfiguration delegate) {
		_delegate = delegate;
	}

	public NavigationCardConfiguration getDelegate() {
		return _delegate;
	}

	@Override
	public Icon getIcon(final boolean selected) {
		return _delegate.getIcon(selected);
	}

	@Override
	public JComponent getCardHeaderComponent() {
		final CardHeaderComponentProviding aspect
				= _delegate.getAspect(CardHeaderComponentProviding.TYPE);
		if (aspect != null) {
			return aspect.getCardHeaderComponent();
		} else {
			return null;
		}
	}

	@Override
	public String getText() {
		return _delegate.getText();
	}

	@Override
	public JComponent getComponent() {
		return _delegate.getComponent();
	}
}
