/*
 * Renders IDProvider entries of a homepage report list. One panel serves ordinary cells and a
 * separate one serves the hovered cell, so painting a hover does not overwrite the state of the
 * normal renderer. Each request reconfigures the matching EntryComponent with the value and a
 * highlight flag, then returns that same instance.
 */
package de.galbevo.firstspirit.client.gui.navigation.homepage;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.navigation.search.IDProviderSnippetPanel;
import de.galbevo.firstspirit.client.ui.FlatTreeUI;
import de.galbevo.firstspirit.common.gui.FsColors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JList;

/**
 * The class HomepageIDProviderRenderer.
 */
public class HomepageIDProviderRenderer implements HomepageReportRenderer<IDProvider> {
	
	/** The default component. */
	private final EntryComponent _default;
	
	/** The mouse over component. */
	private final EntryComponent _mouseOver;
	
	/** Instantiates a new idprovider renderer. */
	public HomepageIDProviderRenderer(final SpecialistsBroker broker) {
		// Both panels are built once and changed on every call, so a returned component shows only
		// the value of the most recent call on it.
		_default = new EntryComponent(broker);
		_mouseOver = new EntryComponent(broker);
	}

	@Override
	public Component getMouseOverComponent(final JList<IDProvider> list, final IDProvider value, final int index) {
		_mouseOver.setValue(value, true);
		return _mouseOver;
	}

	@Override
	public Component getListCellRendererComponent(final JList<? extends IDProvider> list, final IDProvider value, final int index, final boolean isSelected, final boolean cellHasFocus) {
		// Selected or focused cells get the same highlight background as a hovered one.
		_default.setValue(value, isSelected || cellHasFocus);
		return _default;
	}
	
	@Override
	public void start() {
		
	}

	@Override
	public void close() {

	}


	/**
	 * The class EntryComponent.
	 */
	private static class EntryComponent extends IDProviderSnippetPanel implements IDProviderSnippetPanel.IconOverlayProvider {

		/** The _element. */
		private IDProvider _element;

		/**
		 * Instantiates a new entry component.
		 *
		 * @param broker the broker
		 */
		EntryComponent(final SpecialistsBroker broker) {
			super(broker, false);
			setOpaque(true);
			// The panel is its own overlay provider, so getOverlayIcon below decides the badge for
			// every element it shows.
			setIconOverlayProvider(this);
		}

		@Override
		public Icon getOverlayIcon(final IDProvider element) {
			// When the user service of the element's store has a revision set, the temporal tab
			// icon is overlaid; otherwise null means no overlay.
			if (element.getStore().getUserService().getRevision() != null) {
				return IconLibrary.tabTemporal;
			}
			return null;
		}

		/**
		 * Sets the value.
		 *
		 * @param value the new value
		 * @param hover the hover
		 */
		public void setValue(final IDProvider value, final boolean hover) {
			_element = value;

			if (_element != null) {
				set(_element);

				// A 1-pixel line at the bottom separates entries, and a 16-pixel stripe on the
				// left is coloured by the store type of the element.
				setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(0, 0, 1, 0,
								new Color(12632256)),
						BorderFactory.createMatteBorder(0, 16, 0, 0,
								FsColors.Generic.getColor(_element.getStore().getType()))));

				if (hover) {
					setBackground(FlatTreeUI.HOVER_BACKGROUND);
				} else {
					setBackground(Color.WHITE);
				}
			} else {
				// A null value resets border and background and clears the snippet, so nothing
				// from an earlier value stays visible.
				setBorder(null);
				setBackground(Color.WHITE);
				clear();
			}
		}

		/**
		 * Keeps the preferred width and fixes the height to 41 pixels.
		 *
		 * @return Dimension
		 */
		@Override
		public Dimension getPreferredSize() {
			return new Dimension(super.getPreferredSize().width, 41);
		}
	}
}
