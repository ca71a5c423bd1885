package de.galbevo.common.base.sysbean;

/**
 * Sys bean attribute that can only be read.
 */
public abstract class ReadOnlyAttribute<T> implements SysBean.Attribute<T> {

  private final String _name;
  private final Class<? extends T> _type;
  private final String _description;

  public ReadOnlyAttribute(final String name, final Class<? extends T> type, final String description) {
    _name = name;
    _type = type;
    _description = description;
  }

  @Override
  public String getName() {
    return _name;
  }

  @Override
  public String getDescription() {
    return _description;
  }

  @Override
  public Class<? extends T> getType() {
    return _type;
  }

  @Override
  public boolean isWritable() {
    return false;
  }

  @Override
  public void setValue(final T value) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("attribute '" + _name + "' is read only");
  }
}
