package de.galbevo.or.query;

import java.io.ObjectStreamException;

/**
 * Empty constraint to be used if no constraints are set for a query.
 * <p/>
 * This class is immutable and singleton.
 *
 */
public class EmptyConstraint implements Constraint {

  /**
   * Serial version UID
   */
  private static final long serialVersionUID = 0L;

  /**
   * The singleton instance
   */
  public static final Constraint INSTANCE = new EmptyConstraint();

  public void accept(final ConstraintVisitor visitor) {
    // nothing to do here
  }

  public Type getType() {
    return Type.UNKNOWN;
  }

  /**
   * Cloning is kept, but deserialization still returns the singleton through readResolve.
   */
  @findbugs.SuppressWarnings("CN_IDIOM_NO_SUPER_CALL")
  @Override
  public EmptyConstraint clone() throws CloneNotSupportedException {
    return (EmptyConstraint) super.clone();
  }

  /**
   * Makes deserialization return the shared instance, keeping a single instance per JVM.
   */
  @SuppressWarnings("unused")
  private Object readResolve() throws ObjectStreamException {
    return INSTANCE;
  }

  @Override
  public boolean isEmpty() {
    return true;
  }

}
