/*
 * Represents one channel of a format template: a node that names a template set through id and uid
 * attributes, may carry a conversion attribute, and keeps its template source in the external
 * attribute map under one key. Content is fetched lazily from the repository manager for the
 * format template's revision and the set's source type, with a default expression as fallback, and
 * is written back only when the map reports the entry as sticky. The parsed TemplateDocument is
 * cached through a soft reference and dropped whenever cached attributes are cleared. The ZIP hook
 * methods write and read the content as a UTF-8 text entry named after the template set.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplateChannel;
import de.galbevo.firstspirit.access.template.EmptyTemplateDocument;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.generate.ParserUtil;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.BasicStoreElement;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.io.ZipExportHook;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * implementation of {@link de.galbevo.firstspirit.access.store.templatestore.FormatTemplateChannel} via {@link de.galbevo.firstspirit.store.access.BasicStoreElement}
 *
 * @see de.galbevo.firstspirit.access.store.templatestore.FormatTemplateChannel
 * @see de.galbevo.firstspirit.store.access.BasicStoreElement
 */
public class FormatTemplateChannelImpl extends BasicStoreElement implements FormatTemplateChannel, ZipExportHook {
  /**
   * Class object used as the logging category for the warning in getTemplateDocument.
   */
  private static final Class<?> LOGGER = FormatTemplateChannelImpl.class;
  public static final String TAG_NAME = "channel";

  public static final String ATTRIB_TEMPLATE_SET_ID = "templateSetId";
  public static final String ATTRIB_TEMPLATE_SET_NAME = "name";
  public static final String ATTRIB_CONVERSION = "conversion";

  /**
   * Key of the template source in the external attribute map; getContent, setContent,
   * saveExternalAttributes and loadExternalAttributes all share it.
   */
  private static final String TEMPLATE_CONTENT = "template_";

  private static final String ZIP_CHANNEL_NAME = "_channel.txt";
  private static final String ZIP_CHANNEL_ENCODING = "UTF-8";

  /**
   * Soft cache of the parsed content, so the garbage collector may drop it under memory pressure
   * and getTemplateDocument then parses again.
   */
  private SoftReference<TemplateDocument> _templateDocument;

  FormatTemplateChannelImpl(final Store store, final StoreElement parent, final Map<String, String> attributes) {
    super(store, parent, attributes);
  }

  @Override
  public String getTagName() {
    return TAG_NAME;
  }

  String getTemplateSetName() {
    return getAttribute(ATTRIB_TEMPLATE_SET_NAME);
  }

  long getTemplateSetId() {
    // Returns -1 when the id attribute is absent; a non-numeric value makes Long.parseLong throw
    // NumberFormatException.
    return hasAttribute(ATTRIB_TEMPLATE_SET_ID) ? Long.parseLong(getAttribute(ATTRIB_TEMPLATE_SET_ID)) : -1;
  }

  @Override
  public TemplateSet getTemplateSet() {
    TemplateSet result = null;
    final List<TemplateSet> sets = getProject().getTemplateSets();

    // get via ID
    final long id = getTemplateSetId();
    if (id != -1) {
      for (final TemplateSet set : sets) {
        if (set.getId() == id) {
          result = set;
          break;
        }
      }
    }

    // The uid lookup runs when the id is -1 or matches no set; a missing name attribute compares
    // as unequal to every uid, giving null.
    if (result == null) {
      // get via UID
      final String name = getTemplateSetName();
      for (final TemplateSet set : sets) {
        if (set.getUid().equals(name)) {
          result = set;
          break;
        }
      }
    }

    // When the set was found only by uid, rewriting both attributes lets the next call match by
    // id; e.g. id 42 unknown, uid "html" matching set 7 stores "7" and "html".
    if (result != null && isLocked()) { // fixes channels where templatesetid or name are null or incorrect
      setTemplateSet(result);
    }

    return result;
  }

  public void setTemplateSet(final TemplateSet set) {
    setAttribute(ATTRIB_TEMPLATE_SET_ID, String.valueOf(set.getId()));
    setAttribute(ATTRIB_TEMPLATE_SET_NAME, set.getUid());
  }

