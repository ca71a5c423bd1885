/*
 * Collects join chains that start from one table and writes them as SQL: the starting table, then
 * each stored chain in the order it was added. Each new chain is compared head to head with the
 * stored chains. If the heads match on left table, left columns, right table, base alias and right
 * columns, it is merged: the new join takes the stored alias and its child is attached or merged.
 * Otherwise every link of the new chain gets a numeric alias suffix and the chain is appended.
 * Duplicate counts cover the starting table, every link of every stored chain and the earlier
 * links of the chain being added.
 */
package de.galbevo.or.impl.query;

import de.galbevo.or.impl.OrUtil;
import de.galbevo.or.query.And;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to handle multiple joins to compose valid SQL code.
 *
 */
public class ComposedJoin {
   /**
    * Looked up in the schema when SQL is built; it also counts once when numbering aliases.
    */
   private final String _startingTable;
   /**
    * Chain heads in the order their SQL is emitted; deeper links are reached through getChild.
    */
   private final List<AbstractJoin> _joins;

   /**
    * Constructor creates a composed join.
    *
    * @param startingTable Name of starting table.
    */
   public ComposedJoin(final String startingTable) {
      _startingTable = startingTable;
      _joins = new ArrayList<AbstractJoin>(3);
   }

   /**
    * Adds join to this <code>ComposedJoin</code>.
    *
    * @param joinToAdd Join to be added to this <code>ComposedJoin</code>.
    */
   public void addJoin(final AbstractJoin joinToAdd) {
      // The first stored chain whose head matches takes the new join; later chains are not
      // checked.
      for (AbstractJoin existingJoin : _joins) {
         if (mergeJoins(existingJoin, joinToAdd)) {
            return;
         }
      }

      // Renaming runs before the add, so the counts cover the stored chains plus earlier links of
      // this chain, never the link itself.
      fixAmbiguousAliasNames(joinToAdd);
      _joins.add(joinToAdd);
   }

   private boolean mergeJoins(final AbstractJoin existingJoin, final AbstractJoin joinToAdd) {
      if (sameFrom(existingJoin, joinToAdd) && sameTo(existingJoin, joinToAdd)) {
         // The new join adopts the stored alias, so both refer to the same table instance in the
         // emitted SQL.
         joinToAdd.setRightTableAlias(existingJoin.getRightTableAlias());

         AbstractJoin childOfExistingJoin = existingJoin.getChild();
         AbstractJoin childOfJoinToAdd = joinToAdd.getChild();

         // With no stored child, the new child is renamed and attached, so stored A->B plus new
         // A->B->C becomes A->B->C.
         if (childOfExistingJoin == null) {
            if (childOfJoinToAdd != null) {
               fixAmbiguousAliasNames(childOfJoinToAdd);
               existingJoin.setChild(childOfJoinToAdd);
            }
         } else {
            // If both children exist and cannot merge, the new child goes through addJoin as a
            // separate head, which tries every stored head again.
            if (childOfJoinToAdd != null && !mergeJoins(childOfExistingJoin, childOfJoinToAdd)) {
               addJoin(childOfJoinToAdd);
            }
         }

         // A matching head counts as merged even when the new join has no child.
         return true;
      }
      return false;
   }

   private void fixAmbiguousAliasNames(final AbstractJoin join) {
      AbstractJoin currentJoin = join;

      // Each link is numbered in turn; the counts use stored names before this link is renamed.
      do {
         String aliasName = getAliasNameWithoutNumberSuffix(currentJoin);
         int numberOfDuplicates = getNumberOfDuplicates(aliasName);
         // Adds earlier links of the same chain, which are not in _joins yet; for the head this
         // adds zero.
         numberOfDuplicates += getNumberOfDuplicates(aliasName, join, currentJoin);
         setAliasName(currentJoin, numberOfDuplicates);

         currentJoin = currentJoin.getChild();
      }
      while (currentJoin != null);
   }

   private int getNumberOfDuplicates(final String aliasName) {
      int count = 0;

      if (_startingTable.equals(aliasName)) {
         ++count;
      }

      // Every link of every stored chain is counted, not only the heads.
      for (AbstractJoin join : _joins) {
         do {
            String existingName = getAliasNameWithoutNumberSuffix(join);

            if (existingName.equals(aliasName)) {
               ++count;
            }
            join = join.getChild();
         }
         while (join != null);
      }

      return count;
   }

