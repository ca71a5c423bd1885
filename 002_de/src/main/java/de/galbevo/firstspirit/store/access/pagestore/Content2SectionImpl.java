/*
 * Represents a content section: a section on a page that is bound to a table template and holds no
 * form data of its own. It records the template id and the template's entity type name as
 * attributes. The TableTemplate object is cached in the external attribute map and loaded from the
 * template store on first use. That template drives the references, the snippet provider and the
 * one-row query behind the multi-page parameters. Data, form data, lifespan and output exclusion
 * are fixed or unsupported, and import only remaps the template id through an ImportIdMap.
 */
package de.galbevo.firstspirit.store.access.pagestore;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.Previewable;
import de.galbevo.firstspirit.access.store.PreviewableProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.Content2Section;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.sitestore.ContentMultiPageParams;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.client.access.editor.FormDataImpl;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.server.reference.IdRefDTO;
import de.galbevo.firstspirit.server.reference.IdReferenceEntry;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.io.ZipExportHook;
import de.galbevo.firstspirit.store.access.templatestore.SnippetSupport;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;
import de.galbevo.firstspirit.store.snippets.SnippetProviderImpl;
import de.galbevo.or.Session;
import de.galbevo.or.impl.SelectImpl;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class Content2SectionImpl extends PageChildElement implements Content2Section, ZipExportHook, PreviewableProvider, SnippetSupport {

  static final String TAG_NAME = "SECTION";
  /**
   * contentsource holds the entity type name of the table template, and sectiontemplate holds the
   * template id as a decimal string.
   */
  static final String ATTRIBUTE_CONTENTSOURCE = "contentsource";
  static final String ATTRIBUTE_TEMPLATEID = "sectiontemplate";

  /**
   * <p>Creates a new content section based on the given table template.</p>
   */
  static Content2Section createContent2Section(final Store store, final StoreElement parent, final TableTemplate tableTemplate, final Long elementId, final String displayName) {
    // elementId must be non-null because toString is called on it, and name stores the given
    // display name. After construction, setTableTemplate writes the same template id again and
    // reports the template object as the external value for that key.
    final Map<String, String> attributes = new HashMap<>();
    attributes.put("id", elementId.toString());
    attributes.put(ATTRIBUTE_TEMPLATEID, Long.toString(tableTemplate.getTemplateId()));
    attributes.put("name", displayName);
    attributes.put(ATTRIBUTE_CONTENTSOURCE, tableTemplate.getEntityType().getName());

    final Content2SectionImpl content2Section = new Content2SectionImpl(store, parent, attributes);
    content2Section.setTableTemplate(tableTemplate);
    return content2Section;
  }

  /**
   * <p>Creates a new instance of StoreElement from xml data.</p>
   */
  Content2SectionImpl(final Store theStore, final StoreElement theParent, final Map<String, String> attributes) {
    // The parent must be a DefaultStoreElement; anything else makes the cast throw
    // ClassCastException.
    super(theStore, (DefaultStoreElement) theParent, attributes);
  }

  @Override
  public String getTagName() {
    return TAG_NAME;
  }

  @Override
  public TableTemplate getTableTemplate() {
    // Returns the cached object first. On a miss, it searches the template store that matches this
    // store's release state, using the id attribute. A missing template, or one that is not a
    // TableTemplate, raises ReferenceNotFoundException; a found one is put into the cache for
    // later calls.
    TableTemplate templ = (TableTemplate) getExternalAttributeMap().get(ATTRIBUTE_TEMPLATEID);
    if (templ == null) {
      final TemplateStoreRoot ts = (TemplateStoreRoot) getUserService().getStore(Store.Type.TEMPLATESTORE, getStore().isRelease());
      final long templateId = getTemplateId();
      final MasterTemplate mt = ts.getTemplateById(templateId);
      if (mt == null || !(mt instanceof TableTemplate)) {
        throw new ReferenceNotFoundException("Unable to find table template '" + getAttribute(ATTRIBUTE_TEMPLATEID) + "' for content section '" + getId() + "'!", this, templateId);
      }
      templ = (TableTemplate) mt;
      getExternalAttributeMap().put(ATTRIBUTE_TEMPLATEID, templ, false);
    }
    return templ;
  }

  private long getTemplateId() {
    // Throws NumberFormatException if the attribute is missing or not a decimal long.
    return Long.parseLong(getAttribute(ATTRIBUTE_TEMPLATEID));
  }

  private void setTableTemplate(final TableTemplate value) {
    setAttribute(ATTRIBUTE_TEMPLATEID, Long.toString(value.getTemplateId()));
    // Writes the id attribute first, then reports the template object as the new external value
    // under the same key.
    externalAttributeChanged(ATTRIBUTE_TEMPLATEID, value);
  }


  @Override
  public String getTableName() {
    // This is the entity type name recorded at creation, not read from the template.
    return getAttribute(ATTRIBUTE_CONTENTSOURCE);
  }

  @Override
  public String getName() {
    return getAttribute("name");
  }

  @Override
  public int compareTo(final StoreElement o) {
    // Any element under the same parent compares as 0, whatever its type. Elements under another
    // parent, or with this section having no parent, fall back to the inherited comparison.
    final DefaultStoreElement parent = getParent();
    if (parent != null && parent.equals(o.getParent())) {
      return 0;
    }
    return super.compareTo(o);
  }

  /**
   * Only the template id attribute is persisted; getTableTemplate rebuilds the template object
   * from it.
   */
  @Override
  public void saveExternalAttributes(final Revision revision) throws IOException {
    //nothing to do here
  }

  @Override
  public TableTemplate getTemplate() {
    return getTableTemplate();
  }

  @Override
  public void setTemplate(final TableTemplate value) {
    // The template is fixed at creation, so this setter always throws.
    throw new UnsupportedOperationException("setSectionTemplate");
  }

  @Override
  public long[] getLifespan() {
    // Content sections have no lifespan, so this returns null and both isInLifespan variants
    // return true. removeLifespan does nothing, while setLifespan throws.
    return null;
  }

  @Override
  public void setLifespan(final long theFrom, final long theTo) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("setLifespan");
  }

  @Override
  public void removeLifespan() throws UnsupportedOperationException {
    //nothing to do here
  }

  @Override
  public boolean isInLifespan() {
    return true;
  }

  @Override
  public boolean isInLifespan(final long time) {
    return true;
  }

  @Override
  public Data getData() {
    // There is no Data object. getFormData returns the shared empty form data, and setData and
    // setFormData ignore their arguments.
    return null;
  }

  @Override
  public void exportData(final ZipExportFileEntry entry, final ZipOutputStream zipOut) throws IOException {

  }

  @Override
  public void importData(final ZipExportFileEntry entry, final ZipFile zipFile) throws IOException {

  }

  @Override
  public void afterImport(final ZipExportFileEntry entry, final ZipFile zipFile) throws IOException {

  }

  public void adjustAttributes(final ImportIdMap idMap) throws IOException {
    // During import, the template id is replaced by the new project id when the map knows the old
    // one. For example, sectiontemplate 120 mapped to 450 becomes 450. A missing attribute, or an
    // id the map does not know, leaves the attribute unchanged.
    final String oldTemplateId = getAttribute(ATTRIBUTE_TEMPLATEID);
    if (oldTemplateId != null && idMap.containsOldProjectId(Long.valueOf(oldTemplateId))) {
      long newId = idMap.getNewProjectId(Long.valueOf(oldTemplateId));
      setAttribute(ATTRIBUTE_TEMPLATEID, Long.toString(newId));
    }
  }

  @Override
  public void setData(final Data data) {

  }

  @Override
  public void clearCachedData() {
    //NOP
  }

  @Override
  public FormData getFormData() {
    return FormDataImpl.EMPTY_FORMDATA;
  }

  @Override
  public void setFormData(final FormData formData) {
  }

  /**
   * includeInOutput does nothing and excludeFromOutput throws, so isInOutputIncluded always
   * reports true.
   */
  @Override
  public void includeInOutput(final Language language) {

  }

  @Override
  public void excludeFromOutput(final Language language) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("excludeFromOutput");
  }

  @Override
  public boolean isInOutputIncluded(final Language language) {
    return true;
  }

  @Override
  public Set<ReferenceEntry> getReferences() {
    // Adds the table template as a TEMPLATE_ID reference in the template store of the same release
    // state as this store.
    Set<ReferenceEntry> refs = super.getReferences();
    refs.add(new IdReferenceEntry(getUserService(), getTemplateId(), IdRefDTO.IdType.TEMPLATE_ID, Store.Type.TEMPLATESTORE, getStore().isRelease()));
    return refs;
  }

  @Override
  public ContentMultiPageParams getMultiPageParams(final Language language) {
    // Builds a select over the template's entity type that is limited to one result, using the
    // schema session for this store's release state. The date is the commit or creation time of
    // the user service's current revision, or null when there is none.
    final TableTemplate tableTemplate = getTableTemplate();
    final String name = tableTemplate.getEntityType().getName();
    final Session session = tableTemplate.getSchema().getSession(getStore().isRelease());
    final SelectImpl select = new SelectImpl(name);
    select.setMaxResultCount(1);
    final Revision rev = getUserService().getRevision();
    final Date date = rev != null ? new Date(rev.getCommitOrCreationTime()) : null;
    return new ContentMultiPageParams(session, select, 0, 1, date);
  }

  @Override
  public PageImpl getPage() {
    // Looks exactly two levels up, from section to body to page. Unlike the inherited getPage, it
    // does not accept the direct parent as the page, and it returns null if the grandparent is not
    // a PageImpl.
    final DefaultStoreElement parent = getParent();
    if (parent != null) {
      final DefaultStoreElement grandParent = parent.getParent();

      return grandParent instanceof PageImpl ? (PageImpl) grandParent : null;
    }

    return null;
  }

  @Override
  public Previewable getPreviewable() {
    // Previews through the owning page, so this is null whenever getPage finds none.
    return getPage();
  }

  @Override
  protected boolean useNameSpaceEnhancement(final de.galbevo.firstspirit.access.packagepool.Package pgk) {
    // Namespace enhancement is decided as it is for pages.
    return pgk.useNameSpaceEnhancement(Page.class);
  }

  @Override
  protected SnippetProvider createSnippetProvider(final BaseContext baseContext) {
    // Snippets are built from the table template, so a template that cannot be resolved makes this
    // throw ReferenceNotFoundException.
    return new SnippetProviderImpl(this, getTemplate(), baseContext);
  }
}
