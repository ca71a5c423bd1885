/*
 * Walks an object graph by reflection and turns it into a tree of Property nodes. Each node is
 * linked to its parent and stored in the caller's map under its slash-separated path, which
 * DiffCalculator later uses to match old and new nodes. Objects are only opened up when their
 * class name starts with the project package prefix; any other object becomes a leaf holding its
 * whole value. Arrays and collections become nodes with one child per element, and maps get one
 * child per entry. valueToString supplies the text form of values for Property.toString and
 * YamlValuePrinter.
 */
package de.galbevo.firstspirit.logging.audit.diff;

import de.galbevo.common.crypto.Base64;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Parses an object tree of java objects and assigns the values to properties.
 */
public class Parser
{
	/**
	 * Checked in this order; the first of these fields that exists and is non-null names a list
	 * entry, so an entry whose _id is 42 becomes "_id_42" rather than an index name.
	 */
	private static final String[] NAME_FIELDS = {"_id", "m_id", "m_ID", "_name", "m_name", "m_Name", "_templateId", "abbreviation"};
    /**
     * Serves as the name and type of a null root and as the text of any null value.
     */
    static final String NULL = "null";

	/**
	 * Parses and investigates the given object and stores all information in a tree of properties.
	 *
	 * @param properties already known properties
	 * @param object object to parse
	 * @return Property representing the given object
	 * @throws IllegalAccessException if we cannot access a field.
	 */
	static Property parse(final Map<String, Property> properties, final Object object) throws IllegalAccessException
	{
		//root property
		if (object == null) return createProperty(properties, null, NULL, NULL, null);
		final Class<?> clazz = object.getClass();
		// The root is named by the simple class name, so every path starts with it, e.g.
		// "Order/_name".
		return parse(properties, null, clazz.getSimpleName(), clazz, object);
	}

	private static Property parse(final Map<String, Property> properties, final Property parent, final String fieldName,
								  final Class<?> clazz, final Object fieldValue) throws IllegalAccessException
	{
		final Property property;
		if (clazz.isArray())
		{
			property = createProperty(properties, parent, fieldName, clazz.getName(), fieldValue);
			// Arrays of primitives or of outside classes stay leaves, so DiffCalculator compares
			// them as a whole with deepEquals.
			if (fieldValue != null && accept(clazz.getComponentType()))
			{
				parseList(properties, property, arrayToList(fieldValue));
			}
		}
		else if (Map.class.isAssignableFrom(clazz))
		{
			property = createProperty(properties, parent, fieldName, clazz.getName(), fieldValue);
			// A map is only split into entries when every non-null value is of an accepted class;
			// an empty map passes this test.
			if (fieldValue != null && acceptCollection(((Map<?, ?>) fieldValue).values()))
			{
				parseMap(properties, property, (Map<?, ?>) fieldValue);
			}
		}
		else if (Collection.class.isAssignableFrom(clazz))
		{
			property = createProperty(properties, parent, fieldName, clazz.getName(), fieldValue);
			if (fieldValue != null && acceptCollection((Collection<?>) fieldValue))
			{
				parseList(properties, property, collectionToList((Collection<?>) fieldValue));
			}
		}
		else
		{
			property = createProperty(properties, parent, fieldName, clazz.getName(), fieldValue);
			if (fieldValue != null && accept(clazz))
			{
				parseFields(properties, property, fieldValue);
			}
		}
		return property;
	}

	private static void parseFields(final Map<String, Property> properties, final Property parent, final Object object)
			throws IllegalAccessException
	{
		final Class<?> clazz = object.getClass();
		for (Field field : getAllFields(clazz))
		{
			// The declared field type picks the branch, so a field declared as Object that holds a
			// project object is not descended into.
			parse(properties, parent, field.getName(), field.getType(), field.get(object));
		}
	}

	private static void parseList(final Map<String, Property> properties, final Property parent, final List<?> entries)
			throws IllegalAccessException
	{
		int index = 0;
		for (Object entry : entries)
		{
			// Entry type comes from the runtime class; a null entry gets the type "null".
			final Property property = createProperty(properties, parent, getEntryName(index, entry), getValueType(entry), entry);
			if (accept(entry))
			{
				parseFields(properties, property, entry);
			}
			index++;
		}
	}

