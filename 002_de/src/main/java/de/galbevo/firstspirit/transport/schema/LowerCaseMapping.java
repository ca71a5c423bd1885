package de.galbevo.firstspirit.transport.schema;

import de.galbevo.or.impl.schema.SchemaImpl;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.ForeignKey;
import de.galbevo.or.schema.PrimaryKey;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Variant of the Mapping only converting its keys to lower case.
 */
public class LowerCaseMapping extends Mapping {

    /**
     * Create an empty mapping.
     */
    public LowerCaseMapping() {
        // Passing null gives an empty mapping, because the superclass constructor ignores a null
        // map.
        this(null);
    }

    /**
     * Creates a new mapping with the given mapping.
     * All keys will be added in their lowercase representation.
     * @param mapping which should be contained into this mapping.
     */
    public LowerCaseMapping(Map<String, String> mapping) {
        // The superclass constructor adds each entry through the overridden set, so keys passed
        // here are lowercased too. This works only because set uses no subclass fields, which are
        // not yet initialised at that point.
        super(mapping);
    }

    @Override
    public void set(String key, String value) {
        // Lowercasing uses the English locale so the result does not depend on the default locale.
        // Keys differing only in case overwrite each other, and a null key throws.
        super.set(key.toLowerCase(Locale.ENGLISH), value);
    }

    @Override
    public boolean contains(String key) {
        // The key is lowercased the same way as in set, so lookups ignore case.
        return super.contains(key.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public String getMappedName(String key, String defaultValue) {
        // The key is lowercased the same way as in set, so lookups ignore case.
        return super.getMappedName(key.toLowerCase(Locale.ENGLISH), defaultValue);
    }

    /**
     * Create a mapping of all primary keys contained in the database table and in the OR-Schema.
     * Primary keys of tables belonging to an entity type of the OR-Schema will be added prefixed with the entity
     * type's name and a dot {@code .}.
     * Additional primary keys wrapped by a table which is not part of the OR-Schema will be added prefixed with the
     * table's symbolic name and a dot {@code .}.
     *
     * @param schema the schema to create the mapping from; must not be {@code null}
     * @return a mapping for all primary keys contained in the given schema
     */
    public static LowerCaseMapping createPrimaryKeyMapping(Schema schema) {
        // Keys have the form owner.keyName, for example "article.pk_article", and values are
        // database names.
        final Map<String, String> mapping = new HashMap<>();
        final List<PrimaryKey> mappedKeys = new ArrayList<>();

        schema.getEntityTypes().forEach(entityType -> {
            final Table table = entityType.getTable();
            // The cast requires the OR schema to be a SchemaImpl. Otherwise a ClassCastException
            // is thrown.
            final EntityType parentEntityType = ((SchemaImpl) schema).getEntityTypeForTable(table);

            if (parentEntityType != null) {
                final PrimaryKey primaryKey = table.getPrimaryKey();
                if (primaryKey != null) {
                    mappedKeys.add(primaryKey);
                    // A later entity type with the same combined key overwrites the earlier entry.
                    mapping.put(getCombinedKey(parentEntityType.getName(), primaryKey.getName()), primaryKey.getDBName());
                }
            }
        });

        // Runs after the entity-type pass so that keys already mapped there are not added again
        // under the table's symbolic name.
        schema.getTables().forEach(table -> {
            final PrimaryKey primaryKey = table.getPrimaryKey();
            // List.contains is a linear scan, so this pass costs time proportional to tables times
            // mapped keys.
            if (primaryKey != null && !mappedKeys.contains(primaryKey)) {
                // If the primaryKey has not been added previously together with the entityType (and its table),
                // then we can safely add it because this table does not belong to the schema and it's primary key
                // name cannot come into conflict with other primary keys stored in mappedKeys.
                mapping.put(getCombinedKey(table.getSymbolicName(), primaryKey.getName()), primaryKey.getDBName());
            }
        });

        return new LowerCaseMapping(mapping);
    }

    /**
     * Create a mapping of all foreign keys contained in the database table and in the OR-Schema.
     * Foreign keys whose parent table belongs to an entity type of the OR-Schema will be added prefixed with the
     * entity type's name and a dot {@code .}.
     * Additional foreign keys will be added prefixed with the parent table's symbolic name and a dot {@code .}.
     *
     * @param schema the schema to create the mapping from; must not be {@code null}
     * @return a mapping for all foreign keys contained in the given schema
     */
    public static LowerCaseMapping createForeignKeyMapping(Schema schema) {
        final Map<String, String> mapping = new HashMap<>();
        final List<ForeignKey> mappedKeys = new ArrayList<>();
        // Foreign keys are taken from entity tables, but their prefix comes from the entity type
        // of the parent table.
        schema.getEntityTypes().forEach(entityType -> {
            final Table table = entityType.getTable();
            table.getForeignKeys().forEach(foreignKey -> {
                final EntityType parentEntityType = ((SchemaImpl) schema).getEntityTypeForTable(foreignKey.getParentTable());
                if (parentEntityType != null) {
                    mappedKeys.add(foreignKey);
                    mapping.put(getCombinedKey(parentEntityType.getName(), foreignKey.getName()), foreignKey.getDBName());
                }
            });
        });

        schema.getTables().forEach(table -> {
            table.getForeignKeys().forEach(foreignKey -> {
                if (!mappedKeys.contains(foreignKey)) {
                    // The key is recorded so that a foreign key reached through several tables is
                    // mapped only once.
                    mappedKeys.add(foreignKey);
                    // If the foreignKey has not been added previously together with the entityType (and its table),
                    // then we can safely add it because this table does not belong to the schema and it's foreign key
                    // name cannot come into conflict with other foreign keys stored in mappedKeys.
                    mapping.put(getCombinedKey(foreignKey.getParentTable().getSymbolicName(), foreignKey.getName()), foreignKey.getDBName());
                }
            });
        });

        // Keys differing only in case collapse into one lowercase entry, and the last one added
        // wins.
        return new LowerCaseMapping(mapping);
    }
}
