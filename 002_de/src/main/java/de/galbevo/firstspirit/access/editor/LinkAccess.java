package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomLinkEditorProvider;

import java.util.List;

/**
 * This interface provides access to several different objects related to links.
 *
 */
public interface LinkAccess {
  /**
   * Key of the link name in link models that are created by the adapter.
   */
  String FIRSTSPIRIT_LINK = "FIRSTSPIRIT_LINK";

  /**
   * Default name of the link.
   */
  String LINK_NODE_NAME = "CMS_LINK";

  /**
   * Returns a Link editor provider that allows inspection of the schema used to edit links in the adapter.
   *
   * @return an instance of GomLinkEditorProvider corresponding to the link schema
   */
  GomLinkEditorProvider getLinkEditorProvider();

  /**
   * Returns a list of allowed link types for use in {@link Link#getType()}.
   * <p/>
   * Older Links did not use the new {@link LinkType} for link creation, but the
   * string constants from {@link LinkAccess#FIRSTSPIRIT_LINK} and {@link LinkType}, which are directly stored in the DOM. The
   * method is an utility to retrieve the allowed values.
   */
  @Deprecated
  List<String> getAllowedLinkTypes();

}
