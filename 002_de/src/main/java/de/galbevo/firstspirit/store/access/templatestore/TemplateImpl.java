package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.function.Generator;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.AccessIOException;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.PresentationChannel;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Previewable;
import de.galbevo.firstspirit.access.store.PreviewableProvider;
import de.galbevo.firstspirit.access.store.ReferenceType;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplates;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplates;
import de.galbevo.firstspirit.access.store.templatestore.Snippet;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateBody;
import de.galbevo.firstspirit.access.store.templatestore.TemplateExtension;
import de.galbevo.firstspirit.access.store.templatestore.TemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.template.CmsHeader;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.generate.AnchorTag;
import de.galbevo.firstspirit.generate.ParserUtil;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.parser.impl.TemplateDocumentImpl;
import de.galbevo.firstspirit.server.reference.IdRefDTO;
import de.galbevo.firstspirit.server.reference.IdReferenceEntry;
import de.galbevo.firstspirit.server.reference.NameRefDTO;
import de.galbevo.firstspirit.server.reference.NameReferenceEntry;
import de.galbevo.firstspirit.server.reference.RefDTO;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.io.ZipExportHook;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.sitestore.PageRefImpl;
import de.galbevo.firstspirit.store.access.sitestore.SiteStoreRootImpl;
import de.galbevo.firstspirit.store.snippets.PreviewImageSnippetProvider;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implements the {@link de.galbevo.firstspirit.access.store.templatestore.Template} interface.
 */
