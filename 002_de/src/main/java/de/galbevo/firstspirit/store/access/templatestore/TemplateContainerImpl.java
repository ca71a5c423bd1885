/*
 * Base for template store nodes that hold templates of one type T, which subclasses report through
 * getTemplateType. Folder creation goes to TemplateStoreElementFactory after a CAN_APPEND_FOLDER
 * check, while every createTemplate overload funnels into createLeaf, which checks CAN_APPEND_LEAF
 * and casts the factory result to T; createFolder and createElement simply alias these. Lookup by
 * UID picks the UID namespace from the nearest SubRoot ancestor and accepts only elements within
 * this container's tree.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.Container;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplates;
import de.galbevo.firstspirit.access.store.templatestore.Schemes;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateContainer;
import de.galbevo.firstspirit.access.store.templatestore.TemplateFolder;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.util.Map;

public abstract class TemplateContainerImpl<T extends Template> extends AbstractTemplateFolderImpl
  implements TemplateContainer<T>, Container<TemplateFolder<T>, T> {

  TemplateContainerImpl(Store store, DefaultStoreElement parent,
    Map<String, String> attributes) {
    super(store, parent, attributes);
  }

  /**
   * 
   * {@inheritDoc}
   */
  @Override
  public TemplateFolder<T> createTemplateFolder(String name)
    throws LockException, ElementDeletedException {
    // Passes null display names on to the factory.
    return createTemplateFolder(name, null);
  }

  /**
   * 
   * {@inheritDoc}
   */
  @Override
  public TemplateFolder<T> createTemplateFolder(String name,
    Map<Language, String> lang2DisplayName) throws LockException,
    ElementDeletedException {
    // The permission check runs before the factory is called.
    checkAccess(Permission.CAN_APPEND_FOLDER);
    return TemplateStoreElementFactory.createTemplateFolder(this,
      name, lang2DisplayName);
  }

  @Override
  abstract public Class<T> getTemplateType();

  /**
   * {@inheritDoc}
   */
  @Override
  public TemplateFolder<T> createFolder(String name)
    throws LockException, ElementDeletedException {
    return createTemplateFolder(name);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public T createElement(String uid)
    throws LockException, ElementDeletedException {
    return createTemplate(uid);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public T createTemplate(String uid)
    throws LockException, ElementDeletedException {
    // This overload passes no display names and does not unify names on the server.
    return createLeaf(getTemplateType(), uid, null, false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public T createTemplate(String uid, boolean unifyNamesOnServer)
    throws LockException, DuplicateReferenceNameException,
    ElementDeletedException {
    return createLeaf(getTemplateType(), uid, null, unifyNamesOnServer);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public T createTemplate(String uid,
    Map<Language, String> lang2DisplayName, boolean unifyNamesOnServer)
    throws LockException, DuplicateReferenceNameException,
    ElementDeletedException {
    return createLeaf(getTemplateType(), uid, lang2DisplayName,
      unifyNamesOnServer);
  }

  /**
   * Creates a template of the given type below this container.
   */
  protected T createLeaf(final Class<T> type, String uid,
    Map<Language, String> lang2DisplayName, boolean unifyNamesOnServer)
    throws LockException, DuplicateReferenceNameException,
    ElementDeletedException {
    checkAccess(Permission.CAN_APPEND_LEAF);
    // type.cast throws ClassCastException if the factory returns an element that is not of this
    // container's template type.
    return type
      .cast(TemplateStoreElementFactory
        .createTemplate(this, uid, lang2DisplayName, unifyNamesOnServer));
  }

  @Override
  public T getTemplate(String uid) {
    // Link templates and schemes have their own UID namespaces, so the type is chosen by the
    // SubRoot this container sits under; anything else uses the general template store namespace.
    StoreElement se = getSubRoot();
    IDProvider.UidType type;
    if (se instanceof LinkTemplates) {
      type = IDProvider.UidType.TEMPLATESTORE_LINKTEMPLATE;
    } else if (se instanceof Schemes) {
      type = IDProvider.UidType.TEMPLATESTORE_SCHEMA;
    } else {
      type = IDProvider.UidType.TEMPLATESTORE;
    }
    DefaultStoreElement template = getStore().getStoreElement(uid, type);
    // A template found in the store but outside this container's tree yields null, and casting
    // null to T also gives null.
    return getTemplateType().cast(
      (template != null && isTreeChild(template)) ? template : null);
  }

  private StoreElement getSubRoot() {
    StoreElement result = this;
    // The walk starts at this element itself, so a container that is itself a SubRoot returns
    // itself.
    while ((result instanceof SubRoot) == false) {
      result = result.getParent();
    }
    return result;
  }

  @Override
  public boolean isImportSupported() {
    return true;
  }

  @Override
  public boolean isExportSupported() {
    // Subclasses that support export must override this; here the call always throws.
    throw new UnsupportedOperationException();
  }
}
