package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLinkList;

import java.util.List;

/**
 * Represents the editor value for the LinkList Plugin.
 *
 * @deprecated Please use {@link de.galbevo.firstspirit.access.editor.TableEditorValue} instead.
 */
@Deprecated
public interface LinkListEditorValue extends EditorValue<List<Link>> {

  /**
   * The Key with which the linklist is referenced by default.
   */
  String LINKLIST_KEY = "LINKS";

  /**
   * {@inheritDoc}
   */
  @Override
  GomLinkList getForm();

  /**
   * Returns a list of those {@link LinkTemplate}s which create the linklist.
   *
   * @return the list of templates creating the linklist.
   */
  List<LinkTemplate> getAllowedLinkTemplates();

}
