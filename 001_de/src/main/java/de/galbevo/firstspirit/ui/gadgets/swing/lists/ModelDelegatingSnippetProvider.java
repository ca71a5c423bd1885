/*
 * Presents one fixed item of a SnippetGridModel as a ChildForm.SnippetProvider, each getter
 * forwarding to the model's matching per-item method with that item, so results follow the model's
 * current state for the item.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists;

import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGridModel;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildForm;

import java.awt.Color;

import javax.swing.Icon;

/**
 * Implementation of the SnippetProvider interface that delegates all its method calls for a fixed item
 * to the specified SnippetGridModel.
 *
 */
public class ModelDelegatingSnippetProvider<T> implements ChildForm.SnippetProvider {
	private final SnippetGridModel<T> _model;
	private final T _item;

	/**
	 * Neither argument is checked; a null model throws NullPointerException only when a getter is
	 * first called.
	 */
	public ModelDelegatingSnippetProvider(final SnippetGridModel<T> model, final T item) {
		_model = model;
		_item = item;
	}

	@Override
	public Icon getIcon() {
		return _model.getIcon(_item);
	}

	@Override
	public Icon getThumbnail() {
		return _model.getThumbnail(_item);
	}

	@Override
	public String getHeader() {
		return _model.getHeader(_item);
	}

	@Override
	public String getExtract() {
		return _model.getExtract(_item);
	}

	@Override
	public int getFontStyle() {
		return _model.getFontStyle(_item);
	}

	@Override
	public Color getForeground() {
		return _model.getForeground(_item);
	}

	@Override
	public Color getBorderColor() {
		return _model.getBorderColor(_item);
	}

	@Override
	public Color getCornerColor() {
		return _model.getCornerColor(_item);
	}
}
