package de.galbevo.firstspirit.client.gui;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.tree.AccessChildTreeModel;
import de.galbevo.firstspirit.common.gui.GUIResources;

import java.awt.Color;
import java.awt.Component;
import java.io.Serializable;
import java.util.Comparator;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * <p>Renderer für {@link de.galbevo.firstspirit.access.store.IDProvider}-Instanzen.</p>
 *
 * <p>Geeignet für {@link javax.swing.JList}s (als {@code ListCellRenderer}) und
 * {@link javax.swing.JTable}s (als {@code TableCellRenderer}).</p>
 *
 * <p>Die Farben des selektierten Elements werden von der aktuellen L&F bestimmt.</p>
 *
 * @see AccessChildTreeModel
 */
public class StoreElementCellRenderer implements TableCellRenderer, ListCellRenderer, Comparator<StoreElement>, Serializable {

	///// Fields /////

	private static final long serialVersionUID = 1L;
	/**
	 * Checked only when rendering; when false, selected and unselected items use the look-and-feel
	 * tree foreground colors.
	 */
	private final boolean _renderReleaseColor;
	private final boolean _renderIcon;
	/**
	 * Transient, so these agents are not serialized; a deserialized renderer has them null and
	 * would fail on the first render or compare.
	 */
	private final transient UIAgent _uiAgent;
	private final transient LocalizationAgent _localizationAgent;

	/**
	 * One label is reused for every cell, so each render call must set icon, text, foreground and
	 * background again or the previous cell's values would show.
	 */
	private final JLabel _label;


	///// Constructors /////

	/**
	 * Default-Constructor, mit dem der Renderer keine Freigabefarben, aber Icons anzeigen wird.
	 *
	 * @param host Aktueller GuiHost
	 */
	public StoreElementCellRenderer(final GuiHost host) {
		this(host, false, true);
	}

	/**
	 * Does the same as {@link #StoreElementCellRenderer(GuiHost)} but uses a {@link SpecialistsBroker} instead.
	 *
	 * @param broker the current SpecialistsBroker
	 */
	public StoreElementCellRenderer(final SpecialistsBroker broker) {
		this(broker, false, true);
	}

	/**
	 * Default-Constructor.
	 *
	 * @param host Aktueller GuiHost
	 * @param renderReleaseColor Ob Elemente mit nicht freigegebenen Änderungen farblich markiert werden sollen
	 * @param renderIcon Soll ein Icon dargestellt werden
	 */
	public StoreElementCellRenderer(final GuiHost host, final boolean renderReleaseColor, final boolean renderIcon) {
		this(GuiHostDelegatingSpecialistsBroker.from(host), renderReleaseColor, renderIcon);
	}

	/**
	 * Does the same as {@link #StoreElementCellRenderer(GuiHost, boolean, boolean)} but uses a {@link SpecialistsBroker} instead.
	 *
	 * @param renderReleaseColor whether elements with unreleased changes are rendered in the "changed" color
	 * @param renderIcon Soll ein Icon dargestellt werden
	 * @param broker  the current SpecialistsBroker
	 */
	private StoreElementCellRenderer(final SpecialistsBroker broker, final boolean renderReleaseColor, final boolean renderIcon) {
		_renderReleaseColor = renderReleaseColor;
		_renderIcon = renderIcon;

		_label = new JLabel();
		// Opaque so the background set per cell is actually painted; a non-opaque label would show
		// the list or table background instead.
		_label.setOpaque(true);

		// requireSpecialist is used so a broker without these agents fails here at construction,
		// not later during painting.
		_uiAgent = broker.requireSpecialist(UIAgent.TYPE);
		_localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
	}

	///// Interface ListCellRenderer /////

	@Override
	public Component getListCellRendererComponent(
			final JList list,
			final Object value,
			final int index,
			final boolean isSelected,
			final boolean cellHasFocus) {
		// Only the list's own colors are passed on; index and focus do not affect the result.
		return getRenderComponent(value, isSelected, list.getBackground(), list.getSelectionBackground());
	}


	///// Interface TableCellRenderer /////

	@Override
	public Component getTableCellRendererComponent(
			final JTable table,
			final Object value,
			final boolean isSelected,
			final boolean hasFocus,
			final int row,
			final int column) {
		return getRenderComponent(value, isSelected, table.getBackground(), table.getSelectionBackground());
	}

