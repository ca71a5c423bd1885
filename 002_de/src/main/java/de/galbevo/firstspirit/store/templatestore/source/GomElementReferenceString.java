package de.galbevo.firstspirit.store.templatestore.source;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;

/**
 * Reference String with a link to an {@link GomElement element}.
 */
public class GomElementReferenceString extends ElementReferenceString {
  /**
   * Form element.
   */
  public final GomElement gom;

  /**
   * Creates an element reference.
   *
   * @param index   start index
   * @param length  length
   * @param element content provider
   * @param gom     form element
   */
  public GomElementReferenceString(int index, int length, IDProvider element, GomElement gom) {
    super(index, length, element);
    this.gom = gom;
  }

  @Override
  public int hashCode() {
    // The seed differs from the one in ReferenceString, and the form element is mixed in, so equal
    // ranges with different targets usually hash apart.
    return new HashCodeBuilder(56).append(super.index).append(super.length).append(super.element).append(gom).
        toHashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // Equality needs the exact subclass, and index, length, element and form element must all
    // match; null element or form element values compare equal to each other.
    return obj instanceof GomElementReferenceString && super.index == ((GomElementReferenceString) obj).index &&
           super.length == ((GomElementReferenceString) obj).length &&
           NullSafe.equal(this.gom, ((GomElementReferenceString) obj).gom) &&
           NullSafe.equal(super.element, ((GomElementReferenceString) obj).element);
  }
}
