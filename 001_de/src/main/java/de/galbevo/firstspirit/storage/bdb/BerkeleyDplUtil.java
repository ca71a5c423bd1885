/*
 * Rebuilds ordinary Java objects from Berkeley DB DPL RawObject values by reflection.
 * convertRawObject creates an instance through its no-argument constructor and fills fields along
 * the chain of superclass RawObjects, then the class's own fields. setFields turns nested raw
 * objects, arrays, enums and PersistentProxy values into real values, calling convertRawObject
 * again for nested objects. A stored field name the class does not declare is added to the
 * caller's unknownFields set and does not fail the conversion. Any other exception is logged and
 * gives null for that object.
 */
package de.galbevo.firstspirit.storage.bdb;

import com.sleepycat.persist.model.PersistentProxy;
import com.sleepycat.persist.raw.RawObject;
import com.sleepycat.persist.raw.RawType;

import de.galbevo.common.base.Logging;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

public class BerkeleyDplUtil {

	private static final Class<?> LOGGER = BerkeleyDplUtil.class;

	public static Object convertRawObject(Set<String> unknownFields, RawObject rawObj) {
		try {
			// The stored class must be loadable and must declare a no-argument constructor;
			// otherwise the catch below returns null.
			Class clazz = Class.forName(rawObj.getType().getClassName());
			Constructor constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			Object instance = constructor.newInstance();

			if (rawObj.getSuper() != null) {
				RawObject rawSuperObject = rawObj.getSuper();
				// Each superclass level is filled with its own class, because getDeclaredField
				// only finds fields declared directly in the class it is called on.
				while (rawSuperObject != null) {
					Class superClass = Class.forName(rawSuperObject.getType().getClassName());
					setFields(unknownFields, instance, superClass, rawSuperObject.getValues());
					rawSuperObject = rawSuperObject.getSuper();
				}
			}

			setFields(unknownFields, instance, clazz, rawObj.getValues());

			return instance;
		} catch (Exception e) {
			Logging.logError("Error creating object of class '" + rawObj.getType().getClassName() + "' - " + e, e, LOGGER);
			return null;
		}
	}

	private static void setFields(final Set<String> unknownFields,
								  final Object instance, final Class clazz, final Map<String, Object> values)
			throws IllegalAccessException, ClassNotFoundException {
		// A missing field is caught per entry, so the remaining entries are still set; an
		// IllegalAccessException instead ends the whole object with null.
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			try {
				Field field = clazz.getDeclaredField(entry.getKey());
				field.setAccessible(true);
				Object fieldValue = entry.getValue();

				if (fieldValue instanceof RawObject) {
					RawObject rawField = (RawObject) fieldValue;
					// A raw value with non-null elements is treated as an array and rebuilt
					// element by element.
					if (rawField.getElements() != null) {
						Class componentType = getArrayComponentType(rawField.getType().getComponentType());
						fieldValue = Array.newInstance(componentType, rawField.getElements().length);

						for (int i = 0; i < rawField.getElements().length; i++) {
							Object obj = rawField.getElements()[i];
							if (obj instanceof RawObject && ((RawObject) obj).getEnum() != null) {
								RawObject rawElement = (RawObject) obj;
								Class enumType = Class.forName(rawElement.getType().getClassName());
								obj = Enum.valueOf(enumType, rawElement.getEnum());
							} else if (obj instanceof RawObject) {
								obj = convertRawObject(unknownFields, (RawObject) obj);
							}
							if (obj instanceof PersistentProxy) {
								obj = ((PersistentProxy) obj).convertProxy();
							}
							// Null elements are skipped, so those slots keep their default value,
							// null or zero.
							if (obj != null) {
								Array.set(fieldValue, i, obj);
							}
						}
					} else if (rawField.getEnum() != null) {
						// The enum class is taken from the field's declared type, and the constant
						// is looked up by its stored name.
						fieldValue = Enum.valueOf((Class) field.getType(), rawField.getEnum());
					} else {
						fieldValue = convertRawObject(unknownFields, rawField);
					}
				}
				if (fieldValue instanceof PersistentProxy) {
					fieldValue = ((PersistentProxy) fieldValue).convertProxy();
				}
				// A null value is not written, so the field keeps whatever the constructor set.
				if (fieldValue != null) {
					field.set(instance, fieldValue);
				}
			} catch (NoSuchFieldException e) {
				// For example, a stored field "bar" that class Foo does not declare is recorded as
				// "Foo.bar".
				unknownFields.add(clazz.getSimpleName() + '.' +
						entry.getKey());
			}
		}
	}

	/**
	 * Primitive names are mapped here because Class.forName cannot load a name such as "int"; any
	 * other name, such as "java.lang.String", goes through Class.forName.
	 */
	private static Class<?> getArrayComponentType(RawType componentType) throws ClassNotFoundException {
		String name = componentType.getClassName();

		if (boolean.class.getName().equals(name)) {
			return boolean.class;
		} else if (char.class.getName().equals(name)) {
			return char.class;
		} else if (byte.class.getName().equals(name)) {
			return byte.class;
		} else if (short.class.getName().equals(name)) {
			return short.class;
		} else if (int.class.getName().equals(name)) {
			return int.class;
		} else if (long.class.getName().equals(name)) {
			return long.class;
		} else if (float.class.getName().equals(name)) {
			return float.class;
		} else if (double.class.getName().equals(name)) {
			return double.class;
		} else if (void.class.getName().equals(name)) {
			return void.class;
		} else {
			return Class.forName(name);
		}
	}
}
