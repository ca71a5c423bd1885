/*
 * Base class for template-store elements that hold schemas and schema folders. Each creation call
 * is delegated to TemplateStoreElementFactory with this container as the parent. The shorter
 * overloads fill in defaults: no display names, and no unification. These methods are final so
 * subclasses cannot change that delegation. Table templates are found among the children by ID.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.SchemaContainer;
import de.galbevo.firstspirit.access.store.templatestore.SchemaFolder;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.util.Map;

public abstract class SchemaContainerImpl extends AbstractTemplateFolderImpl implements SchemaContainer
{

  /**
   * @deprecated Use {@link #SchemaContainerImpl(Store, DefaultStoreElement, Map)}
   */
  @Deprecated
  protected SchemaContainerImpl(Store store, StoreElement parent, String tagName, Map<String, String> attrs)
  {
    // The tag name is ignored, and the parent is cast, so a parent that is not a
    // DefaultStoreElement fails with ClassCastException.
    super(store, (DefaultStoreElement) parent, attrs);
  }

  protected SchemaContainerImpl(Store store, DefaultStoreElement parent, Map<String, String> attrs)
  {
    super(store, parent, attrs);
  }

  @Override
  public final SchemaFolder createSchemaFolder(String s) throws LockException, ElementDeletedException
  {
    // A null display-name map is passed on as the default.
    return this.createSchemaFolder(s, null);
  }

  @Override
  public final SchemaFolder createSchemaFolder(String s, Map<Language, String> lang2DisplayName) throws LockException, ElementDeletedException
  {
    return TemplateStoreElementFactory.createSchemaFolder(this, s, lang2DisplayName);
  }

  @Override
  public final Schema createSchema(String name, String layerName) throws LockException, ElementDeletedException
  {
    // Unification defaults to not allowed.
    return this.createSchema(name, layerName, false);
  }

  @Override
  public final Schema createSchema(String name, String layerName, boolean allowUnification) throws LockException, ElementDeletedException
  {
    return TemplateStoreElementFactory.createSchema(this, name, layerName, allowUnification);
  }

  @Override
  public TableTemplate getTableTemplate(final long id)
  {
    StoreElement e = getChildByID(id);
    // Returns null for a missing ID or for a child of another type, rather than throwing.
    return e instanceof TableTemplate ? (TableTemplate) e : null;
  }

  @Override
  public boolean isImportSupported()
  {
    return true;
  }

}
