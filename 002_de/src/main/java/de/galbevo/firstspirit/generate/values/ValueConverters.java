/*
 * Keeps a global map from value type to converter and uses it to convert values before generation,
 * returning values unchanged when nothing matches. Five converters are registered when the class
 * loads.
 */
package de.galbevo.firstspirit.generate.values;

import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.generate.Identifiable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * An enum without constants acts as a holder for static members that cannot be instantiated.
 */
public enum ValueConverters {;
	private static final ConcurrentMap<Class<?>, ValueConverter<?>> _converters;

	static{
		_converters = new ConcurrentHashMap<>();
		register(new IndexConverter());
		register(new CatalogConverter());
		register(new NotifyingDateConverter());
		register(new NotifyingSetConverter());
		register(new FormDataListConverter());
	}

	/**
	 * Registers a value converter with the global registry.
	 *
	 * @param converter
	 *            the value converter to add
	 */
	public static void register(final ValueConverter<?> converter) {
		// The first converter for a type wins; registering another one for the same type is
		// ignored.
		_converters.putIfAbsent(converter.getValueType(), converter);
	}

	public static Object convertIfApplicable(Object value, ValueConverter.Context context) {
		if(value == null) {
			return null;
		}

		final ValueConverter<?> converter = findConverter(value);
		if(converter == null) {
			return value;
		}
		return convert(converter, value, context);
	}

	private static ValueConverter<?> findConverter(Object value) {
		// Matching uses isAssignableFrom, so subtypes match too; if several registered types fit,
		// the map's iteration order decides, and ConcurrentHashMap does not define that order.
		for (Map.Entry<Class<?>, ValueConverter<?>> entry : _converters.entrySet()) {
			final Class<?> type = entry.getKey();
			if(type.isAssignableFrom(value.getClass())) {
				return entry.getValue();
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T> Object convert(ValueConverter<T> converter, Object value, ValueConverter.Context context) {
		// With the feature flag on, an Identifiable is unwrapped, its inner value converted, and
		// the result re-wrapped with a copy of the identifiers and the same meta flag.
		if(value instanceof Identifiable && TsFeatures.TS_206634.isEnabled()) {
			final List<Serializable> identifiers = new ArrayList<>(((Identifiable)value).getIdentifiers());
			final boolean meta = ((Identifiable)value).isMeta();
			final Object delegate = ((Identifiable)value).getValue();
			final Object converted = converter.convert(converter.getValueType().cast(delegate), context);
			return Identifiable.Wrap.using(identifiers, converted, meta);
		} else {
			return converter.convert(converter.getValueType().cast(value), context);
		}
	}
}
