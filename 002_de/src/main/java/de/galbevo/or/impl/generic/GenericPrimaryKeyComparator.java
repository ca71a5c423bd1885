package de.galbevo.or.impl.generic;

import de.galbevo.common.util.AbstractComparator;
import de.galbevo.common.util.StringComparator;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.PrimaryKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of {@link PrimaryKeyComparator}
 * <br>See the class {@link PrimaryKeyComparator} for details.
 *
 */
public class GenericPrimaryKeyComparator implements PrimaryKeyComparator {

  /**
   * {@inheritDoc}
   */
  public boolean isSame(PrimaryKey key1, PrimaryKey key2) {
    // The same instance, or both null, counts as the same key. Exactly one null does not.
    if (key1 == key2) {
      return true;
    }
    if (key1 == null || key2 == null) {
      return false;
    }

    if (!key1.equals(key2)) {
      // the keys are not equal
      return false;
    }

    // Even after equals succeeds, the columns must also match by name.
    return isSame(key1.getColumns(), key2.getColumns());
  }

  /**
   * Compares the given {@link Column lists of columns}.
   *
   * @param columns1 the first list to compare.
   * @param columns2 the second list to compare.
   *
   * @return <code>true</code> if both list of columns are equal <code>false</code> otherwise.
   */
  protected boolean isSame(final List<Column> columns1, final List<Column> columns2) {
    // The lists are copied so the callers' lists keep their order. Both copies are then sorted by
    // name, so column order does not matter: [B, A] matches [A, B].
    if (columns1.size() != columns2.size()) {
      // the number of columns differs
      return false;
    }

    final MyColumnComparator comparator = new MyColumnComparator();

    final List<Column> cols1 = new ArrayList<Column>(columns1);
    final List<Column> cols2 = new ArrayList<Column>(columns2);

    Collections.sort(cols1, comparator);
    Collections.sort(cols2, comparator);

    for (int i = 0; i < cols1.size(); i++) {
      // only compare the names
      if (!cols1.get(i).getName().equals(cols2.get(i).getName())) {
        return false;
      }
    }

    return true;
  }

  /**
   * Special comparator for comparing columns just by their names.
   */
  public static class MyColumnComparator extends AbstractComparator<Column> {

    /**
     * a string comparator for comparing the names of the columns.
     */
    private static final StringComparator NAME_COMPARATOR = new StringComparator();

    /**
     * Only names are compared; type and other column properties play no part.
     */
    protected int doCompare(final Column column1, final Column column2) {
      return NAME_COMPARATOR.compare(column1.getName(), column2.getName());
    }
  }

}
