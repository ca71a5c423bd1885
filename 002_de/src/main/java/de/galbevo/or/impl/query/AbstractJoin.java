package de.galbevo.or.impl.query;

import de.galbevo.or.QueryException;
import de.galbevo.or.impl.OrUtil;
import de.galbevo.or.query.And;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used as the base class of all join classes.
 *
 */
public abstract class AbstractJoin {
   private final String _leftTableName;
   private final String _rightTableName;
   private final List<Column> _leftColumns;
   private final List<Column> _rightColumns;
   private AbstractJoin _child;
   private String _aliasOfRightTable;

   /**
    * Constructor creates an abstract join without linking columns.
    *
    * @param leftTableName  A table name at the left side of the JOIN clause.
    * @param rightTableName A table name at the right side of the JOIN clause.
    * @see #addColumn
    */
   protected AbstractJoin(final String leftTableName, final String rightTableName) {
      _leftTableName = leftTableName;
      _rightTableName = rightTableName;
      _leftColumns = new ArrayList<Column>(1);
      _rightColumns = new ArrayList<Column>(1);
      // An empty alias means "no alias". It is never null, because setRightTableAlias rejects
      // null.
      _aliasOfRightTable = "";
   }

   /**
    * Sets a <code>AbstractJoin</code> instance to be a child of this instance.
    *
    * @param value A child of this instance.
    * @throws IllegalStateException If a child is already set.
    */
   public void setChild(final AbstractJoin value) {
      // A child can be set only once, so an existing chain is never replaced silently.
      if (_child != null) {
         throw new IllegalStateException("child join already set");
      }
      _child = value;
   }

   /**
    * Returns a child set by #setChild.
    *
    * @return A child set by #setChild or <code>null</code> if no child is set.
    * @see #setChild
    */
   public AbstractJoin getChild() {
      return _child;
   }

   /**
    * Returns the same join as this join but with left and right sides exchanged.
    *
    * @return Same join as this join but with left and right sides exchanged.
    */
   public AbstractJoin mix() {
      AbstractJoin join;

      // With a child, the reversal happens recursively so that the innermost join becomes the head
      // and this join is appended as its child. For example, A->B->C turns into C->B->A.
      if (_child != null) {
         join = _child.mix();
         // This join is appended at the tail of the mixed chain.
         AbstractJoin tail = join;
         while (tail._child != null) {
            tail = tail._child;
         }
         tail._child = createMixJoin(getRightTableName(), getLeftTableName());

         int size = getNumberOfColumns();
         for (int i = 0; i < size; i++) {
            tail._child.addColumn(getRightColumn(i), getLeftColumn(i));
         }
      } else {
         join = createMixJoin(getRightTableName(), getLeftTableName());
         // The alias is copied only in the leaf case. Joins reversed along a chain lose their
         // alias.
         join.setRightTableAlias(getRightTableAlias());

         int size = getNumberOfColumns();
         for (int i = 0; i < size; i++) {
            join.addColumn(getRightColumn(i), getLeftColumn(i));
         }
      }

      return join;
   }

   /**
    * Returns the name of the left table.
    *
    * @return Name of the left table.
    */
   public String getLeftTableName() {
      return _leftTableName;
   }

   /**
    * Returns the name of the right table.
    *
    * @return Name of the right table.
    */
   public String getRightTableName() {
      return _rightTableName;
   }

   /**
    * Adds a column to be used for linking two tables.
    *
    * @param leftColumn  Column of the left table to be used for linking.
    * @param rightColumn Column of the right table to be used for linking.
    */
   public void addColumn(final Column leftColumn, final Column rightColumn) {
      _leftColumns.add(leftColumn);
      _rightColumns.add(rightColumn);
   }

   /**
    * Adds columns to be used for linking two tables.
    *
    * @param leftColumns  Columns of the left table to be used for linking.
    * @param rightColumns Columns of the right table to be used for linking.
    */
   public void addColumns(final List<Column> leftColumns, final List<Column> rightColumns) {
      // Both lists must be the same length, or the index pairing breaks.
      _leftColumns.addAll(leftColumns);
      _rightColumns.addAll(rightColumns);
   }

   /**
    * Returns the number of columns used for linking the two tables.
    *
    * @return Number of columns used for linking the two tables.
    */
   public int getNumberOfColumns() {
      return _leftColumns.size();
   }

   /**
    * Returns the specified column of the left table.
    *
    * @param index Specifies the column.
    * @return Specified column of the left table.
    * @throws IndexOutOfBoundsException if the <code>index</code> is out of range
    *                                   (<tt>index &lt; 0 || index &gt;= getNumberOfColumns()</tt>)
    */
   public Column getLeftColumn(final int index) {
      return _leftColumns.get(index);
   }

   /**
    * Returns the specified column of the right table.
    *
    * @param index Specifies the column.
    * @return Specified column of the right table.
    * @throws IndexOutOfBoundsException if the <code>index</code> is out of range
    *                                   (<tt>index &lt; 0 || index &gt;= getNumberOfColumns()</tt>)
    */
   public Column getRightColumn(final int index) {
      return _rightColumns.get(index);
   }