	private static void parseMap(final Map<String, Property> properties, final Property parent, final Map<?, ?> map)
			throws IllegalAccessException
	{
		for (Map.Entry<?, ?> entry : map.entrySet())
		{
			final Object value = entry.getValue();
			// The map key's text becomes the child name, so it also becomes part of the path.
			final Property property = createProperty(properties, parent, valueToString(entry.getKey()), getValueType(value), value);
			if (accept(value))
			{
				parseFields(properties, property, value);
			}
		}
	}

	private static List<Field> getAllFields(final Class<?> clazz)
	{
		final List<Field> result = new ArrayList<>();
		Class<?> c = clazz;
		// Climbing stops at the first superclass outside the prefix, so fields of library base
		// classes are never read.
		while (c != null && accept(c))
		{
			for (final Field f : c.getDeclaredFields())
			{
				if (!Modifier.isStatic(f.getModifiers()))
				{
					// Without this, field.get in parseFields would fail on private fields with
					// IllegalAccessException.
					f.setAccessible(true);
					result.add(f);
				}
			}
			c = c.getSuperclass();
		}
		return result;
	}

	private static Field getField(final Class<?> clazz, final String name)
	{
		Class<?> c = clazz;
		while (c != null && accept(c))
		{
			try
			{
				final Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException ex)
			{
				c = c.getSuperclass();
			}
		}
		return null;
	}

	private static Property createProperty(final Map<String, Property> properties, final Property parent, final String name,
										   final String type, final Object value)
	{
		final Property property = new Property(parent, name, type, value);
		if (parent != null) parent.addChild(property);
		// A later property with the same path replaces the earlier one in the map.
		properties.put(property.getPath(), property);
		return property;
	}

	private static boolean acceptCollection(final Collection<?> c)
	{
		// Null elements are skipped, so a collection holding only nulls is accepted.
		if (c == null) return false;
		for (Object o : c)
		{
			if (o != null && !accept(o))
			{
				return false;
			}
		}
		return true;
	}

	private static boolean accept(final Object object)
	{
		return object != null && accept(object.getClass());
	}

	/**
	 * Indicates whether the given class should be parsed or not.
	 *
	 * @param clazz class
	 * @return {@code true} if the class should be parsed, {@code false} else
	 */
	private static boolean accept(final Class<?> clazz)
	{
		return clazz.getName().startsWith("de.galbevo.");
	}

	static List<Object> arrayToList(final Object array)
	{
		final int size = Array.getLength(array);
		final List<Object> result = new ArrayList<>(size);
		for (int i = 0; i < size; i++)
		{
			result.add(Array.get(array, i));
		}
		return result;
	}

	static List<Object> collectionToList(final Collection<?> collection)
	{
		// A List is passed through as-is, and other collections are copied in their iteration
		// order.
		if (collection instanceof List<?>) return (List<Object>) collection;
		return new ArrayList<>(collection);
	}

	private static String getValueType(final Object value)
	{
        return value != null ? value.getClass().getName() : NULL;
	}

	private static String getEntryName(final int index, final Object entry) throws IllegalAccessException
	{
		if (entry != null)
		{
			final Class<?> clazz = entry.getClass();
			for (String nameFieldName : NAME_FIELDS)
			{
				final Field field = getField(clazz, nameFieldName);
				if (field != null)
				{
					final Object fieldValue = field.get(entry);
					if (fieldValue != null) return nameFieldName + '_' + valueToString(fieldValue);
				}
			}
		}
		// The index is zero-padded to four digits so that path ordering in Property.compareTo
		// keeps entries in index order: 7 becomes "entry_0007" and comes before "entry_0012".
		// Indexes of 10000 or more are not padded.
		final StringBuilder entryName = new StringBuilder(4);
		entryName.append(index);
		while (entryName.length() < 4)
		{
			entryName.insert(0, '0');
		}
		return "entry_" + entryName.toString();
	}

    static String valueToString(final Object value)
    {
        if (value == null) return NULL;
        if (value instanceof boolean[]) return Arrays.toString((boolean[])value);
        if (value instanceof int[])     return Arrays.toString((int[])value);
        if (value instanceof byte[])    return Base64.encode((byte[])value, false);
        if (value instanceof char[])    return new String((char[])value);
        if (value instanceof short[])   return Arrays.toString((short[])value);
        if (value instanceof long[])    return Arrays.toString((long[])value);
        if (value instanceof float[])   return Arrays.toString((float[])value);
        if (value instanceof double[])  return Arrays.toString((double[])value);
        // Only reference arrays reach this cast, because every primitive array type is handled by
        // the checks above.
        if (value.getClass().isArray()) return Arrays.toString((Object[])value);
        return value.toString();
    }
}
