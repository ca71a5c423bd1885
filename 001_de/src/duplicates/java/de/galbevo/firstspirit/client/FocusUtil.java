/*
 * Resolves the node that an editor focus points at, getting stores from either a
 * SpecialistsBroker's StoreAgent or a UserService. resolveFocusNode picks a store from the focus
 * attachments and loads the element. When the focus carries an entity id above -1, resolveSubNode
 * finds that entity's dataset for the node. retrieveNode chains the two and prefers the dataset,
 * while determinePreviewNode climbs from a Section or Body to the node above it.
 */
package de.galbevo.firstspirit.client;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.DatasetProvider;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.store.access.contentstore.Content2Impl;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.or.schema.Entity;

import java.util.Objects;

import static de.galbevo.firstspirit.client.EditorIdentifier.Attachments.LANGUAGE_ABBREVIATION;
import static de.galbevo.firstspirit.client.EditorIdentifier.Attachments.RELEASE;
import static de.galbevo.firstspirit.client.EditorIdentifier.Attachments.TEMPLATE;
import static de.galbevo.firstspirit.client.EditorIdentifier.Attachments.VIEW;

/**
 * Contains some static helper methods to retrieve {@link IDProvider} instances by {@link EditorIdentifier}.
 */
public class FocusUtil {

  /**
   * Only static helpers; no instance is ever created.
   */
  private FocusUtil() {
  }


  /**
   * Returns the entity's dataset if one is found, otherwise the focused node, and null when no
   * focus node resolves (also for a null focus).
   */
  public static IDProvider retrieveNode(SpecialistsBroker broker, EditorIdentifier focus) {
    IDProvider focusNode = resolveFocusNode(broker, focus);
    if (focusNode != null) {
      IDProvider subNode = resolveSubNode(focusNode, focus);
      return subNode == null ? focusNode : subNode;
    }
    return null;
  }

  /**
   * With a VIEW attachment and an entity id other than -1, a Content2 is loaded by that UID from
   * the content store, which is opened non-release. Otherwise the focus store type and element id
   * are used, and the release store is opened only for a non-content store with RELEASE true.
   * Example: a page store focus with RELEASE true opens the release page store. A missing store
   * type gives null.
   */
  public static IDProvider resolveFocusNode(SpecialistsBroker broker, EditorIdentifier focus) {
    if (focus == null) {
      return null;
    }
    final StoreAgent storeAgent = broker.requireSpecialist(StoreAgent.TYPE);
    final Boolean isRelease = RELEASE.get(focus);
    final String view = VIEW.get(focus);
    final IDProvider node;
    if (view != null && focus.getEntityId() != -1) {
      final Store store = storeAgent.getStore(Store.Type.CONTENTSTORE, false);
      node = (IDProvider) store.getStoreElement(view, Content2.UID_TYPE);
    } else {
      final Store.Type storeType = focus.getStoreType();
      if (storeType != null) {
        final Store store = storeAgent.getStore(storeType, !Store.Type.CONTENTSTORE.equals(storeType) && isRelease);
        node = (IDProvider) store.getStoreElement(focus.getElementId());
      } else {
        node = null;
      }
    }
    return node;
  }

  public static IDProvider retrieveNode(UserService userService, EditorIdentifier focus) {
    IDProvider focusNode = resolveFocusNode(userService, focus);
    if (focusNode != null) {
      IDProvider subNode = resolveSubNode(focusNode, focus);
      return subNode == null ? focusNode : subNode;
    }
    return null;
  }

  /**
   * Same steps as the broker variant; stores come from the UserService, and a null service fails
   * at once with this message.
   */
  public static IDProvider resolveFocusNode(UserService userService, EditorIdentifier focus) {
    Objects.requireNonNull(userService, "Expected not null UserService.");
    if (focus == null) {
      return null;
    }
    final Boolean isRelease = RELEASE.get(focus);
    final String view = VIEW.get(focus);
    final IDProvider node;
    if (view != null && focus.getEntityId() != -1) {
      final Store store = userService.getStore(Store.Type.CONTENTSTORE, false);
      node = (IDProvider) store.getStoreElement(view, Content2.UID_TYPE);
    } else {
      final Store.Type storeType = focus.getStoreType();
      if (storeType != null) {
        final Store store = userService.getStore(storeType, !Store.Type.CONTENTSTORE.equals(storeType) && isRelease);
        node = (IDProvider) store.getStoreElement(focus.getElementId());
      } else {
        node = null;
      }
    }
    return node;
  }

  /**
   * Returns null unless the entity id is above -1 and ContentUtil finds a dataset provider for the
   * node from the TEMPLATE and RELEASE attachments. A readable provider looks the entity up in its
   * own schema session and returns its dataset, or null if no entity has that id.
   */
  public static IDProvider resolveSubNode(IDProvider node, EditorIdentifier focus) {
    if (focus == null) {
      return null;
    }
    final Long entityId = focus.getEntityId();
    if (entityId > -1L) {
      final UserService userService = node.getStore().getUserService();
      final Long template = TEMPLATE.get(focus);
      final Boolean isRelease = RELEASE.get(focus);
      final DatasetProvider datasetProvider = ContentUtil.determineDatasetProvider(userService, node, template, isRelease);
      if (datasetProvider != null) {
        if (datasetProvider instanceof Content2Impl && ((Content2) datasetProvider).isPermissionSupported() && !(((Content2) datasetProvider).getPermission().canRead())) {
          // the user may not read the content, so the dataset is looked up with privileged access
          final Content2Impl content2 = (Content2Impl) datasetProvider;
          // Given back in the finally block, so access is released on every return and on
          // exceptions.
          content2.requestPrivilegedAccess(2);
          try {
            final TableTemplate tableTemplate = content2.getTemplate();
            // The entity is searched by the provider's entity type name, with the id as the single
            // key value.
            final Entity entity = tableTemplate.getSchema().getSession(isRelease).find(content2.getEntityType().getName(), new Object[]{entityId});
            if (entity == null) {
              return null;
            }
            // If the project has no language for the focus abbreviation, the lookup ends with
            // null.
            final Language language = userService.getProject().getLanguage(LANGUAGE_ABBREVIATION.get(focus));
            if (language == null) {
              return null;
            }
            // The dataset comes from the best content that ContentUtil finds for this entity,
            // language and table template UID, not from the unreadable content; null if none is
            // found.
            final Content2 betterContent2 = ContentUtil.findBestContent(entity, language, tableTemplate.getUid(), content2.getStore());
            return betterContent2 != null ? betterContent2.getDataset(entity) : null;
          } finally {
            content2.returnPrivilegedAccess(2);
          }
        } else {
          final Entity entity = datasetProvider.getSchema().getSession(isRelease).find(datasetProvider.getEntityType().getName(), new Object[]{entityId});
          if (entity != null) {
            return datasetProvider.getDataset(entity);
          }
        }
      }
    }
    return null;
  }

  /**
   * A Section moves to its parent, and a Body (given or reached that way) moves to its parent, so
   * a Section inside a Body yields the Body's parent. Other nodes are returned as they are. If a
   * null parent is reached, the original node is returned.
   */
  public static IDProvider determinePreviewNode(IDProvider node) {
    IDProvider previewNode = node;
    if (previewNode instanceof Section) {
      previewNode = previewNode.getParent();
    }
    if (previewNode instanceof Body) {
      previewNode = previewNode.getParent();
    }
    if (previewNode == null) {
      previewNode = node;
    }

    return previewNode;
  }
}
