package de.galbevo.or.impl.query;

import de.galbevo.or.impl.OrUtil;
import de.galbevo.or.query.And;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the FROM part of a query: one starting table plus a list of join chains, with equal joins
 * merged so each path is joined only once.
 */
public class ComposedJoin {
  private final String _startingTable;
  private final List<AbstractJoin> _joins;

  public ComposedJoin(final String startingTable) {
    _startingTable = startingTable;
    _joins = new ArrayList<>(3);
  }

  public void addJoin(final AbstractJoin joinToAdd) {
    for (final AbstractJoin existingJoin : _joins) {
      if (mergeJoins(existingJoin, joinToAdd)) return;
    }
    // no similar join found -> adding new join to list
    fixAmbiguousAliasNames(joinToAdd);
    _joins.add(joinToAdd);
  }

  /**
   * Try to merge the {@code joinToAdd} as sub join into existingJoin.
   *
   * @param existingJoin the existing join
   * @param joinToAdd the join to add
   * @return true, if the two joins were merged; otherwise false
   */
  private boolean mergeJoins(final AbstractJoin existingJoin, final AbstractJoin joinToAdd) {
    if (!sameFrom(existingJoin, joinToAdd) || !sameTo(existingJoin, joinToAdd)) {
      return false;
    }

    // reuse the alias of the matching existing join
    joinToAdd.setRightTableAlias(existingJoin.getRightTableAlias());

    // check children of the two existing joins
    final AbstractJoin childOfExistingJoin = existingJoin.getChild();
    final AbstractJoin childOfJoinToAdd = joinToAdd.getChild();
    if (childOfExistingJoin == null) {
      // no child in existing join? -> append sub join to existing one
      if (childOfJoinToAdd != null) {
        fixAmbiguousAliasNames(childOfJoinToAdd);
        existingJoin.setChild(childOfJoinToAdd);
      }
      return true;
    }

    // if we already have a child, but also have something to merge
    if (childOfJoinToAdd != null) {
      // search for similar join for merge candidate, else add it
      if (!mergeJoins(childOfExistingJoin, childOfJoinToAdd)) {
        // A child that matches no existing child is added as a separate top-level chain, not as a
        // sibling under the existing join.
        addJoin(childOfJoinToAdd);
      }
    }
    return true;
  }

  // appends a "_<n>" suffix to every alias in the chain that collides with an already used one
  private void fixAmbiguousAliasNames(final AbstractJoin join) {
    AbstractJoin curJoin = join;
    do {
      String prefix = getAliasNameWithoutNumberSuffix(curJoin);

      // Counts clashes both with registered chains and with earlier links of the same new chain,
      // e.g. a prefix already used twice gets the suffix "_2".
      int countDup = getNumberOfDuplicates(prefix);
      countDup += getNumberOfDuplicates(prefix, join, curJoin);

      setAliasName(curJoin, countDup);
      curJoin = curJoin.getChild();
    } while (curJoin != null);
  }

  private int getNumberOfDuplicates(final String prefix) {
    int countDup = 0;
    // The starting table counts as one use, so a join back to it gets a suffix.
    if (_startingTable.equals(prefix)) {
      countDup++;
    }
    for (AbstractJoin parentJoin : _joins) {
      AbstractJoin curJoin = parentJoin;
      do {
        final String alias = getAliasNameWithoutNumberSuffix(curJoin);
        if (alias.equals(prefix)) {
          countDup++;
        }
        curJoin = curJoin.getChild();
      } while (curJoin != null);
    }
    return countDup;
  }

  private void setAliasName(final AbstractJoin join, final int countDup) {
    if (countDup > 0) {
      final String countStr = '_' + Integer.toString(countDup);
      final String alias = join.getRightTableAlias();
      // An empty alias becomes just the suffix, e.g. "_1".
      if (alias.isEmpty()) {
        join.setRightTableAlias(countStr);
      } else {
        join.setRightTableAlias(alias + countStr);
      }
    }
  }

  private int getNumberOfDuplicates(final String prefix, final AbstractJoin firstJoin, final AbstractJoin secondJoin) {
    int countDupLocal = 0;
    AbstractJoin curJoin = firstJoin;
    // Counts only the links before secondJoin; secondJoin must be reachable through the child
    // chain from firstJoin.
    while (!secondJoin.equals(curJoin)) {
      if (prefix.equals(getAliasNameWithoutNumberSuffix(curJoin))) {
        countDupLocal++;
      }
      curJoin = curJoin.getChild();
    }
    return countDupLocal;
  }

  /**
   * The result is table name plus alias up to its first '_', e.g. table "A" with alias "x_2" gives
   * "Ax", so numbered variants compare equal.
   */
  private String getAliasNameWithoutNumberSuffix(final AbstractJoin join) {
    // table name followed by the alias up to its first '_'
    String alias = join.getRightTableAlias();
    if (alias.isEmpty()) {
      return join.getRightTableName();
    }
    int pos = alias.indexOf('_');
    if (pos == -1) {
      return join.getRightTableName() + alias;
    }
    return join.getRightTableName() + alias.substring(0, pos);
  }

  private boolean sameTo(final AbstractJoin j1, final AbstractJoin j2) {
    if (!j1.getRightTableName().equals(j2.getRightTableName())) return false;
    final String aliasLeft = getAliasNameWithoutNumberSuffix(j1);
    final String aliasRight = getAliasNameWithoutNumberSuffix(j2);
    if (!aliasLeft.equals(aliasRight)) return false;

    final int numColumns = j1.getNumberOfColumns();
    if (numColumns != j2.getNumberOfColumns()) return false;

    for (int i = 0; i < numColumns; ++i) {
      if (!j1.getRightColumn(i).equals(j2.getRightColumn(i))) return false;
    }
    return true;
  }

  private boolean sameFrom(final AbstractJoin j1, final AbstractJoin j2) {
    if (!j1.getLeftTableName().equals(j2.getLeftTableName())) return false;
    final int numColumns = j1.getNumberOfColumns();
    if (numColumns != j2.getNumberOfColumns()) return false;

    for (int i = 0; i < numColumns; ++i) {
      if (!j1.getLeftColumn(i).equals(j2.getLeftColumn(i))) return false;
    }
    return true;
  }

  public void appendSqlToBuffer(final Schema schema, final String tableAliasPrefix, final And temporalConstraint, final StringBuilder res) {
    final Table mainTable = schema.getTable(_startingTable);
    // The starting table must exist in the schema; the joins are appended after it in insertion
    // order.
    if (mainTable == null) throw new IllegalStateException("unkown table name " + _startingTable);
    OrUtil.append(mainTable, tableAliasPrefix, res);
    for (final AbstractJoin curJoin : _joins) {
      curJoin.appendSqlToBuffer(schema, tableAliasPrefix, temporalConstraint, res);
    }
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder(512);

    for (final AbstractJoin curJoin : _joins) {
      curJoin.toString(sb);
      sb.append('\n');
    }
    return sb.toString();
  }
}
