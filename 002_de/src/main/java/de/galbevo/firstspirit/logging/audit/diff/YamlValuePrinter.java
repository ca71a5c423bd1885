package de.galbevo.firstspirit.logging.audit.diff;

import de.galbevo.common.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Utility class for printing diffs of values
 */
class YamlValuePrinter
{
	/**
	 * With 7, shortened lists keep indices 0 to 7 and the last 7 elements, for example 20 elements
	 * show 0..7 ... 13..19.
	 */
	static final int LIMIT = 7;
	private static final Pair<Character, Character> LIST_FRAME = new Pair<>('[', ']');
	private static final Pair<Character, Character> MAP_FRAME = new Pair<>('{', '}');

	/**
	 * Returns a string showing the difference between the given objects.<br>
	 * If {@code shortenValues} is set and the objects are collections of which one has more than LIMIT elements
	 * then only the removed and added elements are shown, e.g. {removed=[11, 12, 13, 14], added=[15, 16, 17, 18, 19]}.
	 *
	 * @param o1 first object
	 * @param o2 second object
	 * @return string representation of the difference between the given objects
	 */
	static String getValueDiffString(final Object o1, final Object o2, final boolean shortenValues)
	{
		if (shortenValues)
		{
			final List<Object> list1 = toList(o1);
			final List<Object> list2 = toList(o2);
			// Both values must be list-like; if either has more than LIMIT elements, only the
			// difference is shown.
			if (list1 != null && list2 !=  null && (list1.size() > LIMIT || list2.size() > LIMIT))
			{
				// The frame follows the old value, so a map shows its entries in braces.
				return quoteLineBreaks(getDiffListString(list1, list2, getFrameChars(o1)));
			}
		}
		return getValueString(o1, shortenValues) + " -> " + getValueString(o2, shortenValues);
	}

	/**
	 * Returns a string representation of the given object.<br>
	 * If {@code shortenValues} is set and the object is a collection or an array then it will only be the objects with indices &lt;= LIMIT and the last LIMIT objects.<br>
	 * So get(list) will return something like [0, 1, 2, 3, 4, 5, 6, 7 ... 13, 14, 15, 16, 17, 18, 19] if the list contains elements 0-19.
	 *
	 * @param object object to return the string representation for
	 * @return string representation
	 */
	static String getValueString(final Object object, final boolean shortenValues)
	{
		if (object == null) return Parser.NULL;
		if (shortenValues)
		{
			final List<Object> listValue = toList(object);
			if (listValue != null)
			{
				return quoteLineBreaks(getListString(listValue, true, getFrameChars(object)));
			}
		}
		return quoteLineBreaks(Parser.valueToString(object));
	}

	private static String quoteLineBreaks(final String value)
	{
		// Escapes line breaks so each value stays on one YAML line.
		return value.replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * Returns a List representation of the given object.<br>
	 * If the object is an array then it is converted to a list.<br>
	 * If the object is a collection that is no list then it is converted to a list.<br>
	 * If the object is a map then it will be a list of Strings in form key=value.<br>
	 * If the object is no collection then {@code null} is returned.
	 *
	 * @param o object to convert
	 * @return list representation of the object or {@code null}
	 */
	private static List<Object> toList(final Object o)
	{
		if (o != null && o.getClass().isArray())
		{
			return Parser.arrayToList(o);
		}
		else if (o instanceof Collection<?>)
		{
			return Parser.collectionToList((Collection<?>) o);
		}
		else if (o instanceof Map<?, ?>)
		{
			final Map<?, ?> map = (Map<?, ?>) o;
			List<Object> list = new ArrayList<>(map.size());
			for (Map.Entry<?, ?> entry : map.entrySet())
			{
				// Map entries become "key=value" strings, so the diff compares whole entries and a
				// changed value shows as one removal and one addition.
				list.add(Parser.valueToString(entry.getKey())+ '=' + Parser.valueToString(entry.getValue()));
			}
			return list;
		}
		return null;
	}

	/**
	 * Returns the elements of the given list, shortened to the first and last elements plus ellipsis if the given boolean flag is true.
	 *
	 * @param list list
	 * @param shortenValues if true then return a part of the list only
	 * @param frameChars frame characters
	 * @return string representation of the list
	 */
	private static String getListString(final List<?> list, final boolean shortenValues,
										final Pair<Character, Character> frameChars)
	{
		final StringBuilder sb = new StringBuilder();
		sb.append(frameChars.getKey());
		boolean separator = false;
		for (int i = 0; i < list.size(); i++)
		{
			// Once past index LIMIT with more than LIMIT items left, it jumps so the loop
			// continues at size minus LIMIT.
			if (shortenValues && i > LIMIT && list.size() - i > LIMIT)
			{
				i =  list.size() - LIMIT - 1;
				sb.append(" ... ");
				// No comma is written directly after the ellipsis.
				separator = false;
			}
			else
			{
				if (separator) sb.append(", ");
				sb.append(Parser.valueToString(list.get(i)));
				separator = true;
			}
		}
		sb.append(frameChars.getValue());
		return sb.toString();
	}

	/**
	 * Returns a String representation of the difference between the given lists using the frame characters.
	 *
	 * @param l1 first list
	 * @param l2 second list
	 * @param frameChars frame characters
	 * @return String representation of the difference between the given lists
	 */
	private static String getDiffListString(final List<?> l1, final List<?> l2, final Pair<Character, Character> frameChars)
	{
		final StringBuilder sb = new StringBuilder();
		sb.append(MAP_FRAME.getKey());
		final List<Object> removed = new ArrayList<>();
		for (Object element : l1)
		{
			// Membership uses equals, so duplicates are ignored and the count of equal elements is
			// not compared.
			if (!l2.contains(element)) removed.add(element);
		}
		final List<Object> added = new ArrayList<>();
		for (Object element : l2)
		{
			if (!l1.contains(element)) added.add(element);
		}
		// Each side is left out when empty, so equal lists give "{}".
		if (!removed.isEmpty())
		{
			sb.append("removed=");
			sb.append(getListString(removed, false, frameChars));
			if (!added.isEmpty()) sb.append(", ");
		}
		if (!added.isEmpty())
		{
			sb.append("added=");
			sb.append(getListString(added, false, frameChars));
		}
		sb.append(MAP_FRAME.getValue());
		return sb.toString();
	}

	/**
	 * Returns the frame characters for the given object.
	 *
	 * @param o object
	 * @return frame characters
	 */
	private static Pair<Character, Character> getFrameChars(final Object o)
	{
		if (o instanceof Map) return MAP_FRAME;
		return LIST_FRAME;
	}
}
