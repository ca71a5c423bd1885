package de.galbevo.firstspirit.ui.views.swing.contentstore.table;

import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.SimpleAttribute;

import java.util.Arrays;
import java.util.Date;

import javax.swing.table.TableColumn;

/**
 * The {@code AttributeColumn} shows the value reached by following a chain of attribute names.
 */
public class AttributeColumn implements Column {

	/** The chain of attribute names used within the column. */
	private final String[] _attributeChain;
	/** The display name of the column. */
	private final String _displayName;
	/** The entity type that specifies the type of the column. */
	private EntityType _entityType;

	/**
	 * Creates a new {@code AttributeColumn}.
	 * 
	 * @param attributeChain the attribute chain used within the column.
	 * @param entityType the entity type that specifies the type of the column.
	 * @param displayName the display name of the column.
	 */
	public AttributeColumn(final String[] attributeChain, EntityType entityType, final String displayName) {
		// The chain is stored without copying, so later changes to the caller's array change this
		// column.
		_attributeChain = attributeChain;
		_entityType = entityType;
		_displayName = displayName;
		// Walks every link except the last, so _entityType ends as the type that owns the final
		// attribute. It stops at the first link that is not a ComposedAttribute and keeps the type
		// reached so far.
		for (int i = 0; i < _attributeChain.length - 1; i++) {
			final Attribute<?> attribute = _entityType.getAttribute(_attributeChain[i]);
			if (!(attribute instanceof ComposedAttribute)) {
				break;
			}
			_entityType = ((ComposedAttribute<?>)attribute).getTargetType();
		}
	}
	
	@Override
	public Class<?> getValueType() {
		// Attributes known to the schema report their own type. The FS_ names below are matched
		// without regard to case and are typed here only because the schema did not resolve them.
		final Attribute<?> attribute = getOrAttribute();
		if (attribute != null) {
			return attribute.getType();
		}
		
		final String attributeName = getAttributeName();
		if (attributeName.equalsIgnoreCase("FS_VALID_FROM")
		 || attributeName.equalsIgnoreCase("FS_VALID_TO")
		 || attributeName.equalsIgnoreCase("FS_RELEASE_TO")) {
			
			return Date.class;
		}
		
		if (attributeName.equalsIgnoreCase("FS_ID")) {
			return Long.class;
		}

		if (attributeName.equalsIgnoreCase("FS_GID")) {
			return String.class;
		}
		
		return Object.class;
	}

	@Override
	public Object getValue(final Dataset dataset) {
		// Follows the same chain on the data. A null link yields null, and a link that is not an
		// Entity yields the marker "?" in place of a value.
		Entity entity = dataset.getEntity();
		for (int i = 0; i < _attributeChain.length - 1; i++) {
			final Object attribute = entity.getValue(_attributeChain[i]);
			if (attribute == null) {
				return null;
			}
			if (!(attribute instanceof Entity)) {
				// bad attribute chain specified
				return "?";
			}
			entity = (Entity)attribute;
		}
		final String attributeName = getAttributeName();
		// The last name is looked up among the plain attributes first, then among the identifier
		// names, and anything else gives null.
		if (entity.getAttributeNames().contains(attributeName)) {
			return entity.getValue(attributeName);
		}
		
		final Identifier identifier = entity.getIdentifier();
		if (identifier.getNames().contains(attributeName)) {
			return identifier.getValue(attributeName);
		}
		
		return null;
	}

	@Override
	public String getDisplayName() {
		return _displayName;
	}

	@Override
	public boolean isSortable() {
		// Schema attributes defer to ContentUtil. Otherwise only the fixed FS_ names are sortable,
		// and a composed attribute is never sortable.
		final Attribute<?> attribute = getOrAttribute();
		if (attribute instanceof SimpleAttribute) {
			return ContentUtil.isSortable((SimpleAttribute<?>)attribute);
		}

		final String attributeName = getAttributeName();
		return attributeName.equalsIgnoreCase("FS_VALID_FROM")
			|| attributeName.equalsIgnoreCase("FS_VALID_TO")
			|| attributeName.equalsIgnoreCase("FS_RELEASE_TO")
			|| attributeName.equalsIgnoreCase("FS_ID")
			|| attributeName.equalsIgnoreCase("FS_GID");
	}
	
	private Attribute<?> getOrAttribute() {
		final String attributeName = getAttributeName();
		return _entityType.getAttribute(attributeName);
	}

	@Override
	public String getAttributeName() {
		// Assumes a non-empty chain; an empty array throws ArrayIndexOutOfBoundsException.
		return _attributeChain[_attributeChain.length - 1];
	}
	
	@Override
	public OrderAttribute getAttribute() {
		// Sorting uses the dotted path, for example {"a","b"} becomes "a.b".
		return OrderAttribute.on(StringUtil.implode(Arrays.asList(_attributeChain), "."), _displayName);
	}

	@Override
	public void setUp(final TableColumn tableColumn) {
		// nothing to do
	}
}
