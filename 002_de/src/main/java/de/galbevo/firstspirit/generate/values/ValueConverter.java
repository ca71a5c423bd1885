package de.galbevo.firstspirit.generate.values;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;

public interface ValueConverter<T> {
	/**
	 * Return the type of value that this converter is responsible for.
	 *
	 * @return the type
	 */
	public Class<T> getValueType();

	/**
	 * Converts or wraps a value.
	 *
	 * @param value   the value to convert
	 * @param context context for this conversion operation
	 * @return a converted value
	 */
	public Object convert(T value, Context context);

	/**
	 * Supplies language, store type, release state and base context for conversions.
	 */
	public interface Context {
		GomFormElement getForm();

		boolean isRelease();

		Language getLanguage();

		Store.Type getStoreType();

		BaseContext getBaseContext();

		boolean is(BaseContext.Env env);
	}
}
