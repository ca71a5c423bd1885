package de.galbevo.firstspirit.server.export.importhandler.registryhandler;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.registry.RegistryImporter;
import de.galbevo.firstspirit.registry.RegistryUtil;
import de.galbevo.firstspirit.registry.ValueMap;
import de.galbevo.firstspirit.registry.key.CompositeValue;
import de.galbevo.firstspirit.server.export.IdMap;
import de.galbevo.firstspirit.server.export.ImportContext;

import java.util.Locale;
import java.util.Map;

/**
 * Does the mapping of ids in the GID Registry
 */
public class GidRegistryImporter implements RegistryImporter {

  /**
   * Creates the name-key for table-columns.
   * @param tableName The table name.
   * @param columnName The column name.
   * @return The combined name for later retrieval.
   */
  public static String getColumnKey(String tableName, String columnName) {
    // The '#' separator must match the key format used in the "schemaColumnMapping" attribute;
    // e.g. table "news" and column "title" give "news#title".
    return tableName + '#' + columnName;
  }

  /**
   * Only a class used as the logging category, not a logger instance.
   */
  private static final Class<GidRegistryImporter> LOGGER = GidRegistryImporter.class;

  @Override
  public boolean accept(String namespace, String dbName) {
    // Only the four GID databases of the "FS_GID" namespace are handled; any other db in that
    // namespace is left to other importers.
    return Objects.equal("FS_GID", namespace) && (
        Objects.equal("idprovider_gid", dbName) ||
            Objects.equal("entity_gid", dbName) ||
            Objects.equal("schema_table_gid", dbName) ||
            Objects.equal("schema_column_gid", dbName)
    );
  }

  @Override
  public ValueMap<?> importValue(final ImportContext context, final String namespace, final String dbName, final ValueMap<?> valueMap) {
    final IdMap idMap = context.getIdMap();

    // A db name accepted but matching no branch falls through and the map is returned unchanged.
    if (dbName.equals("idprovider_gid")) {
      // Index 1 of this key holds the old id; index 0 is kept as is.
      final CompositeValue oldKeyValue = (CompositeValue) valueMap.getPrimaryKeyValue();
      final Object value = oldKeyValue.getValue(1);
      if (value instanceof Long) {
        final Long oldId = (Long) value;
        final CompositeValue convertedKeyValue = new CompositeValue(oldKeyValue.getValue(0), idMap.getNewId(oldId));
        // The primary key is replaced in place on the passed map, which is then returned.
        RegistryUtil.unsafePut(valueMap, valueMap.getPrimaryKey().getName(), convertedKeyValue);
      } else {
        // A non-Long id only logs a warning; the row is still returned with its old key.
        Logging.logWarning("unexpected primary key value in registry db 'idprovider_gid' at index 1 - was '" + value + "' - expected Long", LOGGER);
      }
    } else if (dbName.equals("entity_gid")) {
      // Index 0 holds the schema id, index 1 the table name, index 2 is kept unchanged.
      final CompositeValue oldKeyValue = (CompositeValue) valueMap.getPrimaryKeyValue();
      final Object value = oldKeyValue.getValue(0);
      if (value instanceof Long) {
        final Long oldSchemaId = (Long) value;
        final String dbTableName = (String) oldKeyValue.getValue(1);
        // The table name is lower-cased with an English locale so the key does not depend on the
        // server's default locale.
        final CompositeValue convertedKeyValue = new CompositeValue(idMap.getNewId(oldSchemaId), dbTableName.toLowerCase(Locale.ENGLISH), oldKeyValue.getValue(2));
        RegistryUtil.unsafePut(valueMap, valueMap.getPrimaryKey().getName(), convertedKeyValue);
      } else {
        Logging.logWarning("unexpected primary key value in registry db 'entity_gid' at index 1 - was '" + value + "' - expected Long", LOGGER);
      }
    } else if (dbName.equals("schema_table_gid")) {
      final CompositeValue oldKeyValue = (CompositeValue) valueMap.getPrimaryKeyValue();
      final Object idValue = oldKeyValue.getValue(0);
      final Object tableNameValue = oldKeyValue.getValue(1);
      if (!(idValue instanceof Long) || !(tableNameValue instanceof String)) {
        Logging.logWarning("unexpected primary key value in registry db 'schema_table_gid' at index 1 - was '" + idValue + "' - expected Long", LOGGER);
        // Returning null drops this row from the import.
        return null;
      }
      final Long oldSchemaId = (Long) idValue;
      final long newSchemaId = idMap.getNewId(oldSchemaId);

      // Rows whose schema was not imported are dropped, so no GID points to a missing schema.
      if (!isSchemaImported(context, newSchemaId)) {
        return null;
      }

      // The lookup uses the new schema id, because the mapping attributes are keyed by new ids.
      final String mappedTableName = getMappedTableName(context, newSchemaId, (String) tableNameValue);
      final CompositeValue convertedKeyValue = new CompositeValue(newSchemaId, mappedTableName);
      RegistryUtil.unsafePut(valueMap, valueMap.getPrimaryKey().getName(), convertedKeyValue);
    } else if (dbName.equals("schema_column_gid")) {
      final CompositeValue oldKeyValue = (CompositeValue) valueMap.getPrimaryKeyValue();
      final Object idValue = oldKeyValue.getValue(0);
      final Object tableNameValue = oldKeyValue.getValue(1);
      final Object columnNameValue = oldKeyValue.getValue(2);
      // All three key parts must have the expected types, otherwise the row is dropped.
      if (!(idValue instanceof Long) || !(tableNameValue instanceof String) || !(columnNameValue instanceof String)) {
        Logging.logWarning("unexpected primary key value in registry db 'schema_column_gid' at index 1 - was '" + idValue + "' - expected Long", LOGGER);
        return null;
      }
      final Long oldSchemaId = (Long) idValue;
      final long newSchemaId = idMap.getNewId(oldSchemaId);

      if (!isSchemaImported(context, newSchemaId)) {
        return null;
      }

      final String mappedTableName = getMappedTableName(context, newSchemaId, (String) tableNameValue);
      // The column lookup is keyed by the original table name, not the mapped one.
      final String mappedColumnName = getMappedColumnName(context, newSchemaId, (String) tableNameValue, (String) columnNameValue);
      final CompositeValue convertedKeyValue = new CompositeValue(newSchemaId, mappedTableName, mappedColumnName);
      RegistryUtil.unsafePut(valueMap, valueMap.getPrimaryKey().getName(), convertedKeyValue);
    }

    return valueMap;
  }