  @Override
  public boolean isLocked() {
    // Delegates to the third ancestor, the format template in the channel/render/style chain: the
    // loop moves two steps beyond the parent; if the chain ends earlier the channel counts as
    // locked.
    AbstractStoreElement parent = getParent();
    int i = 0;

    while (i < 2 && parent != null) {
      parent = parent.getParent();
      i++;
    }

    return parent == null || parent.isLocked();
  }

  @Override
  public String getConversion() {
    return getAttribute(ATTRIB_CONVERSION);
  }

  @Override
  public void setConversion(final String value) {
    if (value != null) {
      setAttribute(ATTRIB_CONVERSION, value);
    } else {
      removeAttribute(ATTRIB_CONVERSION);
    }
  }

  @Override
  public String getContent() {
    try {
      // A value already in the map, loaded or set, wins over the repository.
      String content = (String) getExternalAttributeMap().get(TEMPLATE_CONTENT);

      if (content == null) {
        // use templateset from template return the nearest channel
        final RepositoryManager repositoryManager = (RepositoryManager) getConnection().getManager("RepositoryManager");
        final FormatTemplate formatTemplate = getFormatTemplate();
        final Revision revision = formatTemplate.getRevision();
        // Without a revision the repository lookup is skipped and the default content below is
        // used.
        if (revision != null) {
          final TemplateSet set = getTemplateSet();
          if (set == null) {
            throw new IllegalStateException("TemplateSet not found: " + getTemplateSetName() + " (id=" + getTemplateSetId() + ')');
          }
          // Fetches the source stored for this format template id under a type keyed by the
          // template set's id, taking the nearest content for the revision.
          content = repositoryManager.getNearestContentString(
              getProject().getId(),
              revision.getId(),
              Type.createType(Types.FORMATTEMPLATE_SOURCE, set.getId()),
              formatTemplate.getId());
        }

        if (content == null) {
          // fall back to the default template content
          content = "$CMS_VALUE(#content)$";
        }

        // Cached with false as third argument, whereas setContent passes true;
        // saveExternalAttributes writes back only entries the map reports as sticky.
        getExternalAttributeMap().put(TEMPLATE_CONTENT, content, false);
      }

      return content;

    } catch (final IOException e) {
      // IOException from the repository is rethrown wrapped as IOError, so callers of getContent
      // need not declare it.
      throw new IOError("Unable to load format template: " + e.getMessage(), e);
    }
  }

  @Override
  public void setContent(final String content) {
    getExternalAttributeMap().put(TEMPLATE_CONTENT, content, true);
  }

  @Override
  public TemplateDocument getTemplateDocument() {
    TemplateDocument result = _templateDocument != null ? _templateDocument.get() : null;

    if (result == null) {
      final String content = getContent();
      if (content != null && content.length() != 0) {
        String info;
        try {
          // The third ancestor is the format template; a missing ancestor raises
          // NullPointerException and the label falls back to "?".
          final IDProvider parent = (IDProvider) getParent().getParent().getParent();
          info = "Format Template '" + parent.getName() + "' (id=" + parent.getId() + ')';

        } catch (final NullPointerException e) {
          info = "Format Template '?'";
        }

        try {
          result = ParserUtil.parseTemplate(content);
          result.setInfo(info);
          result.setSourceObject(getFormatTemplate());
        } catch (final ParsingError e) {
          // The parser error text is prefixed with the template label and a dummy document
          // carrying the raw content and that text is returned instead of throwing.
          e.setMessage(info + " - " + e);

          result = ParserUtil.getDummyDocument(content, e.toString());
        }

      } else {
        if (content == null && Logging.isWarnEnabled(LOGGER)) {
          Logging.logWarning(
              "no template content for format template " +
                  ((IDProvider) getParent().getParent().getParent()).getId() +
                  ", channel " + getAttribute(ATTRIB_TEMPLATE_SET_NAME),
              LOGGER);
        }
        // Empty content yields the shared empty document, which is cached like a parsed one.
        result = EmptyTemplateDocument.INSTANCE;
      }
      _templateDocument = new SoftReference<TemplateDocument>(result);
    }

    return result;
  }

  @Override
  protected void clearCachedAttributes() {
    super.clearCachedAttributes();
    // Clearing the soft reference forces getTemplateDocument to parse the content again after
    // attribute changes.
    _templateDocument = null;
  }

