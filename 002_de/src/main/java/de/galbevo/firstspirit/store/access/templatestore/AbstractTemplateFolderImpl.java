/*
 * Base for template folder elements: the name lives in the "name" attribute, and renaming requires
 * CAN_CHANGE. Outgoing references are reported only when the folder has meta data.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.server.reference.AbstractEntry;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.util.Map;

/**
 * Base class for template folders,
 * provides a getter and setter for the name
 */
public abstract class AbstractTemplateFolderImpl extends DefaultStoreElement {

  public AbstractTemplateFolderImpl(final Store store, final DefaultStoreElement parent, final Map<String, String> attributes) {
    super(store, parent, attributes);
  }

  @Override
  public String getName() {
    return getAttribute("name");
  }

  public void setName(final String name) {
    checkAccess(Permission.CAN_CHANGE);
    setAttribute("name", name);
  }

  @Override
  public final ReferenceEntry[] getOutgoingReferences(boolean release, Revision revision, boolean forceReleaseFlag) {
    // Without meta data, the shared empty reference array is returned whatever the release or
    // revision arguments are.
    if (hasMeta()) {
      return super.getOutgoingReferences(release, revision, forceReleaseFlag);
    } else {
      return AbstractEntry.EMPTY_REFERENCES;
    }
  }

}
