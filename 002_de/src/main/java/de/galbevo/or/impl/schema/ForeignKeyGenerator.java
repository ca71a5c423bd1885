/*
 * Visits the attributes of one entity type and creates the database structures behind its
 * relations in the schema. A single reference gets foreign key columns in this type's table
 * pointing at the target's primary key. A list gets them in the target's table pointing back here.
 * An aggregate gets a separate relation table with a foreign key to each side. Only main
 * attributes generate anything, and the result is also stored on the opposed attribute; simple
 * attributes are ignored.
 */
package de.galbevo.or.impl.schema;

import de.galbevo.or.SchemaException;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.ForeignKey;
import de.galbevo.or.schema.PrimaryKey;
import de.galbevo.or.schema.Table;

import java.util.List;

class ForeignKeyGenerator
   implements AttributeVisitor
{
   private final SchemaImpl _schema;
   /**
    * Owner of the visited attributes; its table is the child side for references and the parent
    * side for lists.
    */
   private final EntityType _entityType;

   /* package */ ForeignKeyGenerator(final SchemaImpl schema, final EntityType entityType)
   {
      _schema = schema;
      _entityType = entityType;
   }

   @Override
   public void visit(final SimpleAttributeImpl attribute)
      throws SchemaException
   {
      // ignore
   }

   @Override
   @SuppressWarnings({"unchecked"})
   public void visit(final EntityAttribute attribute)
      throws SchemaException
   {
      // The parent is the target's table and the child is this type's table, so the new columns
      // land in this table and reference the target; the key is marked one-to-one.
      if (!attribute.isMainAttribute()) return;
      if (attribute.getForeignKey() == null)
      {
         EntityType childType = attribute.getTargetType();
         Table childEntityTable = childType.getTable();
         ForeignKey foreignKey = createForeignKey(childEntityTable, _entityType.getTable());
         foreignKey.setOneToOne(true);
         attribute.setForeignKey(foreignKey);
         setOpposedAttributeForeignKey(attribute, foreignKey);
      }
   }

   @Override
   @SuppressWarnings({"unchecked"})
   public void visit(final ListAttribute attribute)
      throws SchemaException
   {
      if (attribute.getForeignKey() == null)
      {
         if (!attribute.isMainAttribute()) return;

         EntityType childType = attribute.getTargetType();
         Table childEntityTable = childType.getTable();
         // This is the reverse of visit(EntityAttribute): this type's table is the parent, so the
         // columns go into the target's table, and the key is marked not one-to-one.
         ForeignKey foreignKey = createForeignKey(_entityType.getTable(), childEntityTable);
         foreignKey.setOneToOne(false);
         attribute.setForeignKey(foreignKey);
         setOpposedAttributeForeignKey(attribute, foreignKey);
      }
   }

   @Override
   public void visit(final AggregateAttribute attribute)
      throws SchemaException
   {
      // A relation table already set is kept; otherwise the main side looks it up or builds it,
      // then hands the same table to its partner.
      if (attribute.getRelationTable() == null)
      {
         if (!attribute.isMainAttribute()) return;

         final Table targetTable = attribute.getTargetType().getTable();
         final Table table = _entityType.getTable();
         final Table relationTable = getRelationTable(targetTable, table, attribute);
         attribute.setRelationTable(relationTable);
         final AggregateAttribute opposedAttribute =
            (AggregateAttribute) attribute.getOpposedAttribute();
         if (opposedAttribute != null)
         {
            opposedAttribute.setRelationTable(relationTable);
         }
      }
   }

   @SuppressWarnings({"unchecked"})
   private void setOpposedAttributeForeignKey(final FKAttribute attribute, final ForeignKey foreignKey)
      throws SchemaException
   {
      final FKAttribute opposedAttribute = attribute.getOpposedAttribute();
      if (opposedAttribute != null)
      {
         opposedAttribute.setForeignKey(foreignKey);
      }
   }

   /**
    * @noinspection ObjectEquality
    */
   private ForeignKey createForeignKey(final Table parentTable,
                                       final Table childTable)
      throws SchemaException
   {
      // Returns null when the parent table has no primary key, adding no columns. Otherwise the
      // key is named fk_<child>_<parent>, and each parent key column gets a new child column
      // copying its size and type code.
      final PrimaryKey primaryKey = parentTable.getPrimaryKey();
      if (primaryKey != null)
      {
         final ForeignKeyImpl foreignKey = new ForeignKeyImpl(IdentifierUtil.createForeignKeyName(childTable.getName(),
                                                                                                  parentTable.getName()));
         foreignKey.setParentTable(parentTable);
         final List<Column> columns = primaryKey.getColumns();
         for (Column c : columns)
         {
            final String name = c.getName();
            // In a temporal schema only the parent key column whose name matches getFSID(),
            // ignoring case, is carried over: with key columns X and Y and getFSID() returning
            // 'y', only Y gets a foreign key column.
            if (_schema.isTemporal())
            {
               if (!_schema.isTemporal() || !_schema.getFSID().equalsIgnoreCase(name)) continue; // Bei temporalen Daten nur Fremdschlüssel auf die FSID anlegen
            }
            final Column fkColumn =
               new ColumnImpl(IdentifierUtil.createFKColumnName(childTable,
                                                                parentTable.getName(),
                                                                name),
                              c.getSize(),
                              c.getTypeCode(),
                              false);
            // The column is added to the child table before the next name is made, so
            // createFKColumnName sees it and avoids reusing the name.
            childTable.add(fkColumn);
            foreignKey.add(c, fkColumn);
         }
         // The key may be renamed here if the child table already has a key of that name.
         addForeignKey(childTable, foreignKey);
         return foreignKey;
      }
      else
      {
         return null;
      }
   }


   private Table getRelationTable(final Table tableA,
                                  final Table tableB,
                                  final AggregateAttribute attribute)
      throws SchemaException
   {
      String nameA = tableA.getName();
      String nameB = tableB.getName();
      String attributeName = attribute.getName();
      String relationTableName;
      // Ordering the two table names makes the name independent of which side holds the attribute:
      // tables 'b' and 'a' with attribute 'x' give 'rt_a_b_x' either way.
      if (nameA.compareTo(nameB) <= 0)
      {
         relationTableName = IdentifierUtil.createRelationTableName(nameA,
                                                                    nameB,
                                                                    attributeName);
      }
      else
      {
         relationTableName = IdentifierUtil.createRelationTableName(nameB,
                                                                    nameA,
                                                                    attributeName);
      }

      // An existing table of that name is reused, so a second relation between the same tables
      // with the same attribute name shares it.
      Table relationTable = _schema.getTable(relationTableName);
      if (relationTable == null)
      {
         relationTable = new TableImpl(relationTableName);
         String fkNameA = IdentifierUtil.createForeignKeyName(relationTable.getName(), tableA.getName());
         String fkNameB = IdentifierUtil.createForeignKeyName(relationTable.getName(), tableB.getName());
         // Each side's key records which attribute reaches it: tableA's key gets the attribute's
         // own name, tableB's key the opposed name.
         createForeignKeyForRelationTable(relationTable,
                                          tableA,
                                          fkNameA,
                                          attribute.getName(),
                                          attribute.getOpposedAttributeName());
         createForeignKeyForRelationTable(relationTable,
                                          tableB,
                                          fkNameB,
                                          attribute.getOpposedAttributeName(),
                                          attribute.getName());
         // Columns and keys are complete before temporal columns are added and the primary key
         // updated; registering with the schema comes last.
         _schema.createTemporalColumns(relationTable);
         relationTable.updatePrimaryKey(null, null);
         _schema.add(relationTable);
      }
      return relationTable;
   }


   private void createForeignKeyForRelationTable(final Table relationTable,
                                                 final Table table,
                                                 final String fkName,
                                                 final String attributeName,
                                                 final String opposedAttributName)
   {
      ForeignKeyImpl fk = new ForeignKeyImpl(fkName);

      // Without a name on this side, the key is labelled with '<-' and the opposed name, e.g.
      // '<-owner'.
      if (attributeName != null)
      {
         fk.setAttributeName(attributeName);
      }
      else
      {
         fk.setAttributeName("<-" + opposedAttributName);
      }

      fk.setParentTable(table);
      // Temporal key columns are skipped; every other key column is copied into the relation table
      // under a createFKColumnName name. For a relation from a table 'item' to itself, the second
      // side's 'id' becomes 'item_id0' because 'item_id' is already taken.
      for (Column column : table.getPrimaryKey().getColumns())
      {
         if (!_schema.isTemporalColumn(column))
         {
            String columnName = column.getName();
            String fkColumnName = IdentifierUtil.createFKColumnName(relationTable, table.getName(), columnName);
            Column childColumn = new ColumnImpl(fkColumnName, column);
            relationTable.add(childColumn);
            fk.add(column, childColumn);
         }
      }
      ForeignKeyGenerator.this.addForeignKey(relationTable, fk);
   }


   private void addForeignKey(final Table table, final ForeignKeyImpl foreignKey)
      throws SchemaException
   {
      String name = foreignKey.getName();
      // When the name is taken, the text after SchemaUtil.getBaseName is parsed as the starting
      // number and must be digits or parseInt throws. Numbers then count up until a free name is
      // found. If the base name is the whole name, the first candidate is the base name plus '0'.
      if (table.getForeignKey(name) != null)
      {
         final String baseName = SchemaUtil.getBaseName(name);
         int counter = 0;
         if (baseName.length() != name.length())
         {
            counter = Integer.parseInt(name.substring(baseName.length(), name.length()));
         }
         do
         {
            name = baseName + counter;
            counter++;
         }
         while (table.getForeignKey(name) != null);
         foreignKey.setName(name);
      }
      table.add(foreignKey);
   }
}
