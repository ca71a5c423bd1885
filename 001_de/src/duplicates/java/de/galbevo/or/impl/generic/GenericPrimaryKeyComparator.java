/*
 * Decides whether two primary keys match. Identical references match, a null on one side does not,
 * and the keys must be equal and hold the same column names in any order. The column check copies
 * both lists, sorts the copies by name with the nested comparator and compares the names pairwise.
 */
package de.galbevo.or.impl.generic;

import de.galbevo.common.util.AbstractComparator;
import de.galbevo.common.util.StringComparator;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.PrimaryKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Generic implementation of a {@link de.galbevo.or.schema.PrimaryKey} comparator.
 *
 */
public class GenericPrimaryKeyComparator implements PrimaryKeyComparator {

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isSame(final PrimaryKey key1, final PrimaryKey key2) {
    if (key1 == key2) {
      return true;
    }
    if ((key1 == null) || (key2 == null)) {
      return false;
    }
    if (!key1.equals(key2)) {
      return false;
    }

    return isSame(key1.getColumns(), key2.getColumns());
  }

  /**
   * Only the copies are sorted, so the callers' lists stay untouched; for example [ID, NAME] and
   * [NAME, ID] both sort to [ID, NAME] and match.
   */
  protected boolean isSame(final List<Column> columns1, final List<Column> columns2) {
    if (columns1.size() != columns2.size()) {
      return false;
    }
    final MyColumnComparator comparator = new MyColumnComparator();
    final List<Column> cols1 = new ArrayList<>(columns1);
    final List<Column> cols2 = new ArrayList<>(columns2);
    Collections.sort(cols1, comparator);
    Collections.sort(cols2, comparator);

    // Positions line up only because both copies were sorted the same way, and unequal sizes have
    // already returned false.
    for (int i = 0; i < cols1.size(); i++) {
      if (!cols1.get(i).getName().equals(cols2.get(i).getName())) {
        return false;
      }
    }
    return true;
  }

  public static class MyColumnComparator extends AbstractComparator<Column> {

    private static final StringComparator NAME_COMPARATOR = new StringComparator();

    @Override
    protected int doCompare(final Column column1, final Column column2) {
      return NAME_COMPARATOR.compare(column1.getName(), column2.getName());
    }
  }
}
