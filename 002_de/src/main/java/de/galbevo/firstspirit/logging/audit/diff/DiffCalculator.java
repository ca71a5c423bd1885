package de.galbevo.firstspirit.logging.audit.diff;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Utility class for differencing two objects
 */
public class DiffCalculator
{
	/**
	 * Maps every parsed property by its path; lookups across the two trees depend on equal paths,
	 * so both trees must name nodes the same way.
	 */
	private final Map<String, Property> _oldProperties = new HashMap<>();
	private final Map<String, Property> _newProperties = new HashMap<>();

	/**
	 * Create a new DiffCalculator instance
	 */
	private DiffCalculator()
	{
		// no instantiation outside this class
	}

	/**
	 * Differences the given objects.
	 * Note that the method only inspects this objects if it is not {@code null}.<br>
	 * This means, calculate(objectA, null) will return all properties of objectA with property state = Property.State.REMOVED,
	 * whereas calculate(null, objectB) will return all properties of objectB with property state = Property.State.ADDED
	 *
	 * @param oldObject old object
	 * @param newObject new object
	 * @param <T> type of the objects
	 * @return the root property of the processed object tree
	 * @throws IllegalAccessException if we cannot access a field.
	 */
	public static <T> Property calculate(final T oldObject, final T newObject)  throws IllegalAccessException{
		// A fresh instance per call keeps the two path maps from carrying state between diffs.
		final DiffCalculator calculator = new DiffCalculator();
		return calculator.calculateStates(oldObject, newObject);
	}

	/**
	 * Parses a property.
	 * The original Object is not modified.
	 *
	 * @param object object to parse
	 * @param <T> type of the object
	 * @return the root property of the processed object tree
	 * @throws IllegalAccessException if we cannot access a field.
	 */
	public static <T> Property parse(final T object) throws IllegalAccessException {
		// Only one map is filled here; no states are set, so every property stays UNCHANGED.
		final DiffCalculator calculator = new DiffCalculator();
		return Parser.parse(calculator._newProperties, object);
	}

	/**
	 * Calculates added, changed and removed properties and stores the according information in the property objects of newProperty
	 *
	 * @param oldObject old object
	 * @param newObject new object
	 * @throws IllegalAccessException if we cannot access a field.
	 */
	private <T> Property calculateStates(final T oldObject, final T newObject) throws  IllegalAccessException
	{
		final Property oldRoot = Parser.parse(_oldProperties, oldObject);
		final Property newRoot = Parser.parse(_newProperties, newObject);
		// CHANGED must be set before ADDED, because marking an added node resets CHANGED ancestors
		// to UNCHANGED; in the reverse order that reset would be overwritten.
		calculateChanged(newRoot);
		calculateAdded(newRoot);
		// Runs last: removed nodes are moved under new parents, and getPath on them must still
		// resolve to their old path when they are looked up in the new map.
		addRemoved(newRoot, oldRoot);
		return newRoot;
	}

	/**
	 * Calculates all added Properties recursively.
	 *
	 * @param newProperty new property
	 */
	private void calculateAdded(final Property newProperty)
	{
		final Property oldProperty = _oldProperties.get(newProperty.getPath());
		if (oldProperty == null)
		{
			newProperty.setChangedState(Property.State.ADDED);
			// A parent that gained a child is shown through that child's marker rather than as a
			// changed value.
			resetParentChanges(newProperty.getParent());
		}
		else
		{
			// Recursion stops at an added node, so its subtree carries no ADDED state of its own
			// and is only marked through the top node.
			for (Property child : newProperty.getChildren())
			{
				calculateAdded(child);
			}
		}
	}

	/**
	 * Determines properties that have changed values
	 *
	 * @param newProperty new property
	 */
	private void calculateChanged(final Property newProperty)
	{
		// Only leaves compare values; inner nodes get state only through their descendants.
		if (newProperty.hasChildren())
		{
			for (Property child : newProperty.getChildren())
			{
				calculateChanged(child);
			}
		}
		else
		{
			final Property oldProperty = _oldProperties.get(newProperty.getPath());
			if (oldProperty != null)
			{
				// deepEquals keeps arrays from counting as changed when their contents are equal.
				if (!Objects.deepEquals(oldProperty.getValue(), newProperty.getValue()))
				{
					newProperty.setChangedValue(oldProperty.getValue());
					newProperty.setChangedState(Property.State.CHANGED);
				}
			}
		}
	}

	/**
	 * Adds removed properties
	 *
	 * @param parent parent property
	 * @param oldProperty old property
	 */
	private void addRemoved(final Property parent, final Property oldProperty)
	{
		final Property newProperty = _newProperties.get(oldProperty.getPath());
		if (newProperty == null)
		{
			oldProperty.setChangedState(Property.State.REMOVED);
			// addChild detaches the old node from the old tree and clears its cached path, so the
			// old root loses this child.
			parent.addChild(oldProperty);
			resetParentChanges(parent);
		}
		else
		{
			for (Property child : oldProperty.getChildren())
			{
				// Children are matched under the new counterpart, so a removed child is attached
				// at the matching place in the new tree.
				addRemoved(newProperty, child);
			}
		}
	}

	/**
	 * Resets the state of all parents up to root from 'CHANGED' to 'UNCHANGED'.
	 *
	 * @param parent parent property
	 */
	private static void resetParentChanges(final Property parent)
	{
		if (parent != null)
		{
			// ADDED and REMOVED parents keep their state; only CHANGED is cleared.
			if (parent.getChangedState() == Property.State.CHANGED)
			{
				parent.setChangedState(Property.State.UNCHANGED);
			}
			resetParentChanges(parent.getParent());
		}
	}
}
