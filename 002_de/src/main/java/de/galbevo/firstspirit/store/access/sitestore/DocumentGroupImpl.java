/*
 * A site-store document group that holds links to page references or page-reference folders. It
 * also stores a filename, a comment, a template extension, optional prefix and suffix page
 * templates, a default template set and the template sets to generate for. Attribute values are
 * parsed lazily into cached fields. The setters keep those fields in step with the attributes, and
 * clearCachedAttributes resets them. New children pass through checkChild, which uses
 * containsElement to refuse links that overlap existing ones. References, preview URLs, the output
 * extension and generation are derived from the links and templates, and after a zip import
 * adjustAttributes remaps link targets and template ids.
 */
package de.galbevo.firstspirit.store.access.sitestore;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.GenerationContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UrlCreator;
import de.galbevo.firstspirit.access.UrlCreatorProvider;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.access.store.MultiPageParams;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Previewable;
import de.galbevo.firstspirit.access.store.PreviewableProvider;
import de.galbevo.firstspirit.access.store.ReferenceType;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.globalstore.URLProperties;
import de.galbevo.firstspirit.access.store.sitestore.DocLink;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.base.store.PreviewUrl;
import de.galbevo.firstspirit.server.reference.IdRefDTO;
import de.galbevo.firstspirit.server.reference.IdReferenceEntry;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.io.ZipExportHook;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.templatestore.SnippetSupport;
import de.galbevo.firstspirit.store.snippets.DocumentGroupSnippetProvider;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class DocumentGroupImpl extends DefaultStoreElement implements DocumentGroup, PreviewableProvider, ZipExportHook, SnippetSupport {
  static final String ATTRIBUTE_FILENAME = "filename";
  static final String ATTRIBUTE_COMMENT = "comment";
  static final String ATTRIBUTE_TEMPLATE_EXTENSION = "ext";
  static final String ATTRIBUTE_PREFIX_TEMPLATE = "prefix";
  static final String ATTRIBUTE_SUFFIX_TEMPLATE = "suffix";
  /**
   * The template-sets attribute holds either the literal ALL or a comma-separated list of
   * template-set UIDs, and it is removed when no set is assigned.
   */
  static final String ATTRIBUTE_TEMPLATE_SETS = "templatesets";
  static final String ATTRIBUTE_DEFAULT_TEMPLATESET = "default";

  // cache
  private Long _prefixTemplateId;
  /**
   * As with the prefix id, null means the attribute has not been parsed yet, and -1 means the
   * attribute was absent when it was parsed.
   */
  private Long _suffixTemplateId;
  /**
   * Null until getTemplateSets resolves the attribute; for ALL it holds the list returned by the
   * project.
   */
  private Collection<TemplateSet> _templateSets;

  /**
   * Creates a doc group
   *
   * @param store      SS
   * @param parent     the parent SSE
   * @param attributes attributes
   */
  DocumentGroupImpl(Store store, StoreElement parent, Map<String, String> attributes) {
    // The parent must be a DefaultStoreElement; any other StoreElement type fails here with a
    // ClassCastException.
    super(store, (DefaultStoreElement) parent, attributes);
  }

  @Override
  public String getTagName() {
    return "DOCGROUP";
  }

  /**
   * Parses the prefix attribute on the first call and caches it. For example, "42" yields 42 and
   * later calls return 42 without reparsing, while an absent attribute yields -1. A non-numeric
   * value makes Long.parseLong throw NumberFormatException.
   */
  public long getPrefixTemplateId() {
    if (_prefixTemplateId == null) {
      final String s = getAttribute(ATTRIBUTE_PREFIX_TEMPLATE);
      if (s == null) {
        _prefixTemplateId = -1L;
      }
      else {
        _prefixTemplateId = Long.parseLong(s);
      }
    }

    return _prefixTemplateId;
  }

  private void setPrefixTemplateId(Long id) {
    // Writes the attribute and the cache together so the getter returns the new id without
    // reparsing; a null id passes null to setAttribute.
    setAttribute(ATTRIBUTE_PREFIX_TEMPLATE, id != null ? id.toString() : null);
    _prefixTemplateId = id;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PageTemplate getPrefixTemplate() {
    // When no prefix is set, -1 is passed to the template store unchanged, and the result is cast
    // to PageTemplate.
    return (PageTemplate)getTemplateStore().getTemplateById(getPrefixTemplateId());
  }

  private TemplateStoreRoot getTemplateStore() {
    // Picks the template store with the same release flag as this store, so a release site store
    // reads release templates.
    return (TemplateStoreRoot)getUserService().getStore(Store.Type.TEMPLATESTORE, getStore().isRelease());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setPrefixTemplate(PageTemplate value) {
    // Takes the template's id, or null for a null value, and writes it through setPrefixTemplateId
    // so the attribute matches the cache.
    _prefixTemplateId = value != null ? Long.valueOf(value.getTemplateId()) : null;
    setPrefixTemplateId(_prefixTemplateId);
  }

  /**
   * Same lazy parsing as the prefix id: an absent attribute yields -1 and the parsed value is
   * cached.
   */
  public long getSuffixTemplateId() {
    if (_suffixTemplateId == null) {
      final String s = getAttribute(ATTRIBUTE_SUFFIX_TEMPLATE);
      if (s == null) {
        _suffixTemplateId = -1L;
      }
      else {
        _suffixTemplateId = Long.parseLong(s);
      }
    }

    return _suffixTemplateId;
  }

  private void setSuffixTemplateId(Long id) {
    // Keeps the suffix attribute and its cached id in step.
    setAttribute(ATTRIBUTE_SUFFIX_TEMPLATE, id != null ? id.toString() : null);
    _suffixTemplateId = id;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PageTemplate getSuffixTemplate() {
    // Resolves the cached suffix id in the template store that matches this store's release flag.
    return (PageTemplate) getTemplateStore().getTemplateById(getSuffixTemplateId());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setSuffixTemplate(PageTemplate value) {
    // Null clears the suffix id; otherwise the template's id is stored through
    // setSuffixTemplateId.
    _suffixTemplateId = value != null ? Long.valueOf(value.getTemplateId()) : null;
    setSuffixTemplateId(_suffixTemplateId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TemplateSet[] getGenerateFor() {
    final Collection<TemplateSet> templateSet = getTemplateSets();
    // Copies the cached collection into a new array, so changes to the returned array do not reach
    // the cache.
    return templateSet.toArray(new TemplateSet[templateSet.size()]);
  }

  /**
   * Returns the template sets by which to generate the document group.
   *
   * @return a collection
   */
  private Collection<TemplateSet> getTemplateSets() {
    // The attribute is resolved once per cache lifetime. ALL maps to every project template set,
    // while null or an empty string maps to an empty list.
    if (_templateSets == null) {
      final List<TemplateSet> templateSets = getUserService().getProject().getTemplateSets();
      final String s = getAttribute(ATTRIBUTE_TEMPLATE_SETS);
      if ("ALL".equals(s)) {
        _templateSets = templateSets;
      }
      else if(s == null || s.length() == 0) {
        _templateSets = new ArrayList<>(); // default, no TemplateSet assigned
      }
      else {
        // Indexes the project's template sets by UID so that each listed token can be looked up
        // directly.
        final Map<String/*UID*/, TemplateSet> name2templateSet = new HashMap<>(templateSets.size());
        for(final TemplateSet templateSet : templateSets) {
          name2templateSet.put(templateSet.getUid(), templateSet);
        }

        // Tokens are looked up in attribute order. Each hit is removed from the map, so a UID
        // listed twice is added once, and UIDs with no matching set are dropped. For example,
        // "html,pdf,html" with sets html and pdf gives [html, pdf].
        final ArrayList<TemplateSet> result = new ArrayList<>(name2templateSet.size());
        final StringTokenizer stringTokenizer = new StringTokenizer(s, ",", false);
        while(stringTokenizer.hasMoreTokens()) {
          final TemplateSet templateSet = name2templateSet.remove(stringTokenizer.nextToken());
          if (templateSet != null) {
            result.add(templateSet);
          }
        }

        //ignore remaining name2templateSet

        _templateSets = result;
      }
    }

    return _templateSets;
  }

  /**
   * Updates the cache first and then the attribute. An empty collection removes the attribute;
   * otherwise the UIDs are joined with commas in the collection's iteration order, so sets html
   * and pdf become "html,pdf".
   */
  private void setTemplateSet(Collection<TemplateSet> templateSets) {
    _templateSets = templateSets;

    if(templateSets.size() == 0) {
      removeAttribute(ATTRIBUTE_TEMPLATE_SETS);
    }
    else {
      final StringBuffer sb = new StringBuffer();
      final Iterator<TemplateSet> it = templateSets.iterator();

      // The first UID is written without a leading comma; the size check above guarantees that
      // next() has an element.
      sb.append(it.next().getUid());
      while (it.hasNext()) {
        sb.append(',').append(it.next().getUid());
      }
      setAttribute(ATTRIBUTE_TEMPLATE_SETS, sb.toString());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setGenerateFor(TemplateSet[] value) {
    // Null entries are skipped and duplicates collapse in the HashSet, so the stored UID order
    // follows the set's iteration order rather than the array's. A null array throws
    // NullPointerException at value.length.
    final Set<TemplateSet> set = new HashSet<>(value.length);

    for (final TemplateSet templateSet : value) {
      if (templateSet != null) {
        set.add(templateSet);
      }
    }

    setTemplateSet(set);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setGenerateForToAll() {
    // Clears the cache so the next getTemplateSets call maps ALL to the project's template sets.
    _templateSets = null;
    setAttribute(ATTRIBUTE_TEMPLATE_SETS, "ALL");
  }

  public DocLink addLink(long id) {
    // The id is resolved in this group's own store before delegating to the IDProvider overload.
    return addLink(getStore().getStoreElement(id));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DocLink addLink(IDProvider target) {
    return SiteStoreElementFactory.createDocLink(this, target);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void appendChildBefore(StoreElement child, StoreElement element) {
    // Validation runs before the superclass insert, so a rejected child leaves the children
    // unchanged.
    checkChild(child);
    super.appendChildBefore(child, element);
  }

  /**
   * Checks whether the given child is valid an can be added as a new child.
   *
   * @param child the child
   * @throws IllegalArgumentException if the child is not valid
   */
  private void checkChild(StoreElement child) {
    // LanguageInfo children always pass. Any other non-DocLink is rejected. A link's target must
    // resolve in this store, must be a PageRef or PageRefFolder, and must not overlap an existing
    // link as containsElement defines overlap.
    if (child instanceof LanguageInfo) {
      // Language infos are always allowed.
      return;
    }
    else if (!(child instanceof DocLink)) {
      throw new IllegalArgumentException(child.getClass() + " not valid as child");
    }
    final DocLink link = (DocLink)child;
    final StoreElement target = link.getTarget(getStore());
    if (target != null) {
      if (!(target instanceof PageRef || target instanceof PageRefFolder)) {
        throw new IllegalArgumentException("link to '" + target.getName() + "' (id=" + link.getTargetId() + ") not allowed, invalid type");
      }

      if (containsElement(target)) {
        throw new IllegalArgumentException("link to '" + target.getName() + "' (id=" + link.getTargetId() +
          ") not allowed, already contained in document group");
      }
    }
    else {
      throw new IllegalArgumentException("link target not found for link id " + link.getTargetId());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() {
    // The name is the UID, so renaming the group changes its UID.
    return getUid();
  }

  /**
   * Returns a set with the ids of all link targets.
   *
   * @return a set
   */
  private Set<Long> getLinkedIDs() {
    // Rebuilt from the DocLink children on every call and not cached; links that share a target
    // collapse into a single id.
    Set<Long> result = new HashSet<Long>();
    for (DocLink child : getChildren(DocLink.class)) {
      result.add(child.getTargetId());
    }
    return result;
  }

  // Implementation of IDProvider
  public boolean hasUid() {
    return true;
  }

  public IDProvider.UidType getUidType() {
    return UID_TYPE;
  }

  @Override
  public String getUidAttribute() {
    return "name";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean containsElement(StoreElement e) {
    // Returns true if e or any ancestor of e is a link target, so linking a folder covers every
    // page below it. It also returns true if any element returned by
    // e.getChildren(IDProvider.class) is linked. For example, with folder 10 linked, page 20
    // inside it is found on the upward walk; with page 20 linked, asking about folder 10 finds it
    // among the children.
    if (e == null) {
      throw new NullPointerException();
    }

    final Set<Long> linkedIDs = getLinkedIDs();

    StoreElement element = e;
    do {
      if (element instanceof IDProvider) {
        final Long id = ((IDProvider) element).getId();
        if (linkedIDs.contains(id)) {
          return true;
        }
      }

      element = element.getParent();
    } while (element != null);

    // check if there is an item below that is in the list
    for (IDProvider current : e.getChildren(IDProvider.class)) {
      final Long id = current.getId();
      if (linkedIDs.contains(id)) {
        return true;
      }
    }

    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean getGenerateForAll() {
    // Reads the raw attribute rather than the cache, so it reflects setGenerateForToAll
    // immediately.
    return "ALL".equals(getAttribute(ATTRIBUTE_TEMPLATE_SETS));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getFilename() {
    final String fileName = getAttribute(ATTRIBUTE_FILENAME);
    // Falls back to the UID when no filename attribute is stored.
    return fileName == null ? getUid() : fileName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setFilename(String value) {
    setAttribute(ATTRIBUTE_FILENAME, value);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getComment() {
    return getAttribute(ATTRIBUTE_COMMENT);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setComment(String value) {
    setAttribute(ATTRIBUTE_COMMENT, value);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getTemplateExtension() {
    return getAttribute(ATTRIBUTE_TEMPLATE_EXTENSION);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setTemplateExtension(String value) {
    setAttribute(ATTRIBUTE_TEMPLATE_EXTENSION, value);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TemplateSet getDefaultTemplateSet() {
    // Performs a linear search of the project's template sets by UID. The result is null when the
    // attribute is absent or no set matches.
    final String s = getAttribute(ATTRIBUTE_DEFAULT_TEMPLATESET);
    if (s == null) {
      return null;
    }

    for (TemplateSet t : getUserService().getProject().getTemplateSets()) {
      if (s.equals(t.getUid())) {
        return t;
      }
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setDefaultTemplateSet(TemplateSet value) {
    // Null is passed through to setAttribute; otherwise only the template set's UID is stored.
    if (value == null) {
      setAttribute(ATTRIBUTE_DEFAULT_TEMPLATESET, null);
    }
    else {
      setAttribute(ATTRIBUTE_DEFAULT_TEMPLATESET, value.getUid());
    }
  }

  @Override
  protected void clearCachedAttributes() {
    // Resets all three caches so the next getter call reparses the attributes, for example after
    // they were reloaded.
    super.clearCachedAttributes();
    _prefixTemplateId = null;
    _suffixTemplateId = null;
    _templateSets = null;
  }

  /*
  * Implementation of Referencable
  */

  @Override
  public String getReferenceName() {
    // The reference name is the DOCUMENTGROUP prefix followed by the UID.
    return ReferenceType.DOCUMENTGROUP.prefix() + getUid();
  }

  @Override
  public Set<ReferenceEntry> getReferences() {
    // Extends the inherited references with one entry per linked id. A link whose target still
    // exists in this store gets an element entry. A dangling link gets an id-only entry carrying
    // this store's type and release flag, so it is still reported.
    final Set<ReferenceEntry> references = super.getReferences();

    final Set<Long> linkedIDs = getLinkedIDs();
    if (!linkedIDs.isEmpty()) {
      final Store store = getStore();
      for (Long id : linkedIDs) {
        final DefaultStoreElement storeElement = (DefaultStoreElement) store.getStoreElement(id);
        if (storeElement != null) {
          references.add(new IdReferenceEntry(getUserService(), storeElement));
        }
        else {
          references.add(new IdReferenceEntry(getUserService(), id.longValue(), IdRefDTO.IdType.STORE_ELEMENT_ID, store.getType(),
                                              store.isRelease()));
        }
      }
    }

    // Only positive ids are added, which skips -1 (no template). Template references always point
    // at the non-release template store.
    long tmplId = getPrefixTemplateId();
    if (tmplId > 0) {
      references.add(new IdReferenceEntry(getUserService(), tmplId, IdRefDTO.IdType.TEMPLATE_ID, Store.Type.TEMPLATESTORE, false));
    }

    tmplId = getSuffixTemplateId();
    if (tmplId > 0) {
      references.add(new IdReferenceEntry(getUserService(), tmplId, IdRefDTO.IdType.TEMPLATE_ID, Store.Type.TEMPLATESTORE, false));
    }

    return references;
  }

  /*
  * Implementation of PreviewableProvider
  */

  /**
   * {@inheritDoc}
   */
  @Override
  public Previewable getPreviewable() {
    // The group acts as its own previewable.
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getPreviewUrl(final Language language, final TemplateSet templateSet, boolean release,
                              final int mode, final Map<?, ?> params) {
    // Read permission is checked before the URL is built by AccessImplUtil.
    checkAccess(Permission.CAN_READ);

    return AccessImplUtil.getPreviewUrl(getUserService(), this, language, templateSet, release, mode, params);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PreviewUrl getPreviewUrlObject(final Language language, final TemplateSet templateSet, final boolean release,
                                                     final int mode, final Map<?, ?> params) {
    // Applies the same read check as getPreviewUrl before the URL object is built.
    checkAccess(Permission.CAN_READ);

    return AccessImplUtil.getPreviewUrlObject(getUserService(), this, language, templateSet, release, mode, params);
  }

  /*
  * Implementation of Previewable
  */

  /**
   * {@inheritDoc}
   */
  @Override
  public MultiPageParams getMultiPageParams(Language language, TemplateSet templateSet) {
    // Returns a single page only for a template set assigned to this group; the language is
    // ignored. Under ALL, any project template set qualifies.
    return getTemplateSets().contains(templateSet) ? MultiPageParams.SINGLE_PAGE_PARAMS : MultiPageParams.EMPTY_PAGE_PARAMS;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getUrl(UrlCreatorProvider urlCreatorProvider, Language lang, TemplateSet templateSet,
                       PageParams pageParams, int mode) {
    // Obtains the creator from the provider and passes this group to it.
    return urlCreatorProvider.getUrlCreator().getUrl(this, lang, templateSet, pageParams, mode);
  }

  public String getUrl(UrlCreator urlCreator, Language lang, TemplateSet templateSet, PageParams pageParams, int mode) {
    return urlCreator.getUrl(this, lang, templateSet, pageParams, mode);
  }

  /*
  * Implementation of ContentCreator
  */

  /**
   * {@inheritDoc}
   */
  @Override
  public void createContent(GenerationContext gc, PageParams params) throws IOException {
    // The guard avoids building the log message when info logging is off.
    if (Logging.isInfoEnabled(DocumentGroupImpl.class)) {
      Logging.logInfo("generating document group '" + getName() + "' (id=" + getId() + ")", DocumentGroupImpl.class);
    }

    // Output is produced by the generation context's evaluator for this group; params are not
    // consulted here.
    gc.getEvaluator().print(this);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getExtension(TemplateSet templateSet) {
    // The prefix template's link extension for the template set wins, then the suffix template's,
    // then the template set's own extension. For example, with no prefix and a suffix set, the
    // suffix's extension is used.
    final PageTemplate prefixTemplate = getPrefixTemplate();
    if (prefixTemplate != null) {
      return prefixTemplate.getTemplateExtension(templateSet).getLinkExtension();
    }

    final PageTemplate suffixTemplate = getSuffixTemplate();
    if (suffixTemplate != null) {
      return suffixTemplate.getTemplateExtension(templateSet).getLinkExtension();
    }

    return templateSet.getExtension();
  }

  @Override
  protected void updateSimpleChilds(List<AbstractStoreElement> oldChilds, List<AbstractStoreElement> newChilds) {

    // Indexes the old links by target id. If two old links share a target, the later one replaces
    // the earlier in the map.
    final Map<Long, DocLinkImpl> oldDocLinks = new HashMap<>();
    for (AbstractStoreElement oldChild : oldChilds) {
      if (oldChild instanceof DocLinkImpl) {
        oldDocLinks.put(((DocLinkImpl) oldChild).getTargetId(), (DocLinkImpl) oldChild);
      }
    }

    List<AbstractStoreElement> updatedChilds = new ArrayList<>(newChilds.size());
    // A new link whose target matches an old link is merged into that old instance, so existing
    // DocLinkImpl objects stay in place; every other child passes through as given.
    for (AbstractStoreElement newChild : newChilds) {
      if (newChild instanceof DocLinkImpl) {
        DocLinkImpl docLink = oldDocLinks.get(((DocLinkImpl)newChild).getTargetId());
        if (docLink != null) {
          docLink.updateNode((DocLinkImpl)newChild);
          updatedChilds.add(docLink);
          continue;
        }
      }

      updatedChilds.add(newChild);
    }

    super.updateSimpleChilds(oldChilds, updatedChilds);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getStoredUrl(Language language, TemplateSet templateSet, Object multiPageObject) {
    // Uses the first URLProperties child of the non-release global store; requireNonNull throws
    // NullPointerException if getFirst yields null.
    final URLProperties urlProperties =
            Objects.requireNonNull(getUserService().getStore(Store.Type.GLOBALSTORE, false, false).getChildren(URLProperties.class).getFirst());
    return urlProperties.getStoredUrl(this, language, templateSet, multiPageObject);
  }



  // Methods from ZipExportHook

  @Override
  public void exportData(ZipExportFileEntry entry, ZipOutputStream zipOut) throws IOException {
    // The element's info goes into the entry's info map through ExportUtil.
    ExportUtil.exportStoreElement(entry.getInfoMap(), this);
  }

  @Override
  public void importData(ZipExportFileEntry entry, ZipFile zipFile) throws IOException {
    // nothing todo
  }

  @Override
  public void afterImport(ZipExportFileEntry entry, ZipFile zipFile) throws IOException {
    // nothing todo
  }

  /**
   * Link targets whose old ids appear in idMap are rewritten to the new ids, and the rest keep
   * their ids. Each template id is then remapped through the project id map. If it is not in that
   * map, the template is looked up by the name exported under "TemplateName_<oldId>". For example,
   * old prefix 17 missing from the map, with "TemplateName_17" set to "header", becomes the id of
   * the current "header" template. If neither lookup succeeds, the old id stays.
   */
  public void adjustAttributes(ImportIdMap idMap, Map<String, String> infoMap) throws IOException {
    // Rewrite links
    for (DocLinkImpl child : getChildren(DocLinkImpl.class)) {
      if (idMap.containsOldId(child.getTargetId())) {
        child.setTargetId(idMap.getNewId(child.getTargetId()));
      }
    }

    // Try to restore template
    long oldTemplateId = getPrefixTemplateId();
    // -1 means no prefix template is set, so nothing needs remapping.
    if (oldTemplateId != -1) {
      if (idMap.containsOldProjectId(oldTemplateId)) {
        // Template id was ok.
        Long newId = idMap.getNewProjectId(oldTemplateId);
        // Updates both the attribute and the cache with the mapped id.
        setPrefixTemplateId(newId);
      }
      else {
        // Template was not in original zip. So we try and restore the template by name.
        String templateName = infoMap.get("TemplateName_" + oldTemplateId);
        if (templateName != null) {
          TemplateStoreRoot templateStore = getTemplateStore();
          PageTemplate template = templateStore.getPageTemplates().getTemplate(templateName);
          if (template != null) {
            setPrefixTemplate(template);
          }
        }
      }
    }

    oldTemplateId = getSuffixTemplateId();
    // Follows the same remapping as the prefix: project id map first, then lookup by the exported
    // template name.
    if (oldTemplateId != -1) {
      if (idMap.containsOldProjectId(oldTemplateId)) {
        // Template id was ok.
        Long newId = idMap.getNewProjectId(oldTemplateId);
        setSuffixTemplateId(newId);
      }
      else {
        // Template was not in original zip. So we try and restore the template by name.
        String templateName = infoMap.get("TemplateName_" + oldTemplateId);
        if (templateName != null) {
          TemplateStoreRoot templateStore = getTemplateStore();
          PageTemplate template = templateStore.getPageTemplates().getTemplate(templateName);
          if (template != null) {
            setSuffixTemplate(template);
          }
        }
      }
    }
  }


  @Override
  protected SnippetProvider createSnippetProvider(final BaseContext context) {
    // The snippet provider is built for this group with the given context.
    return new DocumentGroupSnippetProvider(this, context);
  }

}
