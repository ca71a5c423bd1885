/*
 * Rewrites records of the path registry during an import so that the ids they hold point at the
 * ids assigned in the target. Every record of any database in the pathRegistry namespace passes
 * through importValue. It first maps the fsId entry, then picks by database name which positions
 * of the composite key are ids; those are mapped through the context's IdMap and every other part
 * is copied in place. Records of the legacy entity database are dropped by returning null, and
 * records of other databases come back with only fsId mapped.
 */
package de.galbevo.firstspirit.server.export.importhandler.registryhandler;

import de.galbevo.firstspirit.generate.path.UrlRegistry;
import de.galbevo.firstspirit.registry.RegistryImporter;
import de.galbevo.firstspirit.registry.RegistryUtil;
import de.galbevo.firstspirit.registry.ValueMap;
import de.galbevo.firstspirit.registry.key.CompositeValue;
import de.galbevo.firstspirit.server.export.IdMap;
import de.galbevo.firstspirit.server.export.ImportContext;

/**
 * Does the mapping of ids in the path (URL) Registry
 */
public class UrlRegistryImporter implements RegistryImporter {

  /**
   * Name of the database whose records are discarded instead of mapped.
   */
  public static final String LEGACY_ENTITY_DB_NAME = "entity";

  @Override
  public boolean accept(String namespace, String dbName) {
    return "pathRegistry".equals(namespace);
  }

  @Override
  public ValueMap<?> importValue(final ImportContext context, final String namespace, final String dbName, final ValueMap<?> valueMap) {
    final IdMap idMap = context.getIdMap();

    // for all databases: map the fsId to the new id
    final Object obj = valueMap.get("fsId");
    // Only a Long fsId is mapped; a missing value or one of another type is left as it is.
    if (obj instanceof Long) {
      final long oldFsId = (Long) obj;
      final long newFsId = idMap.getNewId(oldFsId);
      valueMap.put("fsId", newFsId);
    }

    // replace the ids contained in the keys
    if (dbName.equals("ssUrls")) {
      // Key parts 0 and 1 are ids and parts 2 and 3 are copied, so (5, 7, a, b) becomes (newId(5),
      // newId(7), a, b).
      final CompositeValue oldKey = (CompositeValue) valueMap.get("key");
      final CompositeValue newKey = new CompositeValue(idMap.getNewId((Long) oldKey.getValue(0)), idMap.getNewId((Long) oldKey.getValue(1)),
          oldKey.getValue(2), oldKey.getValue(3));
      RegistryUtil.unsafePut(valueMap, "key", newKey);
    } else if (dbName.equals("msUrls")) {
      final CompositeValue oldKey = (CompositeValue) valueMap.get("key");
      final CompositeValue newKey = new CompositeValue(idMap.getNewId((Long) oldKey.getValue(0)), oldKey.getValue(1), oldKey.getValue(2));
      RegistryUtil.unsafePut(valueMap, "key", newKey);
    } else if (dbName.equals("folderUrls")) {
      final CompositeValue oldKey = (CompositeValue) valueMap.get("key");
      final CompositeValue newKey = new CompositeValue(idMap.getNewId((Long) oldKey.getValue(0)), idMap.getNewId((Long) oldKey.getValue(1)),
          oldKey.getValue(2));
      RegistryUtil.unsafePut(valueMap, "key", newKey);
    } else if (dbName.equals("url_to_entity")) {
      final CompositeValue oldKey = (CompositeValue) valueMap.get("key");
      // Ids sit at key positions 0 and 2. The entity secondary key is a second composite with an
      // id at position 0, so it is rebuilt the same way.
      final CompositeValue newKey = new CompositeValue(idMap.getNewId((Long) oldKey.getValue(0)), oldKey.getValue(1), idMap.getNewId((Long) oldKey.getValue(2)), oldKey.getValue(3),
          oldKey.getValue(4));
      RegistryUtil.unsafePut(valueMap, "key", newKey);
      final CompositeValue oldSecondaryKey = (CompositeValue) valueMap.get(UrlRegistry.ENTITY_SECONDARY_KEY.getName());
      final CompositeValue newSecondaryKey = new CompositeValue(idMap.getNewId((Long) oldSecondaryKey.getValue(0)), oldSecondaryKey.getValue(1));
      RegistryUtil.unsafePut(valueMap, UrlRegistry.ENTITY_SECONDARY_KEY.getName(), newSecondaryKey);
    } else if (dbName.equals(LEGACY_ENTITY_DB_NAME)) {
      return null; //skip, as this is the old db name which is no longer in use.
    }

    return valueMap;
  }
}
