package de.galbevo.or.impl.schema;

import de.galbevo.or.ValueViolationException;
import de.galbevo.or.impl.ORLogging;
import de.galbevo.or.schema.Column;

import java.util.UUID;

/**
 * This class implements a column of a table.
 */
public class ColumnImpl extends ORLogging implements Column {

   private static final long serialVersionUID = 0L;

   /** Constant defining empty String. */
   private static final String EMPTY = "";
   /** The entity tableAlias name. */
   private String _tableAlias;

   /** The name of the column, e.g. "Name". */
   private String _name;
   /** The extended name of this column, e.g. "Address.Name" for use i.e. in queries. */
   private transient String _extName; // lazily calculated, not serialized
   /** Flag indicating whether this column is invalid, i.e. does not actually exist in the backend. */
   private boolean _invalid;
   /** The properties of the column. */
   private ColumnProperty _property;
   /** Gid of the column, kept across renamings; null if none was set. */
   private UUID _uuid;

   /**
    * Constructs an unnamed column. Type of the column is TYPE_UNKNOWN.
    */
   public ColumnImpl() {
      // The empty default name keeps equals and hashCode from meeting a null name.
      this(EMPTY);
   }

   /**
    * Constructs a column with the given name. Type of the column is TYPE_UNKNOWN.
    *
    * @param name The name of the column.
    */
   public ColumnImpl(final String name) {
      this(name, Column.TypeCode.TYPE_UNKNOWN);
   }

   /**
    * Constructs a column with the given name.
    *
    * @param columnName The name of the column.
    * @param property The property of the column.
    */
   public ColumnImpl(final String columnName, final ColumnProperty property) {
      _name = columnName;
      _property = property;
   }

   /**
    * Constructs a column with the given name.
    *
    * @param columnName The name of the column.
    * @param type       The type of the column, e.g. TYPE_TEXT.
    */
   public ColumnImpl(final String columnName, final Column.TypeCode type) {
      _name = columnName;
      _property = new ColumnProperty(type);
   }

   /**
    * Constructs a column with the given name and with the type, size, and required property of the input parameter
    * column.
    *
    * @param name   The name of the column.
    * @param column The column to copy information from.
    */
   public ColumnImpl(final String name, final Column column) {
      this(name, column.getTypeCode());
      // Only key, required and size are copied from the source property; the type comes from
      // getTypeCode and the default value is not copied. The source must be a ColumnImpl or a
      // ClassCastException follows.
      _property.set(((ColumnImpl) column)._property);
      // The invalid flag is carried over so a copy of a missing backend column stays marked as
      // missing.
      _invalid = column.isInvalid();
   }

   /**
    * Constructs a column with the given name.
    *
    * @param columnName The name of the column.
    * @param size       The size of the column.
    * @param type       The type of the column, e.g. TYPE_TEXT.
    * @param required   A flag specifying whether the column is required or not.
    */
   public ColumnImpl(final String columnName, final int size, final Column.TypeCode type, final boolean required) {
      _name = columnName;
      _property = new ColumnProperty(size, type, required);
   }

   /**
    * Clones the column including its property.
    */
   @Override
   public ColumnImpl clone() {
      try {
         // The property is cloned as well, so changing size or key on the clone does not alter the
         // original.
         final ColumnImpl clone = (ColumnImpl) super.clone();
         if (_property != null) {
            clone._property = _property.clone();
         }
         return clone;
      } catch (CloneNotSupportedException e) {
         // Cannot occur because ColumnProperty implements Cloneable; it is wrapped to keep clone
         // free of checked exceptions.
         throw new UnsupportedOperationException(e);
      }
   }

   /**
    * @return the name of this column (without table name)
    */
   @Override
   public String getName() {
      return _name;
   }

   /**
    * Sets the column name.
    */
   @Override
   public void setName(final String name) {
      _name = name;
      // The cached extended name depends on the name and must be dropped with every rename.
      _extName = null;
   }