public abstract class TemplateImpl
    extends AbstractGomSourceProvider
    implements Template, ZipExportHook, PreviewableProvider, FormDefinitionProvider, SnippetPreviewable, SnippetSupport {

  public static final String ATTRIBUTE_TEMPLATEID = "templateid";
  public static final String ATTRIBUTE_COMMENT = "comment";
  public static final String ATTRIBUTE_FILENAME = "filename";
  public static final String ATTRIBUTE_HIDDEN = "hidden";

  @Deprecated
  public static final String ATTRIBUTE_PREVIEW_PAGE_REF = "previewPageRef";

  @Deprecated
  private static final String ATTRIBUTE_PARSE_PROJECT_DTD = "projectdtd";

  public static final String ATTRIBUTE_TYPE = "type";

  public static final String ATTRIBUTE_PREVIEW_PAGE_REF_UID = "previewPageRefUid";
  /**
   * the name of the attribute used for {@link #getUid}
   */
  public static final String ATTRIBUTE_UNIQUE_IDENTIFIER = "filename";

  /**
   * legacy attribute key holding the gui xml
   */
  final static String LEGACY_ATTRIBUTE_GUI_XML = "guiXml";

  // external attribute names
  public static final String EXTERNAL_ATTRIBUTE_TEMPLATES = "templates";
  public static final String EXTERNAL_ATTRIBUTE_TEMPLATE_DOCUMENT = "doc";

  public static final String EXPORT_FILE_ENCODING = "UTF-8";

  private static final Class<TemplateImpl> LOGGER = TemplateImpl.class;
  private static final String START_CMS_HEADER = "<CMS_HEADER>";
  private static final String END_CMS_HEADER = "</CMS_HEADER>";
  private static final String CMS_BODY_TAG_NAME = "CMS_BODY";

  private int m_type = -1;
  private long m_templateId = -1;


  /**
   * cached attribute
   */
  private Element _guiXmlNode;


  private final SnippetDefinitionMaintainer _snippetDefinitionMaintainer;
  private final PreviewImageMaintainer _previewImageMaintainer;

  TemplateImpl(Store store, StoreElement parent, Map<String, String> attributes) {
    super(store, (DefaultStoreElement) parent, attributes, Types.TEMPLATE_GUI_XML, Types.TEMPLATE_DEFAULTS_XML, Types.TEMPLATE_RULESET_XML);
    // The fallback reads the form definition from the legacy attributes when no stored definition
    // exists; setGomSource clears that legacy entry.
    getFormDefinitionMaintainer().setFallbackProvider(new Generator<String>() {
      @Override
      public String invoke() {
        return (String) getLegacyAttributes().get(LEGACY_ATTRIBUTE_GUI_XML);
      }
    });
    _snippetDefinitionMaintainer = new SnippetDefinitionMaintainer(this, Types.TEMPLATE_SNIPPET_XML);
    _previewImageMaintainer = new PreviewImageMaintainer(this, Types.TEMPLATE_PREVIEW_PICTURE);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getTagName() {
    return "TEMPLATE";
  }

  /**
   * Accepts only the type flags 0, 1 and 2 used by getType.
   */
  static int checkType(int type) {
    switch (type) {
      case 0:
      case 1:
      case 2:
        return type;
      default:
        throw new IllegalArgumentException("unsupported type flag");
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void save(String comment, boolean saveChilds, boolean checkRules) {
    // remove old ATTRIBUTE_PARSE_PROJECT_DTD attribute
    removeAttribute(ATTRIBUTE_PARSE_PROJECT_DTD);
    super.save(comment, saveChilds, checkRules);
  }

  /**
   * Creates and adds a template extension for the given template set.
   *
   * @param set The template set.
   * @return The new template extension.
   */
  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  protected TemplateExtension createTemplateExtension(TemplateSet set) {
    // Privileged access is returned in finally even when adding the child fails.
    requestPrivilegedAccess();
    try {
      final Map<String, String> attribs = new HashMap<String, String>();
      attribs.put("templateSet", Long.toString(set.getId()));
      // Page templates (type 0) get a non-replaceable flag; the other types get an anchor value of
      // "0".
      if (getType() == Template.PAGE_TEMPLATE) {
        attribs.put("replaceable", "false");
      } else {
        attribs.put("anchor", "0");
      }
      PresentationChannel pc = set.getPresentationChannel();
      if (pc != null) {
        attribs.put("file", pc.getExtension());
      }
      attribs.put("link", set.getExtension());
      TemplateExtensionImpl extension = new TemplateExtensionImpl(getStore(), this, attribs);
      addChild(extension);
      return extension;
    } finally {
      returnPrivilegedAccess();
    }
  }

  /**
   * Returns the template extension.
   *
   * @param set The template set.
   * @return The template extension, created if not yet present.
   */
  public TemplateExtension getTemplateExtension(TemplateSet set) {
    // Linear search over the extension children, matched on the template set; a missing extension
    // is created and added.
    for (TemplateExtension child : getChildren(TemplateExtension.class)) {
      if (set.equals(child.getTemplateSet())) {
        return child;
      }
    }
    return createTemplateExtension(set);
  }

  /**
   * Returns the type of the template.
   *
   * @return The type of the template.
   */
  @Override
  public int getType() {
    // -1 means the type has not been resolved yet; the result is cached and is not reset by
    // clearCachedAttributes. 0 is page, 1 section, 2 content/table.
    if (m_type == -1) {
      // explicit type attribute, otherwise derived from the parent container
      final String type = getAttribute(ATTRIBUTE_TYPE);
      if ("page".equals(type)) {
        m_type = Template.PAGE_TEMPLATE;
      } else if ("section".equals(type)) {
        m_type = Template.SECTION_TEMPLATE;
      } else if ("content".equals(type)) {
        m_type = Template.CONTENT_TEMPLATE;
      } else {
        // Without a type attribute, a template whose parent is null or of an unsupported leaf type
        // makes this throw.
        final TemplateContainerImpl<?> parent = (TemplateContainerImpl) getParent();
        if (parent == null) throw new IllegalStateException("parent is null");
        final Class<?> leafType = parent.getTemplateType();
        if (leafType == PageTemplate.class) {
          m_type = Template.PAGE_TEMPLATE;
        } else if (leafType == SectionTemplate.class) {
          m_type = Template.SECTION_TEMPLATE;
        } else if (leafType == LinkTemplate.class) {
          throw new IllegalStateException("unsupported template type '" + leafType.getName() + '\'');
        } else if (leafType == TableTemplate.class) {
          m_type = Template.CONTENT_TEMPLATE;
        } else {
          throw new IllegalStateException("unsupported template type '" + leafType.getName() + '\'');
        }
      }
    }
    return m_type;
  }

  /**
   * Returns the id of the template definition (equivalent to the id of the template definition defined in the template list)
   *
   * @return The id of the template definition.
   */
  public long getTemplateId() {
    // The value is cached; clearCachedAttributes resets it to -1. Parsing fails with
    // NumberFormatException when the attribute is missing or not numeric.
    if (m_templateId == -1) {
      m_templateId = Long.parseLong(getAttribute(ATTRIBUTE_TEMPLATEID));
    }
    return m_templateId;
  }

  private String _getDescription() {
    // The display name in the master language is used when it is not empty; otherwise the uid is
    // used.
    final LanguageInfo languageInfo = getLanguageInfo(getProject().getMasterLanguage(), false);
    if (languageInfo != null) {
      final String displayName = languageInfo.getDisplayName();
      if (displayName != null && displayName.length() > 0) return displayName;
    }
    return getUid();
  }

  /**
   * Returns the comment for the template
   *
   * @return The comment for the template
   */
  @Override
  public String getComment() {
    return getAttribute(ATTRIBUTE_COMMENT);
  }

  /**
   * Sets the comment for the template
   *
   * @param comment the comment
   */
  @Override
  public void setComment(String comment) {
    setAttribute(ATTRIBUTE_COMMENT, comment);
  }

  /**
   * Returns the hidden flag for the template
   *
   * @return Returns <code>true</code> if the template is hidden, otherwise <code>false</code>.
   */
  @Override
  public boolean isHidden() {
    // Only the value "1" counts as hidden; clearing the flag passes null to setAttribute.
    return "1".equals(getAttribute(ATTRIBUTE_HIDDEN));
  }

  /**
   * Sets the hidden flag for the template
   *
   * @param hidden <code>true</code> if the template is hidden, otherwise <code>false</code>.
   */
  @Override
  public void setHidden(boolean hidden) {
    if (hidden) {
      setAttribute(ATTRIBUTE_HIDDEN, "1");
    } else {
      setAttribute(ATTRIBUTE_HIDDEN, null);
    }
  }

  protected boolean projectIsOlderThanRelease4() {
    // Throws NumberFormatException if the major version string is not numeric.
    return Integer.parseInt(getProject().getMajorVersion()) < 4;
  }

  /**
   * Returns the raw gui xml
   *
   * @return the raw gui xml.
   */
  @Override
  public String getGomSource() {
    return getFormDefinitionMaintainer().getDefinition();
  }

  /**
   * Sets the raw gui xml.
   *
   * @param guiXml the raw gui xml.
   * @throws de.galbevo.firstspirit.access.template.ParsingError When the Xml-parsing fails.
   */
  @Override
  public void setGomSource(String guiXml) throws ParsingError {
    checkAccess(Permission.CAN_CHANGE);

    // clear legacy cache
    getLegacyAttributes().remove(LEGACY_ATTRIBUTE_GUI_XML);

    try {
      // validate and update the defaults only outside of import and export
      boolean validateAndUpdateDefaults = !isImportingData() && !isExportingData();
      getFormDefinitionMaintainer().setDefinition(guiXml, validateAndUpdateDefaults);
    } catch (ParsingError e) {
      // Parse errors are only logged for projects with a major version below 4; from version 4 on
      // they are rethrown.
      if (projectIsOlderThanRelease4()) {
        Logging.logWarning("Template (ID=" + getId() + ") not migrated, project version is " + getProject().getMajorVersion() + " - " + e, LOGGER);
      } else {
        // Re-throw exception
        throw e;
      }
    }
  }

  @Override
  public void setSnippet(Snippet snippet) {
    _snippetDefinitionMaintainer.set(snippet);
  }

  @Override
  public SnippetImpl getSnippet() {
    return _snippetDefinitionMaintainer.get();
  }

  /**
   * Creates the unique attribute key for the template source and the content areas.
   *
   * @param keyBase The key base.
   * @param setName The name (also unique) of the template set.
   * @return The template attribute key.
   */
  protected String getTemplateKey(String keyBase, String setName) {
    final String key = keyBase + setName;
    if (getExternalAttributeMap().containsKey(key)) return key;

    // In projects older than release 4 the set uid may not match,
    // so look for any key with the same prefix.
    if (projectIsOlderThanRelease4()) {
      // Returns the first external key with the prefix, which depends on the map's iteration order
      // when there are several.
      for (final String alien : getExternalAttributeMap().keys()) {
        if (alien.startsWith(keyBase)) return alien;
      }
    }

    // none found
    return null;
  }

  /**
   * Alias for {@link #getChannelSource(TemplateSet)}
   *
   * @deprecated use {@link #getChannelSource(de.galbevo.firstspirit.access.project.TemplateSet)}
   */
  @Deprecated
  public String getTemplate(TemplateSet templateSet) {
    return getChannelSource(templateSet);
  }

  /**
   * Retrieves the channel-specific source of this template.
   * Depending on the outputs, this may also be referred to as "view" or "presentation" (e.g. HTML or PDF).
   *
   * @param templateSet The template set which corresponds to the presentation-channel definition.
   * @return The corresponding source, in the respective presentation channel dialect.
   */
  @Override
  public String getChannelSource(TemplateSet templateSet) {
    checkAccess(Permission.CAN_READ);
    try {
      // get source from external attribute map
      final String keyBase = EXTERNAL_ATTRIBUTE_TEMPLATES + '_' + templateSet.getPresentationChannelName() + '_';
      final String key = keyBase + templateSet.getUid();
      String content = (String) getExternalAttributeMap().get(key);

      if (content == null) {
        // get content from repository
        final RepositoryManager repositoryManager = (RepositoryManager) getConnection().getManager("RepositoryManager");

        // A failure to get the revision is ignored, and the repository lookup is skipped so the
        // fallbacks below still apply.
        Revision revision = null;
        try {
          revision = getRevision();
        } catch (Exception ignore) {
          // ignored
        }
        if (revision != null) {
          content = repositoryManager.getNearestContentString(getProject().getId(), revision.getId(),
              Type.createType(Types.TEMPLATE_SOURCE, templateSet.getId()), getLongID());
        }

        boolean isAlien = false;
        if (content == null) {
          // The set uid may not match, so look for a content key that matches the template prefix.
          final String alien = getTemplateKey(keyBase, templateSet.getUid());
          // getTemplateKey returns the exact key only if it already exists, which cannot happen
          // here because the lookup by key gave null, so a result equal to key never occurs; a
          // null result (no match) also differs from key and looks up the null key.
          if (!key.equals(alien)) {
            if (Logging.isDebugEnabled(LOGGER))
              Logging.logDebug("Mapped template from '" + alien + "' to '" + key + "'.", LOGGER);
            content = (String) getExternalAttributeMap().get(alien);
            isAlien = (content != null);
          }

          // Legacy projects keep the source in the legacy attributes.
          String legacyContent = getLegacyTemplate(keyBase, templateSet.getUid());
          // Legacy content wins over an alien external entry and clears the sticky flag, so it is
          // not written back here; adoptLegacyAttributes moves it on save.
          if (legacyContent != null) {
            content = legacyContent;
            isAlien = false;
          }

          if (content == null) {
            // No template found, return minimal empty template.
            content = START_CMS_HEADER + '\n' + END_CMS_HEADER;
          }
        }

        // cache the source; sources found under an alien key are marked sticky to be saved under the current key
        getExternalAttributeMap().put(key, content, isAlien);
      }

      return content;
    } catch (IOException e) {
      throw new IOError(e);
    }
  }

  /**
   * @see de.galbevo.firstspirit.access.store.templatestore.Template#getTemplateDocument(de.galbevo.firstspirit.access.project.TemplateSet)
   */
  @Override
  public TemplateDocument getTemplateDocument(final TemplateSet templateSet) {
    final String key = EXTERNAL_ATTRIBUTE_TEMPLATE_DOCUMENT + '_' + templateSet.getId();
    TemplateDocument result = (TemplateDocument) getExternalAttributeMap().get(key);
    if (result == null) {
      final String source = getChannelSource(templateSet);
      final String info = "Template '" + getName() + "' (id=" + getId() + ')';
      try {
        result = ParserUtil.parseTemplate(source);
        result.setInfo(info);
        result.setSourceObject(this);

        // getTemplateExtension creates the extension if the set has none, so parsing a document
        // can add a child.
        if (this.getTemplateExtension(templateSet).getGenerateAnchor()) {
          // insert the anchor tag right after a leading CMS header
          final TemplateDocumentImpl doc = (TemplateDocumentImpl) result;
          // The anchor goes at index 1 when the document starts with a CMS header and at index 0
          // otherwise, so the header stays first.
          final int index = doc.getChildCount() > 0 && doc.getChildAt(0) instanceof CmsHeader ? 1 : 0;
          doc.insertChild(index, AnchorTag.INSTANCE);
        }
      } catch (final ParsingError e) {
        e.setMessage(info + " - " + e.getMessage());
        // On a parse error a dummy document carrying the message is cached in place of a parsed
        // one, so the same source is not parsed again until setChannelSource removes the cache
        // entry.
        result = ParserUtil.getDummyDocument(source, e.toString());
      }
      getExternalAttributeMap().put(key, result, false);
    }
    return result;
  }

  /**
   * Alias for {@link #setChannelSource(TemplateSet, String)}.
   *
   * @deprecated use {@link #setChannelSource(de.galbevo.firstspirit.access.project.TemplateSet, String)}
   */
  @Deprecated
  public void setTemplate(TemplateSet templateSet, String template) {
    setChannelSource(templateSet, template);
  }

  /**
   * Stores the channel-specific source of this template.
   * Depending on the outputs, this may also be referred to as "view" or "presentation" (e.g. HTML or PDF).
   *
   * @param templateSet The template set which corresponds to the presentation-channel definition.
   * @param source The corresponding source, in the respective presentation channel dialect.
   */
  @Override
  public void setChannelSource(TemplateSet templateSet, String source) {
    getExternalAttributeMap().put(EXTERNAL_ATTRIBUTE_TEMPLATES + '_' + templateSet.getPresentationChannelName() + '_' + templateSet.getUid(), source);
    // Removes the cached parsed document for this set so the next getTemplateDocument parses the
    // new source.
    getExternalAttributeMap().remove(EXTERNAL_ATTRIBUTE_TEMPLATE_DOCUMENT + '_' + templateSet.getId()); // force reload
  }

  /**
   * Get a list of allowed templates for a given body in a pagetemplate
   *
   * @param bodyName Name of the body
   * @return a (possibly empty) list of templates.
   */
  public List<Template> getAllowedTemplates(String bodyName) {
    if (this instanceof PageTemplate) {
      PageTemplate pageTemplate = (PageTemplate) this;

      TemplateBody body = pageTemplate.getBody(bodyName);
      if (body == null) {
        Logging.logError("no body found with name '" + bodyName + "' in pagetemplate "
            + AccessImplUtil.getElementLogString(this), LOGGER);

        return Collections.emptyList();
      }

      List<MasterTemplate> templates = pageTemplate.getAllowedTemplates(body);
      // This has to be copied for castings reasons.
      return new ArrayList<Template>(templates);
    } else {
      throw new IllegalStateException("getAllowedTemplates only allowed for page templates");
    }
  }

  /**
   * Returns all template sets
   *
   * @return a list of template sets (i.e. known presentation ways of the template)
   */
  public List<TemplateSet> getTemplateSets() {
    return getProject().getTemplateSets();
  }

  @Override
  public String getName() {
    return _getDescription();
  }

  @Override
  public String getUidAttribute() {
    return ATTRIBUTE_UNIQUE_IDENTIFIER;
  }

  @Override
  public UidType getUidType() {
    return MasterTemplate.UID_TYPE;
  }

  @Override
  public boolean hasUid() {
    return true;
  }

  @Override
  public String getDisplayNameAttribute() {
    return "description";
  }

  /**
   * Returns the {@link de.galbevo.firstspirit.access.store.sitestore.PageRef}, which is used by default as the base for a preview.
   * <p/>
   *
   * @return Returns the {@link de.galbevo.firstspirit.access.store.sitestore.PageRef} which is set as preview page.
   */
  @Override
  public Previewable getPreviewable() {
    return getPreviewPageRef();
  }

  /**
   * Returns the {@link de.galbevo.firstspirit.access.store.sitestore.PageRef}, which is used by default as the base for a preview.
   *
   * @return Returns the {@link de.galbevo.firstspirit.access.store.sitestore.PageRef}, which is used by default as the base for a preview.
   */
  public PageRef getPreviewPageRef() {
    SiteStoreRootImpl ss = (SiteStoreRootImpl) getUserService().getStore(Store.Type.SITESTORE, false);

    PageRefImpl previewPageRef = null;

    // reference by uid
    String refUid = getAttribute(ATTRIBUTE_PREVIEW_PAGE_REF_UID);
    // A uid reference takes precedence; the legacy id attribute is read only when no uid is set. A
    // non-numeric id is ignored and ends in a warning.
    if (refUid != null) {
      previewPageRef = (PageRefImpl) ss.getStoreElement(refUid, PageRef.UID_TYPE);
      if (previewPageRef == null) Logging.logWarning("Referenced element not found '" + refUid + "'!", LOGGER);
    } else {
      // legacy reference by id
      String refId = getAttribute(ATTRIBUTE_PREVIEW_PAGE_REF);
      if (refId != null) {
        try {
          previewPageRef = ss.getPageRefById(Long.parseLong(refId));
        } catch (NumberFormatException ignore) {
        }
        if (previewPageRef == null) Logging.logWarning("Referenced element not found '" + refId + "'!", LOGGER);
      }
    }

    // make sure the requested pageRef was not deleted
    if (previewPageRef != null && !previewPageRef.isDeleted()) return previewPageRef;

    // fallback:
    return null;
  }

  /**
   * Sets the {@link de.galbevo.firstspirit.access.store.sitestore.PageRef}, which is used in preview.
   *
   * @param pageRef the {@link de.galbevo.firstspirit.access.store.sitestore.PageRef}, which is used in preview.
   */
  public void setPreviewPageRef(PageRef pageRef) {
    // The legacy id attribute is always removed, so after this call only the uid form remains.
    removeAttribute(ATTRIBUTE_PREVIEW_PAGE_REF);
    if (pageRef != null) {
      setAttribute(ATTRIBUTE_PREVIEW_PAGE_REF_UID, pageRef.getUid());
    } else {
      removeAttribute(ATTRIBUTE_PREVIEW_PAGE_REF_UID);
    }
  }

  @Override
  protected void clearCachedAttributes() {
    super.clearCachedAttributes();
    m_templateId = -1;
    _legacyAttributes = null;
  }

  /**
   * Cache of the legacy attributes
   */
  private Map<String, Object> _legacyAttributes;

  /**
   * Returns true if the old xml version had attributes and does still not have
   * the new external attributes.
   *
   * @return true if there are legacy attributes
   */
  protected boolean hasLegacyAttributes() {
    return _legacyAttributes != null && !_legacyAttributes.isEmpty();
  }

  /**
   * Returns the legacy attributes if exists. Beware of call
   * hasLegacyAttributes before, because this method creates an empty non null,
   * if not exists a version.
   *
   * @return A map of legacy attribute or a empty map if not exists any legacy
   *         attributes.
   */
  @SuppressWarnings("unchecked")
  protected Map<String, Object> getLegacyAttributes() {
    // A missing revision returns an empty map without caching it, so a later call tries again;
    // during import the repository is not read and an empty map is cached.
    if (_legacyAttributes == null) {
      if (!isImportingData()) {
        // file can still be part of a previous version
        final RepositoryManager repositoryManager = (RepositoryManager) getConnection().getManager("RepositoryManager");

        Revision revision = getRevision();
        // Callers such as getChannelSource rely on a non-null result.
        if (revision == null) return Collections.emptyMap();

        try {
          final String xml = repositoryManager.getNearestContentString(getProject().getId(), revision.getId(), Types.DATA_XML,
              getLongID());
          if (xml != null && xml.length() > 0) {
            _legacyAttributes = (Map<String, Object>) XmlSerializer.fromXml(new StringReader(xml), getConnection()
                .getClassMapper());
          }
        } catch (IllegalStateException e) {
        } catch (IOException e) {
          throw new IOError(e);
        }
      }

      // Caching an empty map avoids another repository read; clearCachedAttributes resets it to
      // null.
      if (_legacyAttributes == null) _legacyAttributes = Collections.emptyMap();
    }
    return _legacyAttributes;
  }

  protected String getLegacyTemplate(String keyBase, String setName) {
    final String key = keyBase + setName;

    final Map<String, Object> legacyAttributes = getLegacyAttributes();
    String template = (String) legacyAttributes.get(key);
    if (template != null) return template;

    // The set uid may not match, so look for any key with the same prefix.
    for (final Map.Entry<String, Object> alien : legacyAttributes.entrySet()) {
      if (alien.getKey().startsWith(keyBase)) {
        return (String) alien.getValue();
      }
    }

    // none found
    return null;
  }

  /**
   * Adopt legacy attributes for the given revision.
   * This causes all legacy template sources to be saved in the external attribute
   * map and thus be loadable from here on, while removing all remains of the
   * old external attributes.
   * This will clear the data.xml file.
   * <p/>
   * This method should not be called directly, but is instead called from
   * within {@link #saveExternalAttributes(Revision)}.
   * </p>
   *
   * @param revision the current revision
   * @throws java.io.IOException in case an IO error occurs.
   */
  protected void adoptLegacyAttributes(Revision revision) throws IOException {
    if (hasLegacyAttributes()) {
      // adopt template sources
      for (Iterator<Map.Entry<String, Object>> iEntry = _legacyAttributes.entrySet().iterator(); iEntry.hasNext(); ) {
        Map.Entry<String, Object> entry = iEntry.next();
        if (!entry.getKey().startsWith(EXTERNAL_ATTRIBUTE_TEMPLATES + '_')) continue;
        iEntry.remove();

        Object value = entry.getValue();
        if (value != null) getExternalAttributeMap().putIfAbsent(entry.getKey(), value);
      }

      // empty the map of remaining elements
      _legacyAttributes = Collections.emptyMap();

      try {
        setRevision(revision);
        RepositoryManager repositoryManager = (RepositoryManager) getConnection().getManager("RepositoryManager");
        File file = repositoryManager.getCreateFile(getProject().getId(), revision.getId(), Types.DATA_XML, getLongID());
        // Empties data.xml so getLegacyAttributes finds no content for later revisions and the
        // legacy data is not adopted twice.
        repositoryManager.setContent(getProject().getId(), file, "");
      } catch (IOException e) {
        // IOException is rethrown unchanged; any other failure is wrapped as AccessIOException.
        throw e;
      } catch (Exception e) {
        throw new AccessIOException("Unable to save template definition: " + e.getMessage(), e);
      }
    }
  }

  /**
   * Does nothing.
   */
  @Override
  public void loadExternalAttributes() {
  }

  /**
   * Exports nothing, returns an empty map.
   */
  @SuppressWarnings("unchecked")
  @Override
  public Map<Long, Map<?, ?>> exportExternalAttributes() throws IOException {
    return new HashMap<Long, Map<?, ?>>();
  }

  /**
   * Saves all external attributes for the given revision.
   * Will be called on save.
   *
   * @param revision the current revision
   * @throws java.io.IOException in case an IO error occurs.
   */
  @Override
  protected void saveExternalAttributes(Revision revision) throws IOException {
    // Adoption must run first so legacy sources land in the external map before the sticky sources
    // are written below.
    adoptLegacyAttributes(revision);

    final RepositoryManager repositoryManager = (RepositoryManager) getConnection().getManager("RepositoryManager");
    getFormDefinitionMaintainer().save(revision);
    getFormDefaultsMaintainer().save(revision);
    getRulesetDefinitionMaintainer().save(revision);
    _snippetDefinitionMaintainer.save(revision);
    _previewImageMaintainer.save(revision);

    List<TemplateSet> sets = getProject().getTemplateSets();
    for (TemplateSet templateSet : sets) {
      final String key = EXTERNAL_ATTRIBUTE_TEMPLATES + '_' + templateSet.getPresentationChannelName() + '_' +
          templateSet.getUid();

      // only sticky sources are written to the repository
      if (getExternalAttributeMap().isSticky(key)) {
        setRevision(revision);
        if (Logging.isDebugEnabled(LOGGER)) Logging.logDebug("\tSaving '" + key + '\'', LOGGER);
        final String template = (String) getExternalAttributeMap().get(key, true);
        final File file = repositoryManager.getCreateFile(getProject().getId(), revision.getId(),
            Type.createType(Types.TEMPLATE_SOURCE, templateSet.getId()), getLongID());
        repositoryManager.setContent(getProject().getId(), file, template);
      } else {
        // key is built by concatenation and is never null, so this debug message is never logged.
        if (key == null && Logging.isDebugEnabled(LOGGER))
          Logging.logDebug("No content found for channel '" + templateSet.getPresentationChannelName() + "', template '" +
              templateSet.getUid() + "'.", LOGGER);
      }
    }
  }

  @Override
  public boolean isExportSupported() {
    return true;
  }

  @Override
  public void exportData(ZipExportFileEntry entry, ZipOutputStream zipOut) throws IOException {
    setExporting(true);
    try {
      // export infos to the store info file
      ExportUtil.exportStoreElement(entry.getInfoMap(), this);

      final String directory = entry.getDataDirPrefix(this);

      getFormDefinitionMaintainer().exportTo(zipOut, directory);
      getFormDefaultsMaintainer().exportTo(zipOut, directory);
      getRulesetDefinitionMaintainer().exportTo(zipOut, directory);
      _snippetDefinitionMaintainer.exportTo(zipOut, directory);
      _previewImageMaintainer.exportTo(zipOut, directory);

      // as each template knows the templateSets it has been defined for, it's properties or sources
      // are indexed by uid of the template set.
      StringBuilder templates = new StringBuilder();
      List<TemplateSet> sets = getProject().getTemplateSets();
      for (TemplateSet templateSet : sets) {
        final String template = getChannelSource(templateSet);
        // getChannelSource never returns null, so this check never skips a set.
        if (template == null) continue;

        final String name = templateSet.getUid();

        StringBuilder builder = new StringBuilder("/templates_");
        builder.append(templateSet.getPresentationChannelName()).append('_').append(name).append(".txt");
        String filename = builder.toString();

        // The entry name is directory + "/templates_<channel>_<setUid>.txt", which importData
        // rebuilds from the TemplateNames list; for example channel "html" and set "web" give
        // "templates_html_web".
        final ZipEntry childEntry = new ZipEntry(directory + filename);
        zipOut.putNextEntry(childEntry);
        zipOut.write(template.getBytes(EXPORT_FILE_ENCODING));
        zipOut.closeEntry();
        zipOut.flush();

        // TemplateNames is a comma-separated list of "<channel>_<setUid>" tokens, so channel names
        // and uids containing a comma would break the import split.
        if (templates.length() > 0) templates.append(',');
        templates.append(templateSet.getPresentationChannelName()).append('_').append(name);
      }

      // Save template names
      entry.putInfoEntry("TemplateNames", templates.toString());

      // Save Ids/Uids in Project specific Infos
      addGlobalInfosEntries(entry.getZipExportFile().getInfoMap());
    } finally {
      setExporting(false);
    }
  }

  void addGlobalInfosEntries(ZipInfoMap infoMap) {
    String templateIds = infoMap.get("TemplateIds");
    if (templateIds != null && templateIds.length() > 0) {
      // Appends to the lists shared by the whole export file, e.g. "12" plus id 15 gives "12,15".
      templateIds += "," + getTemplateId();
    } else {
      templateIds = Long.toString(getTemplateId());
    }

    String templateUids = infoMap.get("TemplateUids");
    if (templateUids != null && templateUids.length() > 0) {
      templateUids += "," + getUid();
    } else {
      templateUids = getUid();
    }

    infoMap.put("TemplateIds", templateIds);
    infoMap.put("TemplateUids", templateUids);
  }

  @Override
  public void importData(ZipExportFileEntry entry, ZipFile zipFile) throws IOException {
    final String directory = entry.getDataDirPrefix(this);

    setImporting(true);
    try {
      getFormDefinitionMaintainer().importFrom(zipFile, directory);
      getFormDefaultsMaintainer().importFrom(zipFile, directory);
      getRulesetDefinitionMaintainer().importFrom(zipFile, directory);
      _snippetDefinitionMaintainer.importFrom(zipFile, directory);
      _previewImageMaintainer.importFrom(zipFile, directory);

      String infoEntry = entry.getInfoEntry("TemplateNames");
      if (infoEntry != null) {
        final StringTokenizer tokenizer = new StringTokenizer(infoEntry, ",");
        final String prefix = directory + '/' + EXTERNAL_ATTRIBUTE_TEMPLATES + '_';

        while (tokenizer.hasMoreTokens()) {
          final String name = tokenizer.nextToken();
          final ZipEntry childEntry = zipFile.getEntry(prefix + name + ".txt");
          if (childEntry != null) {
            final InputStream in = zipFile.getInputStream(childEntry);
            final String content = StringUtil.readString(in, EXPORT_FILE_ENCODING);
            // Imported sources are stored sticky so the next save writes them to the repository.
            getExternalAttributeMap().put(EXTERNAL_ATTRIBUTE_TEMPLATES + '_' + name, content, true);
          }
        }
      }
    } finally {
      setImporting(false);
    }
  }

  /**
   * Adjusts the attributes of an imported template.
   */
  public void adjustAttributes(ImportIdMap idMap, Map<String, String> infoMap, StoreElement parent)
      throws IOException {
    // A parentless imported template must be placed under page templates, section templates or a
    // folder; otherwise it is removed from the store cache and an exception is thrown.
    if (getParent() == null) {
      // without a parent, check that the new parent is suitable
      checkAssignable(parent);
    }

    // Transform projectSpecific ids to global
    adjustTemplateId(idMap);

    final UserService us = getUserService();

    {
      // gather all templates which may lead to conflicts during inclusion in a list
      final Set<String> forbiddenNames = new HashSet<String>();
      // Only page and section template names are collected as conflicts; content templates may
      // share a name.
      for (final Template element : parent.getStore().getChildren(Template.class, true)) {
        if (element.getType() == Template.SECTION_TEMPLATE || element.getType() == Template.PAGE_TEMPLATE)
          forbiddenNames.add(element.getName());
      }
      // make the template's name unique
      makeAttributeUnique(forbiddenNames, "description");
    }

    // Build templateId/templateName Map from existing template
    final Map<Long, String> templateNames = new HashMap<Long, String>();
    String bodyTemplates = infoMap.get("BodyTemplates");
    if (bodyTemplates != null) {
      // BodyTemplates is parsed as "id=name" pairs separated by commas; a token without '=' makes
      // substring throw.
      StringTokenizer st = new StringTokenizer(bodyTemplates, ",");
      while (st.hasMoreTokens()) {
        final String token = st.nextToken();
        int equalsIndex = token.indexOf('=');
        Long id = new Long(token.substring(0, equalsIndex));
        String name = token.substring(equalsIndex + 1);
        templateNames.put(id, name);
      }
    }

    setImporting(true);
    List<TemplateBodyImpl> bodies;
    try {
      bodies = getBodies();
      if (!bodies.isEmpty()) {
        for (final TemplateBodyImpl body : bodies) {
          if (body.hasTemplateId()) {
            final long bodyTemplateId = body.getTemplateId();
            // Ids already mapped in this import are remapped directly; otherwise the body template
            // is looked up by name in the target store, and an unknown name leaves the old id
            // unchanged.
            if (idMap.containsOldProjectId(bodyTemplateId)) {
              // template exists in the same project
              body.setTemplateId(idMap.getNewProjectId(bodyTemplateId));
            } else {
              // look up the template by name in the template store
              if (templateNames.containsKey(bodyTemplateId)) {
                MasterTemplate template = null;
                String name = templateNames.get(bodyTemplateId);
                final TemplateStoreRoot ts = (TemplateStoreRoot) us.getStore(Store.Type.TEMPLATESTORE, false);
                if (getType() == Template.PAGE_TEMPLATE) {
                  template = ts.getPageTemplates().getTemplate(name);
                } else if (getType() == Template.SECTION_TEMPLATE) {
                  template = ts.getSectionTemplates().getTemplate(name);
                }
                if (template != null) {
                  // template found
                  body.setTemplateId(template.getTemplateId());
                }
              }
            }
          }
        }
        setBodies(bodies);
      }
    } finally {
      setImporting(false);
    }
  }

  protected void checkAssignable(StoreElement parent) {
    if (!PageTemplates.class.isAssignableFrom(parent.getClass()) && !SectionTemplates.class.isAssignableFrom(parent.getClass()) && !TemplateFolder.class.isAssignableFrom(parent.getClass())) {
      getStore().removeStoreElementFromCache(this);
      throw new IllegalArgumentException("Illegal parent type: child=" + getClass().getName() + ", parent=" +
          parent.getClass().getName());
    }
  }

  private void makeAttributeUnique(Set<String> forbiddenNames, String attribute) {
    final String oldName = getAttribute(attribute);
    if (forbiddenNames.contains(oldName)) {
      int i = 1;
      while (forbiddenNames.contains(oldName + i)) i++;
      setAttribute(attribute, oldName + i);
    }
  }

  @Override
  public void afterImport(ZipExportFileEntry entry, ZipFile zipFile) throws IOException {
  }

  /**
   * Returns the {@link de.galbevo.firstspirit.access.store.templatestore.TemplateBody}.
   * <b>Attention:</b> Will only work for page template bodies.
   *
   * @return The {@link de.galbevo.firstspirit.access.store.templatestore.TemplateBody}.
   */
  public List<TemplateBodyImpl> getBodies() {
    return getBodies(true);
  }

  /**
   * Returns the {@link de.galbevo.firstspirit.access.store.templatestore.TemplateBody}.
   * <b>Attention:</b> Will only work for page template bodies.
   *
   * @param convertLegacy <code>true</code>, when a legacy conversion should take place
   * @return The {@link de.galbevo.firstspirit.access.store.templatestore.TemplateBody}.
   */
  public List<TemplateBodyImpl> getBodies(final boolean convertLegacy) {
    checkAccess(Permission.CAN_SEE);
    List<TemplateBodyImpl> bodies = getChildren(TemplateBodyImpl.class).toList();

    if (bodies.isEmpty()) {
      // legacy sources keep the bodies inside the cms header of the source,
      // read them from there and optionally convert them to body nodes
      return getAndConvertLegacyBodies(convertLegacy);
    } else {
      return bodies;
    }
  }

  private List<TemplateBodyImpl> getAndConvertLegacyBodies(boolean doConvert) {
    List<TemplateBodyImpl> result = new ArrayList<TemplateBodyImpl>();
    final List<TemplateSet> sets = getProject().getTemplateSets();
    if (sets.size() == 0) return result;

    requestPrivilegedAccess();
    try {
      // Legacy bodies are read only from the source of the first template set.
      String src = getChannelSource(sets.get(0));
      if (src != null) {
        int start_header = src.indexOf(START_CMS_HEADER);
        if (start_header >= 0) {
          int end_header = src.indexOf(END_CMS_HEADER);
          // The closing tag must follow the opening tag; otherwise the header is not parsed and no
          // legacy bodies are returned.
          if (end_header > start_header) {
            String headerString = src.substring(start_header, end_header + END_CMS_HEADER.length());

            final Element header = XmlUtilities.nparse(headerString).getDocumentElement();
            for (Node child = header.getFirstChild(); child != null; child = child.getNextSibling()) {
              if (CMS_BODY_TAG_NAME.equals(child.getNodeName())) {
                final Element body = (Element) child;
                final Map<String, String> attributes = new HashMap<String, String>();
                attributes.put("name", body.getAttribute("name"));
                if (body.hasAttribute(ATTRIBUTE_HIDDEN)) {
                  attributes.put(ATTRIBUTE_HIDDEN, "1");
                }
                if (body.hasAttribute("template")) {
                  attributes.put(ATTRIBUTE_TEMPLATEID, body.getAttribute("template"));
                }
                result.add(new TemplateBodyImpl(getStore(), this, attributes));
              }
            }
            // Conversion moves the bodies out of the first set's source into body child nodes, so
            // the next call finds children and skips this legacy path.
            if (doConvert && !result.isEmpty()) {
              setChannelSource(sets.get(0), removeLegacyBodies(src));
              setBodies(result);
            }
          }
        }
      }

      // clear AllowedImpl elements without allowed bodies
      final Set<AllowedImpl> toRemove = new HashSet<AllowedImpl>();
      // Allowed children without any allowed body are collected first and removed afterwards, so
      // the child list is not changed while it is being iterated.
      for (AllowedImpl allowed : getChildren(AllowedImpl.class)) {
        if (!allowed.hasAllowedBodies()) {
          toRemove.add(allowed);
        }
      }
      for (AllowedImpl allowed : toRemove) {
        removeChild(allowed);
      }
    } finally {
      returnPrivilegedAccess();
    }
    return result;
  }

  /**
   * Sets the {@link de.galbevo.firstspirit.access.store.templatestore.TemplateBody}.
   * <b>Attention:</b> Will only work for page template bodies.
   *
   * @param bodies The {@link de.galbevo.firstspirit.access.store.templatestore.TemplateBody}.
   */
  public void setBodies(List<? extends TemplateBody> bodies) {
    // Only page templates (type 0) have bodies.
    if (getType() != Template.PAGE_TEMPLATE) {
      throw new UnsupportedOperationException();
    }
    checkAccess(Permission.CAN_CHANGE);

    // clear old bodies
    for (final TemplateBody element : getChildren(TemplateBody.class)) {
      removeChild(element);
    }

    // add new bodies to node
    for (final TemplateBody body : bodies) {
      addChild((AbstractStoreElement) body);
    }
  }

  /*
   * removes the legacy body elements of the cms header of the
   * given source and returns the source needed for the saving body nodes.
   */
  private static String removeLegacyBodies(String src) {
    String headerString;
    String bodyString;

    int startHeaderIndex = src.indexOf("<CMS_HEADER");
    if (startHeaderIndex != -1) {
      int endHeaderIndex = src.indexOf(END_CMS_HEADER, startHeaderIndex);

      // Without a closing </CMS_HEADER>, the header is either self-closed (the body starts after
      // its '>') or left open; in both cases the header string stays empty and the source is
      // returned unchanged below.
      if (endHeaderIndex < 0) {
        headerString = "";
        int closeIndex = src.indexOf('>', startHeaderIndex);
        if (closeIndex > 0 && src.charAt(closeIndex - 1) == '/') {
          // resume after this
          bodyString = src.substring(closeIndex + 1);
        } else {
          // unclosed cms header without content, contains no body elements,
          // so keep the whole source as body
          bodyString = src;
        }
      } else {
        headerString = src.substring(startHeaderIndex, endHeaderIndex + END_CMS_HEADER.length());
        bodyString = src.substring(endHeaderIndex + END_CMS_HEADER.length());
      }
    } else {
      // header element not found, so body is whole src. And header empty
      headerString = "";
      bodyString = src;
    }

    // An empty or self-closed header holds no body elements, so the source is returned unchanged.
    if (headerString.length() == 0 || "<CMS_HEADER/>".equals(headerString)) {
      // no cms_header element, so no processing needed
      return src;
    }

    // delete all body nodes
    StringBuilder headerBuffer = new StringBuilder(headerString);

    // Strips every CMS_BODY start tag from the header, re-searching from the start each time
    // because the buffer shrinks after each removal; only the tag up to its first '>' is removed,
    // so a body with a separate closing tag would leave that closing tag behind.
    for (int bodyBegin = headerBuffer.indexOf("<CMS_BODY"); bodyBegin != -1; bodyBegin = headerBuffer
        .indexOf("<CMS_BODY")) {
      int bodyEnd = headerBuffer.indexOf(">", bodyBegin) + 1;
      // A trailing newline after the removed tag is dropped too, so the header does not keep blank
      // lines; if the tag is the last thing in the buffer, charAt would run past the end.
      if (headerBuffer.charAt(bodyEnd) == '\n') ++bodyEnd;
      headerBuffer.replace(bodyBegin, bodyEnd, "");
    }
    headerString = headerBuffer.toString().trim();
    return headerString + bodyString;
  }

  /**
   * Determines the new ID that has to be set for this template
   *
   * @param ids        saves properties for import
   * @throws java.io.IOException if an io error occurs.
   */
  private void adjustTemplateId(ImportIdMap ids) throws IOException {
    final long oldId = Long.parseLong(getAttribute(ATTRIBUTE_TEMPLATEID));

    // A previously unseen old id is registered first so getNewProjectId has a mapping to return.
    if (!ids.containsOldProjectId(oldId)) {
      ids.addOldProjectId(oldId);
    }

    m_templateId = ids.getNewProjectId(oldId);
    setAttribute(ATTRIBUTE_TEMPLATEID, Long.toString(m_templateId));
  }

  /**
   * Returns a thumbnail of the template sensitive to the presentation channel.
   *
   * @return a thumbnail image in array form.
   * @throws java.io.IOException if an exception occurs.
   */
  @Override
  public byte[] getPreviewImage() throws IOException {
    return _previewImageMaintainer.get();
  }

  /**
   * Sets a thumbnail of the template sensitive to the presentation channel.
   *
   * @param imgBytes thumbnail image in array form.
   */
  @Override
  public void setPreviewImage(byte[] imgBytes) {
    _previewImageMaintainer.set(imgBytes);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<ReferenceEntry> getReferences() {
    final Set<ReferenceEntry> result = super.getReferences();
    String refUid = getAttribute(ATTRIBUTE_PREVIEW_PAGE_REF_UID);
    // Each preview reference is added twice, with false and then true as the flag; when the page
    // ref cannot be resolved, an entry is still built from the raw uid or id so the dangling
    // reference stays visible.
    if (refUid != null) {
      final DefaultStoreElement pageRef = (DefaultStoreElement) getPreviewPageRef();
      if (pageRef != null) {
        result.add(new NameReferenceEntry(getUserService(), pageRef, false));
        result.add(new NameReferenceEntry(getUserService(), pageRef, true));
      } else {
        result.add(new NameReferenceEntry(getUserService(), refUid, false, PageRef.UID_TYPE));
        result.add(new NameReferenceEntry(getUserService(), refUid, true, PageRef.UID_TYPE));
      }
    } else {
      // legacy reference by id
      String refId = getAttribute(ATTRIBUTE_PREVIEW_PAGE_REF);
      if (refId != null) {
        final DefaultStoreElement pageRef = (DefaultStoreElement) getPreviewPageRef();
        if (pageRef != null) {
          result.add(new IdReferenceEntry(getUserService(), pageRef, false));
          result.add(new IdReferenceEntry(getUserService(), pageRef, true));
        } else {
          // A non-numeric legacy id makes this throw NumberFormatException, whereas
          // getPreviewPageRef ignores it.
          result.add(new IdReferenceEntry(getUserService(), Long.parseLong(refId), IdRefDTO.IdType.STORE_ELEMENT_ID, Store.Type.SITESTORE, false));
          result.add(new IdReferenceEntry(getUserService(), Long.parseLong(refId), IdRefDTO.IdType.STORE_ELEMENT_ID, Store.Type.SITESTORE, true));
        }
      }
    }

    result.addAll(TemplateUtil.getTemplateReferences(this));
    for (AllowedImpl allowed : getChildren(AllowedImpl.class)) {
      final Template template = allowed.getTemplate();

      if (template != null) {
        result.add(new IdReferenceEntry(getUserService(), template, false));
        result.add(new IdReferenceEntry(getUserService(), template, true));
      } else {
        // link to a non-existing template (maybe deleted?)
        result.add(new IdReferenceEntry(getUserService(), allowed.getTemplateId(), IdRefDTO.IdType.TEMPLATE_ID, Store.Type.TEMPLATESTORE, false));
        result.add(new IdReferenceEntry(getUserService(), allowed.getTemplateId(), IdRefDTO.IdType.TEMPLATE_ID, Store.Type.TEMPLATESTORE, true));
      }

    }
    return result;
  }

  @Override
  public RefDTO[] getTargetRefs() {
    return new RefDTO[]{new IdRefDTO(this), new NameRefDTO(this), new IdRefDTO(getStore().getType(), getTemplateId(),
        IdRefDTO.IdType.TEMPLATE_ID)};
  }

  @Override
  protected void _addToPackageChangeUid(de.galbevo.firstspirit.access.packagepool.Package pck, Revision revision,
                                        AtomicLong lastRevisionTouch,
                                        long touchInterval, Set<Long> revisionsToTouch,
                                        Map<Store.Type, Set<Long>> lockedNodes)
      throws LockException, ElementDeletedException {
    // Incoming references are collected before the uid changes and rewritten only after a
    // successful save; on a lock or deletion failure the nodes they locked are released.
    DefaultStoreElement.ReferenceMap references = findIncomingReferences();

    try {
      super._addToPackageChangeUid(pck, revision, lastRevisionTouch, touchInterval, revisionsToTouch, lockedNodes);
      save();

      // only then change the references
      references.changeReferences();
    } catch (ElementDeletedException e) {
      references.unlockNodes();
      throw e;
    } catch (LockException e) {
      references.unlockNodes();
      throw e;
    }
  }

  @Override
  public IDProvider getSubRootInStore(UserService us, boolean release) throws IOException {
    final TemplateStoreRoot ts = (TemplateStoreRoot) us.getStore(Store.Type.TEMPLATESTORE, false);
    // Only page and section templates have a sub-root; any other type throws.
    if (getType() == Template.PAGE_TEMPLATE) {
      return ts.getPageTemplates();
    } else if (getType() == Template.SECTION_TEMPLATE) {
      return ts.getSectionTemplates();
    } else {
      throw new IllegalStateException();
    }
  }

  /**
   * Specialized implementation for updating template-subnodes.
   * Existing allowed and template extension children are kept and updated from the new children
   * matched by template id or template set id; other new children are added as they are.
   *
   * @param oldChilds   old children
   * @param newChilds   new node children
   */
  @Override
  protected void updateSimpleChilds(List<AbstractStoreElement> oldChilds, List<AbstractStoreElement> newChilds) {
    Map<Long, AllowedImpl> allowed = new HashMap<Long, AllowedImpl>();
    Map<Long, TemplateExtensionImpl> extensions = new HashMap<Long, TemplateExtensionImpl>();
    // Old allowed children are keyed by template id and extensions by template set id; on
    // duplicate keys the later child replaces the earlier one, so only that one can be reused.
    for (AbstractStoreElement oldChild : oldChilds) {
      if (oldChild instanceof AllowedImpl) {
        final AllowedImpl a = (AllowedImpl) oldChild;
        allowed.put(a.getTemplateId(), a);
      }
      if (oldChild instanceof TemplateExtensionImpl) {
        final TemplateExtensionImpl te = (TemplateExtensionImpl) oldChild;
        extensions.put(te.getTemplateSetID(), te);
      }
    }
    List<AbstractStoreElement> updatedChilds = new ArrayList<AbstractStoreElement>(newChilds.size());
    for (AbstractStoreElement newChild : newChilds) {
      boolean updated = false;
      // A matching old child is updated in place and kept, which preserves its identity; new
      // children without a match are added as they are.
      if (newChild instanceof AllowedImpl) {
        AllowedImpl oldAllowed = allowed.get(((AllowedImpl) newChild).getTemplateId());
        if (oldAllowed != null) {
          oldAllowed.updateNode((AllowedImpl) newChild);
          updatedChilds.add(oldAllowed);
          updated = true;
        }
      }
      if (newChild instanceof TemplateExtensionImpl) {
        TemplateExtensionImpl oldExtension = extensions.get(((TemplateExtensionImpl) newChild).getTemplateSetID());
        if (oldExtension != null) {
          oldExtension.updateNode((TemplateExtensionImpl) newChild);
          updatedChilds.add(oldExtension);
          updated = true;
        }
      }
      if (!updated) {
        updatedChilds.add(newChild);
      }
    }
    super.updateSimpleChilds(oldChilds, updatedChilds);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getReferenceName() {
    return ReferenceType.TEMPLATE.prefix() + getUid();
  }

  public boolean hasMultiPageParamsProviderEditor() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected SnippetProvider createSnippetProvider(BaseContext context) {
    return new PreviewImageSnippetProvider(this, context);
  }

}
