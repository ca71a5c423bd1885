/*
 * Base for template-store folders holding format, table format and style templates. Creation calls
 * pass this container as parent to TemplateStoreElementFactory; lookups query the whole store by
 * uid or id and return the element only when isTreeChild accepts it, so a match elsewhere in the
 * store yields null. The generic Container methods createFolder and createElement route to the
 * format-template-specific creators, and the short overloads fill in null display names and
 * default flags.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Container;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplateContainer;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.StyleTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableFormatTemplate;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.util.Map;

public abstract class FormatTemplateContainerImpl extends AbstractTemplateFolderImpl implements FormatTemplateContainer, Container<FormatTemplateFolder, FormatTemplate> {

  public FormatTemplateContainerImpl(final Store store, final DefaultStoreElement parent, final Map<String, String> attributes) {
    super(store, parent, attributes);
  }

  @Override
  public FormatTemplateFolder createFolder(String name) throws LockException, ElementDeletedException {
    return createFormatTemplateFolder(name);
  }

  @Override
  public FormatTemplate createElement(final String uid) throws LockException, ElementDeletedException {
    return createFormatTemplate(uid);
  }

  @Override
  public FormatTemplate createFormatTemplate(final String uid, final Map<Language, String> lang2DisplayName, final boolean unifyUid) throws LockException, DuplicateReferenceNameException, ElementDeletedException {
    // Throws before the factory runs if the caller lacks permission to append a leaf to this
    // container.
    checkAccess(Permission.CAN_APPEND_LEAF);
    return TemplateStoreElementFactory.createFormatTemplate(this, uid, lang2DisplayName, unifyUid);
  }

  public FormatTemplate createFormatTemplate(final String uid) throws LockException, ElementDeletedException {
    // Passes no display names and false for unifyUid, so the uid is used as given.
    return createFormatTemplate(uid, null, false);
  }

  public FormatTemplateFolder createFormatTemplateFolder(final String name) throws LockException, ElementDeletedException {
    // Creates the folder with no display names.
    return createFormatTemplateFolder(name, null);
  }

  @Override
  public FormatTemplateFolder createFormatTemplateFolder(final String name, final Map<Language, String> lang2DisplayName) throws LockException, ElementDeletedException {
    return TemplateStoreElementFactory.createFormatTemplateFolder(this, name, lang2DisplayName);
  }

  @Override
  public FormatTemplate getFormatTemplate(final String uid) {
    // Store-wide lookup by uid restricted to the format template uid type; the isTreeChild test
    // then limits the result to this container's subtree.
    final FormatTemplate formatTemplate = (FormatTemplate) getStore().getStoreElement(uid, FormatTemplate.UID_TYPE);
    return formatTemplate != null && isTreeChild(formatTemplate)
        ? formatTemplate
        : null;
  }

  @Override
  public TableFormatTemplate createTableFormatTemplate(final String uid,
                                                       final boolean unifyNameOnServer,
                                                       final Map<Language, String> lang2DisplayName) throws LockException, DuplicateReferenceNameException, ElementDeletedException {
    // The factory takes the display-name map before the unify flag, the reverse of this method's
    // parameter order.
    return TemplateStoreElementFactory.createTableFormatTemplate(this, uid, lang2DisplayName, unifyNameOnServer);
  }

  @Override
  public TableFormatTemplate getTableFormatTemplate(final String uid) {
    final TableFormatTemplate formatTemplate = (TableFormatTemplate) getStore().getStoreElement(uid, TableFormatTemplate.UID_TYPE);
    return formatTemplate != null && isTreeChild(formatTemplate)
        ? formatTemplate
        : null;
  }

  @Override
  public StyleTemplate createStyleTemplate(final String uid, final boolean unifyNameOnServer, final Map<Language, String> lang2DisplayName) throws LockException, DuplicateReferenceNameException, ElementDeletedException {
    return TemplateStoreElementFactory.createStyleTemplate(this, uid, lang2DisplayName, unifyNameOnServer);
  }

  @Override
  public StyleTemplate getStyleTemplate(final long id) {
    // Looks up by numeric id without a type filter, so an id belonging to another element type
    // makes the cast throw ClassCastException.
    final StyleTemplate styleTemplate = (StyleTemplate) getStore().getStoreElement(id);
    return styleTemplate != null && isTreeChild(styleTemplate)
        ? styleTemplate
        : null;
  }

}
