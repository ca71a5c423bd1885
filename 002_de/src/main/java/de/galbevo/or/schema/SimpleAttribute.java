package de.galbevo.or.schema;

/**
 * Represents a simple (non-relation) entity attribute.
 */
public interface SimpleAttribute<T> extends Attribute<T>
{
	/**
	 * Returns the column corresponding to this attribute.
	 */
	public Column getColumn();

	/**
	 * Sets the corresponding column of this attribute.
	 */
	public void setColumn(Column column);

	/**
	 * Sets the maximum length of this attribute.
	 */
	public void setSize(int size);

	/**
	 * Retrieves the maximum length of this attribute.
	 */
	public int getSize();

	/**
	 * Returns true if this attribute is contained in the key constraint of
	 * the containing entity type
	 */
	@Override
	public boolean isKey();

	/**
	 * Declares whether this attribute is contained in the key constraint of the containing entity type
	 */
	public void setKey(boolean key);

	/**
	 * Returns a default representation of the java type of the attribute
	 * according to the XML Schema recommendation for entity types.
	 */
	public String getXmlType();

	/**
	 * Returns the default value for the attribute.
	 */
	public Object getDefaultValue();

	/**
	 * Sets the default value of the attribute.
	 */
	public void setDefaultValue(T value);

	/**
	 * Creates a column for that attribute. After creating this column can be retrieved by
	 * {@linkplain SimpleAttribute#getColumn()}
	 *
	 * @return the newly created column
	 */
	public Column createColumn();

	/**
	 * Sets the visible flag
	 *
	 * @param visible true if the attribute is visible
	 */
	public void setVisible(boolean visible);
}