  /**
   * Walks parent (render), grandparent (style) and great-grandparent, cast to FormatTemplate;
   * returns null if the render or style level is missing.
   */
  private FormatTemplate getFormatTemplate() {
    final AbstractStoreElement render = getParent();
    if (render != null) {
      final AbstractStoreElement style = render.getParent();
      if (style != null) {
        return (FormatTemplate) style.getParent();
      }
    }
    return null;
  }

  /**
   * saves the template content to the repository
   *
   * @param revision the revision to save
   */
  @Override
  public void saveExternalAttributes(final Revision revision) throws IOException {
    final RepositoryManager repositoryManager =
        (RepositoryManager) getConnection().getManager("RepositoryManager");

    // Content that was only loaded by getContent is not sticky and is not written back.
    if (getExternalAttributeMap().isSticky(TEMPLATE_CONTENT)) {
      final TemplateSet set = getTemplateSet();
      if (set != null) {
        final String content = (String) getExternalAttributeMap().get(TEMPLATE_CONTENT, true);

        if (content != null) {
          // The file is keyed like the read in getContent: project, revision, source type of the
          // set id, and format template id.
          final File file =
              repositoryManager.getCreateFile(
                  getProject().getId(),
                  revision.getId(),
                  Type.createType(Types.FORMATTEMPLATE_SOURCE, set.getId()),
                  getFormatTemplate().getId());
          repositoryManager.setContent(getProject().getId(), file, content);
        }

      } else {
        // no template set so this channel can't be saved
        getExternalAttributeMap().remove(TEMPLATE_CONTENT);
      }
    }
  }

  @Override
  public void loadExternalAttributes() {
    // load external attributes now
    getExternalAttributeMap().put(TEMPLATE_CONTENT, getContent());
  }

  /**
   * replace cdata content
   */
  @Override
  public void adjustAttributes(final ZipExportFileEntry entry, final StoreElement parent) throws IOException {
    super.adjustAttributes(entry, parent);
    // Text content of the imported element, when non-empty, replaces the template source and is
    // marked for saving via setContent.
    final String content = getTextContent();
    if (content != null && content.length() > 0) {
      setContent(content);
    }
  }

  @Override
  public void exportData(final ZipExportFileEntry entry, final ZipOutputStream zipOut) throws IOException {
    // Channels whose template set cannot be resolved are left out of the export.
    if (getTemplateSet() != null) {
      final String content = getContent();
      if (content != null) {
        // Entry name is the data-directory prefix plus the set name plus "_channel.txt", e.g. set
        // "html" gives prefix + "/html_channel.txt".
        final ZipEntry zEntry = new ZipEntry(entry.getDataDirPrefix(getFormatTemplate()) + '/' + getTemplateSetName() + ZIP_CHANNEL_NAME);
        zipOut.putNextEntry(zEntry);
        zipOut.write(content.getBytes(ZIP_CHANNEL_ENCODING));
        zipOut.closeEntry();
        zipOut.flush();
      }
    }
  }

  @Override
  public void importData(final ZipExportFileEntry entry, final ZipFile zipFile) throws IOException {
    ZipEntry zipEntry = zipFile.getEntry(entry.getDataDirPrefix(getFormatTemplate()) + '/' + getTemplateSetName() + ZIP_CHANNEL_NAME);
    if (zipEntry == null) {
      // Falls back to the name passed through FilenameCleaner without case change; if neither
      // entry exists the content stays unchanged.
      zipEntry = zipFile.getEntry(entry.getDataDirPrefix(getFormatTemplate()) + '/' + FilenameCleaner.makeCleanWithoutCaseChange(getTemplateSetName()) + ZIP_CHANNEL_NAME);
    }

    if (zipEntry != null) {
      final InputStream in = zipFile.getInputStream(zipEntry);
      final String content = StringUtil.readString(in, ZIP_CHANNEL_ENCODING);
      setContent(content);
    }
  }

  @Override
  public void afterImport(final ZipExportFileEntry entry, final ZipFile zipFile) throws IOException {
  }

  /**
   * updates this node from another one
   *
   * @param other the other node
   */
  protected void updateNode(final FormatTemplateChannelImpl other) {
    // Attributes are copied first, then caches cleared so the template document is parsed again,
    // then external attributes taken over.
    updateAttributes(other);

    clearCachedAttributes();

    updateExternalAttributes(other);
  }

}
