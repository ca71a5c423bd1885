package de.galbevo.or.impl.query;

/**
 * Class <code>InnerJoin</code> represents an join in SQL that links two non-empty tables.
 *
 */
public class InnerJoin extends AbstractJoin {
   /**
    * Inner joins are deliberately rendered as LEFT JOIN, so rows without a match are still kept.
    */
   private static final String TYPE = "LEFT JOIN";

   /**
    * Constructor creates an inner join without linking columns.
    *
    * @param leftTableName  A table name at the left side of the JOIN clause.
    * @param rightTableName A table name at the right side of the JOIN clause.
    * @see #addColumn
    */
   public InnerJoin(final String leftTableName, final String rightTableName) {
      super(leftTableName, rightTableName);
   }

   /* (non-Javadoc)
    * @see de.galbevo.or.impl.query.AbstractJoin#createMixJoin(java.lang.String, java.lang.String)
    */
   @Override
   protected AbstractJoin createMixJoin(final String leftTableName, final String rightTableName) {
      // An inner join stays an inner join when its sides are swapped.
      return new InnerJoin(leftTableName, rightTableName);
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
