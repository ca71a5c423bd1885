package de.galbevo.firstspirit.client.access.editor.swing;

import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.storage.Revision;

/**
 * Lets a GuiEditorDelegate expose sub-elements as separate DataProviders; the handler set here
 * serves sub-element requests, and the revision range passed to getSubElement may be empty.
 */
public interface SubElementProvider {

  /**
   * Sets an {@link SubElementHandler} that enables the access to sub-elements of this {@link GuiEditorDelegate}.
   *
   * @param handler {@link SubElementHandler} that is used on {@link #getSubElement(Object, de.galbevo.firstspirit.storage.Revision...) subElement requests}.
   */
  void setSubElementHandler(SubElementHandler handler);

  /**
   * Requests a sub element's {@link DataProvider}. This implies that the actual content is split in multiple {@link DataProvider}s that can be edited
   * independently from each other.
   *
   * @param forObject instance with sub element content
   */
  DataProvider getSubElement(final Object forObject, Revision... range);
}
