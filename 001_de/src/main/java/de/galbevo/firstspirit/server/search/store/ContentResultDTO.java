/*
 * Result for one dataset: a content-store result for a Content2 node, extended with the ID of the
 * dataset's entity. It is turned back into a Dataset by resolving the node through the parent
 * class and then finding the entity by ID in the node's schema session. getMatchingContent can
 * instead return another Content2 holding the same entity when the DTO's own node fails a filter.
 * The entity ID takes part in equality, hashing and the result entry, so two datasets of the same
 * node stay distinct.
 */
package de.galbevo.firstspirit.server.search.store;

import de.galbevo.common.util.Filter;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.search.ContentResultEntry;
import de.galbevo.firstspirit.access.search.ResultEntry;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.TemporalIdentifier;

import java.util.HashMap;

/**
 * Result referencing content-store element.
 * 
 */
public class ContentResultDTO extends StoreElementResultDTO {

  //==[ Constants ]=====================================================================================================

  private static final long serialVersionUID = 0L;

  //==[ Fields ]========================================================================================================

  private final long _entityId;

  //==[ Constructors ]==================================================================================================

  /**
   * Constructor; initialize with a dataset.
   *
   * @param dataset the source-element
   */
  ContentResultDTO(Dataset dataset) {
    super(dataset);
    // The dataset's entity identifier must be a TemporalIdentifier; any other identifier type
    // fails this cast.
    _entityId = ((TemporalIdentifier) dataset.getEntity().getIdentifier()).getId();
  }

  /**
   * Constructor for internal use; initialize with store-ID only.
   *
   * @param prjId the project's ID
   * @param id the store-ID
   * @param entityId the entity's ID
   */
  ContentResultDTO(long prjId, long id, long entityId) {
    // The store type is always the content store here, because the DTO describes a dataset.
    super(prjId, Store.Type.CONTENTSTORE, id);
    this._entityId = entityId;
  }

  //==[ Getters ]=======================================================================================================

  /**
   * @return the dataset's entity ID
   */
  long getEntityId() {
    return _entityId;
  }

  /**
   * @return the result mapped to a {@link de.galbevo.firstspirit.access.store.contentstore.Dataset}
   */
  @Override
  public Dataset toStoreElement(final UserService userService) {
    // The parent class resolves the stored ID; the cast assumes that ID denotes a Content2 node.
    Content2 contentNode = (Content2) super.toStoreElement(userService);
    if (contentNode != null) {
      // The entity is looked up by the node's entity type name, with the entity ID boxed as a
      // single-element key.
      Entity entity = contentNode.getSchema().getSession()
                                 .find(contentNode.getTemplate().getEntityType().getName(), new Object[]{Long.valueOf(_entityId)});

      if (entity != null) {
        return contentNode.getDataset(entity);
      }
    }

    // Null when either the node or the entity can no longer be found.
    return null;
  }

  /**
   * Return the matching {@link Content2} for given filter.
   *
   * @param userService the user-service
   * @param nodeFilter the filter
   *
   * @return the matching element
   */
  Content2 getMatchingContent(UserService userService, final Filter<Content2> nodeFilter) {
    Content2 contentNode = (Content2) super.toStoreElement(userService);
    if (contentNode != null) {
      // The DTO's own node is preferred whenever it passes the filter.
      if (nodeFilter.accept(contentNode)) {
        return contentNode;
      }
      else {
        // Otherwise the search for a content node holding this entity uses the template UID, the
        // project master language and the node's store, with the same filter.
        final TableTemplate tableTemplate = contentNode.getTemplate();
        return ContentUtil.findBestContent(_entityId, userService.getProject().getMasterLanguage(),
          tableTemplate.getUid(), contentNode.getStore(), nodeFilter);
      }
    }
    return null;
  }

  /**
   * @inheritDoc
   */
  @Override
  public ResultEntry toResultEntry() {
    // The data map is copied, so later changes to this DTO do not reach the returned entry.
    return new ContentResultEntry(_id, _entityId, getScore(), new HashMap<>(_data));
  }

  //==[ Object ]========================================================================================================

  /**
   * @inheritDoc
   */
  @Override
  public int hashCode() {
    // Combines the parent hash with the entity ID, matching the extra field compared in equals.
    return HashCodeBuilder.hash(super.hashCode(), _entityId);
  }

  /**
   * @inheritDoc
   */
  @Override
  public boolean equals(final Object o) {
    // Only the exact same class counts, so a ContentResultDTO never equals a plain
    // StoreElementResultDTO with the same ID.
    return o == this ||
           o != null && o.getClass() == this.getClass() && equals((ContentResultDTO) o);
  }

  boolean equals(final ContentResultDTO dto) {
    return this._entityId == dto._entityId && super.equals(dto);
  }

  /**
   * @inheritDoc
   */
  @Override
  public String toString() {
    // Prints the ID, store type, project ("p=") and entity ("e=") after the identity hash.
    return getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(this)) + '{' +
           _id + ',' + _storeType + ",p=" + _projectId + ",e=" + _entityId + '}';
  }

}