   private void setAliasName(final AbstractJoin join, final int numberOfDuplicates) {
      // A count of zero leaves the alias unchanged. For example, a join to B with alias "" and one
      // stored B gets "_1", and a third B gets "_2".
      if (numberOfDuplicates > 0) {
         final String aliasSuffix = '_' + Integer.toString(numberOfDuplicates);
         final String aliasName = join.getRightTableAlias();

         // An empty alias takes the bare suffix because the table name already supplies the base
         // name.
         if (aliasName.isEmpty()) {
            join.setRightTableAlias(aliasSuffix);
         } else {
            join.setRightTableAlias(aliasName + aliasSuffix);
         }
      }
   }

   private int getNumberOfDuplicates(final String aliasName, AbstractJoin join, final AbstractJoin childJoin) {
      int count = 0;

      // The childJoin argument must be reachable from join through getChild; counting stops just
      // before it.
      while (!childJoin.equals(join)) {
         if (aliasName.equals(getAliasNameWithoutNumberSuffix(join))) {
            ++count;
         }
         join = join.getChild();
      }

      return count;
   }

   /**
    * The base name is the right table name plus the alias text before the first '_', so numbered
    * copies map back to one base: B with "_2" gives "B", and B with "x_1" gives "Bx".
    */
   private String getAliasNameWithoutNumberSuffix(final AbstractJoin join) {
      final String aliasName = join.getRightTableAlias();
      if (aliasName.isEmpty()) {
         return join.getRightTableName();
      }
      final int numberSuffixIndex = aliasName.indexOf('_');
      if (numberSuffixIndex == -1) {
         return join.getRightTableName() + aliasName;
      }
      return join.getRightTableName() + aliasName.substring(0, numberSuffixIndex);
   }

   /**
    * Column order matters: right columns are compared position by position and the counts must be
    * equal.
    */
   private boolean sameTo(final AbstractJoin a, final AbstractJoin b) {
      if (a.getRightTableName().equals(b.getRightTableName())) {
         final String alias_A = getAliasNameWithoutNumberSuffix(a);
         final String alias_B = getAliasNameWithoutNumberSuffix(b);

         if (alias_A.equals(alias_B)) {
            final int numberOfColumns = a.getNumberOfColumns();

            if (numberOfColumns == b.getNumberOfColumns()) {
               for (int i = 0; i < numberOfColumns; ++i) {
                  if (!a.getRightColumn(i).equals(b.getRightColumn(i))) {
                     return false;
                  }
               }
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Only the left table name and left columns are compared; left aliases are not.
    */
   private boolean sameFrom(final AbstractJoin a, final AbstractJoin b) {
      if (a.getLeftTableName().equals(b.getLeftTableName())) {
         final int numberOfColumns = a.getNumberOfColumns();

         if (numberOfColumns == b.getNumberOfColumns()) {
            for (int i = 0; i < numberOfColumns; ++i) {
               if (!a.getLeftColumn(i).equals(b.getLeftColumn(i))) {
                  return false;
               }
            }
            return true;
         }
      }

      return false;
   }

   /**
    * Creates a SQL statement representing this <code>ComposedJoin</code>.
    */
   public void appendSqlToBuffer(final Schema schema, final String subSelectPrefix, final And temporalConstraint, final StringBuilder buffer) {
      // append the name of the left side table
      Table leftTable = schema.getTable(_startingTable);
      // An unknown starting table throws before anything is appended to the buffer.
      if (leftTable == null) {
         throw new IllegalStateException("unkown table name " + _startingTable);
      }
      OrUtil.append(leftTable, subSelectPrefix, buffer);

      // append joins
      for (AbstractJoin join : _joins) {
         // Each chain writes its own children, so merged links appear inside their chain.
         join.appendSqlToBuffer(schema, subSelectPrefix, temporalConstraint, buffer);
      }
   }

   /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      // Writes one line per stored chain.
      StringBuilder builder = new StringBuilder(512);
      for (AbstractJoin join : _joins) {
         join.toString(builder);
         builder.append('\n');
      }
      return builder.toString();
   }
}
