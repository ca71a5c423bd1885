/*
 * Treats null and the empty string as the same value and compares everything else with
 * Objects.equal. For example, (null, "") and ("", null) are equivalent, while (null, "a") and
 * ("a", "b") are not.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.ui.gadgets.aspects.ValueComparable;

public class StringValueComparable implements ValueComparable<String> {
  @Override
  public boolean areEquivalent(String value1, String value2) {
    // The null checks come first, so Objects.equal only ever sees two non-null strings.
    if (value1 == null) {
      return value2 == null || value2.isEmpty();
    }
    if (value2 == null) {
      return value1.isEmpty();
    }
    return Objects.equal(value1, value2);
  }
}
