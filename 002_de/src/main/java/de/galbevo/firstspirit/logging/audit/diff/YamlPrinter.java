package de.galbevo.firstspirit.logging.audit.diff;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Utility class to print a property tree as YAML file
 */
public class YamlPrinter
{
	/**
	 * One indentation level is two spaces.
	 */
	private static final String INTENT = "  "; // 2 spaces

	/**
	 * Prints the given property tree as YAML file.
	 *
	 * @param property property to print
	 * @param indentSize initial indentation level
	 * @param shortenValueDiffs whether the value diffs should be shortened if they are collections
	 * @param states states that should be printed
	 * @return the property tree as YAML file
	 */
	public static String print(final Property property, final int indentSize, final boolean shortenValueDiffs, final Property.State... states)
	{
		final StringWriter w = new StringWriter();
		// Print flags must be recomputed first, because print skips every node whose flag is
		// false.
		initPrint(property, states);
		try
		{
			// State markers are written only when no filter is given.
			print(w, property, indentSize, shortenValueDiffs, states == null || states.length == 0);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		return w.toString();
	}

	/**
	 * Marks the properties to print and returns whether the given property is to be printed,
	 * i.e. whether it or one of its descendants has one of the given states.
	 *
	 * @param property property to check
	 * @param states states to check
	 * @return {@code true} if the property is to be printed, {@code false} else
	 */
	private static boolean initPrint(final Property property, final Property.State[] states)
	{
		// Clears any flag left over from an earlier print of the same tree.
		property.setPrint(false);
		if (accept(property.getChangedState(), states))
		{
			// A matching node is printed with its whole subtree, whatever the states below it.
			setPrint(property);
		}
		else if (property.hasChildren())
		{
			for (Property child : property.getChildren())
			{
				// Every child is visited even after a match, so all flags in the subtree are set.
				if (initPrint(child, states))
				{
					property.setPrint(true);
				}
			}
		}
		return property.getPrint();
	}

	/**
	 * Sets printState of the property and all its children and their children to true.
	 * 
	 * @param property property to set
	 */
	private static void setPrint(final Property property)
	{
		property.setPrint(true);
		if (property.hasChildren())
		{
			for (Property child : property.getChildren())
			{
				setPrint(child);
			}
		}
	}

	/**
	 * true if the given property should be considered.
	 *
	 * @param state state to print
	 * @param states states to print
	 * @return true if the given property should be considered.
	 */
	private static boolean accept(final Property.State state, final Property.State[] states)
	{
		if (states == null || states.length == 0) return true;
		for (Property.State s : states)
		{
			if (state == s) return true;
		}
		return false;
	}

	/**
	 * Writes this property to the given writer.
	 *
	 * @param w writer
	 * @param property property to print
	 * @param indentSize indentation level
	 * @param shortenValueDiffs whether the value diffs should be shortened if they are collections
	 * @param printState whether the state should be printed or not
	 * @throws IOException if writing failed
	 */
	private static void print(final Writer w, final Property property, final int indentSize, final boolean shortenValueDiffs,
							  final boolean printState) throws IOException
	{
		if (!property.getPrint()) return;
		if (printState && property.getChangedState() != Property.State.UNCHANGED)
		{
			w.write(getIntent(indentSize));
			w.write("# ===== " + property.getChangedState().toString() + " =====\n");
		}
		w.write(getIntent(indentSize));
		w.write(property.getName());
		w.write(":");
		if (property.hasChildren())
		{
			// The root has no type comment after its name.
			if (!property.isRoot())
			{
				w.write(" # ");
				w.write(property.getType());
			}
			w.write("\n");
			// Children are printed in path order.
			for (Property child : property.getChildren()){
				print(w, child, indentSize + 1, shortenValueDiffs, printState);
			}
		}
		else
		{
			w.write(" ");
			w.write(getValue(property, shortenValueDiffs));
			w.write("\n");
		}
		// A closing marker matches the opening one written above.
		if (printState && property.getChangedState() != Property.State.UNCHANGED)
		{
			w.write(getIntent(indentSize));
			w.write("# ===== ===== =====\n");
		}
	}

	/**
	 * Returns the indentation for the given level.
	 *
	 * @param size indentation level
	 * @return a String with {@code size} times the indent
	 */
	private static String getIntent(final int size)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i++)
		{
			sb.append(INTENT);
		}
		return sb.toString();
	}

	/**
	 * Returns a quoted string representation of the property value or the value diff.
	 *
	 * @param property property to get the value from
	 * @param shortenValueDiffs whether the value diffs should be shortened if they are collections
	 * @return a quoted string representation of the property value or the value diff
	 */
	private static String getValue(final Property property, final boolean shortenValueDiffs)
	{
		final StringBuilder val = new StringBuilder();
		val.append('"');
		// Only CHANGED leaves show old and new values; REMOVED and ADDED show their single value.
		if (property.getChangedState() == Property.State.CHANGED)
		{
			val.append(YamlValuePrinter.getValueDiffString(property.getChangedValue(), property.getValue(), shortenValueDiffs));
		}
		else
		{
			val.append(YamlValuePrinter.getValueString(property.getValue(), false));
		}
		val.append('"');
		return val.toString();
	}
}
