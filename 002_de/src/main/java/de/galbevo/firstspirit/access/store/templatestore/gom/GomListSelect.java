/*
 * Defines the list-based select form field written under the CMS_INPUT_LIST tag. It reuses the
 * combobox behaviour of its base class and supplies labels by wrapping that base class's option
 * factory.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.firstspirit.access.editor.value.Label;
import de.galbevo.firstspirit.access.editor.value.LabelFactory;
import de.galbevo.firstspirit.access.editor.value.LabelFactoryProvider;
import de.galbevo.firstspirit.client.access.editor.CollectionLabelFactory;

/**
 * Implementation of class {@link GomListSelect}.
 */
@GomDoc(description = "List-based select form field.", since = "2.0")
public class GomListSelect extends AbstractGomCombobox implements LabelFactoryProvider {
	/**
	 * The tag identifier.
	 */
	public static final String TAG = "CMS_INPUT_LIST";
	private static final long serialVersionUID = 1L;

	/**
	 * {@inheritDoc}
	 *
	 * @see GomElement#getDefaultTag()
	 */
	@Override
	protected String getDefaultTag() {
		return TAG;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see LabelFactoryProvider#getLabelFactory()
	 */
	@Override
	public LabelFactory<? extends Label> getLabelFactory() {
		// A new CollectionLabelFactory is built on each call, so each call uses whatever option
		// factory the base class returns at that moment.
		return new CollectionLabelFactory(getOptionFactory());
	}
}
