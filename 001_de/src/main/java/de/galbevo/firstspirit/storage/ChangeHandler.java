/*
 * Callback that applies one kind of change, given content metadata, a content wrapper and a store
 * manager; ChangeTypeImpl holds one instance per change type.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.server.storemanagement.ServerStoreManager;

public interface ChangeHandler {
  boolean handle(ContentMetaData<?> contentMetaData, ContentWrapper contentWrapper, ServerStoreManager storeManager);
}
