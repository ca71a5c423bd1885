/*
 * A page-store page, stored under the tag PAGE, that links to a page template by numeric id, keeps
 * its form data through DataProviderHelper and tracks the project languages it has been translated
 * into. The template id and the translated-language set are parsed lazily from the pagetemplate
 * and translated attributes and cached in fields. The setters update both the field and the
 * attribute, and clearCachedAttributes drops both caches so the next read parses the attributes
 * again. Only Body and LanguageInfo children are accepted. During import, adjustAttributes remaps
 * the template id, and release status and release checks also look at the page's children.
 */
package de.galbevo.firstspirit.store.access.pagestore;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.GenerationContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.Principal;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.UrlCreator;
import de.galbevo.firstspirit.access.UrlCreatorProvider;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.MultiPageParams;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Previewable;
import de.galbevo.firstspirit.access.store.PreviewableProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.PageFolder;
import de.galbevo.firstspirit.access.store.pagestore.PageStoreRoot;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.pagestore.SectionReference;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateBody;
import de.galbevo.firstspirit.access.store.templatestore.TemplateExtension;
import de.galbevo.firstspirit.access.store.templatestore.TemplateProvider;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.base.store.PreviewUrl;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.server.reference.IdRefDTO;
import de.galbevo.firstspirit.server.reference.IdReferenceEntry;
import de.galbevo.firstspirit.storage.Contrast;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.DataProviderHelper;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.ElementsValidationCollector;
import de.galbevo.firstspirit.store.access.MutableDataContainer;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.io.ZipExportHook;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.templatestore.PageTemplateImpl;
import de.galbevo.firstspirit.store.access.templatestore.SnippetSupport;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;
import de.galbevo.firstspirit.store.snippets.SnippetProviderImpl;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Implementation of the interface {@link Page}.
 */
