/*
 * Displays an entity's release state as a small coloured square drawn directly by a Swing
 * component. getRendererComponent works out the colour with ContentModeHelper and records the
 * entity's released flag. getValue and getStringValue then expose that flag as "true" or "false".
 * White stands for no state and leaves the square undrawn. The renderer is read-only: asking for
 * an editor or calling updateValue throws UnsupportedOperationException.
 */
package de.galbevo.firstspirit.ui.gadgets.fslist.renderer;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.fslist.DummyFormData;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.EntityFormData;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.EntityFormDataAccessor;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.ui.gadgets.renderer.FormDataCellRenderer;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.ContentModeHelper;
import de.galbevo.or.schema.Entity;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A renderer showing the release state of an entity.
 * This renderer computes a color for the entity's release state and displays a square with this color.
 */
public class ReleaseStateRenderer extends JComponent implements FormDataCellRenderer<String> {

	/**
	 * The color to be used to paint a square with.
	 */
	private Color _color = Color.WHITE;

	@SuppressWarnings("unused")
	private Store.Type _storeType;

	@SuppressWarnings("unused")
	private SpecialistsBroker _broker;

	private boolean _value;

	public ReleaseStateRenderer() {
		setPreferredSize(new Dimension(3, 9));
	}

	/**
	 * The setter for the color of the cell.
	 */
	public void setColor(Color color) {
		this._color = color;
	}

	/**
	 * Only a non-white colour draws anything: a 9 by 9 square set 3 pixels in from the top-left
	 * corner.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(_color);
		if (!_color.equals(Color.WHITE)) {
			g.fillRect(3, 3, 9, 9);
		}
	}

	@Override
	public JComponent getRendererComponent(
			final FormData value, final boolean selected, final boolean hasFocus, final int rowIndex,
			final int rowHeight, final int columnIndex, final int columnWidth, final Language displayLanguage) {
		// Null rows and dummy rows reset the colour to white, so they show no square.
		if (value == null || value instanceof DummyFormData) {
			setColor(Color.WHITE);
			return this;
		}
		// Any other form data type reuses the colour and released flag left over from the previous
		// call, because the same instance renders every row.
		if (value instanceof EntityFormData) {
			EntityFormData formData = (EntityFormData) value;
			final Entity entity = EntityFormDataAccessor.getEntity(formData);
			_value = entity.isReleased();
			// White is the fallback colour that ContentModeHelper returns when it has no release
			// colour for the entity.
			_color = ContentModeHelper.getReleaseColor(Color.WHITE, entity);
		}
		setColor(_color);
		return this;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public JComponent getEditorComponent(FormData value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Class<String> getType() {
		return String.class;
	}

	/**
	 * Left empty because all state is computed in getRendererComponent.
	 */
	@Override
	public void setValue(final FormData value, final Language displayLanguage) {
	}

	/**
	 * Gives "false" until an entity row has been rendered.
	 */
	@Override
	public String getValue() {
		return String.valueOf(_value);
	}

	@Override
	public String getStringValue() {
		return String.valueOf(_value);
	}

	@Override
	public void updateValue(final FormData target, final Language targetLanguage, final Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setGom(GomFormElement gom) {
	}

	@Override
	public void setStoreType(Store.Type type) {
		_storeType = type;
	}

	@Override
	public void setBroker(SpecialistsBroker broker) {
		_broker = broker;
	}


}
