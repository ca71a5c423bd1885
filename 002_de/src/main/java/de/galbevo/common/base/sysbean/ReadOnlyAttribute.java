package de.galbevo.common.base.sysbean;

/**
 * Sys bean attribute that can only be read.
 */
public abstract class ReadOnlyAttribute<T> extends ReadWriteAttribute<T> {

  /**
   * Extends ReadWriteAttribute for its name, type and description, and only takes away writing.
   */
  public ReadOnlyAttribute(final String name, final Class<? extends T> type, final String description) {
    super(name, type, description);
  }

  @Override
  public boolean isWritable() {
    return false;
  }

  @Override
  public void setValue(final T value) throws UnsupportedOperationException {
    // Thrown for every value, null included.
    throw new UnsupportedOperationException("attribute '" + getName() + "' is read only");
  }
}
