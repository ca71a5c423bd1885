package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.applications.browser.BrowserApplicationConfiguration;
import de.galbevo.firstspirit.client.gui.applications.browser.EngineType;

/**
 * Initial state: engine type DEFAULT, address bar shown, no engine dependent icon.
 */
public class BrowserApplicationConfigurationImpl extends AbstractApplicationTabConfiguration<BrowserApplicationConfiguration> implements BrowserApplicationConfiguration {

	private EngineType _engineType = EngineType.DEFAULT;
	private boolean _showAddressBar = true;
	/**
	 * Off by default, so no engine dependent icon is added unless asked for.
	 */
	private boolean _useEngineTypeDependentIcon;

	@Override
	public BrowserApplicationConfiguration useEngineTypeDependentIcon(final boolean useEngineTypeDependentIcon) {
		_useEngineTypeDependentIcon = useEngineTypeDependentIcon;
		return this;
	}

	@Override
	public BrowserApplicationConfiguration showAddressBar(final boolean show) {
		_showAddressBar = show;
		return this;
	}

	@Override
	public boolean showAddressBar() {
		return _showAddressBar;
	}

	@Override
	public BrowserApplicationConfiguration engineType(final EngineType engineType) {
		_engineType = engineType;
		return this;
	}

	@Override
	public EngineType getEngineType() {
		return _engineType;
	}

	/**
	 * An icon set explicitly wins; otherwise an engine dependent icon comes from the configured
	 * engine type. Without an icon here the tab shows the icon of the running engine.
	 */
	@Override
	public ApplicationTabAppearance getAppearance() {
		final ApplicationTabAppearance appearance = super.getAppearance();
		// Only CHROME has an engine dependent icon. For other engine types, or a null one, no icon
		// is set here.
		if (_useEngineTypeDependentIcon && appearance.getIcon() == null && _engineType == EngineType.CHROME) {
			appearance().icon(IconLibrary.chrome);
		}
		return appearance;
	}
}
