/*
 * Builds the identifiers for generated schema objects. Relation table, primary key and foreign key
 * names come from fixed prefixes. Foreign key column names are made unique within a table.
 * Java-style names are made from underscore names, and attribute names from relation types. All
 * methods are static and the class has no instances.
 */
package de.galbevo.or.impl.schema;

import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.Table;

import java.util.Locale;

public class IdentifierUtil
{
   private static final String PK_PREFIX = "pk_";
   private static final String FK_PREFIX = "fk_";
   private static final String RT_PREFIX = "rt_";


   public static String createRelationTableName(final String baseName1, final String baseName2, final String attributeName)
   {
      // ('a', 'b', 'x') gives 'rt_a_b_x'; with a null or empty second name, 'rt_a_x'.
      if (baseName2 == null || baseName2.length() == 0)
      {
         return RT_PREFIX + baseName1 + "_" + attributeName;
      }
      else
      {
         return (RT_PREFIX + baseName1) + "_" + baseName2 + "_" + attributeName;
      }
   }


   public static String createPrimaryKeyName(final String baseName)
   {
      return PK_PREFIX + baseName;
   }

   public static String createForeignKeyName(final String baseName1, final String baseName2)
   {
      // ('rt_a_b_x', 'a') gives 'fk_rt_a_b_x_a'; without a second name, only the prefix is added.
      if (baseName2 == null || baseName2.length() == 0)
      {
         return FK_PREFIX + baseName1;
      }
      else
      {
         return (FK_PREFIX + baseName1) + "_" + baseName2;
      }
   }


   public static String createFKColumnName(final Table table,
                                           final String baseName1,
                                           final String baseName2)
   {
      String bareColumnName;
      // The table name is cut to its first four characters, so table 'customer' and column 'id'
      // give 'cust_id'. If that is taken, a counter from 0 is appended: 'cust_id0', then
      // 'cust_id1'. baseName1 must be non-null.
      if (baseName1.length() > 4)
      {
         bareColumnName = baseName1.substring(0, 4) + "_" + baseName2;
      }
      else
      {
         bareColumnName = baseName1 + "_" + baseName2;
      }
      if (!table.contains(bareColumnName)) return bareColumnName;
      int count = 0;
      while (table.contains(bareColumnName + count))
         count++;
      return bareColumnName + count;
   }


   public static String createJavaName(final String baseName)
   {
      // Unterstriche werden entfernt, der jeweils folgende Buchstabe wird groß geschrieben
      final StringBuffer result = new StringBuffer(baseName.toLowerCase(Locale.ENGLISH));
      for (int i = 0; i < result.length(); i++)
      {
         if (result.charAt(i) == '_')
         {
            // After the underscore is deleted, the next character sits at i; it is uppercased and
            // i is stepped back so the loop re-examines that spot, which also handles doubled
            // underscores. 'ORDER_ITEM' becomes 'orderItem', then 'OrderItem' below; a trailing
            // underscore is just removed.
            result.deleteCharAt(i);
            if (i < result.length())
            {
               result.setCharAt(i, Character.toUpperCase(result.charAt(i)));
               i--;
            }
         }
      }
      // der erste Buchstabe wird immer Groß geschrieben
      if (result.length() > 0)
      {
         result.setCharAt(0, Character.toUpperCase(result.charAt(0)));
      }
      return result.toString();
   }

   public static String createAttributeName(final String baseName, ComposedAttribute.Relation type)
   {
      // Only the first character is lowercased, and any relation other than ONE2ONE, null
      // included, adds 'List': 'Item' with ONE2MANY gives 'itemList'.
      String name = toLowerCase(baseName, 0);
      if (type != ComposedAttribute.Relation.ONE2ONE)
      {
         name += "List";
      }
      return name;
   }


   private static String toLowerCase(final String name, final int index)
   {
      // A null or empty name, or an out-of-range index, returns the name unchanged; the index is
      // only range-checked, and the first character is the one lowercased.
      if (name == null || index <= -1 || index >= name.length()) return name;
      return name.substring(0, 1).toLowerCase(Locale.ENGLISH) + name.substring(1, name.length());
   }


   private IdentifierUtil()
   {
      // no instances
   }
}
