/*
 * Holds how an application tab looks: border type, font style, title, icon, and the button and
 * menu plugins shown on the tab. BuilderImpl fills a single instance it creates up front, and get
 * returns that same instance, so builder calls made after get still change the returned
 * appearance. Font style starts as PLAIN and every other value is null until set. The plugin lists
 * can be set only through the setters, which store the given list object itself.
 */
package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.gui.tabbing.TabButtonPlugin;
import de.galbevo.firstspirit.client.gui.tabbing.TabMenuPlugin;

import java.util.List;

import javax.swing.Icon;

public class ApplicationTabAppearanceImpl implements ApplicationTabAppearance, ButtonPluginsProvider, MenuPluginsProvider {
	public static class BuilderImpl implements Builder {
		private final ApplicationTabAppearanceImpl _appearance = new ApplicationTabAppearanceImpl();

		/**
		 * Package-private, so builders can be created only inside this package.
		 */
		BuilderImpl() {
		}

		@Override
		public Builder borderType(final Store.Type borderType) {
			_appearance.setBorderType(borderType);
			return this;
		}

		@Override
		public Builder fontStyle(final FontStyle fontStyle) {
			_appearance.setFontStyle(fontStyle);
			return this;
		}

		@Override
		public Builder title(final String title) {
			_appearance.setTitle(title);
			return this;
		}

		@Override
		public Builder icon(final Icon icon) {
			_appearance.setIcon(icon);
			return this;
		}

		@Override
		public ApplicationTabAppearanceImpl get() {
			return _appearance;
		}
	}

	private Store.Type _borderType;
	/**
	 * Used whenever the builder never calls fontStyle.
	 */
	private FontStyle _fontStyle = FontStyle.PLAIN;
	private String _title;
	private Icon _icon;
	private List<TabButtonPlugin> _buttonPlugins;
	private List<TabMenuPlugin> _menuPlugins;

	@Override
	public Store.Type getBorderType() {
		return _borderType;
	}

	public void setBorderType(final Store.Type borderType) {
		this._borderType = borderType;
	}

	@Override
	public FontStyle getFontStyle() {
		return _fontStyle;
	}

	public void setFontStyle(final FontStyle fontStyle) {
		this._fontStyle = fontStyle;
	}

	@Override
	public String getTitle() {
		return _title;
	}

	public void setTitle(final String title) {
		this._title = title;
	}

	@Override
	public Icon getIcon() {
		return _icon;
	}

	public void setIcon(final Icon icon) {
		this._icon = icon;
	}

	@Override
	public List<TabButtonPlugin> getButtonPlugins() {
		return _buttonPlugins;
	}

	public void setButtonPlugins(final List<TabButtonPlugin> buttonPlugins) {
		this._buttonPlugins = buttonPlugins;
	}

	@Override
	public List<TabMenuPlugin> getMenuPlugins() {
		return _menuPlugins;
	}

	public void setMenuPlugins(final List<TabMenuPlugin> menuPlugins) {
		this._menuPlugins = menuPlugins;
	}
}
