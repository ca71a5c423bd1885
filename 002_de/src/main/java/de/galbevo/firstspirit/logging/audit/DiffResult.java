/*
 * Turns an old/new pair, or a single new object, into labelled text diffs for
 * AuditLogging.logChanges. DiffCalculator builds a Property tree and YamlPrinter renders it: once
 * per state for the minimal diff, and once without a state filter for the complete one. The result
 * is immutable, and logChanges writes the minimal text at debug level and the complete text at
 * trace level only when hasChanges is true.
 */
package de.galbevo.firstspirit.logging.audit;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.logging.audit.diff.DiffCalculator;
import de.galbevo.firstspirit.logging.audit.diff.Property;
import de.galbevo.firstspirit.logging.audit.diff.YamlPrinter;

class DiffResult {

  /**
   * Class used as the logger for warnings raised while reading object fields.
   */
  private static final Class<?> LOGGER = DiffResult.class;

  private final boolean _hasChanges;
  private final String _minimalDiff;
  private final String _completeDiff;

  private DiffResult(final boolean hasChanges, final String minimalDiff, final String completeDiff) {
    _hasChanges = hasChanges;
    _minimalDiff = minimalDiff;
    _completeDiff = completeDiff;
  }

  boolean hasChanges() {
    return _hasChanges;
  }

  String getMinimalDiff() {
    return _minimalDiff;
  }

  String getCompleteDiff() {
    return _completeDiff;
  }

  static DiffResult getDiffResult(final Object oldObject, final Object newObject) {

    String minimalDiff = "";
    String completeDiff = "";
    try {
      final Property root = DiffCalculator.calculate(oldObject, newObject);
      minimalDiff = getMinimalDiff(root);
      completeDiff = getCompleteDiff(root);
    } catch (final IllegalAccessException e) {
      Logging.logWarning("Unable to access field - " + e, e, LOGGER);
    }
    // If field access failed, both strings stay empty, so the result reports no changes and
    // nothing is logged; the headers added below are never counted.
    final boolean hasChanges = !minimalDiff.isEmpty() || !completeDiff.isEmpty();
    return new DiffResult(hasChanges, "Minimal diff:\n" + minimalDiff, "Complete diff:\n" + completeDiff);
  }

  static String getCompleteDiff(final Object newObject) {

    try {
      final Property root = DiffCalculator.parse(newObject);
      return "Complete diff:\n" + getCompleteDiff(root);
    }
    catch (final IllegalAccessException e) {
      Logging.logWarning("Unable to access field - " + e, e, LOGGER);
      // On failure the header is dropped too, so the trace line is blank.
      return "";
    }
  }

  private static String getMinimalDiff(final Property root) {

    final StringBuilder diff = new StringBuilder();
    final String added = YamlPrinter.print(root, 1, true, Property.State.ADDED);
    // A section appears only when its text is not blank; with only changed properties the result
    // is "CHANGED:" and those properties, because the leading newline is trimmed away.
    if (!added.trim().isEmpty()) {
      diff.append("\nADDED:\n");
      diff.append(added);
    }
    final String changed = YamlPrinter.print(root, 1, true, Property.State.CHANGED);
    if (!changed.trim().isEmpty()) {
      diff.append("\nCHANGED:\n");
      diff.append(changed);
    }
    final String removed = YamlPrinter.print(root, 1, true, Property.State.REMOVED);
    if (!removed.trim().isEmpty()) {
      diff.append("\nREMOVED:\n");
      diff.append(removed);
    }
    return diff.toString().trim();
  }

  private static String getCompleteDiff(final Property root) {

    return YamlPrinter.print(root, 1, false).trim();
  }
}
