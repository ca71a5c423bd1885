package de.galbevo.firstspirit.access.store.contentstore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.Workflowable;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.StoreElementFolder;
import de.galbevo.firstspirit.access.store.sitestore.Content2Params;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateProvider;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;

import java.util.List;

/**
 * This interface represents a node in the {@link ContentStore} that is able to manage
 * datasets of an entity type as defined by the reference scheme.
 * <p>
 * The methods that hint to a locking mechanism (all methods that reference an entity)
 * are deprecated.
 */
public interface Content2 extends TemplateProvider<TableTemplate>, PackagePoolItem, StoreElementFolder, DatasetProvider
{

  /**
   * The uid type this implementation uses.
   */
  IDProvider.UidType UID_TYPE = IDProvider.UidType.CONTENTSTORE;

  /**
   * Returns the Schema of the content.
   *
   * @return the Schema
   */
  @Override
  Schema getSchema();

  /**
   * Returns the TableTemplate for this {@code Content2}.
   *
   * @return The TableTemplate
   */
  @Override
  TableTemplate getTemplate();

  /**
   * Returns the entity type of this {@code Content2}.
   *
   * @return The entity type
   */
  @Override
  EntityType getEntityType();

  /**
   * Returns the content entity for the given entity key.
   *
   * @param key the entity key
   * @return the content entity
   */
  Entity getEntity(Object key);

  /**
   * Returns a non-modifiable list containing all entities of this {@code Content2}.
   * The entities are not locked.
   *
   * @return The root entities
   * @see #getEntity(Object)
   * @deprecated use {@link #getDatasets()} instead.
   */
  @Deprecated
  List<? extends Entity> getData();

  /**
   * Returns a non-modifiable list containing all {@link Dataset}s of this {@code Content2}.
   *
   * <p> Similarly to {@link #getData()} the entities are not locked!
   * In order to achieve this one needs to use {@link Dataset#getEntity()} and
   * {@link Entity#lock(boolean)} to obtain locks for entities.
   *
   * @return The datasets
   */
  List<Dataset> getDatasets();

  /**
   * Returns a non-modifiable list containing all entities of this {@code Content2} for the specified language.
   * The entities are not locked.
   *
   * @param language the language
   * @return The root entities
   * @see #getEntity(Object)
   * @deprecated Use {@link #getDatasets(Language)} instead.
   */
  @Deprecated
  List<? extends Entity> getData(Language language);

  /**
   * Returns a non-modifiable list containing all {@link Dataset}s of this {@code Content2} for the specified language.
   *
   * <p> Similarly to {@link #getData(Language)} the entities are not locked!
   * In order to achieve this one needs to use {@link Dataset#getEntity()} and
   * {@link Entity#lock(boolean)} to obtain locks for entities.
   *
   * @param language the language
   * @return The datasets
   */
  List<Dataset> getDatasets(Language language);

  /**
   * Locks the entity.
   *
   * @param entity The entity to lock
   * @throws LockException if the entity is already locked
   * @deprecated Use {@link Entity#lock(boolean)} instead.
   */
  @Deprecated
  void lock(Entity entity) throws LockException;

  /**
   * Unlocks the entity.
   *
   * @param entity The entity to unlock
   * @throws LockException if the entity was not locked
   * @deprecated Use {@link Entity#unlock(boolean)} instead.
   */
  @Deprecated
  void unlock(Entity entity) throws LockException;

  /**
   * Check for locked state of the entity.
   * <p>
   * It only checks locked state of the entity on server-side:<ul>
   * <li>The entity is locked for modification by another user</li>
   * <li>The entity is already deleted</li>
   * <li>The element is a folder</li>
   * <li>The entity does not exist</li>
   * <li>The entity is new</li>
   * </ul>
   *
   * @param entity the entity to check
   * @return <code>true</code> if the entity is locked, <code>false</code> otherwise
   * @deprecated Use {@link Entity#isLocked()} instead.
   */
  @Deprecated
  boolean isLocked(Entity entity);

  /**
   * Check for locked state of the entity.
   * <p>
   * It only checks locked state of the entity on server-side:<ul>
   * <li>The entity is locked for modification by another user</li>
   * <li>The entity is already deleted</li>
   * <li>The element is a folder</li>
   * <li>The entity does not exist</li>
   * <li>The entity is new</li>
   * </ul>
   *
   * @param entity the entity to check
   * @param show   if <code>true</code>, an "Operation not possible" dialog in the projekt servers UI
   *               is displayed
   * @return <code>true</code>if the entity is locked, <code>false</code> otherwise
   * @deprecated Use {@link Entity#isLocked()} instead.
   */
  @Deprecated
  boolean isLockedOnServer(Entity entity, boolean show);

  /**
   * Release the entity.
   *
   * @param entity the entity to release
   * @throws LockException if the entity is locked by another user
   * @deprecated Use {@link Entity#release()} instead.
   */
  @Deprecated
  void release(Entity entity) throws LockException;

  /**
   * Release the entity.
   *
   * @param entity   the entity to release
   * @param comment  the comment
   * @throws LockException if the entity is locked by another user
   * @deprecated Use {@link Entity#release(String)} instead.
   */
  @Deprecated
  void release(Entity entity, String comment) throws LockException;

  /**
   * Delete the entity.
   *
   * @param entity the entity to delete
   * @throws LockException if the entity is locked by another user
   * @deprecated Use {@link Entity#delete()} instead.
   */
  @Deprecated
  void delete(Entity entity) throws LockException;

  /**
   * Get the workflowable for the entity.
   * <p>
   * The workflowable can be used to
   * get current workflow status of the
   * entity and to handle its path
   * and status.
   *
   * @param entity the entity
   * @return the workflowable
   */
  Workflowable getWorkflowable(Entity entity);

  /**
   * Returns the dataset for the specified entity.
   *
   * @param entity the entity.
   * @return the dataset or <code>null</code> if the entity does not belong to this {@code Content2}.
   */
  @Override
  Dataset getDataset(Entity entity);

  /**
   * Returns the content2 query params.
   *
   * @return the content2 query params
   */
  Content2Params getContent2Params();

  /**
   * Returns true if {@link #getData(Language)} will return only entities that match
   * the configured query.
   *
   * @return true if {@link #getData(Language)} will return only entities that match
   * the configured query.
   */
  boolean isFiltered();
}
