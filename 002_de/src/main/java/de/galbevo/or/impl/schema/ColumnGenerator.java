package de.galbevo.or.impl.schema;

import de.galbevo.or.SchemaException;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.Table;

/**
 * Visitor generating the columns for a table from the attributes.
 */
class ColumnGenerator implements AttributeVisitor {
   /** The table to generate the columns into. */
   private final Table _table;

   /**
    * Constructs a visitor creating the columns for a table from the attributes.
    *
    * @param table The table to work on.
    */
   ColumnGenerator(final Table table) {
      _table = table;
   }

   @Override
   @SuppressWarnings("unchecked")
   public void visit(final SimpleAttributeImpl attribute) throws SchemaException {
      // Attributes that already have a column are skipped, so visiting the same attributes twice
      // adds no duplicate columns.
      if (attribute.getColumn() == null) {
         final Column column = attribute.createColumn();
         // The column name is made unique within the table before adding, so generated columns
         // cannot clash with existing ones.
         column.setName(SchemaUtil.unifyColumnName(column.getName(), _table));
         _table.add(column);
      }
   }

   /**
    * Composed attributes contribute no columns to this table.
    */
   @Override
   public void visit(final EntityAttribute attribute) {
      /* no columns generated */
   }

   @Override
   public void visit(final ListAttribute attribute) {
      /* no columns generated */
   }

   @Override
   public void visit(final AggregateAttribute attribute) {
      /* no columns generated */
   }

}
