/*
 * Maps a storage Type to the set of change kinds that a change of that type counts as. The table
 * is built once in the static block and then wrapped read-only. getChangeType only looks a type up
 * in it.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.storage.ChangeTypeImpl;
import de.galbevo.storage.Type;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class AccessServerUtil
{

  /**
   * Filled only by the static initializer and not changed after the class is loaded.
   */
  private static final Map<Type, EnumSet<ChangeTypeImpl>> CHANGE_TYPES;
  static
  {
    // Store-node XML types of the six stores count as both a permission and an XML change. The
    // data types give DATA_XML and META_XML gives META_DATA_XML. Each child-list and release
    // child-list type gives CHILDREN, and outgoing references give REFERENCES.
    final Map<Type, EnumSet<ChangeTypeImpl>> type2ChangeTypes = new HashMap<Type, EnumSet<ChangeTypeImpl>>();

	//rights
	type2ChangeTypes.put(Types.PAGE_STORE_NODE_XML, EnumSet.of(ChangeTypeImpl.PERMISSION, ChangeTypeImpl.XML));
	type2ChangeTypes.put(Types.CONTENT_STORE_NODE_XML, EnumSet.of(ChangeTypeImpl.PERMISSION, ChangeTypeImpl.XML));
	type2ChangeTypes.put(Types.MEDIA_STORE_NODE_XML, EnumSet.of(ChangeTypeImpl.PERMISSION, ChangeTypeImpl.XML));
	type2ChangeTypes.put(Types.SITE_STORE_NODE_XML, EnumSet.of(ChangeTypeImpl.PERMISSION, ChangeTypeImpl.XML));
	type2ChangeTypes.put(Types.TEMPLATE_STORE_NODE_XML, EnumSet.of(ChangeTypeImpl.PERMISSION, ChangeTypeImpl.XML));
	type2ChangeTypes.put(Types.GLOBAL_STORE_NODE_XML, EnumSet.of(ChangeTypeImpl.PERMISSION, ChangeTypeImpl.XML));

    //Data
    type2ChangeTypes.put(Types.PAGE_DATA_XML, EnumSet.of(ChangeTypeImpl.DATA_XML));
    type2ChangeTypes.put(Types.SECTION_DATA_XML, EnumSet.of(ChangeTypeImpl.DATA_XML));
    type2ChangeTypes.put(Types.DATA_XML, EnumSet.of(ChangeTypeImpl.DATA_XML));

    //Meta
    type2ChangeTypes.put(Types.META_XML, EnumSet.of(ChangeTypeImpl.META_DATA_XML));

    type2ChangeTypes.put(Types.PAGE_STORE_NODE_CHILDS, EnumSet.of(ChangeTypeImpl.CHILDREN));
    type2ChangeTypes.put(Types.PAGE_STORE_NODE_RELEASE_CHILDS, EnumSet.of(ChangeTypeImpl.CHILDREN));
    type2ChangeTypes.put(Types.CONTENT_STORE_NODE_CHILDS, EnumSet.of(ChangeTypeImpl.CHILDREN));
    type2ChangeTypes.put(Types.CONTENT_STORE_NODE_RELEASE_CHILDS, EnumSet.of(ChangeTypeImpl.CHILDREN));
    type2ChangeTypes.put(Types.MEDIA_STORE_NODE_CHILDS, EnumSet.of(ChangeTypeImpl.CHILDREN));
    type2ChangeTypes.put(Types.MEDIA_STORE_NODE_RELEASE_CHILDS, EnumSet.of(ChangeTypeImpl.CHILDREN));
    type2ChangeTypes.put(Types.SITE_STORE_NODE_CHILDS, EnumSet.of(ChangeTypeImpl.CHILDREN));
    type2ChangeTypes.put(Types.SITE_STORE_NODE_RELEASE_CHILDS, EnumSet.of(ChangeTypeImpl.CHILDREN));
    type2ChangeTypes.put(Types.TEMPLATE_STORE_NODE_CHILDS, EnumSet.of(ChangeTypeImpl.CHILDREN));
    type2ChangeTypes.put(Types.TEMPLATE_STORE_NODE_RELEASE_CHILDS, EnumSet.of(ChangeTypeImpl.CHILDREN));
    type2ChangeTypes.put(Types.GLOBAL_STORE_NODE_CHILDS, EnumSet.of(ChangeTypeImpl.CHILDREN));
    type2ChangeTypes.put(Types.GLOBAL_STORE_NODE_RELEASE_CHILDS, EnumSet.of(ChangeTypeImpl.CHILDREN));

    type2ChangeTypes.put(Types.REFS_OUTGOING_BY_ID, EnumSet.of(ChangeTypeImpl.REFERENCES));

    // After wrapping, no mapping can be added or removed.
    CHANGE_TYPES = Collections.unmodifiableMap(type2ChangeTypes);
  }

  /**
   * Returns null for any type without an entry in the table, so callers must handle a missing
   * change set.
   */
  public static EnumSet<ChangeTypeImpl> getChangeType(final Type type)
  {
    return CHANGE_TYPES.get(type);
  }
}
