/*
 * Represents a section inside a page's body, holding its template ID, excluded output languages
 * and an optional lifespan as string attributes. Parsed forms of the template ID and the language
 * list are cached in the external attribute map, and each setter rewrites both the cache and the
 * attribute. Form data is loaded and saved through DataProviderHelper against the resolved section
 * template. Access checks, permissions, previews and package membership all go through the
 * enclosing page, which is the parent of the section's parent. Adding to a package locks and saves
 * that page and puts the page in the same package first.
 */
package de.galbevo.firstspirit.store.access.pagestore;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Previewable;
import de.galbevo.firstspirit.access.store.PreviewableProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.server.reference.IdRefDTO;
import de.galbevo.firstspirit.server.reference.IdReferenceEntry;
import de.galbevo.firstspirit.storage.Contrast;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.StructureChange;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.DataBuilder;
import de.galbevo.firstspirit.store.access.DataProviderHelper;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.MutableDataContainer;
import de.galbevo.firstspirit.store.access.NoPermission;
import de.galbevo.firstspirit.store.access.PermissionImpl;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.io.ZipExportHook;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.templatestore.SectionTemplateImpl;
import de.galbevo.firstspirit.store.access.templatestore.SnippetSupport;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;
import de.galbevo.firstspirit.store.snippets.SnippetProviderImpl;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class SectionImpl extends PageChildElement implements Section<SectionTemplate>, ZipExportHook, MutableDataContainer, PreviewableProvider, SnippetSupport {
  public static final String ATTRIBUTE_NOT_DISPLAYED = "notdisplayed";
  public static final String ATTRIBUTE_SECTION_TEMPLATE = "sectiontemplate";

  /**
   * Both lifespan bounds are stored as decimal strings of long values; a missing validtill
   * attribute means the lifespan has no end.
   */
  static final String ATTRIBUTE_VALID_UNTIL = "validtill";
  static final String ATTRIBUTE_VALID_FROM = "validfrom";

  private static final Class<?> LOGGER = SectionImpl.class;

  /**
   * Key in the external attribute map for the template's long ID, stored as a Long, not for the
   * template object itself.
   */
  protected static final String KEY_TEMPLATE = "to";

  /**
   * Key in the external attribute map for the parsed set of excluded language abbreviations, built
   * lazily from the notdisplayed attribute.
   */
  private static final String KEY_EXCLUDE_FROM_OUTPUT = "es";

  protected SectionImpl(final Store store, final DefaultStoreElement parent, final Map<String, String> attributes) {
    super(store, parent, attributes);
  }

  protected SectionImpl(final Store store, final StoreElement parent,
      final Map<String, String> attributes) {
    this(store, (DefaultStoreElement) parent, attributes);
  }

  protected SectionImpl(final Store store,
                        final StoreElement parent,
                        final String name,
                        final Template sectionTemplate,
                        final Map<String, String> attributes) {
    this(store, parent, attributes);
    setName(name);
    setSectionTemplate(sectionTemplate);
  }

  @Override
  public String getTagName() {
    return "SECTION";
  }

  @Override
  public SectionTemplateImpl getTemplate() {
    // The template is resolved before the read check, so a missing template throws
    // ReferenceNotFoundException before any SecurityException.
    final SectionTemplateImpl template = _getSectionTemplate();
    checkAccess(Permission.CAN_READ);
    return template;
  }

  /**
   * Checks the cache first, then the template store, and caches a hit. On a miss the exception
   * carries the parsed attribute ID, or -1 when the attribute is absent; a non-numeric attribute
   * throws NumberFormatException instead.
   */
  public SectionTemplateImpl _getSectionTemplate() throws ReferenceNotFoundException {
    SectionTemplateImpl template = getCachedSectionTemplate();
    if (template == null) {
      template = findSectionTemplate();
      if (template == null) {
        long templateId = -1;
        final String tmplId = getAttribute(ATTRIBUTE_SECTION_TEMPLATE);
        if (tmplId != null) {
          templateId = Long.parseLong(tmplId);
        }
        throw new ReferenceNotFoundException("Unable to load template '" + getAttribute(ATTRIBUTE_SECTION_TEMPLATE)
            + "' for section " + AccessImplUtil.getElementLogString(this), this, templateId);
      }
      setCachedSectionTemplate(template);
    }
    return template;
  }

  protected SectionTemplateImpl findSectionTemplate() {
    // Privileged access lets the lookup run regardless of the caller's rights; the finally block
    // returns it on every path, including exceptions.
    requestPrivilegedAccess();
    try {
      // Uses the release or the non-release template store to match this element's own store.
      final TemplateStoreRoot ts = (TemplateStoreRoot) getUserService().getStore(Store.Type.TEMPLATESTORE, getStore().isRelease());
      final String tmplId = getAttribute("sectiontemplate");
      if (tmplId != null) {
        final long templateId = Long.parseLong(tmplId);
        final SectionTemplateImpl result = (SectionTemplateImpl) ts.getTemplateById(templateId);
        if (result == null) {
          // Only a warning is logged; the null still goes back to the caller, which turns it into
          // a ReferenceNotFoundException.
          Logging.logWarning("Unable to find template '" + tmplId + "'!", LOGGER);
        }
        return result;
      }
      Logging.logError("Attribute 'sectiontemplate' not found: " + this, LOGGER);
      return null;
    } finally {
      returnPrivilegedAccess();
    }
  }

  @Override
  public void appendChildBefore(StoreElement child, StoreElement before) {
    // Sections accept only LanguageInfo children; any other type is rejected before the parent
    // adds it.
    if (!(child instanceof LanguageInfo)) {
      throw new IllegalArgumentException("illegal child type " + child.getClass());
    }

    super.appendChildBefore(child, before);
  }

  /**
   * Returns the section template whose ID is cached in the external attributes.
   *
   * @return the cached section template or {@code null} if no ID is cached
   */
  protected SectionTemplateImpl getCachedSectionTemplate() {
    // Only the ID is cached, so each call still fetches the element from the template store for
    // the current release state.
    final Long id = (Long) getExternalAttributeMap().get(KEY_TEMPLATE);
    if (id == null) {
      return null;
    }
    return (SectionTemplateImpl) getUserService().getStore(Store.Type.TEMPLATESTORE, getStore().isRelease()).getStoreElement(id);
  }

  protected final void setCachedSectionTemplate(final SectionTemplate sectionTemplate) {
    getExternalAttributeMap().put(KEY_TEMPLATE, sectionTemplate.getLongID(), false);
  }

  @Override
  public boolean isInOutputIncluded(Language language) {
    // Example: notdisplayed "EN, DE" parses to {EN, DE}, so this returns false for DE and true for
    // FR.
    return !getExcludeFromOutput().contains(language.getAbbreviation());
  }

  @Override
  public void includeInOutput(Language language) {
    // The cached set is changed in place, then the attribute is rewritten from it, which keeps the
    // two in step.
    ConcurrentHashSet<String> excludedSet = getExcludeFromOutput();

    /* Remove the abbreviation (if present) from the set */
    excludedSet.remove(language.getAbbreviation());

    setNotDisplayedAttribute(excludedSet);
  }

  @Override
  public void excludeFromOutput(Language language) {
    ConcurrentHashSet<String> excludedSet = getExcludeFromOutput();

    /* Add the abbreviation (if not present) to the set */
    excludedSet.add(language.getAbbreviation());

    setNotDisplayedAttribute(excludedSet);
  }

  /**
   * Joins the abbreviations with commas and no spaces, in set iteration order rather than
   * insertion order. An empty set writes an empty string, which getExcludeFromOutput reads as no
   * exclusions.
   */
  private void setNotDisplayedAttribute(final ConcurrentHashSet<String> langs) {
    /* Set the notdisplayed attribute */
    StringBuilder langBuilder = new StringBuilder(langs.size() * 4);
    Iterator<String> it = langs.iterator();
    if (it.hasNext()) {
      langBuilder.append(it.next());
      while (it.hasNext()) {
        langBuilder.append(',');
        langBuilder.append(it.next());
      }
    }

    setAttribute(ATTRIBUTE_NOT_DISPLAYED, langBuilder.toString());
  }

  @SuppressWarnings("unchecked")
  final ConcurrentHashSet<String> getExcludeFromOutput() {
    // Lazily parses the attribute. Tokens are trimmed and empty ones dropped, so ",EN, ,DE" gives
    // {EN, DE}.
    ConcurrentHashSet<String> exludedLanguageSet = (ConcurrentHashSet<String>) getExternalAttributeMap().get(KEY_EXCLUDE_FROM_OUTPUT);
    if (exludedLanguageSet == null) {
      exludedLanguageSet = new ConcurrentHashSet<>();
      String excludedAttribute = getAttribute(ATTRIBUTE_NOT_DISPLAYED);

      if (excludedAttribute != null && excludedAttribute.length() > 0) {
        StringTokenizer st = new StringTokenizer(excludedAttribute, ",");
        while (st.hasMoreTokens()) {
          String name = st.nextToken().trim();
          if (name.length() != 0) {
            exludedLanguageSet.add(name);
          }
        }
      }

      // putIfAbsent makes concurrent first callers share one set: if another thread stored its set
      // first, that set is returned and the one just built is dropped.
      final ConcurrentHashSet<String> stored = (ConcurrentHashSet) getExternalAttributeMap().putIfAbsent(KEY_EXCLUDE_FROM_OUTPUT, exludedLanguageSet, false);
      if (stored != null) {
        return stored;
      }
    }
    return exludedLanguageSet;
  }

  @Deprecated
  public void setSectionTemplate(final Template value) {
    setTemplate((SectionTemplate) value);
  }

  @Override
  public void setTemplate(final SectionTemplate value) {
    // Any template that is not a SectionTemplateImpl fails here with a ClassCastException.
    final SectionTemplateImpl sectionTemplate = (SectionTemplateImpl) value;
    // The permission check comes before any write, so a denied caller leaves both the attribute
    // and the cache unchanged.
    checkAccess(Permission.CAN_CHANGE);
    // The attribute takes getTemplateId(), which findSectionTemplate reads back through
    // getTemplateById, while the cache takes getLongID() for getStoreElement.
    setAttribute(ATTRIBUTE_SECTION_TEMPLATE, Long.toString(sectionTemplate.getTemplateId()));
    setCachedSectionTemplate(sectionTemplate);
  }

  @Override
  public long[] getLifespan() {
    // Returns null when validfrom is missing or empty; otherwise returns [from, until], with -1
    // for an open end. Example: validfrom "100" and no validtill give {100, -1}.
    long[] result = null;

    final String validFrom = getAttribute(ATTRIBUTE_VALID_FROM);
    if (!StringUtil.isEmpty(validFrom)) {
      result = new long[2];
      result[0] = Long.parseLong(validFrom);

      final String validUntil = getAttribute(ATTRIBUTE_VALID_UNTIL);
      if (StringUtil.isEmpty(validUntil)) {
        result[1] = -1L;
      } else {
        result[1] = Long.parseLong(validUntil);
      }
    }

    return result;
  }

  @Override
  public void setLifespan(final long from, final long to) {
    setAttribute(ATTRIBUTE_VALID_FROM, Long.toString(from));
    // Passing -1 as the end removes validtill, so getLifespan later reports an open end rather
    // than a stored -1.
    if (to == -1) {
      removeAttribute(ATTRIBUTE_VALID_UNTIL);
    } else {
      setAttribute(ATTRIBUTE_VALID_UNTIL, Long.toString(to));
    }
  }

  @Override
  public void removeLifespan() {
    // Removing validfrom alone would be enough for getLifespan to return null; validtill is
    // removed too so no stale end bound remains.
    removeAttribute(ATTRIBUTE_VALID_FROM);
    removeAttribute(ATTRIBUTE_VALID_UNTIL);
  }

  @Override
  public boolean isInLifespan() {
    return isInLifespan(System.currentTimeMillis());
  }

  @Override
  public boolean isInLifespan(final long time) {
    // Both bounds are inclusive. With {100, 200}, times 100 and 200 are inside and 201 is not;
    // with {100, -1}, every time from 100 on is inside.
    final long[] lifespan = getLifespan();
    // a section without lifespan is always in lifespan
    return lifespan == null || lifespan[0] <= time && (lifespan[1] == -1 || time <= lifespan[1]);

  }

  @Override
  public Type getDataXmlStorageType() {
    return Types.SECTION_DATA_XML;
  }

  @Deprecated
  public Data getData(final Revision revision) {
    // Builds the data from that revision's XML but against the template resolved now, and throws
    // ReferenceNotFoundException if no template is found.
    final String dataXml = DataProviderHelper.loadDataXml(this, revision.getId());
    return new DataBuilder(getSpecialistsBroker())
        .ownedBy(this)
        .basedOn(_getSectionTemplate())
        .from(dataXml)
        .forRelease(getStore().isRelease())
        .toData();
  }

  @Override
  public Data getData() {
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
    // A null reference skips the structural check and keeps only the contrasts from the
    // superclass.
    final Set<Contrast> contrasts = super.contrastWith(reference);
    // Parents are compared by long ID; a section's parent is the page body, so a different parent
    // means the section sits in another body.
    if (reference != null && !getParent().getLongID().equals(reference.getParent().getLongID())) {
      // different parent
      final DefaultStoreElement myPage = getParent().getParent();
      final IDProvider referencePage = reference.getParent().getParent();
      if (Objects.equals(myPage.getLongID(), referencePage.getLongID())) {
        // moved in page
        contrasts.add(new Contrast(Contrast.Type.STRUCTURE, StructureChange.MOVED));
      } else {
        // transferred to other page => added & removed ... we add ADDED here only
        contrasts.add(new Contrast(Contrast.Type.STRUCTURE, StructureChange.ADDED));
      }
    }
    return contrasts;
  }

  @Override
  public void loadExternalAttributes() {
    DataProviderHelper.load(this);
  }

  @Override
  public void saveExternalAttributes(final Revision revision) throws IOException {
    // The superclass attributes are saved before the section data for the same revision.
    super.saveExternalAttributes(revision);
    DataProviderHelper.save(this, revision);
  }

  @Override
  public void exportData(final ZipExportFileEntry entry, final ZipOutputStream zipOut) throws IOException {
    // Records this element in the entry's info map through ExportUtil; the zip stream is not
    // written to.
    ExportUtil.exportStoreElement(entry.getInfoMap(), this);
  }

  @Override
  public void importData(final ZipExportFileEntry entry, final ZipFile zipFile) throws IOException {
    // nothing to do
  }

  /**
   * First maps the template ID through the import ID map. Failing that, it looks up a template
   * name stored under "TemplateName_<old ID>" in the info map and finds it in the non-release
   * template store. Example: old ID 42 not in the map and "TemplateName_42" set to "text" give the
   * section template named "text". If neither matches, the attribute stays as it was.
   */
  public void adjustAttributes(final ImportIdMap idMap, final Map<String, String> infoMap) throws IOException {
    final String oldTemplateId = getAttribute(ATTRIBUTE_SECTION_TEMPLATE);
    if (oldTemplateId != null && idMap.containsOldProjectId(Long.valueOf(oldTemplateId))) {
      final long newId = idMap.getNewProjectId(Long.valueOf(oldTemplateId));
      // Only the attribute is rewritten on this path; no permission check is made and the cached
      // template ID is not touched.
      setAttribute(ATTRIBUTE_SECTION_TEMPLATE, Long.toString(newId));
    } else {
      final String templateName = infoMap.get("TemplateName_" + oldTemplateId);
      if (templateName != null) {
        // have to restore section template reference by name
        final TemplateStoreRoot ts = (TemplateStoreRoot) getUserService().getStore(Store.Type.TEMPLATESTORE, false);
        final SectionTemplate template = ts.getSectionTemplates().getTemplate(templateName);
        if (template != null) {
          // setTemplate checks change permission and refreshes both the attribute and the cached
          // ID.
          setTemplate(template);
        }
      }
    }
  }

  @Override
  public void afterImport(final ZipExportFileEntry entry, final ZipFile zipFile) throws IOException {
    // nothing to do here after sections import
  }

  @Override
  public int compareTo(final StoreElement e) {
    final DefaultStoreElement parent = getParent();
    // Any two elements with an equal parent compare as 0, so sections in the same body do not
    // order among themselves here.
    if (parent != null && parent.equals(e.getParent())) {
      return 0;
    }
    return super.compareTo(e);
  }

  @Override
  public boolean isReference() {
    return false;
  }

  @Override
  public Set<ReferenceEntry> getReferences() {
    // Holds in this class because isReference always returns false.
    assert !isReference() : "section-reference not supported";
    final Set<ReferenceEntry> result = super.getReferences();
    // Adds the template reference to the inherited references.
    result.add(getTemplateReference());
    return result;
  }

  /**
   * Even when the template cannot be loaded, a reference entry is returned using the ID from the
   * exception (-1 if the attribute is absent), so the dangling reference is still reported.
   */
  protected ReferenceEntry getTemplateReference() {
    try {
      final SectionTemplateImpl template = _getSectionTemplate();
      return new IdReferenceEntry(getUserService(), template.getTemplateId(), IdRefDTO.IdType.TEMPLATE_ID,
          Store.Type.TEMPLATESTORE, getStore().isRelease());
    } catch (ReferenceNotFoundException e) {
      return new IdReferenceEntry(getUserService(), e.getTargetId(), IdRefDTO.IdType.TEMPLATE_ID,
          Store.Type.TEMPLATESTORE, getStore().isRelease());
    }
  }

  @Override
  public void addToPackage(final de.galbevo.firstspirit.access.packagepool.Package pck)
      throws LockException, ElementDeletedException {
    // Returns early if the section is already in the package.
    if (isInPackage(pck)) {
      return;
    }

    checkDependentPackage(pck);

    Page page = (Page) getParent().getParent();

    // The lock is taken only when the page supports locking and is not locked already; the finally
    // block releases only a lock taken here.
    boolean mustLock = page.isLockSupported() && !page.isLocked();
    try {
      if (mustLock) {
        page.setLock(true);
      }
      super.addToPackage(pck);

      // The page is saved whenever it supports locking, even if the lock was held before this
      // call.
      if (page.isLockSupported()) {
        page.save();
      }
    } finally {
      if (mustLock && page.isLocked()) {
        page.setLock(false);
      }
    }
  }

  @Override
  protected boolean useNameSpaceEnhancement(de.galbevo.firstspirit.access.packagepool.Package pck) {
    return pck.useNameSpaceEnhancement(Page.class);
  }

  private void checkDependentPackage(final de.galbevo.firstspirit.access.packagepool.Package pck) {
    // Only reference sections are checked. A source section in a differently named package is
    // logged at info level and does not stop the add.
    if (isReference()) {
      final Section<?> sourceSection = getReference();
      // check package dependency
      if (sourceSection.isPackageItem()) {
        final de.galbevo.firstspirit.access.packagepool.Package sourcePck = sourceSection.getPackage();
        if (sourcePck != null && !sourcePck.getName().equals(pck.getName())) {
          Logging.logInfo("found dependent content package '" + sourcePck.getName()
                  + "' source section '" + sourceSection.getName()
                  + " (ID=" + sourceSection.getId() + ")' belongs to", LOGGER);
        }
      }
    }
  }

  @Override
  public void addToPackage(de.galbevo.firstspirit.access.packagepool.Package pck,
                           AtomicLong lastRevisionTouch, long touchInterval,
                           Set<Long> revisionsToTouch, Map<Store.Type, Set<Long>> lockedNodes)
          throws LockException, ElementDeletedException {
    if (isInPackage(pck)) {
      return;
    }
    checkDependentPackage(pck);

    // Same flow as the single-argument overload, but it passes the revision and lock bookkeeping
    // on to the superclass and saves through PageImpl's three-argument save.
    PageImpl page = (PageImpl) getParent().getParent();

    boolean mustLock = page.isLockSupported() && !page.isLocked();
    try {
      if (mustLock) {
        page.setLock(true);
      }
      super.addToPackage(pck, lastRevisionTouch, touchInterval, revisionsToTouch, lockedNodes);

      if (page.isLockSupported()) {
        page.save((String) null, true, false);
      }
    } finally {
      if (mustLock && page.isLocked()) {
        page.setLock(false);
      }
    }
  }

  @Override
  protected void _addToPackageChangeUid(de.galbevo.firstspirit.access.packagepool.Package pck,
                                        Revision revision, AtomicLong lastRevisionTouch,
                                        long touchInterval, Set<Long> revisionsToTouch,
                                        Map<Store.Type, Set<Long>> lockedNodes) throws LockException,
          ElementDeletedException {
    // The page is handled before the superclass call, so it is already in the package, or the add
    // has failed, before the section's own UID change.
    handleAddToPackage(pck, lastRevisionTouch, touchInterval, revisionsToTouch, lockedNodes);
    super._addToPackageChangeUid(pck, revision, lastRevisionTouch, touchInterval, revisionsToTouch,
        lockedNodes);
  }

  @Override
  protected String createPackagePoolItemName(de.galbevo.firstspirit.access.packagepool.Package pck) {
    String packagePoolItemName = super.createPackagePoolItemName(pck);
    // The package item name from the superclass is made unique among the sections of this page.
    return AccessImplUtil.createUniqueSectionName(getPage(), packagePoolItemName, this);
  }

  private void handleAddToPackage(de.galbevo.firstspirit.access.packagepool.Package pck,
                                  AtomicLong lastRevisionTouch, long touchInterval,
                                  Set<Long> revisionsToTouch, Map<Store.Type, Set<Long>> lockedNodes)
          throws LockException, ElementDeletedException {
    // A page in another package stops the add with IllegalStateException. A page in no package is
    // added to this package first, with the same bookkeeping arguments.
    DefaultStoreElement page = getParent().getParent();
    if (page.isPackageItem()) {
      final String pagePackageName = page.getPackageName();
      if (!pck.getName().equals(pagePackageName)) {
        throw new IllegalStateException("error adding section '" + getName() + " ID(" + getId()
            + ")') to package '" + pck.getName() + "' - page belongs to package '"
            + pagePackageName + "'");
      }
    } else {
      page.addToPackage(pck, lastRevisionTouch, touchInterval, revisionsToTouch, lockedNodes);
    }
  }

  @Override
  protected void _addToPackage(de.galbevo.firstspirit.access.packagepool.Package pck,
                               AtomicLong lastRevisionTouch, long touchInterval,
                               Set<Long> revisionsToTouch, Map<Store.Type, Set<Long>> lockedNodes)
          throws LockException, ElementDeletedException {
    handleAddToPackage(pck, lastRevisionTouch, touchInterval, revisionsToTouch, lockedNodes);
    super._addToPackage(pck, lastRevisionTouch, touchInterval, revisionsToTouch, lockedNodes);
  }

  @Override
  public boolean isAddable(de.galbevo.firstspirit.access.packagepool.Package pck) {
    DefaultStoreElement page = getParent().getParent();
    // A section is addable only to the package its page belongs to; a page with no package gives
    // false for any non-null package.
    return pck.equals(page.getPackage());
  }

  @Override
  public PageImpl getPage() {
    // Returns the grandparent only when it is a PageImpl, and null for a detached section or any
    // other grandparent type.
    final DefaultStoreElement body = getParent();
    if (body != null) {
      final DefaultStoreElement page = body.getParent();
      if (page instanceof PageImpl) {
        return (PageImpl) page;
      }
    }
    return null;
  }

  @Override
  public void checkAccess(int permission) throws SecurityException {
    // Privileged access skips the check. A section with no page is not checked at all.
    if (!hasPrivilegedAccess(permission)) {
      final DefaultStoreElement parent = getPage();
      if (parent != null) {
        // access is delegated to the page; these permissions are checked as change permission there
        switch (permission) {
          // Appending or deleting leaves under a section is checked as CAN_CHANGE on the page.
          // Example: CAN_DELETE_LEAF on a section becomes a CAN_CHANGE check on its page.
          case Permission.CAN_APPEND_LEAF:
          case Permission.CAN_DELETE_LEAF:
            permission = Permission.CAN_CHANGE;
            break;
          default:
            break;
        }
        parent.checkAccess(permission);
      }
    }
  }

  @Override
  public Permission getPermission(final User user) {
    final PageImpl page = getPage();
    // With no page there is nothing to inherit from, so a NoPermission is returned.
    if (page == null) {
      return new NoPermission(this);
    }
    // Permissions are cached per user on the page. A new one is read-only: allow and forbid throw,
    // and deleting a leaf follows the user's change right on the page.
    Permission permission = page.getCachedChildPermission(this, user);
    if (permission == null) {
      permission = new PermissionImpl(getProject(), this, user) {

        @Override
        public Permission allow(int p) {
          throw new UnsupportedOperationException("change not allowed");
        }

        @Override
        public boolean canDeleteLeaf() {
          return page.getPermission(user).canChange();
        }

        @Override
        public Permission forbid(int p) {
          throw new UnsupportedOperationException("change not allowed");
        }

        @Override
        public boolean isAllowed(int p) {
          // The flag goes through PageChildElement.mapPermissionFlagToChange with the argument
          // shown before the standard check.
          p = PageChildElement.mapPermissionFlagToChange(p, 64);
          return super.isAllowed(p);
        }
      };
      page.putCachedChildPermission(this, user, permission);
    }
    return permission;
  }

  @Override
  public Permission getPermission(final Group group) {
    final PageImpl page = getPage();
    if (page == null) {
      return new NoPermission(this);
    }
    // Same caching and read-only behaviour as the per-user variant, keyed by group instead of
    // user.
    Permission permission = page.getCachedChildPermission(this, group);
    if (permission == null) {
      permission = new PermissionImpl(getProject(), this, group) {

        @Override
        public Permission allow(int p) {
          throw new UnsupportedOperationException("change not allowed");
        }

        @Override
        public boolean canDeleteLeaf() {
          return page.getPermission(group).canChange();
        }

        @Override
        public Permission forbid(int p) {
          throw new UnsupportedOperationException("change not allowed");
        }

        @Override
        public boolean isAllowed(int p) {
          // Unlike the user variant, this maps by hand: flag value 16 is replaced by 4 before the
          // standard check, and every other flag passes unchanged.
          if (p == 16) {
            p = 4;
          }
          return super.isAllowed(p);
        }
      };
      page.putCachedChildPermission(this, group, permission);
    }
    return permission;
  }

  @Override
  public Previewable getPreviewable() {
    // The preview is the page itself, or null when the section has no page.
    return getPage();
  }

  /*
   * Sections support snippets
   */
  @Override
  protected SnippetProvider createSnippetProvider(BaseContext context) {
    // getTemplate is used instead of the raw lookup, so creating the provider needs read access
    // and fails if the template cannot be found.
    return new SnippetProviderImpl(this, getTemplate(), context);
  }

}
