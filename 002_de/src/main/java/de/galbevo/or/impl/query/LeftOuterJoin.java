package de.galbevo.or.impl.query;

/**
 * Class <code>LeftOuterJoin</code> represents an outer join in SQL that links two tables.
 * <p/>
 * This represents the SQL statement <i>LEFT JOIN</i>. The counterpart is {@link RightOuterJoin}.
 *
 */
public class LeftOuterJoin extends AbstractJoin {
   /**
    * This is the SQL keyword emitted before the right table.
    */
   private static final String TYPE = "LEFT JOIN";

   /**
    * Constructor creates a left outer join without linking columns.
    *
    * @param leftTableName  A table name at the left side of the JOIN clause. This table is called left table and is
    *                       the 'many' side of a one-to-many relationship.
    * @param rightTableName A table name at the right side of the JOIN clause. This table is called right table and is
    *                       the 'master' side of a one-toone relationship.
    * @see #addColumn
    */
   public LeftOuterJoin(final String leftTableName, final String rightTableName) {
      super(leftTableName, rightTableName);
   }

   /* (non-Javadoc)
    * @see de.galbevo.or.impl.query.AbstractJoin#createMixJoin(java.lang.String, java.lang.String)
    */
   @Override
   protected AbstractJoin createMixJoin(final String leftTableName, final String rightTableName) {
      return new RightOuterJoin(leftTableName, rightTableName);
   }

   /**
    * Returns this instance's type to be used as join clause in SQL.
    *
    * @return This instance's implemented join type.
    */
   @Override
   protected String getJoinType() {
      return TYPE;
   }
}