   /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder(256);
      toString(builder);
      return builder.toString();
   }

   final void toString(final StringBuilder builder) {
      builder.append(getClass().getName());
      builder.append('@');
      builder.append(hashCode());
      builder.append('{');

      AbstractJoin child;
      // This walks to the end of the chain and prints every left table, then the last right table.
      for (child = this; child._child != null; child = child._child) {
         builder.append(child._leftTableName);
         builder.append(" <-> ");
      }
      builder.append(child._leftTableName);
      builder.append(" <-> ");
      // The alias printed is this head join's alias, even though the table name shown is the chain
      // tail's.
      if (_aliasOfRightTable != null && (_aliasOfRightTable.length() > 0)) {
         builder.append(_aliasOfRightTable).append('.');
      }
      builder.append(child._rightTableName);

      builder.append('}');
   }

   /**
    * Appends the SQL representation of the current join to the StringBuilder using specified schema object.
    *
    * @param schema A database schema.
    * @param temporalConstraint A temporal constraint to be applied or <code>null</code>.
    * @param buffer A <code>StringBuilder</code> to which the SQL representation is appended.
    */
   void appendSqlToBuffer(final Schema schema, final String prefix, final And temporalConstraint,
                          final StringBuilder buffer) {
      // A null prefix becomes an empty string, and the top-level join starts with no suffix.
      appendSqlToBuffer(schema, prefix != null ? prefix : "", "", temporalConstraint, buffer);
   }


   void appendSqlToBuffer(final Schema schema, final String prefix, final String suffix,
                          final And temporalConstraint, final StringBuilder buffer) {

      buffer.append(getJoinType());
      buffer.append(' ');

      Table leftTable = schema.getTable(getLeftTableName());
      if (leftTable == null) {
         throw new QueryException("unkown table '" + getLeftTableName() + '\'');
      }
      String leftTableAlias = leftTable.getAlias();
      assert leftTableAlias != null;

      Table rightTable = schema.getTable(getRightTableName());
      if (rightTable == null) {
         throw new QueryException("unkown table '" + getRightTableName() + '\'');
      }
      String rightTableAlias = rightTable.getAlias();
      assert rightTableAlias != null;

      // The right table's alias suffix replaces the inherited suffix, so repeated joins of the
      // same table get distinct SQL aliases.
      String rightSuffix = getRightTableAlias();
      if (rightSuffix.isEmpty()) {
         rightSuffix = suffix;
      }

      // The output looks like "<type> <table><suffix> ON l.c=r.c AND ...". Each condition ends
      // with a space, so the next token is separated from it.
      buffer.append(rightTable.getExtName(prefix));
      buffer.append(rightSuffix);
      buffer.append(" ON ");

      int count = getNumberOfColumns();
      // With zero columns, the ON clause is left empty and the SQL is invalid.
      for (int i = 0; i < count; i++) {
         if (i > 0) {
            buffer.append("AND ");
         }
         buffer.append(prefix);
         buffer.append(leftTableAlias);
         buffer.append(suffix);
         buffer.append('.');
         buffer.append(getLeftColumn(i).getName());
         buffer.append('=');
         buffer.append(prefix);
         buffer.append(rightTableAlias);
         buffer.append(rightSuffix);
         buffer.append('.');
         buffer.append(getRightColumn(i).getName());
         buffer.append(' ');
      }

      if (temporalConstraint != null) {
         OrUtil.applyTemporalConstraint(temporalConstraint, rightTable, buffer, prefix, rightSuffix);
      }

      if (_child != null) {
         // The child is rendered with this join's right suffix, because its left table is this
         // join's right table.
         _child.appendSqlToBuffer(schema, prefix, rightSuffix, temporalConstraint, buffer);
      }
   }

   /**
    * Returns the type of this join, i.e. <i>LEFT JOIN</i> for <code>InnerJoin</code>,
    * <i>LEFT JOIN</i> for <code>LeftOuterJoin</code> and <i>RIGHT JOIN</i> for <code>RightOuterJoin</code>.
    *
    * @return Type of this join, e.g. <i>LEFT JOIN</i>
    */
   protected abstract String getJoinType();


   protected abstract AbstractJoin createMixJoin(final String leftTableName, final String rightTableName);

   /**
    * Sets the alias of the table returned by {@link #getRightTableName()}
    *
    *@param aliasOfTable The alias of the right table
    *@throws {@link java.lang.NullPointerException}
    */
   public void setRightTableAlias(final String aliasOfTable) {
      if (aliasOfTable == null) {
         throw new NullPointerException();
      }
      _aliasOfRightTable = aliasOfTable;
   }

   /**
    * Returns the alias of the table returned by {@link #getRightTableName()}
    *
    *@return The alias of the right table
    */
   public String getRightTableAlias() {
      return _aliasOfRightTable;
   }
}
