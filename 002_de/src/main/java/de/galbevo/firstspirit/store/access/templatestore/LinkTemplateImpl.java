/*
 * Represents one link template. It keeps a source text for each template set of the project in the
 * external attribute map, under a key built by getTemplateSetSourceKey. getChannelSource loads a
 * missing source from the repository revision and caches it. getTemplateDocument parses that
 * source and caches the result under a "d_" key, which setChannelSource removes.
 * saveExternalAttributes writes the sticky sources back and then saves the form, defaults,
 * ruleset, snippet and preview-data maintainers. exportData and importData move the same
 * maintainers through a zip archive, plus one text entry per template set, listed in a
 * "TemplateNames" info entry. The editor-name attributes are cleared whenever the form no longer
 * contains the named editor.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.firstspirit.ApiDelegatesFactory;
import de.galbevo.firstspirit.access.DataAccessException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.Snippet;
import de.galbevo.firstspirit.access.store.templatestore.SnippetContainer;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.TransferEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomValidationError;
import de.galbevo.firstspirit.access.store.templatestore.gom.YesNo;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.client.access.link.LinkImpl;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.generate.ParserUtil;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DataBuilder;
import de.galbevo.firstspirit.store.access.DataImpl;
import de.galbevo.firstspirit.store.access.DataUtil;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.io.ZipExportHook;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Implements a link template element.
 * 
 */
