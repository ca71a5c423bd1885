package de.galbevo.or.impl.query;

/**
 * Class <code>RightOuterJoin</code> represents an outer join in SQL that links two tables.
 * <p/>
 * This represents the SQL statement <i>RIGHT JOIN</i>.
 *
 */
public class RightOuterJoin extends AbstractJoin {
   private static final String TYPE = "RIGHT JOIN";

   /**
    * Constructor creates a right outer join without linking columns.
    *
    * @param leftTableName  A table name at the left side of the JOIN clause. This table is called left table and is
    *                       the 'master' side of a one-to-one relationship.
    * @param rightTableName A table name at the right side of the JOIN clause. This table is called right table and is
    *                       the 'many' side of a one-to-many relationship.
    * @see #addColumn
    */
   public RightOuterJoin(final String leftTableName, final String rightTableName) {
      super(leftTableName, rightTableName);
   }

   /* (non-Javadoc)
    * @see de.galbevo.or.impl.query.AbstractJoin#createMixJoin(java.lang.String, java.lang.String)
    */
   @Override
   protected AbstractJoin createMixJoin(final String leftTableName, final String rightTableName) {
      // The kept side is preserved when left and right are exchanged.
      return new LeftOuterJoin(leftTableName, rightTableName);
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
