package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.text.ValueOfContractor;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.IllegalValueArgumentException;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Reference to a table template by the template's UID.
 *
 * @since 3.0
 */
@GomDoc(description = "Reference to a table template by the template's UID",
    since = "3.0")
public class TableTemplateReference implements ValueOfContractor, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Unset means lenient; only a stored TRUE enables validation for the current thread.
   */
  private static final ThreadLocal<Boolean> _Strict = new ThreadLocal<Boolean>();
  /**
   * Cache shared across threads, so a reference created in lenient mode is returned later even
   * when strict mode is active.
   */
  private static final ConcurrentMap<String, TableTemplateReference> _Values = new ConcurrentHashMap<String, TableTemplateReference>();

  /** The UID of a table */
  private String _name;

  /**
   * @hide
   */
  public TableTemplateReference() {
  }

  /**
   * If `strict` variant of a enum-style reference is active, the `name` is validated.
   */
  protected TableTemplateReference(final String name) {
    super();
    // A null name throws NullPointerException here only in strict mode; in lenient mode it is
    // stored.
    if (isStrict() && !AccessImplUtil.UID_PATTERN.matcher(name).matches())
      throw new IllegalValueArgumentException("Not a valid table template reference: '" + name + "'!", name);
    _name = name;
  }

  /**
   * @hide
   * Constructs reference to a template
   * @param schema The schema; must not be null
   * @param table the designated table template's UID
   */
  public TableTemplateReference(final String schema, final String table) {
    assert schema != null && table != null : "Neither schema nor table may be null!";
    // The schema is checked only when assertions are enabled and is not stored, so two references
    // to the same table are equal regardless of schema.
    _name = table;
  }

  /**
   * Returns the name of the designated table
   */
  public String getName() {
    return _name;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return getName();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(final Object obj) {
    if (this == obj)
      return true;
    if (obj instanceof TableTemplateReference) {
      TableTemplateReference other = (TableTemplateReference) obj;
      // Throws NullPointerException if this reference came from the no-arg constructor and has no
      // name.
      return getName().equals(other.getName());
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    // Consistent with equals because both depend only on the name.
    return HashCodeBuilder.hash(20, getName());
  }

  /**
   * Returns the cached reference for the given name, creating it on first use.
   *
   * @param string the table template's UID
   * @return the reference, or {@code null} if {@code string} is {@code null}
   */
  public static TableTemplateReference valueOf(final String string) {
    if (string == null)
      return null;
    TableTemplateReference reference = _Values.get(string);
    // Get and put are not atomic, so concurrent first calls may create duplicates; equals still
    // treats them as equal by name.
    if (reference == null) {
      reference = new TableTemplateReference(string);
      _Values.put(string, reference);
    }
    return reference;
  }

  /**
   * Enables or disables validation of new references for the current thread.
   */
  public static void setStrict(final boolean strict) {
    // Removing rather than storing FALSE avoids leaving an entry on pooled threads.
    if (!strict)
      _Strict.remove();
    else
      _Strict.set(strict);
  }

  /**
   * @return Whether validation of new references is active for the current thread.
   */
  public static boolean isStrict() {
    return Boolean.TRUE.equals(_Strict.get());
  }

}
