/*
 * A schema attribute backed by one column, whose column settings (size, key flag, required flag,
 * default value, XML type) sit in a ColumnProperty that is created only when needed. Getters
 * return 0, false or null while no property exists. The setters, getXmlType and createColumn
 * create one from the attribute's Java type on demand. setColumn instead adopts the property of an
 * existing column, and createColumn hands the current property to a new column.
 */
package de.galbevo.or.impl.schema;

import de.galbevo.or.ORException;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.NullValidator;
import de.galbevo.or.schema.SimpleAttribute;
import de.galbevo.or.schema.Validator;

import java.util.UUID;

/** A simple attribute hold just one column. */
public class SimpleAttributeImpl<T> extends AbstractAttribute<T> implements SimpleAttribute<T> {

  private static final long serialVersionUID = 0L;

  /** Column properties. */
  private ColumnProperty _property;
  private ColumnImpl _column;
  private boolean _visible = true;
  private UUID _uuid;

  /**
   * Creates a new simple attribute.
   *
   * @param type   the Java class of the attribute value
   */
  SimpleAttributeImpl(final Class<T> type) {
    super(type);
  }

  /**
   * Creates a new simple attribute.
   *
   * @param type   the Java class of the attribute value
   * @param name   the name of the attribute
   */
  SimpleAttributeImpl(final Class<T> type, final String name) {
    super(type);
    setName(name);
  }

  public void setUuid(final UUID uuid) {
    _uuid = uuid;
  }

  public UUID getUuid() {
    return _uuid;
  }

  public String getDisplayText() {
    String text = getName();
    if (isKey()) {
      text = text + "[PK]";
    }

    final String type = getXmlType();
    if (type.length() > 0) {
      text = text + ": " + type;
      // _property is non-null here because getXmlType above creates it if missing; for example, a
      // string key attribute "id" of size 20 shows as "id[PK]: " plus its XML type plus " [20]".
      if (_property.getTypeCode() == Column.TypeCode.TYPE_STRING) {
        text = text + " [" + _property.getSize() + ']';
      }
    }
    return text;
  }

  @Override
  public ColumnImpl getColumn() {
    return _column;
  }

  @Override
  public void setColumn(final Column column) {
    // Only a ColumnImpl is accepted (the cast fails otherwise), and any property made earlier is
    // replaced by the column's own.
    _column = (ColumnImpl) column;
    _property = _column.getProperty();
  }

  @Override
  public void setSize(final int value) {
    if (_property != null) {
      _property.setSize(value);
    } else {
      // With no property yet, the size goes into a new property built from the Java type.
      _property = new ColumnProperty(getType(), value);
    }
  }

  @Override
  public int getSize() {
    if (_property == null)
      return 0;

    return _property.getSize();
  }

  @Override
  public boolean isKey() {
    return _property != null && _property.isKey();
  }

  @Override
  public void setKey(final boolean key) {
    if (_property == null) {
      _property = new ColumnProperty(getType());
    }
    _property.setKey(key);
  }

  @Override
  public String getXmlType() {
    if (_property == null) {
      _property = new ColumnProperty(getType());
    }
    return _property.getXmlType();
  }

  @Override
  public Object getDefaultValue() {
    if (_property == null)
      return null;
    return _property.getDefaultValue();
  }

  @Override
  public void setDefaultValue(final T value) {
    if (_property == null) {
      // With no property yet, the new property is built from the value itself rather than from
      // getType().
      _property = new ColumnProperty(value);
    } else {
      _property.setDefaultValue(value);
    }
  }

  @Override
  public boolean isRequired() {
    // Required if either the property or the superclass says so; setRequired changes only the
    // property flag.
    if (_property != null)
      return _property.isRequired() || super.isRequired();

    return super.isRequired();
  }

  @Override
  public void setRequired(final boolean value) {
    if (_property == null) {
      _property = new ColumnProperty(getType());
    }
    _property.setRequired(value);
  }

  /** Get the validator; without an explicit one the required property decides. */
  @Override
  public Validator<T> getValidator() {
    final Validator<T> validator = super.getValidator();
    if (validator != null) {
      return validator;
    }
    // Only the property flag is checked here, not super.isRequired().
    if (_property != null && _property.isRequired()) {
      return NullValidator.NULL_NOT_ALLOWED;
    }
    return NullValidator.NULL_ALLOWED;
  }

  @Override
  public void accept(final AttributeVisitor visitor) throws ORException {
    visitor.visit(this);
  }

  @Override
  public ColumnImpl createColumn() {
    if (_property == null) {
      _property = new ColumnProperty(getType());
    }
    // Each call replaces any earlier column with a new one under the current name.
    _column = new ColumnImpl(getName(), _property);
    return _column;
  }

  @Override
  public void setVisible(final boolean value) {
    _visible = value;
  }

  @Override
  public boolean isVisible() {
    return _visible;
  }
}
