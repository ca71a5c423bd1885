/*
 * Immutable pair of an attribute name used for ordering and an optional display name; the
 * one-argument factory leaves the display name null.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table;

/**
 * Encapsulates order-attributes.
 */
public class OrderAttribute
{
	private final String _name;
	private final String _displayName;

	private OrderAttribute(final String name, final String displayName)
	{
		_name = name;
		_displayName = displayName;
	}

	public static OrderAttribute on(final String name)
	{
		return on(name, null);
	}

	public static OrderAttribute on(final String name, final String displayName)
	{
		return new OrderAttribute(name, displayName);
	}

	public String getName()
	{
		return _name;
	}

	public String getDisplayName()
	{
		return _displayName;
	}
}
