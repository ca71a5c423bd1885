package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.database.EntityTypeNotFoundException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.DatasetProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.EntityType;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * Interface for database tables as models for form tables. The database tables contain previously
 * collected or imported data in column/row format. For a given table template, pages (html...)
 * can be created with scripts.
 * Each field in the data record can be output and processed according to the <i>template.xml</i>.
 * For this purpose, the intersection between a column and a row of a table is called a cell
 * and treated individually during output.
 * @see SectionTemplate
 */
public interface TableTemplate
  extends SectionTemplate, DatasetProvider
{
  /**
   * The UidtType of this element is TEMPLATESTORE_SCHEMA.
   */
  final IDProvider.UidType UID_TYPE = IDProvider.UidType.TEMPLATESTORE_SCHEMA;

  /**
   * An empty array of mappings.
   */
  final Mapping[] EMPTY_MAPPINGS = new Mapping[0];

  /**
   * Returns the database entity type of this template. This method may be far more efficient than
   * getting the name.
   * @return The database entity type of this table template.
   * @throws EntityTypeNotFoundException if the entity type could not be found in the current
   * database schema
   */
  @Override
  EntityType getEntityType() throws EntityTypeNotFoundException;

  /**
   * Returns the reference key by which this template is referred.
   * @return The reference key of this template.
   */
  String getRefKey();

  /**
   * Returns the schema this template resides in or null.
   * @return The schema with the display name in a user's preferred language.
   */
  @Override
  Schema getSchema();

  /**
   * Returns all mappings, including to those that have visible==false.
   * @see Mapping#getName()
   * @return The array of mappings.
   */
  Mapping[] getMappings();

  /**
   * Returns all or only visible mappings.
   * @param includeHidden Weither to include mappings that have visible==false.
   * @return The array of mappings.
   */
  Mapping[] getMappings(boolean includeHidden);

  /**
   * Returns a mapping clone with target classes determined by the given form etc.
   * @param referenceMappings The reference mappings of which this clone is derived.
   * @param editorProvider The form etc.
   * @return the clone with new mappings or null
   * @throws IOException if the gom form not readable or attribute null
   */
  Mapping[] getMappings(Mapping[] referenceMappings, GomEditorProvider editorProvider)
    throws IOException;

  /**
   * Returns a mapping clone with target classes determined by the given form etc.
   * @param referenceMappings The reference mappings of which this clone is derived.
   * @param editorProvider The form etc.
   * @param withHidden Weither to include mappings that have visible==false.
   * @return The array of mappings.
   * @throws IOException If the gom form not readable or attribute null.
   */
  Mapping[] getMappings(Mapping[] referenceMappings, GomEditorProvider editorProvider,
                        boolean withHidden)
    throws IOException;

  /**
   * Setting mappings, null allowed.
   */
  public void setMappings(Mapping[] mappings);

  /**
   * Allows introspection.
   * @return The UID type.
   */
  @Override
  UidType getUidType();

  /**
   * Returns the row height.
   */
  int getRowHeight();
  /**
   * Pairs with getRowHeight above. The height is a plain int with no declared range.
   */
  void setRowHeight(int rowHeight);

  /**
   * Copy permission is stored as a flag on the template. Nothing in this interface checks it.
   */
  boolean isCopyAllowed();
  void setCopyAllowed(boolean copyAllowed);

  /** {@inheritDoc} */
  @Override
  long getTemplateId();
  
  /**
   * Marked HideJavaDoc like its setter below, but still a regular member of the interface.
   */
  @HideJavaDoc
  boolean isWebeditSupported();
  
  @HideJavaDoc
  void setWebeditSupported(boolean isSupported);

  /**
   * Abstraction layer for the data model behind a table.
   */
  public static interface Mapping
    extends Serializable, Cloneable
  {
    /**
     * Returns the column ident name.
     * @param language A language id for which to return display names.
     * @return The column heading.
     */
    String getDisplayName(String language);

    /**
     * Overwrite a reference path to a database reference column.
     * @param modelPath The path of the attribute.
     * @param restPath The end path within the template domain model.
     */
    void setAttributeReference(String[] modelPath, String restPath);

    /**
     * Overwrite a reference path to a database reference column.
     * @param modelPath The path of the attribute.
     * @param restPath The end path within the template domain model.
     * @param useNullRestPath Whether to use null as path instead of default (original) path.
     */
    void setAttributeReference(String[] modelPath, String restPath, boolean useNullRestPath);

    /**
     * Returns the path from a mapped model attribute to a entity type attribute. This path is
     * a concatenation of attribute names seperated by dots -> <code>Entity..Entity.Attribute</code>
     * @param modelPath The path of the attribute.
     * @return The end path within the template domain model.
     */
    String[] getAttributeReference(String modelPath);

    /**
     * Language dependence is a per-column flag. It is separate from the per-language display name
     * returned by getDisplayName.
     */
    boolean isLanguageDependent();

    /**
     * A column is not mapped until it is made visible.
     * @return A boolean flag represents the Visible state.
     */
    boolean isVisible();
    /**
     * Per the isVisible comment, hiding a column unmaps it. getMappings() still returns it, while
     * getMappings(false) leaves it out.
     */
    void setVisible(boolean visible);

    /**
     * Column width is a plain int with no declared range.
     */
    int getColumnWidth();

    /**
     * Stored per mapping, independent of the template's row height.
     */
    void setColumnWidth(int columnWidth);

    /**
     * Returns the db column name.
     * @return A string representing the db column name.
     */
    String getName();

    /**
     * Sets the value getName returns, the database column name.
     */
    void setName(String name);

    /**
     * Returns the db type of the column.
     * @return A string of the db type of the column. e.g. String.
     */
    String getType();

    /**
     * Returns the native type of the column.
     * @return The native type without any conversion.
     */
    Class<?> getContentType();

    /**
     * Kept apart from getContentType, which is documented as the native type without conversion.
     */
    Class<?> getValueType();

    /**
     * getDBAttribute(String) resolves paths within this entity type.
     */
    EntityType getEntityType();

    /**
     * Returns the attribute of a simple type.
     * @param entityPath The entity path within the entity type of this mapping.
     * @return The found attribute or null.
     */
    Attribute<?> getDBAttribute(String entityPath);

    /**
     * Same lookup as getDBAttribute(String), but against the given entity type instead of this
     * mapping's own.
     */
    Attribute<?> getDBAttribute(String entityPath, EntityType entityType);

    String getDBReferenceName();

    /**
     * Queried separately from takesMany below.
     */
    boolean takesRelations();

    boolean takesMany();

    /**
     * Returns the value for a given entity and an entity path.
     * @param value The entity.
     * @param entityPath The e.g. reference path.
     * @return The value in language fallback or the given language.
     */
    Object getValueFromEntity(Object value, String entityPath);

    /**
     * Get list of alternative types.
     * @return An unmodifiable list of possible (non reference) mapping types.
     */
    List<Class<?>> getAlternativeTypes();

    /**
     * Covariant override of Object.clone made public. It declares no CloneNotSupportedException,
     * so callers need no try block.
     */
    Mapping clone();
    
    /**
     * A boolean switch that sits beside getContentType and getAlternativeTypes.
     */
    boolean ignoreContentType();
  }
}