  /**
   * Check if the schema has been imported.
   * @param context The import context.
   * @param newSchemaId The schema id.
   * @return True if the schema has been imported, else false.
   */
  @SuppressWarnings("unchecked")
  private boolean isSchemaImported(final ImportContext context, final long newSchemaId) {
    // Membership is tested against the mapping's values, which hold the new ids; a missing
    // attribute counts as not imported.
    final Map<Long, Long> schemaIdMapping = (Map<Long, Long>) context.getAttribute("schemaIdMapping");
    if (schemaIdMapping != null && schemaIdMapping.containsValue(newSchemaId)) {
      return true;
    }
    return false;
  }

  /**
   * Returns the mapped table name for a given schema from the context's table name mapping.
   * @param context The import context.
   * @param newSchemaId The id of the imported schema definition.
   * @param originalTableName The original table name as seen by the importer.
   * @return The mapped table name based on the context's table name mapping.
   */
  @SuppressWarnings("unchecked")
  private String getMappedTableName(final ImportContext context, final long newSchemaId, final String originalTableName) {
    final Map<Long, Map<String, String>> tableMappings = (Map<Long, Map<String, String>>) context.getAttribute("schemaTableMapping");
    if (tableMappings != null) {
      final Map<String, String> tableMapping = tableMappings.get(newSchemaId);
      if (tableMapping != null) {
        // Names without an entry keep their original value.
        return tableMapping.getOrDefault(originalTableName, originalTableName);
      }
    }
    return originalTableName;
  }

  /**
   * Returns the mapped column name for a given schema from the context's column name mapping.
   * @param context The import context.
   * @param newSchemaId The id of the imported schema definition.
   * @param originalTableName The original table name as seen by the importer.
   * @param originalColumnName The original column name as seen by the importer.
   * @return The mapped column name based on the context's column name mapping.
   */
  @SuppressWarnings("unchecked")
  private String getMappedColumnName(final ImportContext context, final long newSchemaId, final String originalTableName, final String originalColumnName) {
    final Map<Long, Map<String, String>> columnMappings = (Map<Long, Map<String, String>>) context.getAttribute("schemaColumnMapping");
    if (columnMappings != null) {
      final Map<String, String> columnMapping = columnMappings.get(newSchemaId);
      if (columnMapping != null) {
        // The lookup key combines table and column, e.g. "news#title"; without an entry the
        // original column name is kept.
        return columnMapping.getOrDefault(getColumnKey(originalTableName, originalColumnName), originalColumnName);
      }
    }
    return originalColumnName;
  }
}
