package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.ValueIndexer;

/**
 * (Optional) Allows to store a custom index representation for objects in the cms database.
 * </p>
 * <p>By default, a toString method is called on the data objects to retrieve the index content of the object.
 * Elements are then stored in lucene in a sub-is-a hierarchy. A match on the node below is only returned
 * when the {@link Node} property is <code>true</code>.
 * This aspect allows to configure the content which is stored for the database index or to store
 * several aspects of the data object in sub-categories.
 *
 * </p>
 * <p>
 *   The following aspects belong to the object:
 *   <ul>
 *     <li>The data object</li>
 *     <li>an optional depth</li>
 *     <li>the index for the object with categories (may be null)</li>
 *   </ul>
 *   according to the state of the optional depth, 0 or 1, ValueIndexing separates the index for the main object or the
 *   index for its aspects distinctly. For its data object a separate type (value = data) will be created and stored in the
 *   database, for the aspects of one data object several types will be created. The type of an aspect is determined by the
 *   name of its category (getName() of the category = type). If no category is given and the depth is 1, the value = data
 *   of the aspect will be stored in the specified type - for the type see the example below.
 * </p>
 * <p>
 *   Due to this: The category is only taken into account, when the depth is &gt; 0.
 * </p>
 *
 * <p>
 *   Example: Given a class A should be indexed as the object of lucene search, A contains the fields (a,b,c,d,e) and all of
 *   them should be searchable (found by the lucene search), the following information should be saved into the lucene db:
 * <pre>
 *   out.write(1, a);
 *   out.write(1, b with d);
 *   out.write(2, b with e);
 * </pre>
 *
 *   Rules for including the categories into the lucene index (field's name = type):
 *   <ul>
 *   <li>Unknown elements won't be stored in the lucene.</li>
 *   <li>Unknown category and depth &gt; 0: Only simple data elements will be saved and searchable with category =
 *   their class name.</li>
 *   <li>Unknown category and depth &gt; 1: Sub elements will not be searchable.</li>
 *   <li>Category known: Only the data is saved with value = data and type = category name (only possible with depth &gt; 0),
 *   all other information given with a good categorization will not be stored into the lucene.</li>
 *   <li>Mixed index parts with data and all its parts are possible (see rule 4 and 5)</li>
 *   </ul>
 * </p>
 *
 */
public interface ValueIndexing {
  /**
   * The aspect type of this aspect.
   */
  SessionAspectType<ValueIndexing> TYPE = SessionAspectType.create(ValueIndexing.class);

  /**
   * Appends indexing information for a value.
   *
   * @param value    the data item
   * @param language the language of the data item item
   * @param node     whether this value should go in a node view of the cms database. (use <b>non</b> FAT db for this feature)
   * @param out      output
   */
  void appendIndexData(final String value, Language language, boolean node, final ValueIndexer out);

}
