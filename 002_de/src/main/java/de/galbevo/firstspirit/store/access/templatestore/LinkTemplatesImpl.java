/*
 * Container that holds the link templates below the template store root. It allows import and
 * export and refuses deletion. Among subroots it is ordered by the fixed position 4, and it
 * creates link templates through TemplateStoreElementFactory once the caller has CAN_APPEND_LEAF.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplates;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.util.Map;

public class LinkTemplatesImpl extends TemplateContainerImpl<LinkTemplate> implements LinkTemplates, SubRoot {
  LinkTemplatesImpl(final Store store, final StoreElement parent, final Map<String, String> attributes) {
    super(store, (DefaultStoreElement) parent, attributes);
  }

  @Override
  public Class<LinkTemplate> getTemplateType() {
    return LinkTemplate.class;
  }

  @Override
  public String getTagName() {
    return "LINKTEMPLATES";
  }

  @Override
  public boolean isImportSupported() {
    return true;
  }

  @Override
  public boolean isExportSupported() {
    return true;
  }

  @Override
  protected void checkDeletePermission() throws SecurityException {
    // Deletion is always refused, whatever the user's permissions.
    throw new SecurityException("not allowed to delete template store subroot LinkTemplates");
  }

  @Override
  public final int getPosition() {
    return 4;
  }

  @Override
  public int compareTo(final StoreElement e) {
    // Subroots are compared by position only, e.g. position 4 against 2 gives 1; other elements
    // use the superclass order.
    if (e instanceof SubRoot) {
      return compareTo((SubRoot) e);
    } else {
      return super.compareTo(e);
    }
  }

  public int compareTo(final SubRoot e) {
    return ((getPosition() < e.getPosition()) ? -1 :
      ((getPosition() > e.getPosition()) ? 1 : 0));
  }

  @Override
  protected LinkTemplate createLeaf(final Class<LinkTemplate> type, final String uid,
                  final Map<Language, String> lang2DisplayName,
                  final boolean unifyNamesOnServer)
      throws LockException, DuplicateReferenceNameException, ElementDeletedException {
    // Requires CAN_APPEND_LEAF before the factory creates the template under this container.
    checkAccess(Permission.CAN_APPEND_LEAF);
    return TemplateStoreElementFactory.createLinkTemplate(this, uid, lang2DisplayName, unifyNamesOnServer);
  }

  @Override
  public String getName() {
    // The name is built from the element type and id rather than a uid.
    return getElementType() + " (ID=" + getId() + ')';
  }
}
