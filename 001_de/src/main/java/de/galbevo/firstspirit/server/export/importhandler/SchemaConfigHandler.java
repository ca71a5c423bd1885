/*
 * Reads each exported "<id>_schema.cfg" entry during the analyse phase, maps its database layer to
 * a target layer, and either syncs the schema into the target database or records why it is
 * skipped. Results are kept as attributes on the ImportContext: schema names, layer sets, the skip
 * set, synced schemas, and table and column rename maps keyed by the new schema id. Later import
 * steps and syncSchemasWithDB read these attributes. Before syncing, every table and column gets a
 * fresh synthetic UUID so that SchemaMapping can pair names after the sync with names before it.
 * syncSchemasWithDB needs analyse to have filled "importSchemas" first, and transfer does nothing.
 */
package de.galbevo.firstspirit.server.export.importhandler;

import de.galbevo.common.util.Pair;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.admin.database.LayerDTO;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.manager.ContentManager;
import de.galbevo.firstspirit.manager.SessionHandlerIdentifier;
import de.galbevo.firstspirit.or.util.SchemaUtil;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.importhandler.registryhandler.GidRegistryImporter;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.templatestore.SessionHandlerImpl;
import de.galbevo.or.Session;
import de.galbevo.or.impl.SessionHandler;
import de.galbevo.or.impl.SessionImpl;
import de.galbevo.or.impl.schema.ColumnImpl;
import de.galbevo.or.impl.schema.SchemaImpl;
import de.galbevo.or.impl.schema.TableImpl;
import de.galbevo.or.impl.xml.SchemaSerializer;
import de.galbevo.or.impl.xml.SerializerContext;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.Table;
import de.galbevo.storage.File;
import de.galbevo.storage.RevisionImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SchemaConfigHandler implements ImportEntryHandler {
	/**
	 * Layer parameter that lets a backup of one layer class be restored onto another, but only
	 * while the feature flag is also enabled. It is read with Boolean.parseBoolean, so anything
	 * other than "true" (ignoring case), including a missing value, leaves it off.
	 */
	private static final String ALLOW_CROSS_LAYER_BACKUP_IMPORT_PARAMETER = "eb.allowCrossLayerImport";

	/**
	 * Tracks a pair of (name before sync, name after sync) for each synthetic UUID, separately for
	 * the tables and the columns of one schema. Pairs start as (name, name), so an entry whose
	 * UUID never shows up after the sync maps to itself.
	 */
	private static class SchemaMapping {
		private final Map<UUID, Pair<String, String>> _tableMapping = new HashMap<>();
		/**
		 * For columns, the first element of the pair is a combined table/column key from
		 * GidRegistryImporter and the second is the bare column name.
		 */
		private final Map<UUID, Pair<String, String>> _columnMapping = new HashMap<>();

		void setPreviousTableName(final UUID uuid, final String name) {
			_tableMapping.put(uuid, new Pair<>(name, name));
		}

		void setPreviousColumnName(final UUID uuid, final String tableName, final String columnName) {
			_columnMapping.put(uuid, new Pair<>(GidRegistryImporter.getColumnKey(tableName, columnName), columnName));
		}

		/**
		 * Ignores null UUIDs and UUIDs not registered before the sync, so tables in the sync
		 * result without one of the synthetic ids leave the mapping unchanged.
		 */
		void setPostTableName(final UUID uuid, final String name) {
			if (uuid == null) {
				return;
			}
			final Pair<String, String> pair = _tableMapping.get(uuid);
			if (pair != null) {
				pair.setValue(name);
			}
		}

		void setPostColumnName(final UUID uuid, final String name) {
			if (uuid == null) {
				return;
			}
			final Pair<String, String> pair = _columnMapping.get(uuid);
			if (pair != null) {
				pair.setValue(name);
			}
		}

		UUID getFreeTableGid() {
			return getFreeGid(_tableMapping.keySet());
		}

		UUID getFreeColumnGid() {
			return getFreeGid(_columnMapping.keySet());
		}

		/**
		 * Draws random UUIDs until one is not yet a key of the given map, so synthetic ids are
		 * unique within this mapping. Tables and columns are checked against separate key sets.
		 */
		private UUID getFreeGid(final Set<UUID> gids) {
			UUID result = UUID.randomUUID();
			while (gids.contains(result)) {
				result = UUID.randomUUID();
			}
			return result;
		}

		/**
		 * Flattens the pairs into old name -> new name, e.g. the pair (news, news_1) yields news
		 * -> news_1. If two pairs share an old name only one survives, and the returned map is
		 * read-only.
		 */
		Map<String, String> getTableMapping() {
			final Map<String, String> result = new HashMap<>();
			_tableMapping.values().forEach(pair -> {
				@SuppressWarnings("unused") final String s = result.put(pair.getKey(), pair.getValue());
			});
			return Collections.unmodifiableMap(result);
		}

		/**
		 * Same flattening for columns: the key is the combined table/column key and the value is
		 * the new bare column name.
		 */
		Map<String, String> getColumnMapping() {
			final Map<String, String> result = new HashMap<>();
			_columnMapping.values().forEach(pair -> {
				@SuppressWarnings("unused") final String s = result.put(pair.getKey(), pair.getValue());
			});
			return Collections.unmodifiableMap(result);
		}
	}

	@Override
	public boolean accept(final String entryName) {
		// Matches entries such as "42_schema.cfg"; analyse takes the digits before the first
		// underscore as the old schema id.
		return entryName.endsWith("_schema.cfg");
	}

	/**
	 * Returns true when the old and target layer classes are equal, or when they differ but the
	 * feature flag and the target layer's cross-layer parameter are both on. Otherwise it logs an
	 * error and returns false, which makes analyse mark the schema as skipped.
	 */
	private static boolean isLayerCompatible(final ImportContext context, final String oldLayerClass, final String newLayerClass,
											 final boolean allowCrossLayerBackupImport) {
		if (newLayerClass.equals(oldLayerClass)) {
			context.log("Old and new layer classes are the same ('" + newLayerClass + "')");
			return true;
		}

		if (TsFeatures.CORE_12935.isEnabled() && allowCrossLayerBackupImport) {
			context.log("Cross layer import mode activated: " + oldLayerClass + " -> " + newLayerClass);
			return true;
		}

		context.log("Error: Incompatible layer class: " + oldLayerClass + " != " + newLayerClass, true);
		return false;
	}

	@Override
	public void analyse(final ImportContext context, final String entryName, final InputStream inputStream) {
		// Projects with a major version below 4 take the legacy path, which creates schema files
		// in the current revision instead of expecting an existing file; e.g. "3" gives true.
		final int majorVersion = Integer.parseInt(context.getProject().getMajorVersion());
		final boolean v31_legacyImport = majorVersion < 4;
		// Parsed outside the try block, so a non-numeric prefix throws out of analyse instead of
		// being logged; "42_schema.cfg" gives 42.
		final long oldId = Long.parseLong(entryName.substring(0, entryName.indexOf('_')));
		final long newId = context.getNewId(oldId);
		// Each shared collection is created once on the context and reused by the later schema
		// entries of the same import. Most are keyed by old schema id; the table and column maps
		// are keyed by new id.
		Map<Long, String> schemaDBNames = (Map<Long, String>) context.getAttribute("schemaDBNames");
		if (schemaDBNames == null) {
			schemaDBNames = new HashMap<>();
			context.setAttribute("schemaDBNames", schemaDBNames);
		}
		Map<Long, Properties> schemaLayers = (Map<Long, Properties>) context.getAttribute("schemaLayers");
		if (schemaLayers == null) {
			schemaLayers = new HashMap<>();
			context.setAttribute("schemaLayers", schemaLayers);
		}
		Map<Long, Schema> importSchemas = (Map<Long, Schema>) context.getAttribute("importSchemas");
		if (importSchemas == null) {
			importSchemas = new HashMap<>();
			context.setAttribute("importSchemas", importSchemas);
		}
		Map<Long, Map<String, String>> schemaTableMapping = (Map<Long, Map<String, String>>) context.getAttribute("schemaTableMapping");
		if (schemaTableMapping == null) {
			schemaTableMapping = new HashMap<>();
			context.setAttribute("schemaTableMapping", schemaTableMapping);
		}
		Map<Long, Map<String, String>> schemaColumnMapping = (Map<Long, Map<String, String>>) context.getAttribute("schemaColumnMapping");
		if (schemaColumnMapping == null) {
			schemaColumnMapping = new HashMap<>();
			context.setAttribute("schemaColumnMapping", schemaColumnMapping);
		}
		Map<Long, Long> schemaIdMapping = (Map<Long, Long>) context.getAttribute("schemaIdMapping");
		if (schemaIdMapping == null) {
			schemaIdMapping = new HashMap<>();
			context.setAttribute("schemaIdMapping", schemaIdMapping);
		}
		Set<String> layerNames = (Set<String>) context.getAttribute("layerNames");
		if (layerNames == null) {
			layerNames = new HashSet<>();
			context.setAttribute("layerNames", layerNames);
		}
		Set<String> readOnlyLayers = (Set<String>) context.getAttribute("readOnlyLayers");
		if (readOnlyLayers == null) {
			readOnlyLayers = new HashSet<>();
			context.setAttribute("readOnlyLayers", readOnlyLayers);
		}
		Set<String> noSchemaSyncLayers = (Set<String>) context.getAttribute("noSchemaSyncLayers");
		if (noSchemaSyncLayers == null) {
			noSchemaSyncLayers = new HashSet<>();
			context.setAttribute("noSchemaSyncLayers", noSchemaSyncLayers);
		}
		Map<Long, Boolean> deprecatedSchemas = (Map<Long, Boolean>) context.getAttribute("deprecatedSchemas");
		if (deprecatedSchemas == null) {
			deprecatedSchemas = new HashMap<>();
			context.setAttribute("deprecatedSchemas", deprecatedSchemas);
		}
		Map<String, Map<String, String>> mappedAttributeNames = (Map<String, Map<String, String>>) context.getAttribute("mappedAttributeNames");
		if (mappedAttributeNames == null) {
			mappedAttributeNames = new HashMap<>();
			context.setAttribute("mappedAttributeNames", mappedAttributeNames);
		}
		Set<Long> skipImportLayers = (Set<Long>) context.getAttribute("skipImportLayers");
		if (skipImportLayers == null) {
			skipImportLayers = new HashSet<>();
			context.setAttribute("skipImportLayers", skipImportLayers);
		}
		try {
			// Every later step draws on these properties: the layer name, the syncable and
			// readOnly flags, the schema XML and the JDBC layer class.
			final Properties layerProperties = ExportUtil.extractDatabaseProperties(inputStream, entryName);
			schemaLayers.put(oldId, layerProperties);
			final String oldLayer = layerProperties.getProperty("name");
			// Determine the new layer
			final String newLayer = context.getImporter().getLayerMapping().get(oldLayer);
			// A null result means the old layer has no entry in the layer mapping, so the entry is
			// only logged.
			if (newLayer != null) {
				context.getImporter().getLayerIDMapping().put(oldId, newLayer);
				// Only an explicit "0" disables syncing and only "1" marks a layer read-only, so
				// missing properties mean syncable and writable.
				final boolean syncable = !"0".equals(layerProperties.getProperty("syncable"));
				final boolean readOnly = "1".equals(layerProperties.getProperty("readOnly"));
				final Document schemaDoc = XmlUtilities.nparse(layerProperties.getProperty("xml"));
				final Element root = schemaDoc.getDocumentElement();
				final ContentManager contentManager = (ContentManager) context.getManager("ContentManager");

				// Check layer compatibility for backup restores
				if (context.getImporter().isBackupRestore() && (context.getImporter().isBackup() || context.getImporter().isSnapshot())) {
					final String oldLayerClass = layerProperties.getProperty("jdbc.layerclass");
					final LayerDTO layerDTO = contentManager.getLayer(newLayer);
					// A target layer that does not exist ends the entry as skipped before its
					// layer name is recorded.
					if (layerDTO == null) {
						context.log("Error: New layer '" + newLayer + "' does not exist!", true);
						skipImportLayers.add(oldId);
						return;
					}
					final String newLayerClass = layerDTO.getParameter("jdbc.layerclass");
					final boolean allowCrossLayerBackupImport = Boolean.parseBoolean(layerDTO.getParameter(ALLOW_CROSS_LAYER_BACKUP_IMPORT_PARAMETER));

					if (!isLayerCompatible(context, oldLayerClass, newLayerClass, allowCrossLayerBackupImport)) {
						skipImportLayers.add(oldId);
						return;
					}
				}

				layerNames.add(newLayer);
				if (!syncable) {
					noSchemaSyncLayers.add(newLayer);

					// For non-syncable layers on legacy projects, the original XML is written to
					// the schema file of the new id with temporal set to "0", and the old id is
					// noted in "savedSchemaData".
					if (v31_legacyImport) {
						// Create the schema file
						final RevisionImpl revision = context.getCurrentRevision().getStorageRevision();
						final File file = context.getManager(ServerRepositoryManager.class)
								.getCreateFile(context.getProject().getID(), revision, Types.DATA_XML, newId);
						// Save the schema
						root.setAttribute("temporal", "0");
						final String xml = XmlUtilities.getXML(schemaDoc, true, true);
						context.getManager(ServerRepositoryManager.class)
								.setContent(context.getProject().getID(), file, xml.getBytes("UTF-8"));
						Set<Long> savedSchemata = (Set<Long>) context.getAttribute("savedSchemaData");
						if (savedSchemata == null) {
							savedSchemata = new HashSet<>();
							context.setAttribute("savedSchemaData", savedSchemata);
						}
						savedSchemata.add(oldId);
					}
				}
				if (readOnly) {
					readOnlyLayers.add(newLayer);
				}

				// Determine if the schema should be synced with the new database
				final boolean syncSchemaWithNewDB = syncable && !readOnly;
				// A schema that is not synced is marked skipped. If the layer keeps its name
				// nothing more happens; otherwise the schema is still read and saved under the
				// target layer's own database schema name.
				if (!syncSchemaWithNewDB) {
					context.log("Skipping schema import, layer '" + oldLayer + "' is either not syncable or read only");
					skipImportLayers.add(oldId);
					if (oldLayer.equals(newLayer)) {
						return;
					}
				}
				// Sync the schema with the new layer
				try {
					final String schemaDBName;
					if (syncSchemaWithNewDB) {
						schemaDBName = SchemaUtil.createSchemaName(context.getProject().getID(), newId);
					} else {
						// Use the schema name of the target layer
						final LayerDTO layer = contentManager.getLayer(newLayer);
						schemaDBName = layer.getParameter("jdbc.SCHEMA");
					}
					schemaDBNames.put(oldId, schemaDBName);
					final SerializerContext serializerContext = new SerializerContext(schemaDBName);
					SchemaImpl importSchema = new SchemaSerializer().read(schemaDoc, serializerContext);
					SchemaMapping schemaMapping = null;

					// pre sync mapping
					{
						// Overwrites every table and column UUID with a synthetic one and records
						// the pre-sync name. After syncSchema, the returned objects can then be
						// matched back by UUID even if their names changed.
						schemaMapping = new SchemaMapping();
						for (final Table table : importSchema.getTables()) {
							final UUID syntheticTableGid = schemaMapping.getFreeTableGid();
							schemaMapping.setPreviousTableName(syntheticTableGid, table.getName());
							((TableImpl) table).setUuid(syntheticTableGid);
							for (final Column column : table.getColumns()) {
								final UUID syntheticColumnGid = schemaMapping.getFreeColumnGid();
								schemaMapping.setPreviousColumnName(syntheticColumnGid, table.getName(), column.getName());
								((ColumnImpl) column).setUuid(syntheticColumnGid);
							}
						}
					}

					// Deprecated schemas get the generated schema name and contribute the
					// attribute and relation-table renames that the serializer made while reading.
					if (importSchema.isDeprecatedVersion()) {
						// set the new schema name
						importSchema.setName(SchemaUtil.createSchemaName(context.getProject().getID(), newId));

						// register the attribute mapping on the schema
						merge(mappedAttributeNames, serializerContext.getMappedAttributes());

						// register mapping of r-table names
						context.setAttribute("mappedRTableNames", serializerContext.getMappedRelationTables());
					}

					deprecatedSchemas.put(oldId, importSchema.isDeprecatedVersion());

					final SessionHandlerIdentifier identifier = new SessionHandlerIdentifier(context.getProject().getID(), newId, false);
					// The target layer is set for this identifier before syncSchema receives the
					// same identifier.
					contentManager.setLayerName(identifier, newLayer);

					if (syncSchemaWithNewDB) {
						// Sync the schema
						importSchema = (SchemaImpl) contentManager.syncSchema(identifier, importSchema, true);
						importSchemas.put(oldId, importSchema);

						for (final Table table : importSchema.getTables()) {
							final UUID tableGid = ((TableImpl) table).getUuid();
							schemaMapping.setPostTableName(tableGid, table.getName());
							for (final Column column : table.getColumns()) {
								final UUID columnGid = ((ColumnImpl) column).getUuid();
								schemaMapping.setPostColumnName(columnGid, column.getName());
							}

							// These puts sit inside the table loop, so a schema without tables
							// stores no id, table or column mapping. When there are tables, the
							// last pass stores the complete maps.
							schemaIdMapping.put(oldId, newId);
							schemaTableMapping.put(newId, schemaMapping.getTableMapping());
							schemaColumnMapping.put(newId, schemaMapping.getColumnMapping());
						}
					} else {
						// A schema that is not synced takes the target layer's schema name.
						importSchema.setName(schemaDBName);
					}

					// Save the schema
					final File file;
					// Legacy imports create the file in the current revision. Otherwise the latest
					// existing file is required, and if none exists the problem is only logged and
					// nothing is written.
					if (v31_legacyImport) {
						final RevisionImpl revision = context.getCurrentRevision().getStorageRevision();
						file = context.getManager(ServerRepositoryManager.class)
								.getCreateFile(context.getProject().getID(), revision, Types.DATA_XML, newId);
					} else {
						file = context.getManager(ServerRepositoryManager.class)
								.getLatestFile(context.getProject().getID(), Types.DATA_XML, newId);
						if (file == null) {
							context.log("The repository contains no schema for the project " + context.getProject().getID() + " with the id " + newId);

						}
					}
					if (file != null) {
						final String xml = importSchema.toXML();
						context.getManager(ServerRepositoryManager.class)
								.setContent(context.getProject().getID(), file, xml.getBytes("UTF-8"));
					}
				} catch (final Exception e) {
					// Any failure while reading, syncing or saving the schema is logged, and the
					// skip and layer records made earlier in this entry stay in place.
					context.log("Unable to sync schema - " + e, e, true);
				}
			} else {
				context.log("Unable to sync schema " + oldId + ", new layer not found");
			}
		} catch (final RuntimeException e) {
			context.log("Error importing layer " + oldId + " - " + e, e, true);
		} catch (final IOException e) {
			context.log("Error importing layer " + oldId + " - " + e, e, true);
		}
	}

	/**
	 * Schema entries are handled entirely in analyse, so the transfer phase has nothing to do.
	 */
	@Override
	public void transfer(final ImportContext context, final String entryName, final StreamContent streamContent) {
	}

	/**
	 * Runs after all schema entries have been analysed: it opens one session per schema in
	 * "importSchemas", syncs that schema with the database and closes the session in every case. A
	 * failing schema is logged and the remaining ones still run; if analyse stored nothing,
	 * nothing happens.
	 */
	public static void syncSchemasWithDB(final ImportContext context) {
		final Map<Long, Schema> importSchemas = (Map<Long, Schema>) context.getAttribute("importSchemas");
		if (importSchemas != null) {
			final ContentManager contentManager = (ContentManager) context.getManager("ContentManager");
			final long projectId = context.getProject().getID();
			for (final Map.Entry<Long, Schema> entry : importSchemas.entrySet()) {
				// The keys are old ids, so the new id is looked up again from the context.
				final long newId = context.getNewId(entry.getKey());
				final SessionHandlerIdentifier identifier = new SessionHandlerIdentifier(projectId, newId, false);
				final SessionHandler sessionHandler = new SessionHandlerImpl(identifier, contentManager);
				final Session session = new SessionImpl(sessionHandler);
				try {
					session.syncSchemaWithDB(entry.getValue(), false);
				} catch (final Exception e) {
					context.log("Unable to sync schema - " + e, e, true);
				} finally {
					session.close();
				}
			}
		}
	}

	/**
	 * Adds src's per-key maps into dest. An existing inner map takes all of src's entries,
	 * overwriting equal keys; a missing key gets src's inner map object itself, not a copy.
	 */
	private void merge(final Map<String, Map<String, String>> dest, final Map<String, Map<String, String>> src) {
		final Set<Map.Entry<String, Map<String, String>>> entries = src.entrySet();
		for (final Map.Entry<String, Map<String, String>> entry : entries) {
			if (dest.containsKey(entry.getKey())) {
				final Map<String, String> deprecated = dest.get(entry.getKey());
				deprecated.putAll(entry.getValue());
			} else {
				dest.put(entry.getKey(), entry.getValue());
			}
		}
	}
}
