package de.galbevo.or.schema;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.or.CaseMode;
import de.galbevo.or.SchemaException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Represents a database schema containing the objects that describe the mapping of entity types to
 * database tables.
 */
public interface Schema
{
	/**
	 * Attribute name under which the entity's FS ID is kept.
	 */
	@HideJavaDoc
	String ATTR_FS_ID = "fs_id";

	@Deprecated
	@HideJavaDoc
	String ATTR_RELEASE_STATE = "release state";

	@HideJavaDoc
	String ATTR_RELEASED_BY = "released by";

	@HideJavaDoc
	String ATTR_EDITED_BY = "changed by";

	@HideJavaDoc
	String ATTR_WORKFLOW_ID = "wf id";

	@HideJavaDoc
	String ATTR_WORKFLOW_COLOR = "wf col";

	@HideJavaDoc
	String COL_VALID_FROM = "FS_VALID_FROM";

	@HideJavaDoc
	String COL_VALID_TO = "FS_VALID_TO";

	@HideJavaDoc
	String COL_RELEASE_TO = "FS_RELEASE_TO";

	@HideJavaDoc
	String COL_ID = "FS_ID";

	@HideJavaDoc
	String COL_GID = "FS_GID";

	@HideJavaDoc
	String COL_META_DATA = "FS_META_DATA";

	@Deprecated
	@HideJavaDoc
	String ATTR_CHANGE_COUNTER = "change_counter";

	@Deprecated
	@HideJavaDoc
	String ATTR_EDITED_BY31 = "edited by";

	@Deprecated
	@HideJavaDoc
	String ATTR_RELEASE_DATE = "release date";

	/**
	 * Determines how SQL identifiers are handled.
	 *
	 * @return case mode for the database
	 */
	public CaseMode getCaseMode();

	/**
	 * @return true if current table version is deprecated
	 */
	@HideJavaDoc
	public boolean isDeprecatedVersion();
	
	/**
	 * Returns the name of this schema.
	 */
	public String getName();

	/**
	 * Sets the name of this schema.
	 */
	public void setName(final String name);

	/**
	 * Name of the schema as used in the database, as opposed to getName.
	 */
	@HideJavaDoc
	public String getDBName();

	/**
	 * True if rows carry validity periods, as in the COL_VALID_FROM and COL_VALID_TO columns.
	 */
	public boolean isTemporal();

	/**
	 * Creates a new entity type with the given name and returns it.
	 */
	public EntityType createEntityType(final String name) throws SchemaException;

	/**
	 * Returns the entity type with the given name.
	 */
	public EntityType getEntityType(final String name);

	/**
	 * Removes the given type.
	 */
	public void removeEntityType(EntityType type);

	/**
	 * Returns a collection of all entity types.
	 */
	public Collection<? extends EntityType> getEntityTypes();

	@Deprecated
	@HideJavaDoc
	public long getVersion();

	/**
	 * Looks a table up by its external name, as returned by Table.getExtName.
	 */
	@HideJavaDoc
	public Table getTable(final String extName);

	@HideJavaDoc
	public Collection<Table> getTables();

	@HideJavaDoc
	public Object getMetaData(String key);

	@HideJavaDoc
	public void setMetaData(String key, Serializable data);

	@HideJavaDoc
	public Map<String,Serializable> getMetaData();

	/**
	 * Returns the meta data map stored for one attribute of the named entity type.
	 */
	@HideJavaDoc
	public Map<String, Serializable> getMetaData(String entityTypeName, Attribute attr);

	@HideJavaDoc
	public Object getMetaData(String entityTypeName, String attributeName, String key);

	@HideJavaDoc
	public void setMetaData(String entityTypeName, String attributeName, String metaKey, Serializable metaValue);

	/**
	 * Iterates entity type names mapped to attribute names mapped to meta key and value.
	 */
	@HideJavaDoc
	public Iterator<Map.Entry<String, Map<String, Map<String, Serializable>>>> getAttributesWithMetaData();

	/**
	 * Returns a name for a new entity type based on the given one; see implementations for
	 * collision handling.
	 */
	@HideJavaDoc
	public String getAvailableEntityTypeName(String name);

	@HideJavaDoc
	public void add(SchemaListener listener);

	@HideJavaDoc
	public void remove(SchemaListener listener);

    /**
     * Called after an entity type was renamed so the schema can update entries kept under the old
     * name.
     */
    @HideJavaDoc
    public void entityTypeNameChanged(String oldName);

	@HideJavaDoc
	String toXML();
}
