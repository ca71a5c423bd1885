/*
 * Default template element that is a leaf with no source position. Line and column are 0, there
 * are no children, child access throws IndexOutOfBoundsException, inserts are unsupported and
 * printing writes nothing. The current-position methods and isEmpty delegate to the overridable
 * ones, so overriding getSourceLine, getSourceColumn or getChildCount changes them too.
 */
package de.galbevo.firstspirit.parser;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.template.TemplateElement;

import java.io.PrintWriter;

/**
 * A helper class implementing some methods of the {@link de.galbevo.firstspirit.access.template.TemplateElement} interface.
 *
 */
public abstract class AbstractTemplateElement implements TemplateElement {

  @Override
  public int getSourceLine() {
    return 0;
  }

  @Override
  public int getSourceColumn() {
    return 0;
  }

  /**
   * Reports the static position unless a subclass overrides it.
   */
  @Override
  public int getCurrentSourceLine() {
    return getSourceLine();
  }

  @Override
  public int getCurrentSourceColumn() {
    return getSourceColumn();
  }

  @Override
  public void printSource(final PrintWriter out) {

  }

  @Override
  public void insertChild(final int index, final Printable newChild) {
    throw new UnsupportedOperationException();
  }

  /**
   * Even index 0 fails, because the default element has no children.
   */
  @Override
  public void removeChild(final int index) {
    throw new IndexOutOfBoundsException(Integer.toString(index));
  }

  @Override
  public int getChildCount() {
    return 0;
  }

  @Override
  public TemplateElement getChildAt(final int index) {
    throw new IndexOutOfBoundsException(Integer.toString(index));
  }

  @Override
  public boolean isEmpty() {
    return getChildCount() == 0;
  }

  @Override
  public int hashCode() {
    // Hashes column, line, child count and class. equals requires the same class, position and
    // child count, so equal elements always get equal hashes.
    return HashCodeBuilder.hash(getSourceColumn(), HashCodeBuilder.hash(getSourceLine(), HashCodeBuilder.hash(getChildCount(), getClass().hashCode())));
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    } else if (o == null || getClass() != o.getClass()) {
      return false;
    } else {
      final AbstractTemplateElement e = (AbstractTemplateElement) o;
      return getSourceColumn() == e.getSourceColumn() && getSourceLine() == e.getSourceLine() && equalChilds(this, e);
    }
  }

  /**
   * Equal only if the child counts match and each child equals the child at the same index, in
   * order.
   */
  private static boolean equalChilds(final AbstractTemplateElement a, final AbstractTemplateElement b) {
    final int childCount = a.getChildCount();
    if (childCount != b.getChildCount()) {
      return false;
    }
    for (int i = 0; i < childCount; i++) {
      if (!NullSafe.equal(a.getChildAt(i), b.getChildAt(i))) {
        return false;
      }
    }
    return true;
  }
}
