/*
 * Transfer item for a form element value that keeps the form UID and the source aspectable whose
 * aspects turn the value into text. Instances are made only through the static factory, because
 * the constructor is private. The header comes from the StringRepresentableValueType aspect when
 * present, otherwise from the value's class. The extract comes from the StringRepresentableValue
 * aspect for non-String values, otherwise from the superclass.
 */
package de.galbevo.firstspirit.client.datatransfer.io;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.aspects.Aspectable;
import de.galbevo.firstspirit.client.datatransfer.TransferUtil;
import de.galbevo.firstspirit.ui.gadgets.aspects.StringRepresentableValue;
import de.galbevo.firstspirit.ui.gadgets.aspects.StringRepresentableValueType;

import javax.swing.Icon;

/**
 * Represents a data transfer item for form element values.
 *
 * @param <T> the stored object type
 * @param <A> the source aspectable type
 */
public class GadgetValueTransferDataItem<T, A extends Aspectable> extends SimpleTransferDataItem<T> {

	private final String _formUid;
	private final A _aspectable;

	private GadgetValueTransferDataItem(final T object, final String formUid, final A aspectable, final Store.Type storeType, final Icon previewIcon) {
		super(object);
		setTypeIcon(TransferUtil.getTypeIcon(storeType, object));
		setPreviewIcon(previewIcon);
		setStoreType(storeType);
		_formUid = formUid;
		_aspectable = aspectable;
		// The field is assigned first, and getAspectable is overridden to return that field, so
		// both views of the aspectable stay the same object.
		setAspectable(_aspectable);
	}

	public static <T, A extends Aspectable> GadgetValueTransferDataItem<T, A> from(final T object, final String formUid, final A aspectable, final Store.Type storeType, final Icon previewIcon) {
		return new GadgetValueTransferDataItem<>(object, formUid, aspectable, storeType, previewIcon);
	}

	@Override
	public String getHeader() {
		final StringRepresentableValueType stringRepresentableValueType = _aspectable.getAspect(StringRepresentableValueType.TYPE);
		if (stringRepresentableValueType != null) {
			return stringRepresentableValueType.toStringTypeRepresentation(getData());
		}
		// Needs non-null data, since the class is read from the value itself.
		final Class clazz = getData().getClass();
		// A String value yields "Text", while an Integer value yields "Integer".
		return String.class.isAssignableFrom(clazz) ? "Text" : clazz.getSimpleName();
	}

	@Override
	public String getExtract() {
		final StringRepresentableValue stringRepresentableValue = _aspectable.getAspect(StringRepresentableValue.TYPE);
		// String values skip the aspect and use the superclass extract, even when the aspect
		// exists.
		if (!(getData() instanceof String) && stringRepresentableValue != null) {
			return stringRepresentableValue.toStringRepresentation(getData());
		}
		return super.getExtract();
	}

	public String getFormUid() {
		return _formUid;
	}

	@Override
	public A getAspectable() {
		return _aspectable;
	}
}
