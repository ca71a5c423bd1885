package de.galbevo.or.impl.schema;

import de.galbevo.or.schema.Column;

import java.io.Serializable;

/**
 * Holds the type, size, key, required and default-value settings of a column, shared by ColumnImpl
 * and copied on clone.
 */
class ColumnProperty implements Cloneable, Serializable {
   private static final long serialVersionUID = 0L;

   private Column.TypeCode _typeCode;
   private boolean _key;
   private boolean _required;
   private int _size;
   private Object _defaultValue;

   /**
    * Constructs a column property.
    *
    * @param clazz The java class.
    * @param size  The size of the column.
    */
   public ColumnProperty(final Class clazz, final int size) {
      _typeCode = Conversion.mapJavaClassToTypeCode(clazz);
      _size = size;
   }

   /**
    * Constructs a column property.
    *
    * @param clazz The java class.
    */
   public ColumnProperty(final Class clazz) {
      _typeCode = Conversion.mapJavaClassToTypeCode(clazz);
   }

   /**
    * Constructs a column property.
    *
    * @param typeCode The type code.
    */
   public ColumnProperty(final Column.TypeCode typeCode) {
      _typeCode = typeCode;
   }

   /**
    * Constructs a column property.
    *
    * @param defaultValue The default value.
    */
   public ColumnProperty(final Object defaultValue) {
      _defaultValue = defaultValue;
   }

   /**
    * Constructs a column property.
    *
    * @param size     The size of the column.
    * @param typeCode The type code.
    * @param required The flag indicating whether the column is required.
    */
   public ColumnProperty(final int size, final Column.TypeCode typeCode, final boolean required) {
      _size = size;
      _typeCode = typeCode;
      _required = required;
   }

   /**
    * Clones the column property.
    * @return The clone of the column property.
    */
   @Override
   public ColumnProperty clone() throws CloneNotSupportedException {
      // A shallow copy is enough for the primitive and enum fields, but the default value object
      // is shared with the original.
      final ColumnProperty clone = (ColumnProperty) super.clone();
      return clone;
   }

   /**
    * @return the String representation of this column property
    */
   @Override
   public String toString() {
      final StringBuffer buffer = new StringBuffer(128);
      toString(buffer);
      return buffer.toString();
   }

   /**
    * Appends information of the column property to the given StringBuffer.
    *
    * @see Object#toString()
    */
   void toString(final StringBuffer buffer) {
      buffer.append("key=");
      buffer.append(_key);
      buffer.append(", required=");
      buffer.append(_required);
      buffer.append(", size=");
      buffer.append(_size);
      buffer.append(", type code=");
      buffer.append(_typeCode);
   }

   /**
    * Copies key, required and size only; type code and default value stay as they are.
    */
   void set(final ColumnProperty property) {
      _key = property._key;
      _required = property._required;
      _size = property._size;
   }

   boolean isKey() {
      return _key;
   }

   void setKey(final boolean key) {
      _key = key;
   }

   boolean isRequired() {
      // Setting key also makes the column required regardless of the required flag.
      return _key || _required; // a key is always required
   }

   void setRequired(final boolean flag) {
      _required = flag;
   }

   int getSize() {
      return _size;
   }

   void setSize(final int size) {
      _size = size;
   }

   Column.TypeCode getTypeCode() {
      return _typeCode;
   }

   void setTypeCode(final Column.TypeCode code) {
      _typeCode = code;
   }

   Class getType() {
      // The Java class is derived from the type code each time, so it follows any later
      // setTypeCode.
      return Conversion.mapTypeCodeToJavaClass(_typeCode);
   }

   String getXmlType() {
      return Conversion.mapTypeCodeToXMLType(_typeCode);
   }

   Object getDefaultValue() {
      return _defaultValue;
   }

   public void setDefaultValue(Object value) {
      this._defaultValue = value;
   }
}
