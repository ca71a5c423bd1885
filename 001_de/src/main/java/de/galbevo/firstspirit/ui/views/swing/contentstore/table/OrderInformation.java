/*
 * Describes a sort on one attribute, together with extra attributes that must be sorted alongside
 * it, looked up in a static table by attribute name. The factories build it from a table column, a
 * query order or an attribute chain. Only the sort direction can change after creation.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table;

import de.galbevo.or.query.Order;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds information for sorted queries.
 */
public class OrderInformation
{
	/**
	 * Maps an attribute name to its extra order attributes; filled once in the static block and
	 * only read afterwards.
	 */
	private static final Map<String, Collection<AdditionalOrderAttribute>> ADDITIONAL_ORDER_ATTRIBUTES = new HashMap<>();
	static
	{
		// Both keys share this one immutable set, so sorting on FS_VALID_FROM or "wf col" also
		// sorts on FS_RELEASE_TO in inverse direction.
		final Set<AdditionalOrderAttribute> releaseTo = Collections.singleton(
				AdditionalOrderAttribute.on("FS_RELEASE_TO", AdditionalOrderAttribute.Direction.INVERSE));

		ADDITIONAL_ORDER_ATTRIBUTES.put("FS_VALID_FROM", releaseTo);
		ADDITIONAL_ORDER_ATTRIBUTES.put("wf col", releaseTo);
	}

	private final OrderAttribute _attribute;
	private final Collection<AdditionalOrderAttribute> _additionalAttributes;
	/**
	 * The only mutable field, changed through setAscending.
	 */
	private boolean _ascending;

	private OrderInformation(final OrderAttribute attribute, final Collection<AdditionalOrderAttribute> additionalAttributes, final boolean ascending)
	{
		_attribute = attribute;
		_additionalAttributes = additionalAttributes;
		_ascending = ascending;
	}

	/**
	 * The column's attribute name is used only for the lookup; the order attribute itself comes
	 * from the column.
	 */
	public static OrderInformation on(final Column<?> column, final boolean ascending)
	{
		final Collection<AdditionalOrderAttribute> additionalOrderAttributes = getAdditionalAttributes(column.getAttributeName());
		return new OrderInformation(column.getAttribute(), additionalOrderAttributes, ascending);
	}

	public static OrderInformation on(final Order order)
	{
		return on(order.getAttribute(), order.isAscending());
	}

	public static OrderInformation on(final String attributeChain, final boolean ascending)
	{
		final OrderAttribute attribute = OrderAttribute.on(attributeChain);
		final String attributeName = getAttributeName(attributeChain);
		final Collection<AdditionalOrderAttribute> additionalOrderAttributes = getAdditionalAttributes(attributeName);
		return new OrderInformation(attribute, additionalOrderAttributes, ascending);
	}

	public OrderAttribute getAttribute()
	{
		return _attribute;
	}

	public Collection<AdditionalOrderAttribute> getAdditionalAttributes()
	{
		return _additionalAttributes;
	}

	public boolean isAscending()
	{
		return _ascending;
	}

	public void setAscending(final boolean ascending)
	{
		_ascending = ascending;
	}

	private static String getAttributeName(final String attributeChain)
	{
		final int dot = attributeChain.lastIndexOf('.');
		return dot == -1 ? attributeChain : attributeChain.substring(dot);
	}

	/**
	 * Unknown names get an empty immutable set, so getAdditionalAttributes never returns null; the
	 * returned collections are shared between instances and must not be modified.
	 */
	private static Collection<AdditionalOrderAttribute> getAdditionalAttributes(final String attribute)
	{
		final Collection<AdditionalOrderAttribute> additionalOrderAttributes = ADDITIONAL_ORDER_ATTRIBUTES.get(attribute);
		return additionalOrderAttributes != null ? additionalOrderAttributes : Collections.<AdditionalOrderAttribute>emptySet();
	}
}