public class PageImpl extends PageStoreElement implements Page, ZipExportHook, MutableDataContainer,
    PreviewableProvider, TemplateProvider<PageTemplate>, SnippetSupport {

  public static final String ATTRIBUTE_TRANSLATED = "translated";
  public static final String ATTRIBUTE_TEMPLATEID = "pagetemplate";
  private static final String ATTRIBUTE_ARCHIVE = "archive";

  /**
   * Cached template id. The value 0 means the id has not been parsed yet, so an id that really is
   * 0 is parsed again on every call.
   */
  private long _templateId;
  /**
   * Cached set of translated languages. It stays null until getTranslated first builds it.
   */
  private Set<Language> _translated;

  protected PageImpl(final Store store, final StoreElement parent, final Map<String, String> attributes) {
    // The parent is cast to DefaultStoreElement, so any other StoreElement type fails with a
    // ClassCastException.
    super(store, (DefaultStoreElement) parent, attributes);
  }

  @Override
  public String getTagName() {
    return "PAGE";
  }

  @Deprecated
  @Override
  public String getName() {
    return getUid();
  }

  @Override
  public String getUidAttribute() {
    return "name";
  }

  @Override
  public IDProvider.UidType getUidType() {
    return UID_TYPE;
  }

  @Override
  public boolean hasUid() {
    return true;
  }

  public PageTemplateImpl _getPageTemplate() {
    // The lookup runs inside privileged access, and the finally block returns that access on every
    // exit, including when ReferenceNotFoundException is thrown.
    requestPrivilegedAccess();
    try {
      // The template store is chosen to match the release state of this page's store, so a release
      // page resolves against the release template store.
      final TemplateStoreRoot ts = (TemplateStoreRoot) getUserService().getStore(Store.Type.TEMPLATESTORE, getStore().isRelease());
      PageTemplateImpl template = (PageTemplateImpl) ts.getTemplateById(getTemplateId());
      if (template == null) {
        final Project project = ts.getProject();
        // The message includes the raw pagetemplate attribute, the page id, and the project name
        // and id.
        throw new ReferenceNotFoundException(
            "Unable to find template '" + getAttribute(ATTRIBUTE_TEMPLATEID) + "' for page '" + getId() + "', project " +
                project.getName() + "' (id=" + project.getId() + ')', this, getTemplateId());
      }
      return template;
    } finally {
      returnPrivilegedAccess();
    }
  }

  private long getTemplateId() {
    // The attribute is parsed on first use. Long.parseLong throws NumberFormatException if the
    // attribute is missing or not numeric.
    if (_templateId == 0) {
      _templateId = Long.parseLong(getAttribute(ATTRIBUTE_TEMPLATEID));
    }
    return _templateId;
  }

  @Override
  public PageTemplate getTemplate() {
    // The template is resolved before CAN_READ is checked, so a missing template surfaces as
    // ReferenceNotFoundException even for a caller who lacks read rights.
    final PageTemplateImpl template = _getPageTemplate();
    checkAccess(Permission.CAN_READ);
    return template;
  }

  @Deprecated
  public PageTemplate getPageTemplate() {
    return getTemplate();
  }

  @Override
  public void setTemplate(final PageTemplate pageTemplate) {
    // The id is read before the permission check, so a null argument fails with a
    // NullPointerException first. The field and the attribute are then written together, which
    // keeps the cache in step with the stored value.
    final long templateId = pageTemplate.getTemplateId();
    checkAccess(Permission.CAN_CHANGE);
    _templateId = templateId;
    setAttribute(ATTRIBUTE_TEMPLATEID, Long.toString(templateId));
  }

  @Override
  public Type getDataXmlStorageType() {
    return Types.PAGE_DATA_XML;
  }

  @Override
  public Data getData() {
    // All data and form-data access is delegated to DataProviderHelper with this page as the
    // container.
    return DataProviderHelper.getData(this);
  }

  @Override
  public FormData getFormData() {
    return DataProviderHelper.getFormData(this);
  }

  @Override
  public void setFormData(final FormData formData) {
    DataProviderHelper.setFormData(this, formData);
  }

  @Override
  public void setData(final Data data) {
    DataProviderHelper.setData(this, data);
  }

  @Override
  public void setDataXml(final String dataXml) {
    DataProviderHelper.setDataXml(this, dataXml);
  }

  @Override
  public void clearCachedData() {
    DataProviderHelper.clearCachedData(this);
  }

  @Override
  public Set<Contrast> contrastWith(final IDProvider reference) {
    final Set<Contrast> contrasts = super.contrastWith(reference);
    if (reference instanceof Page) {
    }
    return contrasts;
  }

  @Override
  protected void clearCachedAttributes() {
    super.clearCachedAttributes();
    // Resetting to 0 and null matches the not-loaded markers that getTemplateId and getTranslated
    // test, so both re-read their attributes afterwards.
    _templateId = 0;
    _translated = null;
  }

  @Override
  public void loadExternalAttributes() {
    DataProviderHelper.load(this);
  }

  @Override
  public void saveExternalAttributes(final Revision r) throws IOException {
    // The inherited external attributes are saved first, then the page data is saved for the same
    // revision.
    super.saveExternalAttributes(r);
    DataProviderHelper.save(this, r);
  }

  /**
   * Export data.
   *
   * @param entry  The corresponding ZipExportFileEntry.
   * @param zipOut A ZipOutputStream into which the export data are meant to be written.
   * @throws IOException An unspecified IOException occurred.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void exportData(final ZipExportFileEntry entry, final ZipOutputStream zipOut) throws IOException {
    // Only the entry's info map is filled; nothing is written to zipOut.
    ExportUtil.exportStoreElement(entry.getInfoMap(), this);
  }

  @Override
  public void importData(final ZipExportFileEntry entry, final ZipFile zipFile) throws IOException {
    // nothing to import here
  }

  protected Class<?>[] getAllowedParents() {
    // These are the parent types that adjustAttributes accepts while the page has no parent yet; a
    // subclass can override the list.
    return new Class[] { PageFolder.class, PageStoreRoot.class };
  }

  /**
   * Adjusts certain attributes of page elements after import
   *
   * @param idMap   The id map used for import
   * @param infoMap Info attributes of the element
   * @param parent  The parent that the element will be appended to later on
   * @throws IOException       An unspecified IOException occurred.
   * @throws RuntimeException  An error occurred that requires abortion of the import.
   * @throws IllegalArgumentException If the export data is not compatible with the parent
   */
  public void adjustAttributes(final ImportIdMap idMap, final Map<String, String> infoMap, final StoreElement parent)
      throws IOException {
    // In this lenient variant, a template that cannot be resolved leaves the old id in the
    // attribute and nothing is thrown.
    adjustAttributes(idMap, infoMap, parent, false);
  }

  /**
   * Adjusts certain attributes of page elements after import
   *
   * @param idMap   The id map used for import
   * @param infoMap Info attributes of the element
   * @param parent  The parent that the element will be appended to later on
   * @param abortOnFailure if set to true, an IllegalStateException will be thrown if the template can not be found
   * @throws java.io.IOException       An unspecified IOException occurred.
   * @throws java.lang.RuntimeException An error occurred that requires abortion of the import.
   */
  public void adjustAttributes(final ImportIdMap idMap, final Map<String, String> infoMap, final StoreElement parent, final boolean abortOnFailure)
      throws IOException {
    // check that a compatible parent is specified!
    if (getParent() == null) {
      // The parent check runs only for a page that is not yet attached. The given parent must be
      // an instance of an allowed class; for example, PageFolderImpl passes because it implements
      // PageFolder.
      boolean allowed = false;
      for(final Class<?> clazz : getAllowedParents()) {
        if (clazz.isAssignableFrom(parent.getClass())) {
          allowed = true;
          break;
        }
      }
      if (!allowed) {
        throw new IllegalArgumentException("Export data not compatible: " + getClass().getName() + ", parent: " + parent.getClass().getName());
      }
    }
    // PageTemplate: Use the id map if possible, if not, try to get template via UID.
    final long oldTemplateId = Long.parseLong(getAttribute(ATTRIBUTE_TEMPLATEID));
    // This case applies when the template's id was recorded in the import id map. For example, old
    // id 1234 mapped to 5678 sets pagetemplate to 5678.
    if (idMap.containsOldProjectId(oldTemplateId)) {
      final long newId = idMap.getNewProjectId(oldTemplateId);
      setAttribute(ATTRIBUTE_TEMPLATEID, Long.toString(newId));
    } else {
      //this could be a page template dependency
      final String templateUid = infoMap.get("TemplateName_" + oldTemplateId);
      if (templateUid != null) {
        final PageTemplate template = getUserService().getTemplateStore().getPageTemplates().getTemplate(templateUid);
        if (template != null) {
          // setTemplate also checks CAN_CHANGE and refreshes the cached id.
          setTemplate(template);
        } else if (abortOnFailure) {
          // The attribute is overwritten with -1 before the exception, so the page no longer
          // carries the source project's id.
          setAttribute(ATTRIBUTE_TEMPLATEID, "-1");
          throw new IllegalStateException("Template '" + templateUid + "' not found!");
        }
      } else if (abortOnFailure) {
        // The same -1 marking applies when the info map has no uid for the old id.
        setAttribute(ATTRIBUTE_TEMPLATEID, "-1");
        throw new IllegalStateException("Template " + oldTemplateId + " not found!");
      }
    }
  }

  /**
   * This method is called after the content has been fully set for the imported element.
   *
   * @param entry  the corresponding export entry
   * @param zipFile the zip file being imported
   * @throws java.io.IOException An unspecified IOException occurred.
   */
  @Override
  public void afterImport(final ZipExportFileEntry entry, final ZipFile zipFile) throws IOException {
    // nothing to do after import
  }

  @Override
  public Previewable getPreviewable() {
    // The page acts as its own previewable.
    return this;
  }

  @Override
  public String getPreviewUrl(final Language language, final TemplateSet templateSet, final boolean release, final int mode, final Map<?, ?> parameters) {
    // Read permission is required before AccessImplUtil builds the URL; the object variant below
    // does the same.
    checkAccess(Permission.CAN_READ);
    return AccessImplUtil.getPreviewUrl(getUserService(), this, language, templateSet, release, mode, parameters);
  }

  @Override
  public PreviewUrl getPreviewUrlObject(final Language language, final TemplateSet templateSet, final boolean release, int mode, final Map<?, ?> parameters) {
    checkAccess(Permission.CAN_READ);
    return AccessImplUtil.getPreviewUrlObject(getUserService(), this, language, templateSet, release, mode, parameters);
  }

  @Override
  public Body getBodyByName(final String bodyName) {
    // A linear scan of the Body children comparing names with equals; the result is null when no
    // name matches.
    for (final Body body : getChildren(Body.class)) {
      if (body.getName().equals(bodyName)) {
        return body;
      }
    }
    return null;
  }

  @Override
  public boolean isArchivePage() {
    // Only the exact value 1 counts as an archive page. setArchive writes 1, or null when the
    // value is false.
    return "1".equals(getAttribute(ATTRIBUTE_ARCHIVE));
  }

  @Override
  public void setArchive(final boolean value) {
    setAttribute(ATTRIBUTE_ARCHIVE, value ? "1" : null);
  }

  public Body createBody(final TemplateBody templateBody) throws LockException, ElementDeletedException {
    if (templateBody == null) {
      throw new IllegalArgumentException("templateBody == null");
    }
    // Together with the null check, this rejects a body whose name already exists on this page.
    // The factory receives null as its first argument.
    if (getBodyByName(templateBody.getName()) != null) {
      throw new IllegalArgumentException("templateBody with name '" + templateBody.getName() + "' already exists in this page");
    }
    return PageStoreElementFactory.createBody(null, this, templateBody);
  }

  @Override
  public void addTranslated(final Language language) {
    if (language == null) {
      throw new NullPointerException();
    }
    // getTranslated fills _translated before setTranslatedAttribute reads it, and the whole
    // attribute is rewritten from the set.
    getTranslated().add(language);
    setTranslatedAttribute();
  }

  @Override
  public void removeTranslated(final Language language) {
    if (language == null) {
      throw new NullPointerException();
    }
    // Removing a language that is not in the set leaves the set unchanged, but the attribute is
    // still rewritten.
    getTranslated().remove(language);
    setTranslatedAttribute();
  }

  @Override
  public boolean isTranslated(final Language language) {
    return getTranslated().contains(language);
  }

  protected void setTranslatedAttribute() {
    // The field is read directly for the buffer size, so this relies on _translated already being
    // filled. addTranslated and removeTranslated ensure that by calling getTranslated first. The
    // capacity allows four characters per language.
    final StringBuffer langBuffer = new StringBuffer(_translated.size() * 4);
    final Iterator<Language> it = getTranslated().iterator();
    // The output is a comma-separated list of abbreviations, for example DE,EN, or an empty string
    // for an empty set. The order follows HashSet iteration, so it is not fixed.
    if (it.hasNext()) {
      langBuffer.append(it.next().getAbbreviation());
      while (it.hasNext()) {
        langBuffer.append(",");
        langBuffer.append(it.next().getAbbreviation());
      }
    }
    setAttribute(ATTRIBUTE_TRANSLATED, langBuffer.toString());
  }

  protected Set<Language> getTranslated() {
    if (_translated != null) {
      return _translated;
    }

    // Only abbreviations that match a project language are kept. For example, an attribute of
    // EN,XX in a project with DE and EN yields {EN}, and the next add or remove writes the
    // attribute back without XX.
    final String translated = getAttribute(ATTRIBUTE_TRANSLATED);
    // generate translated set
    if (translated == null || "".equals(translated)) {
      // A missing or empty attribute gives a cached, mutable empty set, so later add and remove
      // calls act on that set.
      _translated = new HashSet<>();
      return _translated;
    }

    final List<Language> languages = getProject().getLanguages();
    final Set<Language> translatedFor = new HashSet<>(languages.size());
    final String[] sa = translated.split(",");
    final Set<String> abbreviations = new HashSet<>(sa.length);
    abbreviations.addAll(Arrays.asList(sa));
    for (final Language language : languages) {
      if (abbreviations.contains(language.getAbbreviation())) {
        translatedFor.add(language);
      }
    }
    _translated = translatedFor;
    return _translated;
  }

  @Override
  public void appendChildBefore(final StoreElement child, final StoreElement before) {
    // Only Body and LanguageInfo children may be appended to a page; every other type is rejected
    // before the superclass call.
    if (!(child instanceof Body) && !(child instanceof LanguageInfo)) {
      throw new IllegalArgumentException("illegal child type " + child.getClass());
    }
    super.appendChildBefore(child, before);
  }

  @Override
  public boolean isExportSupported() {
    return true;
  }

  @Override
  public boolean isImportSupported() {
    return true;
  }

  @Override
  public Set<ReferenceEntry> getReferences() {
    final Set<ReferenceEntry> result = super.getReferences();
    // The inherited references get one more entry, pointing to the page template.
    long templateId;
    try {
      templateId = _getPageTemplate().getTemplateId();
    } catch(ReferenceNotFoundException templateNotFound) {
      // template not found: reference the stored template id
      templateId = Long.parseLong(getAttribute(ATTRIBUTE_TEMPLATEID));
    }
    // The reference targets the template store with the same release flag as this page's store.
    result.add(new IdReferenceEntry(getUserService(), templateId, IdRefDTO.IdType.TEMPLATE_ID, Store.Type.TEMPLATESTORE, getStore().isRelease()));
    return result;
  }

  @Override
  public MultiPageParams getMultiPageParams(Language language, TemplateSet templateSet) {
    // A page yields exactly one output page for every language and template set.
    return MultiPageParams.SINGLE_PAGE_PARAMS;
  }

  public String getUrl(final UrlCreator urlCreator, final Language lang, final TemplateSet templateSet, final PageParams pageParams, final int mode) {
    return urlCreator.getUrl(this, lang, templateSet, pageParams, mode);
  }

  @Override
  public String getUrl(final UrlCreatorProvider urlCreatorProvider, final Language lang, final TemplateSet templateSet, final PageParams pageParams, final int mode) {
    // Unlike the overload above, this one obtains the UrlCreator from the provider on each call.
    return urlCreatorProvider.getUrlCreator().getUrl(this, lang, templateSet, pageParams, mode);
  }

  @Override
  public void createContent(final GenerationContext generationContext, final PageParams pageParams) throws IOException {
    // Content generation and file names are not available on this class; both calls throw
    // UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  public String getFilename() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getExtension(final TemplateSet templateSet) {
    // The result starts from the page template's link extension for the template set. If that
    // extension is replaceable, the first section whose template gives a different extension wins.
    // For example, a page with html and sections html, html, xml returns xml.
    final TemplateExtension templateExtension = _getPageTemplate().getTemplateExtension(templateSet);
    final String extension = templateExtension.getLinkExtension();
    if (templateExtension.isReplaceable()) {
      for (final Section section : getChildren(Section.class, true)) {
        final String childExtension = section.getTemplate().getTemplateExtension(templateSet).getLinkExtension();
        if (!childExtension.equals(extension)) {
          return childExtension;
        }
      }
    }
    return extension;
  }

  /**
   * Returns the store tagname for the body collection.
   *
   * @return the BODY tagname
   */
  public String getBodyTag() {
    return "BODY";
  }

  /**
   * Returns the element's release state. If the page itself has state 0 and the project uses release,
   * state 1 is returned as soon as any child that is an instance of {@link DefaultStoreElement}
   * is not released in its current revision.
   *
   * @return the element's release state
   */
  @Override
  public int getReleaseStatus() {
    int state = super.getReleaseStatus();
    if (state == IDProvider.RELEASED) {
      if (getProject().useRelease()) {
        requestPrivilegedAccess();
        try {
          // The children from getChildren(DefaultStoreElement.class, true) are checked under
          // privileged access. A child counts as unreleased when releaseRevision is null, empty or
          // differs from revision; for example, 7 against 9 gives CHANGED. The loop stops at the
          // first such child.
          for (final DefaultStoreElement child : getChildren(DefaultStoreElement.class, true)) {
            final String releaseRevision = child.getAttributePublic("releaseRevision");
            if (releaseRevision == null || releaseRevision.length() == 0 || !releaseRevision.equals(child.getAttributePublic("revision"))) {
              state = IDProvider.CHANGED;
              break;
            }
          }
        } finally {
          returnPrivilegedAccess();
        }
      }
    }
    return state;
  }

  @Override
  public void checkRelease(boolean checkChildren) {
    final ElementsValidationCollector validationCollector = new ElementsValidationCollector();

    // SAVE-scope validation runs first, then the section-reference check, then RELEASE-scope
    // validation, all into one collector. Validation findings are thrown together at the end,
    // while an unreleased source section throws at once.
    DataProviderHelper.validate(validationCollector, this, Rule.Scope.SAVE, checkChildren, true, false);

    if (checkChildren) {
      for (final SectionReference<?> sectionRef : getChildren(SectionReference.class, true)) {
        final Section<?> sourceSection = sectionRef.getReference();
        // only source sections of other pages must already be released
        if (!sourceSection.getParent().getParent().equals(this) && !sourceSection.isInReleaseStore()) {
          throw new IllegalStateException("source section '" + sourceSection.getName() + "' (ID=" + sourceSection.getId() + ") of section reference '" + sectionRef.getName() + "' (ID=" + sectionRef.getId() + ") is never released");
        }
      }
    }

    DataProviderHelper.validate(validationCollector, this, Rule.Scope.RELEASE, checkChildren, true, false);

    validationCollector.throwIfInvalid();

  }

  protected Permission getCachedChildPermission(final PageChildElement child, final Principal principal) {
    // Child permissions are cached in the external attribute map under keys such as
    // PageChildPerm_42_7, built from the child id and the principal id.
    return (Permission) (getExternalAttributeMap().get("PageChildPerm_" + child.getId() + '_' + principal.getId()));
  }

  protected void putCachedChildPermission(final PageChildElement child, final Principal principal, final Permission permission) {
    getExternalAttributeMap().put("PageChildPerm_" + child.getId() + '_' + principal.getId(), permission, false);
  }

  /**
   * This method always returns null.
   */
  @Override
  public final String getStoredUrl(Language language, TemplateSet templateSet, Object releaseObject) {
    return null;
  }

  @Override
  protected SnippetProvider createSnippetProvider(final BaseContext gc) {
    // Because this goes through getTemplate, building a snippet provider needs a resolvable
    // template and CAN_READ.
    return new SnippetProviderImpl(this, getTemplate(), gc);
  }
}