   /**
    * @return the name of this column extended by the table alias, if there is one.
    */
   @Override
   public String getExtName() {
      // Without an alias the plain name is returned and nothing is cached.
      if(_tableAlias != null) {
         if(_extName == null) { // calculate only when not cached yet
            // For example, alias "a" and name "Name" give "a.Name".
            _extName = _tableAlias + '.' + _name;
         }
         return _extName;
      } else {
         return _name;
      }
   }

   /**
    * @param prefix a prefix to prepend to the returned name
    * @return the extended name of this column prefixed with the given prefix.
    */
   @Override
   public String getExtName(final String prefix) {
      if(_tableAlias != null) {
         // With an alias the prefix is joined directly to "alias.name", with no dot added; without
         // one a dot separates prefix and name, so "p" and "Name" give "p.Name".
         return prefix + getExtName();
      } else {
         return prefix + '.' + _name;
      }
   }

   @Override
   public Column.TypeCode getTypeCode() {
      return _property.getTypeCode();
   }

   @Override
   public void setTypeCode(final Column.TypeCode code) {
      _property.setTypeCode(code);
   }

   @Override
   public int getSize() {
      return _property.getSize();
   }

   @Override
   public void setSize(final int value) {
      _property.setSize(value);
   }

   @Override
   public boolean isKey() {
      return _property.isKey();
   }

   @Override
   public void setKey(final boolean key) {
      _property.setKey(key);
   }

   @Override
   public boolean isRequired() {
      return _property.isRequired();
   }

   @Override
   public void setRequired(final boolean value) {
      _property.setRequired(value);
   }

   /**
    * Checks whether the column is valid or not.
    *
    * @return <b>true</b> if the column is invalid, i.e. the column does not actually exist in the backend. Normally
    * this must be false.
    *
    * @see de.galbevo.or.schema.Column#isInvalid ()
    */
   @Override
   public boolean isInvalid() {
      return _invalid;
   }

   /**
    * Sets whether the column is valid or not. Columns are valid by default (this attribute
    * is set to <b>false</b> by default).
    *
    * @param invalid The new value of this attribute.
    */
   @Override
   public void setInvalid(final boolean invalid) {
      _invalid = invalid;
   }

   /**
    * Gets the default value of the column property.
    *
    * @return The default value.
    */
   @Override
   public Object getDefaultValue() {
      return _property.getDefaultValue();
   }

   @Override
   public boolean equals(final Object object) {
      // Equality uses class and name only, so columns differing in type, size or alias still
      // compare equal.
      return object != null &&
             object.getClass().equals(this.getClass()) &&
             getName().equals(((Column) object).getName());
   }

   @Override
   public int hashCode() {
      return _name.hashCode();
   }

   /**
    * @return the String representation of this column object
    */
   @Override
   public String toString() {
      final StringBuffer buffer = new StringBuffer(128);
      toString(buffer);
      return buffer.toString();
   }

   /**
    * Tries to convert the given <b>value</b> into the correct java type used for this column.
    *
    * @param value The value to be converted.
    *
    * @return The converted value.
    */
   @Override
   public Object convert(final Object value) throws ValueViolationException {
      return Conversion.convert(this.getName(), _property.getType(), value);
   }

   /**
    * Appends information of the column object to the given StringBuffer.
    *
    * @see Object#toString()
    */
   protected void toString(final StringBuffer buffer) {
      buffer.append(super.toString());
      buffer.append("{name=");
      buffer.append(getName());
      buffer.append(", invalid=");
      buffer.append(_invalid);
      buffer.append(", ");
      _property.toString(buffer);
      buffer.append('}');
   }

   public void setTableAlias(String alias) {
      this._tableAlias = alias;
      // The alias changes the extended name, so the cache is cleared here too.
      this._extName = null;
   }

   @Override
   public String getTableAlias() {
      // Callers get an empty string rather than null when no alias is set.
      return _tableAlias != null ? _tableAlias : EMPTY;
   }

   ColumnProperty getProperty() {
      return _property;
   }

   public UUID getUuid() {
      return _uuid;
   }

   public void setUuid(final UUID uuid) {
      _uuid = uuid;
   }
}