public class LinkTemplateImpl extends AbstractGomSourceProvider implements LinkTemplate,
    ZipExportHook, FormDefinitionProvider, PreviewDataProvider, SnippetContainer, SnippetPreviewable, TransferEditorProvider {

  @Deprecated
  public static final String LINK_TEMPLATE_NAMES = "ImportLinkTemplateNames";

  /**
   * Attribute keys for the editor names. The setters trim these values and remove the attribute
   * when it is blank, and checkFieldReferences removes any name that has no matching editor in the
   * form.
   */
  private final static String ATTRIBUTE_TEXT_EDITOR = "txt";

  private final static String ATTRIBUTE_PICUTRE_EDITOR = "pic";

  private final static String ATTRIBUTE_EXTERNAL_URL_EDITOR = "ext";

  /**
   * Key for the reference category; when the attribute is absent, getReferenceCategory returns
   * DEFAULT_CATEGORY ("url").
   */
  private final static String ATTRIBUTE_REFERENCE_CATEGORY = "cat";

  private final static String ATTRIBUTE_DROP_EDITOR = "drop";

  /**
   * Prefix of the cached source key. For example, channel "html" and set uid "std" give
   * "t_html_std". importData rebuilds the same key as this prefix plus the exported name.
   */
  private final static String EXTERNAL_ATTRIBUTE_TEMPLATE_SOURCE_PREFIX = "t_";

  /**
   * Prefix of the parsed-document cache key, "d_" + template set uid, which setChannelSource
   * removes so the next getTemplateDocument parses again.
   */
  private final static String EXTERNAL_ATTRIBUTE_TEMPLATE_DOC_PREFIX = "d_";

  private final static String EXPORT_FILE_ENCODING = "UTF-8"; //$NON-NLS-1$

  private final static String EXPORT_ENTRY_GOM = "/gom.xml"; //$NON-NLS-1$

  /**
   * Each template entry is named data dir prefix + "/template_" + channel + '_' + uid + ".txt",
   * e.g. "/template_html_std.txt".
   */
  private final static String EXPORT_ENTRY_TEMPLATE = "/template_"; //$NON-NLS-1$

  private static final String EXPORT_ENTRY_TEMPLATE_SUFFIX = ".txt"; //$NON-NLS-1$

  private static final String DEFAULT_CATEGORY = "url";

  /**
   * Snippet and preview data are kept by these two maintainers. They are saved, exported and
   * imported in the same calls as the three inherited maintainers.
   */
  private final SnippetDefinitionMaintainer _snippetDefinitionMaintainer;
  private final PreviewDataMaintainer _previewDataMaintainer;

  /**
   * Don't use this constructor. It is for internal use only!
   * 
   * @param store the store
   * @param parent the parent store element
   * @param attributes attribute mappings of this element
   */
  LinkTemplateImpl(final Store store, final StoreElement parent,
      final Map<String, String> attributes) {
    // The superclass receives the storage types for the form definition, the form defaults and the
    // ruleset.
    super(store, (DefaultStoreElement) parent, attributes, Types.TEMPLATE_GUI_XML,
        Types.TEMPLATE_DEFAULTS_XML, Types.TEMPLATE_RULESET_XML);

    getFormDefinitionMaintainer().exportFileGuiXml = EXPORT_ENTRY_GOM;
    // When the form maintainer applies this modifier, language use is switched off for each form
    // element that uses languages and is an AbstractGomFormElement; other elements are left
    // unchanged.
    getFormDefinitionMaintainer().setFormModifier(new UnaryProcedure<GomEditorProvider>() {
      @Override
      public void invoke(GomEditorProvider provider) {
        for (GomFormElement gomFormElement : provider.forms()) {
          if (gomFormElement.usesLanguages()) {
            if (gomFormElement instanceof AbstractGomFormElement) {
              ((AbstractGomFormElement) gomFormElement).setUseLanguages(YesNo.NO);
            }
          }
        }
      }
    });

    _snippetDefinitionMaintainer = new SnippetDefinitionMaintainer(this, Types.TEMPLATE_SNIPPET_XML);
    _previewDataMaintainer = new PreviewDataMaintainer(this, Types.TEMPLATE_PREVIEW_DATA_XML);
  }

  @Override
  public String getTagName() {
    return "LINKTEMPLATE";
  }

  @Override
  public void setChannelSource(final TemplateSet channelSet, final String source) {
    // Requires CAN_CHANGE. Dropping the "d_" entry afterwards makes sure the parsed document
    // matches the new source.
    checkAccess(Permission.CAN_CHANGE);
    getExternalAttributeMap().put(getTemplateSetSourceKey(channelSet), source);
    getExternalAttributeMap().remove("d_" + channelSet.getUid());
  }

  @Override
  public String getEditorName() {
    final DefaultStoreElement parent = getParent();
    // A template inside a LinkTemplateFolder uses the folder uid as its editor name, and every
    // other template uses "genericLink". getSubRootInStore looks for a folder by this name.
    return (parent instanceof LinkTemplateFolder) ? parent.getUid() : "genericLink";
  }

  @Override
  public void loadExternalAttributes() {
    // Loads each template set's source into the map through getChannelSource. For a set with no
    // stored source, the map receives the "$-- not edited --$" placeholder.
    for (final TemplateSet channelSet : getProject().getTemplateSets()) {
      getExternalAttributeMap().put(getTemplateSetSourceKey(channelSet), getChannelSource(channelSet));
    }
  }

  /** {@inheritDoc} */
  @Override
  public void saveExternalAttributes(final Revision rev) throws IOException {
    final RepositoryManager manager = getConnection().getManager(RepositoryManager.class);

    for (final TemplateSet channelSet : getProject().getTemplateSets()) {
      final String channelSource = getTemplateSetSourceKey(channelSet);

      // Only sticky entries are written. The revision is set to rev before the value is read, and
      // a null value writes no file.
      if (getExternalAttributeMap().isSticky(channelSource)) {
        setRevision(rev);

        final String channelSourceString = (String) getExternalAttributeMap().get(channelSource, true);

        if (channelSourceString != null) {
          // The repository file is keyed by project, revision, LINKTEMPLATE_SOURCE typed with the
          // template set id, and this element's long id; getChannelSource reads the same key.
          final File file = manager.getCreateFile(getProject().getId(), rev.getId(), Type.createType(Types.LINKTEMPLATE_SOURCE, channelSet.getId()), getLongID());

          manager.setContent(getProject().getId(), file, channelSourceString);
        }
      }
    }

    // The maintainers are saved after the sources, all under the same revision.
    getFormDefinitionMaintainer().save(rev);
    getFormDefaultsMaintainer().save(rev);
    getRulesetDefinitionMaintainer().save(rev);
    _snippetDefinitionMaintainer.save(rev);
    _previewDataMaintainer.save(rev);
  }

  private String getTemplateSetSourceKey(final TemplateSet channelSet) {
    return EXTERNAL_ATTRIBUTE_TEMPLATE_SOURCE_PREFIX + channelSet.getPresentationChannelName() + '_' + channelSet.getUid();
  }

  @Override
  public boolean isExportSupported() {
    return true;
  }

  /** {@inheritDoc} */
  @Override
  public Map<Long, Map<?, ?>> exportExternalAttributes() throws IOException {
    // Returns an empty map; the template sources go into the archive through exportData.
    return new HashMap<Long, Map<?, ?>>();
  }

  /** {@inheritDoc} */
  @Override
  public void exportData(final ZipExportFileEntry entry, final ZipOutputStream out) throws IOException {
    // The exporting flag is reset in the finally block even when a maintainer or zip write fails.
    setExporting(true);
    ExportUtil.exportStoreElement(entry.getInfoMap(), this);

    try {
      final String str = entry.getDataDirPrefix(this);

      // link gui xml & description
      getFormDefinitionMaintainer().exportTo(out, str);

      // link defaults
      getFormDefaultsMaintainer().exportTo(out, str);

      // ruleset
      getRulesetDefinitionMaintainer().exportTo(out, str);

      // snippet
      _snippetDefinitionMaintainer.exportTo(out, str);

      // previewdata
      _previewDataMaintainer.exportTo(out, str);

      // generate templates
      StringBuilder templateNames = new StringBuilder();

      final List<TemplateSet> templateSets = getProject().getTemplateSets();
      for (final TemplateSet channelSet : templateSets) {
        // The source comes through getChannelSource, so any cached, stored or placeholder text is
        // written.
        final String channelSource = getChannelSource(channelSet);
        if (channelSource == null) {
          continue;
        }

        final String uid = channelSet.getUid();
        StringBuilder entryName = new StringBuilder(EXPORT_ENTRY_TEMPLATE);
        entryName.append(channelSet.getPresentationChannelName()).append('_').append(uid).append(EXPORT_ENTRY_TEMPLATE_SUFFIX);

        // add new entry
        final ZipEntry zipEntry = new ZipEntry(str + entryName);
        out.putNextEntry(zipEntry);
        // Sources are written as UTF-8, and importData reads them back with the same encoding.
        out.write(channelSource.getBytes(EXPORT_FILE_ENCODING));
        out.closeEntry();
        out.flush();

        // Builds a comma-separated list such as "html_std,pdf_std"; importData splits it to find
        // the entries.
        if (templateNames.length() > 0) {
          templateNames.append(',');
        }
        templateNames.append(channelSet.getPresentationChannelName()).append('_').append(uid);
      }
      entry.putInfoEntry("TemplateNames", templateNames.toString());
    } finally {
      setExporting(false);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void importData(final ZipExportFileEntry entry, final ZipFile file) throws IOException {
    // The importing flag is reset in the finally block whatever the outcome.
    setImporting(true);
    try {
      final String str = entry.getDataDirPrefix(this);

      // link gui xml & description
      getFormDefinitionMaintainer().importFrom(file, str);

      // defaults
      getFormDefaultsMaintainer().importFrom(file, str);

      // ruleset
      getRulesetDefinitionMaintainer().importFrom(file, str);

      // snippet
      _snippetDefinitionMaintainer.importFrom(file, str);

      // previewdata
      _previewDataMaintainer.importFrom(file, str);

      // import templates
      final String linkTemplateNamesList = entry.getInfoEntry("TemplateNames");
      // If the archive has no "TemplateNames" info entry, only the maintainer data is imported.
      if (linkTemplateNamesList != null) {
        final StringTokenizer linkTemplateNames = new StringTokenizer(linkTemplateNamesList, ","); //$NON-NLS-1$
        final String linkTemplatesDir = str + EXPORT_ENTRY_TEMPLATE;

        while (linkTemplateNames.hasMoreTokens()) {
          final String name = linkTemplateNames.nextToken();

          // A listed name without a matching zip entry is skipped.
          final ZipEntry linkTemplateEntry = file.getEntry(linkTemplatesDir + name + EXPORT_ENTRY_TEMPLATE_SUFFIX);
          if (linkTemplateEntry != null) {
            // import template
            final InputStream is = file.getInputStream(linkTemplateEntry);
            final String tplDoc = StringUtil.readString(is, EXPORT_FILE_ENCODING);
            // The value is stored with the flag true, unlike the false used when getChannelSource
            // caches a loaded value.
            getExternalAttributeMap().put(EXTERNAL_ATTRIBUTE_TEMPLATE_SOURCE_PREFIX + name, tplDoc, true);
          }
        }
      }
    } finally {
      setImporting(false);
    }
  }

  @Override
  public void afterImport(final ZipExportFileEntry entry, final ZipFile file) throws IOException {
  }

  @Override
  public String getReferenceName() {
    return "linktemplate:" + getUid();
  }

  @Override
  public String getChannelSource(final TemplateSet channelSet) {
    // Requires CAN_READ. The cached value is returned first; otherwise the nearest stored content
    // for the current revision is loaded.
    checkAccess(Permission.CAN_READ);
    final String channelSource = getTemplateSetSourceKey(channelSet);
    String str = (String) getExternalAttributeMap().get(channelSource);
    if (str == null) {
      final RepositoryManager repositoryManager = (RepositoryManager) getConnection().getManager(
          "RepositoryManager");
      final Revision rev = getRevision();
      if (rev != null) {
        try {
          str = repositoryManager.getNearestContentString(getProject().getId(), rev.getId(),
              Type.createType(Types.LINKTEMPLATE_SOURCE, channelSet.getId()), getLongID());
        } catch (final IOException e) {
          // Repository read failures are rethrown unchecked as DataAccessException.
          throw new DataAccessException("couldn't load link template!", e); //$NON-NLS-1$
        }
      }
      if (str == null) {
        // With no revision or no stored content, the placeholder is returned and is not cached, so
        // the next call asks the repository again.
        return "$-- not edited --$"; //$NON-NLS-1$
      }

      // A loaded source is cached with the flag false, so saveExternalAttributes skips it unless
      // the entry is sticky.
      getExternalAttributeMap().put(channelSource, str, false);
    }
    return str;
  }

  @Override
  public TemplateDocument getTemplateDocument(final TemplateSet channelSet) {
    final String templateDocKey = EXTERNAL_ATTRIBUTE_TEMPLATE_DOC_PREFIX + channelSet.getUid();
    TemplateDocument templateDoc = (TemplateDocument) getExternalAttributeMap().get(templateDocKey);
    if (templateDoc == null) {
      // A template whose parent is a LinkTemplateFolder logs a deprecation warning each time its
      // document is parsed.
      if (!isGeneric()) {
        Logging.logWarning("usage of deprecated old link template '" + getUid() + "' (project=" + getProject().getId() + ", id=" + getId() + ')', LinkTemplateImpl.class);
      }
      final String info = "Link Template '" + getName() + "' (id=" + getId() + ")";
      final String source = getChannelSource(channelSet);
      try {
        templateDoc = ParserUtil.parseTemplate(source);
        templateDoc.setInfo(info);
        templateDoc.setSourceObject(this);
      } catch (final ParsingError e) {
        e.setMessage(info + " - " + e.getMessage());
        templateDoc = ParserUtil.getDummyDocument(source, e.toString());
      }

      // The dummy document is cached as well, so a failed parse is not retried until
      // setChannelSource removes the "d_" entry.
      getExternalAttributeMap().put(templateDocKey, templateDoc, false);
    }
    return templateDoc;
  }

  @Override
  public Set<ReferenceEntry> getReferences() {
    // Adds the template references to the set returned by the superclass and returns that same
    // set.
    final Set<ReferenceEntry> refs = super.getReferences();
    refs.addAll(TemplateUtil.getTemplateReferences(this));
    return refs;
  }

  @Override
  public String getName() {
    return getUid();
  }

  @Override
  public String getUidAttribute() {
    return "name";
  }

  @Override
  public boolean hasUid() {
    return true;
  }

  @Override
  public IDProvider.UidType getUidType() {
    return UID_TYPE;
  }

  @Override
  protected void _addToPackageChangeUid(final de.galbevo.firstspirit.access.packagepool.Package pck,
                                        final Revision revision,
                                        final AtomicLong lastRevisionTouch,
                                        final long touchInterval,
                                        final Set<Long> revisionsToTouch,
                                        final Map<Store.Type, Set<Long>> lockedNodes)
      throws LockException, ElementDeletedException {
    // The package check runs first. The incoming references are found before the uid changes.
    checkAddToPackage(pck);
    final ReferenceMap references = findIncomingReferences();
    try {
      // Loads all template sources into memory before the superclass moves the element under its
      // new uid.
      loadExternalAttributes();
      super._addToPackageChangeUid(pck, revision, lastRevisionTouch, touchInterval, revisionsToTouch, lockedNodes);
    } catch (ElementDeletedException e) {
      // On a lock or deleted-element failure, the nodes locked by findIncomingReferences are
      // unlocked before the exception is rethrown.
      references.unlockNodes();
      throw e;
    } catch (LockException e) {
      references.unlockNodes();
      throw e;
    }
    // References are updated only after the superclass call succeeds.
    references.changeReferences();
  }

  @Override
  protected void _addToPackage(final de.galbevo.firstspirit.access.packagepool.Package pck, final AtomicLong lastRevisionTouch, final long touchInterval, final Set<Long> revisionsToTouch, final Map<Store.Type, Set<Long>> lockedNodes) throws LockException, ElementDeletedException {
    checkAddToPackage(pck);
    super._addToPackage(pck, lastRevisionTouch, touchInterval, revisionsToTouch, lockedNodes);
  }

  private boolean isGeneric() {
    // Generic means the parent is not a LinkTemplateFolder.
    return !(getParent() instanceof LinkTemplateFolder);
  }

  private void checkAddToPackage(final de.galbevo.firstspirit.access.packagepool.Package pck) {
    // old and template is not in packageview -> is inside a package
    if (!isGeneric() && !pck.getName().equals(getParent().getAttributePublic("pp"))) {
      throw new IllegalStateException("add link configuration to package first");
    }
  }

  @Override
  protected String getPackagePoolBaseName() {
    String uid;
    // old link template, is used inside a package
    if (!isGeneric()) {
      final String linkConfigUid = getParent().getUid();
      uid = getUid();
      // Folder-based uids are shortened here. For example, parent uid "cfg@a" and uid "cfg@afoo@2"
      // leave "foo@2", which is cut at its last '@' to give "cfg@afoo". A remainder without '@' is
      // kept whole.
      if (uid.startsWith(linkConfigUid)
          && linkConfigUid.indexOf('@') > -1
          && uid.length() > linkConfigUid.length()) {
        String oldIdentifier = uid.substring(linkConfigUid.length());
        // trim identifier of old configurations to the generated uids used in snippets from configuration pool
        final int index = oldIdentifier.lastIndexOf('@');
        if (index > -1) {
          oldIdentifier = oldIdentifier.substring(0, index);
        }
        uid = linkConfigUid + oldIdentifier;
      } else {
        // The superclass name is used when the uid does not extend a parent uid that contains '@'.
        uid = super.getPackagePoolBaseName();
      }
    } else {
      uid = super.getPackagePoolBaseName();
    }
    return uid;
  }

  @Override
  public IDProvider getSubRootInStore(final UserService us, final boolean release) throws IOException {
    final String editorName = getEditorName();
    final TemplateStoreRoot ts = (TemplateStoreRoot) us.getStore(Store.Type.TEMPLATESTORE, false);
    // Returns the child LinkTemplateFolder of the link-templates root whose uid equals the editor
    // name, and the root itself when none matches.
    for (final LinkTemplateFolder fol : ts.getLinkTemplates().getChildren(LinkTemplateFolder.class)) {
      if (fol.getUid().equals(editorName)) {
        return fol;
      }
    }
    return ts.getLinkTemplates();
  }

  @Override
  public void setGomProvider(final GomEditorProvider gomProvider) throws ParsingError, GomValidationError {
    super.setGomProvider(gomProvider);
    // After a new form is set, editor names that refer to fields no longer in that form are
    // cleared.
    checkFieldReferences(gomProvider);
  }

  @Override
  public void setGomSource(final String xml) throws ParsingError {
    super.setGomSource(xml);
    checkFieldReferences(getGomProvider());
  }

  /**
   * Each of the four editor names is cleared when the form has no editor by that name. The setters
   * are called with null, so they do not call this method again.
   */
  private void checkFieldReferences(final GomEditorProvider gomProvider) {
    String possibleEditor = getExternalUrlEditorName();
    if (possibleEditor != null && gomProvider.findEditor(possibleEditor) == null) {
      setExternalUrlEditorName(null);
    }
    possibleEditor = getPictureEditorName();
    if (possibleEditor != null && gomProvider.findEditor(possibleEditor) == null) {
      setPictureEditorName(null);
    }
    possibleEditor = getTextEditorName();
    if (possibleEditor != null && gomProvider.findEditor(possibleEditor) == null) {
      setTextEditorName(null);
    }
    possibleEditor = getDropEditorName();
    if (possibleEditor != null && gomProvider.findEditor(possibleEditor) == null) {
      setDropEditorName(null);
    }
  }

  @Override
  public FormData getPreviewFormData() {
    return ApiDelegatesFactory.createFormData(new DataWrappingFormData(getPreviewData()));
  }

  private DataImpl getPreviewData() {
    final String previewData = _previewDataMaintainer.get();
    // Builds the preview data from the maintainer's stored XML, interpreted against the current
    // form and owned by this template.
    return new DataBuilder(getSpecialistsBroker()).ownedBy(this).basedOn(getGomProvider()).from(previewData).toData();
  }

  @Override
  public void setPreviewFormData(FormData formData) {
    formData = ApiDelegatesFactory.extract(formData);

    // Wrapped data is stored directly as XML. Any other FormData is copied into the current
    // preview data for the fallback language only, and then stored.
    if (formData instanceof DataWrappingFormData) {
      _previewDataMaintainer.set(((DataWrappingFormData) formData).getData().toXml());
    } else {
      final Data data = getPreviewData();
      DataUtil.copy(formData, data, getGomProvider(), Collections.singletonList(EditorValue.FALLBACK_LANGUAGE));
      _previewDataMaintainer.set(data.toXml());
    }
  }

  @Override
  public void setSnippet(final Snippet snippet) {
    _snippetDefinitionMaintainer.set(snippet);
  }

  @Override
  public SnippetImpl getSnippet() {
    return _snippetDefinitionMaintainer.get();
  }

  @Override
  public int getType() {
    return Template.LINK_TEMPLATE;
  }

  public DataProvider getSnippetPreviewProvider(final Language language) {
    return null;
  }

  public long getTemplateId() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getComment() {
    return getAttribute("comment");
  }

  @Override
  public void setComment(final String comment) {
    setAttribute("comment", comment);
  }

  @Override
  public boolean isHidden() {
    // Hidden is stored as "1"; setHidden(false) removes the attribute.
    return "1".equals(getAttribute("hidden"));
  }

  @Override
  public void setHidden(final boolean hidden) {
    setAttribute("hidden", hidden ? "1" : null);
  }

  @Override
  public Link createLink(final Language language) {
    return new LinkImpl(this, getUserService(), language, false);
  }

  @Override
  public byte[] getPreviewImage() throws IOException {
    return null;
  }

  @Override
  public void setPreviewImage(final byte[] imageBytes) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getTextEditorName() {
    return getAttribute(ATTRIBUTE_TEXT_EDITOR);
  }

  @Override
  public void setTextEditorName(final String value) {
    // A non-null name is trimmed, or removed when blank. The check that follows also removes it at
    // once if the form has no editor with that name.
    _setAttribute(ATTRIBUTE_TEXT_EDITOR, value);
    if (value != null) {
      checkFieldReferences(getGomProvider());
    }
  }

  @Override
  public String getPictureEditorName() {
    return getAttribute(ATTRIBUTE_PICUTRE_EDITOR);
  }

  @Override
  public void setPictureEditorName(final String value) {
    _setAttribute(ATTRIBUTE_PICUTRE_EDITOR, value);
    if (value != null) {
      checkFieldReferences(getGomProvider());
    }
  }

  @Override
  public String getReferenceCategory() {
    // An absent category falls back to "url".
    final String value = getAttribute(ATTRIBUTE_REFERENCE_CATEGORY);
    if (value == null) {
      return DEFAULT_CATEGORY;
    }
    return value;
  }

  @Override
  public void setReferenceCategory(final String value) {
    _setAttribute(ATTRIBUTE_REFERENCE_CATEGORY, value);
  }

  @Override
  public String getExternalUrlEditorName() {
    return getAttribute(ATTRIBUTE_EXTERNAL_URL_EDITOR);
  }

  @Override
  public void setExternalUrlEditorName(final String value) {
    // Follows the same trim, remove and check steps as setTextEditorName.
    _setAttribute(ATTRIBUTE_EXTERNAL_URL_EDITOR, value);
    if (value != null) {
      checkFieldReferences(getGomProvider());
    }
  }

  @Override
  public String getDropEditorName() {
    return getAttribute(ATTRIBUTE_DROP_EDITOR);
  }

  @Override
  public void setDropEditorName(final String value) {
    // The drop editor also serves as the transfer editor, through getTransferEditorName and
    // setTransferEditorName.
    _setAttribute(ATTRIBUTE_DROP_EDITOR, value);
    if (value != null) {
      checkFieldReferences(getGomProvider());
    }
  }

  @Override
  public String getTransferEditorName() {
    return getDropEditorName();
  }

  @Override
  public GomFormElement getTransferEditor() {
    return getGomProvider().findEditor(getTransferEditorName());
  }

  @Override
  public void setTransferEditorName(final String value) {
    setDropEditorName(value);
  }

  /**
   * Requires CAN_CHANGE. A null or whitespace-only value removes the attribute, and any other
   * value is stored trimmed, e.g. " title " becomes "title".
   */
  private void _setAttribute(final String attribute, final String value) {
    checkAccess(Permission.CAN_CHANGE);
    if (value == null) {
      removeAttribute(attribute);
    } else {
      String tmp = value.trim();
      if (tmp.length() == 0) {
        removeAttribute(attribute);
      } else {
        setAttribute(attribute, tmp);
      }
    }
  }

  @Override
  public GomModule.Kind getKind() {
    return GomModule.Kind.LINK;
  }

  @Override
  protected void checkSave(final boolean recursive) {
    // Clears dangling editor names before the superclass runs its save checks.
    checkFieldReferences(getGomProvider());
    super.checkSave(recursive);
  }

  @Override
  public SnippetDataProvider getSnippetDataProvider(final Language language) {
    // The provider returns the preview form data for any language, has no metadata and reports the
    // store's release state.
    return new SnippetDataProvider() {
      @Override
      public FormData getFormData() {
        return LinkTemplateImpl.this.getPreviewFormData();
      }

      @Override
      public FormData getMetaData() {
        return null;
      }

      @Override
      public Store getStore() {
        return LinkTemplateImpl.this.getStore();
      }

      @Override
      public boolean isRelease() {
        return getStore().isRelease();
      }
    };
  }
}
