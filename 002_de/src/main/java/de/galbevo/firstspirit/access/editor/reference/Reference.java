/*
 * Common contract for references held by editor values: a type name, a language, a target object,
 * a remote configuration name, a string form and the store type of the target. The string
 * constants are the type names. Store-element and model references report internal or
 * related-project links, external references report externalLink, and content references report
 * contentLink.
 */
package de.galbevo.firstspirit.access.editor.reference;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.Store;

import java.util.Collections;
import java.util.List;

public interface Reference {
  List<Reference> EMPTY_REFERENCE_LIST = Collections.emptyList();

  String SECTION_TEMPLATE_REFERENCE = "sectiontemplate";
  String PAGE_TEMPLATE_REFERENCE = "pagetemplate";
  String LINK_TEMPLATE_REFERENCE = "linktemplate";
  String RENDER_TEMPLATE_REFERENCE = "rendertemplate";
  String TABLE_TEMPLATE_REFERENCE = "tabletemplate";
  String INTERNAL_LINK = "internalLink";
  String EXTERNAL_LINK = "externalLink";
  String CONTENT_LINK = "contentLink";
  String RELATED_PROJECT_LINK = "relatedProjectLink";
  String QUERY_REFERENCE = "query";

  String getTypeName();

  Language getLanguage();

  Object getReferencedObject();

  String getRemoteName();

  void setReferencedObject(Object value);

  /**
   * AbstractReference implements this as a null referenced object.
   */
  boolean isBroken();

  boolean isRemote();

  String getReferenceString();

  Store.Type getReferencedStoreType();

  /**
   * @return the ReferenceEntry
   * @see Reference#getReferenceEntry(UserService, boolean)
   * @deprecated No Replacement
   *
   */
  @Deprecated
  ReferenceEntry getReferenceEntry();

  /**
   * @return the ReferenceEntry
   * @see de.galbevo.firstspirit.access.ReferenceEntry
   */
  ReferenceEntry getReferenceEntry(final UserService userService, final boolean release);
}
