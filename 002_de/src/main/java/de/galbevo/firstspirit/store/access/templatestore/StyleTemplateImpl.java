/*
 * Represents a format template in the template store whose source text exists once per template
 * set. Sources live in the external attribute map under "templates_<channel>_<uid>" keys.
 * getChannelSource fills these on demand from the map, the repository at the element's revision or
 * a default header, and saveExternalAttributes writes sticky entries back to the repository.
 * getTemplateDocument parses a source and caches the result under "doc_<setId>" until
 * setChannelSource drops it. Zip export and import carry the form, defaults, ruleset and preview
 * image data, plus one text file per template set listed in the "TemplateNames" info entry.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.PresentationChannel;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplates;
import de.galbevo.firstspirit.access.store.templatestore.StyleTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateExtension;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.access.template.CmsHeader;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.generate.AnchorTag;
import de.galbevo.firstspirit.generate.ParserUtil;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.parser.impl.TemplateDocumentImpl;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.io.ZipExportHook;
import de.galbevo.firstspirit.store.snippets.PreviewImageSnippetProvider;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Implementation of the format template store node.
 */
public final class StyleTemplateImpl extends AbstractGomSourceProvider implements StyleTemplate, ZipExportHook,
                                                                                  FormDefinitionProvider, SnippetSupport
{
  /**
   * Passed to the Logging calls to select the logger.
   */
  private static final Class<?> LOGGER = StyleTemplateImpl.class;

  /**
   * Charset used both to write and to read the per-template-set source files in export and import.
   */
  public static final String EXPORT_FILE_ENCODING = "UTF-8";

  /**
   * Attribute holding this element's UID, reported by getUidAttribute.
   */
  public static final String ATTRIBUTE_UID = "name";

  /**
   * Prefix of source keys: "templates_" plus channel name, "_" and template set UID, for example
   * "templates_HTML_web".
   */
  private static final String EXTERNAL_ATTRIBUTE_TEMPLATES = "templates";
  /**
   * Prefix of parsed-document cache keys: "doc_" plus the template set id.
   */
  private static final String EXTERNAL_ATTRIBUTE_TEMPLATE_DOCUMENT = "doc";

  /**
   * Handles the preview image bytes for get, set, save, export and import.
   */
  private final PreviewImageMaintainer _previewImageMaintainer;

  StyleTemplateImpl(Store store, StoreElement parent, Map<String, String> attributes)
  {
    super(store, (DefaultStoreElement) parent, attributes, Types.STYLETEMPLATE_GUI_XML,
        Types.STYLETEMPLATE_DEFAULTS_XML, Types.STYLETEMPLATE_RULESET_XML);
    _previewImageMaintainer = new PreviewImageMaintainer(this, Types.TEMPLATE_PREVIEW_PICTURE);
  }

  public String getTagName()
  {
    return "STYLETEMPLATE";
  }

  @Override
  public FormatTemplates getSubRootInStore(UserService us, boolean release)
  {
    // The release flag is not used; the template store is fetched with false and its format
    // templates node returned.
    final TemplateStoreRoot ts = (TemplateStoreRoot) us.getStore(Store.Type.TEMPLATESTORE, false);
    return ts.getFormatTemplates();
  }

  @Override
  public boolean hasUid()
  {
    return true;
  }

  @Override
  public IDProvider.UidType getUidType()
  {
    return UID_TYPE;
  }

  @Override
  public String getUidAttribute()
  {
    return ATTRIBUTE_UID;
  }

  @Override
  public void saveExternalAttributes(Revision revision) throws IOException
  {
    // Form definition, defaults, ruleset and preview image are saved first, then each template
    // set's source.
    final RepositoryManager repositoryManager = (RepositoryManager) getConnection().getManager(
        "RepositoryManager");

    // Save form definition
    getFormDefinitionMaintainer().save(revision);

    // Save form definition defaults
    getFormDefaultsMaintainer().save(revision);

    // Save rule set definition
    getRulesetDefinitionMaintainer().save(revision);
    
    _previewImageMaintainer.save(revision);

    final List<TemplateSet> sets = getProject().getTemplateSets();
    for (TemplateSet templateSet : sets)
    {
      // getTemplateKey gives the key only when the map already holds an entry for this set, and
      // null otherwise.
      String key = getTemplateKey(EXTERNAL_ATTRIBUTE_TEMPLATES + "_" +
                                  templateSet.getPresentationChannelName() + '_', templateSet.getUid());

      // Only sticky entries are written to the repository; the revision is set on the element
      // before writing.
      if (getExternalAttributeMap().isSticky(key))
      {
        setRevision(revision);
        if (Logging.isDebugEnabled(LOGGER))
          Logging.logDebug("\tSaving '" + key + '\'', LOGGER);

        final String template = (String) getExternalAttributeMap().get(key, true);

        // The file type combines the style source type with the template set id, the same type
        // getChannelSource reads, so a saved source is found again at this revision.
        File file = repositoryManager.getCreateFile(
            getProject().getId(), revision.getId(),
            Type.createType(Types.STYLETEMPLATE_SOURCE, templateSet.getId()),
            getLongID());

        repositoryManager.setContent(getProject().getId(), file, template);
      }
      else
      {
        // Logging happens only when the map has no entry for this set; non-sticky entries are
        // skipped without a message.
        if (key == null)
        {
          if (Logging.isDebugEnabled(LOGGER))
            Logging.logDebug("No content found for channel '" +
                             templateSet.getPresentationChannelName() +
                             "', template '" +
                             templateSet.getUid() + "'.", LOGGER);
        }
      }
    }
  }

  @Override
  public byte[] getPreviewImage() throws IOException
  {
    return _previewImageMaintainer.get();
  }

  public boolean isExportSupported()
  {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  public Map<Long, Map<?, ?>> exportExternalAttributes()
  {
    // A fresh empty map on each call; sources travel through exportData instead.
    return new HashMap<Long, Map<?, ?>>();
  }

  /**
   * {@inheritDoc}
   */
  public void exportData(ZipExportFileEntry entry, ZipOutputStream zipOut) throws IOException
  {
    String directory = entry.getDataDirPrefix(this);

    // Maintainer data goes into this element's data directory before the source files.
    getFormDefinitionMaintainer().exportTo(zipOut, directory);
    getFormDefaultsMaintainer().exportTo(zipOut, directory);
    _previewImageMaintainer.exportTo(zipOut, directory);
    getRulesetDefinitionMaintainer().exportTo(zipOut, directory);

    final StringBuilder templates = new StringBuilder();
    final List<TemplateSet> sets = getProject().getTemplateSets();
    for (TemplateSet templateSet : sets)
    {
      // Reading through getChannelSource means a set with no stored source is exported with the
      // default header text.
      final String template = getChannelSource(templateSet);

      if (template == null) continue;

      String name = templateSet.getUid();

      // Example: channel "HTML" and set UID "web" give the entry <dir>/templates_HTML_web.txt and
      // the list item "HTML_web".
      final StringBuilder builder = new StringBuilder("/templates_");
      builder.append(templateSet.getPresentationChannelName()).append('_').append(name).append(".txt");
      final String filename = builder.toString();
      ZipEntry childEntry = new ZipEntry(directory + filename);
      zipOut.putNextEntry(childEntry);
      zipOut.write(template.getBytes(EXPORT_FILE_ENCODING));
      zipOut.closeEntry();
      zipOut.flush();

      if (templates.length() > 0) templates.append(',');
      templates.append(templateSet.getPresentationChannelName()).append('_').append(name);
    }
    // Comma-separated list of channel_uid names that importData uses to find the files again.
    entry.putInfoEntry("TemplateNames", templates.toString());
  }

  /**
   * {@inheritDoc}
   */
  public void importData(ZipExportFileEntry entry, ZipFile zipFile) throws IOException
  {
    String directory = entry.getDataDirPrefix(this);

    // The importing flag stays set for the whole import and is reset in finally even when reading
    // fails.
    setImporting(true);
    try
    {
      getFormDefinitionMaintainer().importFrom(zipFile, directory);
      getFormDefaultsMaintainer().importFrom(zipFile, directory);
      getRulesetDefinitionMaintainer().importFrom(zipFile, directory);
      
      _previewImageMaintainer.importFrom(zipFile, directory);
      
      String infoEntry = entry.getInfoEntry("TemplateNames");
      if (infoEntry != null)
      {
        StringTokenizer tokenizer = new StringTokenizer(infoEntry, ",");
        // Rebuilds the export path as <dir>/templates_ plus name plus .txt.
        final String prefix = new StringBuilder().append(directory).append('/').append(EXTERNAL_ATTRIBUTE_TEMPLATES)
            .append('_').toString();
        while (tokenizer.hasMoreTokens())
        {
          String name = tokenizer.nextToken();
          ZipEntry childEntry = zipFile.getEntry(prefix + name + ".txt");
          // Listed names without a matching zip entry are skipped.
          if (childEntry != null)
          {
            InputStream in = zipFile.getInputStream(childEntry);
            String content = StringUtil.readString(in, EXPORT_FILE_ENCODING);
            // Stored under "templates_" plus name, the same key getChannelSource builds, so the
            // imported text is returned without a repository read.
            getExternalAttributeMap().put(EXTERNAL_ATTRIBUTE_TEMPLATES + '_' + name, content, true);
          }
        }
      }
    }
    finally
    {
      setImporting(false);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void afterImport(ZipExportFileEntry entry, ZipFile zipFile)
  {
  }

  /**
   * {@inheritDoc}
   */
  public void setExporting(boolean exporting)
  {
  }

  @Override
  public void setPreviewImage(byte[] imageBytes)
  {
    _previewImageMaintainer.set(imageBytes);
  }
  
  /**
   * {@inheritDoc}
   */
  public TemplateDocument getTemplateDocument(TemplateSet templateSet)
  {
    // The cache key depends only on the template set id, unlike the source key, which uses channel
    // name and UID.
    String key = EXTERNAL_ATTRIBUTE_TEMPLATE_DOCUMENT + '_' + templateSet.getId();
    TemplateDocument result = (TemplateDocument) getExternalAttributeMap().get(key);

    // The first call parses and caches; later calls reuse the cached document until
    // setChannelSource removes it.
    if (result == null)
    {
      String source = getChannelSource(templateSet);

      String info = "Template '" + getName() + "' (id=" + getId() + ')';

      try
      {
        result = ParserUtil.parseTemplate(source);
        result.setInfo(info);
        result.setSourceObject(this);

        // generate <CMS_ANCHOR> tag if enabled
        if(getTemplateExtension(templateSet).getGenerateAnchor())
        {
          TemplateDocumentImpl doc = (TemplateDocumentImpl) result;
          // The anchor goes at index 1 when the document starts with a CmsHeader, so it follows
          // the header, and otherwise at index 0. Checking the flag through getTemplateExtension
          // may add an extension child to this element.
          doc.insertChild(doc.getChildCount() > 0 && doc.getChildAt(0) instanceof CmsHeader ? 1 : 0, AnchorTag.INSTANCE);
        }
      }
      catch (ParsingError e)
      {
        // On a parse error the message gains the template name and id, and a dummy document built
        // from the source and error text is cached like a parsed one, so it is not re-parsed on
        // later calls.
        e.setMessage(info + " - " + e.getMessage());
        result = ParserUtil.getDummyDocument(source, e.toString());
      }
      getExternalAttributeMap().put(key, result, false);
    }
    return result;
  }

  TemplateExtension createTemplateExtension(TemplateSet set)
  {
    // Builds the per-set extension from the set id, the presentation channel's file extension when
    // a channel exists and the set's link extension. It adds the extension under privileged
    // access, which is released in finally.
    requestPrivilegedAccess();
    try
    {
      final Map<String, String> attribs = new HashMap<String, String>();
      attribs.put("templateSet", Long.toString(set.getId()));

      PresentationChannel pc = set.getPresentationChannel();
      if (pc != null)
        attribs.put("file", pc.getExtension());

      attribs.put("link", set.getExtension());

      TemplateExtensionImpl extension = new TemplateExtensionImpl(getStore(), this, attribs);
      addChild(extension);
      return extension;
    }
    finally
    {
      returnPrivilegedAccess();
    }
  }

  TemplateExtension getTemplateExtension(TemplateSet set)
  {
    // Returns the first extension whose template set equals the given one; otherwise a new one is
    // created, so the result is never null.
    for (TemplateExtension child : getChildren(TemplateExtension.class))
    {
      if (set.equals(child.getTemplateSet()))
      {
        return child;
      }
    }

    return createTemplateExtension(set);
  }

  @SuppressWarnings("unchecked")
  public String getChannelSource(TemplateSet templateSet)
  {
    // Read permission is checked before any lookup, even on a cache hit.
    checkAccess(Permission.CAN_READ);

    try
    {
      String keyBase = EXTERNAL_ATTRIBUTE_TEMPLATES + '_' + templateSet.getPresentationChannelName() + '_';
      String key = keyBase + templateSet.getUid();

      String content = (String) getExternalAttributeMap().get(key);

      // On a cache miss the repository at this element's revision is tried, then the fallback, and
      // the result is cached.
      if (content == null)
      {
        RepositoryManager repositoryManager = (RepositoryManager) getConnection().getManager(
            "RepositoryManager");

        // getRevision() may throw if the element was not saved yet
        boolean isAlien = false;
        Revision revision = null;
        try
        {
          // An element not saved yet may throw here; revision then stays null and the repository
          // read is skipped.
          revision = getRevision();
        }
        catch (RuntimeException re)
        {
          // ignore it
        }
        if (null != revision)
        {
          // Reads the same type and element id that saveExternalAttributes writes.
          content = repositoryManager.getNearestContentString(getProject().getId(), revision.getId(),
              Type.createType(Types.STYLETEMPLATE_SOURCE, templateSet.getId()), getLongID());
        }

        if (content == null)
        {
          String alien = getTemplateKey(keyBase, templateSet.getUid());
          if (!key.equals(alien))
          {
            if (Logging.isDebugEnabled(LOGGER))
              Logging.logDebug("Mapped template from '" + alien + "' to '" + key + "'.", LOGGER);
            content = (String) getExternalAttributeMap().get(alien);
            isAlien = null != content;
          }
          if (content == null)
          {
            // Default source when nothing is stored: an empty CMS_HEADER block.
            content = "<CMS_HEADER>\n</CMS_HEADER>";
          }
        }
        // Caching the found content means the repository is consulted once per key.
        getExternalAttributeMap().put(key, content, isAlien);
      }

      return content;
    }
    catch (IOException e)
    {
      // IOException is rethrown wrapped in the unchecked IOError, so callers face no checked
      // exception.
      throw new IOError(e);
    }
  }

  private String getTemplateKey(String keyBase, String setName)
  {
    // Returns keyBase plus setName only when the map already has that key, otherwise null.
    String key = keyBase + setName;
    if (getExternalAttributeMap().containsKey(key))
    {
      return key;
    }
    return null;
  }

  public void setChannelSource(TemplateSet templateSet, String source)
  {
    final String key = EXTERNAL_ATTRIBUTE_TEMPLATES + '_' + templateSet.getPresentationChannelName() +
                       '_'
                       + templateSet.getUid();
    getExternalAttributeMap().put(key, source);

    // Remove the parsed template document
    getExternalAttributeMap().remove(EXTERNAL_ATTRIBUTE_TEMPLATE_DOCUMENT + "_" + templateSet.getId());
  }

  @Override
  public GomModule.Kind getKind()
  {
    return GomModule.Kind.STYLE;
  }

  @Override
  protected SnippetProvider createSnippetProvider(BaseContext context)
  {
    return new PreviewImageSnippetProvider(this, context);
  }
}