	/**
	 * Liefert das darzustellende Render-Component.
	 *
	 * @param value Der darzustellende Wert.
	 * @param isSelected Ob das Element ausgewählt ist.
	 * @param background Die Hintergrundfarbe der Tabelle bzw. der anderen Zeilen
	 * @param selectedBackground Die Hintergrundfarbe einer ausgewählten Zeile
	 * @return Das Render-Component für die Anzeige für das übergebene Element.
	 */
	protected JLabel getRenderComponent(final Object value, final boolean isSelected, final Color background, final Color selectedBackground) {
		if (value instanceof IDProvider) {
			final IDProvider element = (IDProvider) value;

			// The icon is reset to null when icons are off, so an icon from an earlier cell never
			// stays on the shared label.
			_label.setIcon(_renderIcon ? AccessChildTreeModel.getIconForStoreElement(element) : null);
			_label.setText(_uiAgent.getDisplayName(element));

			if (_renderReleaseColor) {
				// Any release status other than 0 counts as having unreleased changes, and only
				// for elements that support release at all.
				if (element.isReleaseSupported() && element.getReleaseStatus() != IDProvider.RELEASED) {
					_label.setForeground(GUIResources.getColor("changed")); //$NON-NLS-1$
				} else {
					_label.setForeground(UIManager.getColor(isSelected ? "Tree.selectionForeground" : "Tree.textForeground")); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else {
				_label.setForeground(UIManager.getColor(isSelected ? "Tree.selectionForeground" : "Tree.textForeground")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else {
			// null is shown as a localized "unknown" text
			_label.setIcon(null);
			// Values that are not IDProviders show their toString text with no icon; only null
			// falls back to the localized text.
			_label.setText(value != null ? value.toString() : _localizationAgent.getMessage("fs-resource.fs.client.ReferenceGraph_Unknown"));
		}
		// The background is set on every path, including non-IDProvider values, because the label
		// is shared.
		_label.setBackground(isSelected ? selectedBackground : background);
		return _label;
	}


	///// Interface Comparator /////

	@Override
	public int compare(StoreElement o1, StoreElement o2) {
		// Case-insensitive comparison of display names, or plain names for non-IDProvider
		// elements; for example "abc" and "ABC" compare equal, so sorting keeps their relative
		// order.
		return getLabel(o1).compareToIgnoreCase(getLabel(o2));
	}

	private String getLabel(StoreElement element) {
		if (element instanceof IDProvider) {
			return _uiAgent.getDisplayName((IDProvider) element);
		}
		return element.getName();
	}


	///// Sub classes /////

	/**
	 * Ein {@code Comparator} für {@link javax.swing.JTable}-Spalten, um {@link de.galbevo.firstspirit.access.store.IDProvider}s
	 * nach Store-Typ und Anzeigenamen sortieren zu können.
	 *
	 * <p>Die Elemente werden zunächst nach dem {@link de.galbevo.firstspirit.access.store.Store#getType() Typ}
	 * des zugehörigen {@link de.galbevo.firstspirit.access.store.Store}s sortiert. Wenn der {@code StoreType}
	 * gleich ist, wird anhand des Anzeigenamens (case-insensitive) sortiert.</p>
	 *
	 * @param <T> Der Typ der Elemente.
	 */
	public static class StoreElementTableComparator<T extends IDProvider> implements Comparator<T>, Serializable {

		///// Fields /////

		private static final long serialVersionUID = 1L;
		/**
		 * Transient like the outer renderer's agents, so a deserialized comparator has no UIAgent
		 * until rebuilt.
		 */
		private final transient UIAgent _uiAgent;

		///// Constructors /////

		/**
		 * Konstruktor mit {@link SpecialistsBroker}.
		 *
		 * @param broker the current {@link SpecialistsBroker}
		 */
		public StoreElementTableComparator(final SpecialistsBroker broker) {
			_uiAgent = broker.requireSpecialist(UIAgent.TYPE);
		}


		///// Interface Comparator /////

		@Override
		public int compare(final T o1, final T o2) {
			final Store.Type storeA = o1.getStore().getType();
			final Store.Type storeB = o2.getStore().getType();
			// Store types are enum constants, so identity comparison is enough; names are only
			// compared within the same store type.
			if (storeA == storeB) {
				final String nameA = _uiAgent.getDisplayName(o1);
				final String nameB = _uiAgent.getDisplayName(o2);
				return nameA.compareToIgnoreCase(nameB);
			}
			// Different store types are ordered by the declaration order of Store.Type, not by
			// name.
			return storeA.compareTo(storeB);
		}
	}

}
