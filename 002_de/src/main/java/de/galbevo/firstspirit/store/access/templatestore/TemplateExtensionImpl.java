package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.TemplateExtension;
import de.galbevo.firstspirit.store.access.BasicStoreElement;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.io.ZipExportHook;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The implementation of the FirstSpirit interface de.galbevo.firstspirit.access.store.templatestore.TemplateExtension.
 * 
 * According to that interface a template extension is a FirstSpirit store element.
 * 
 */
public class TemplateExtensionImpl extends BasicStoreElement implements TemplateExtension, ZipExportHook {

  /**
   * The tag name of a template extension element.
   */
  public static final String TAG_NAME = "EXTENSION";

  /**
   * Attribute name to identify project specific file extensions.
   */
  @Deprecated
  public static final String ATTRIBUTE_FILE_EXTENSION = "file";

  /**
   * Attribute name to identify the extension of links that should be replaced.
   */
  public static final String ATTRIBUTE_LINK_EXTENSION = "link";

  /**
  * Attribute name to identify replaceability. 
  */
  public static final String ATTRIBUTE_REPLACEABLE = "replaceable";

  /* The name of the tag attribute holding the generate anchor flag. */
  public static final String ATTRIBUTE_GENERATE_ANCHOR = "anchor";

  /* The name of the tag attribute holding the ID of the template set assigned to this template extension. */
  public static final String ATTRIBUTE_TEMPLATESET_ID = "templateSet";

  TemplateExtensionImpl(Store store, StoreElement parent, Map<String, String> attributes) {
    super(store, parent, TemplateExtensionImpl.TAG_NAME, attributes);
  }

  @Override
  public String getTagName() {
    return TemplateExtensionImpl.TAG_NAME;
  }

  /* The template set id (with default value)*/
  private long m_templateSetId = -1;

  /**
   * -1 means "not yet read". The id is parsed lazily from the attribute, and a missing or
   * non-numeric attribute throws NumberFormatException.
   */
  public long getTemplateSetID() {
    if (m_templateSetId == -1) {
      m_templateSetId = Long.parseLong(getAttribute(TemplateExtensionImpl.ATTRIBUTE_TEMPLATESET_ID));
    }
    return m_templateSetId;
  }

  /**
   * Keeps the attribute and the cached id in sync. It drops the cached set so getTemplateSet
   * resolves the new id.
   */
  private void setTemplateID(long id) {
    setAttribute(TemplateExtensionImpl.ATTRIBUTE_TEMPLATESET_ID, Long.toString(id));
    m_templateSetId = id;
    m_templateSet = null;
  }

  /**
   * Resets both caches so they are re-read from the attributes.
   */
  @Override
  protected void clearCachedAttributes() {
    super.clearCachedAttributes();
    m_templateSetId = -1;
    m_templateSet = null;
  }


  /* The template set related to this template extension (with default value) */
  private TemplateSet m_templateSet;

  @Override
  public TemplateSet getTemplateSet() {
    // Resolved by id and cached. If no set matches, the field stays null and the scan repeats on
    // every call.
    if (m_templateSet == null) {
      for (TemplateSet set : getProject().getTemplateSets()) {
        if (set.getId() == getTemplateSetID()) {
          m_templateSet = set;
          break;
        }
      }
    }
    return m_templateSet;
  }

  @Override
  public String getLinkExtension() {
    return getAttribute(ATTRIBUTE_LINK_EXTENSION);
  }

  @Override
  public void setLinkExtension(String linkExtension) {
    setAttribute(ATTRIBUTE_LINK_EXTENSION, linkExtension);
  }

  @Override
  public boolean isReplaceable() {
    // Stored as "true"/"false", unlike the anchor flag, which uses "1" or an absent attribute.
    return "true".equals(getAttribute(ATTRIBUTE_REPLACEABLE));
  }

  @Override
  public void setReplaceable(boolean replaceable) {
    setAttribute(ATTRIBUTE_REPLACEABLE, String.valueOf(replaceable));
  }

  /**
   * Always returns false.
   * 
   * @deprecated The template extension no longer has a JSP flag
   */
  @Deprecated
  public boolean getProcessJsp() {
    return false;
  }

  /**
   * Does nothing.
   * 
   * @param processJsp ignored
   * @deprecated The template extension no longer has a JSP flag
   */
  @Deprecated
  public void setProcessJsp(boolean processJsp) {
  }

  @Override
  public boolean getGenerateAnchor() {
    return "1".equals(getAttribute(ATTRIBUTE_GENERATE_ANCHOR));
  }

  @Override
  public void setGenerateAnchor(boolean anchor) {
    if (anchor) {
      setAttribute(ATTRIBUTE_GENERATE_ANCHOR, "1");
    } else {
      removeAttribute(ATTRIBUTE_GENERATE_ANCHOR);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void exportData(ZipExportFileEntry entry, ZipOutputStream zipOut) throws IOException {
    Map<String, String> infoMap = entry.getInfoMap();
    ExportUtil.exportStoreElement(infoMap, this);
  }

  @Override
  public void importData(ZipExportFileEntry entry, ZipFile zipFile) throws IOException {
    // Cleared at import start and set again in afterImport. The sibling duplicate check in
    // adjustAttributes depends on this flag.
    _importFinished = false;
  }

  /**
   * Maps the imported template set id to a template set of this project. Removes this extension if no
   * template set is found or an already imported sibling uses the same template set.
   */
  public void adjustAttributes(ImportIdMap idMap, Map<String, String> infoMap) throws IOException {
    _importFinished = false;
    final long oldId = getTemplateSetID();
    // An earlier element already mapped this old id, so the new id is taken without searching or
    // checking for duplicates.
    if (idMap.containsOldId(oldId)) {
      // id map already has the new value
      final long newId = idMap.getNewId(oldId);
      setTemplateID(newId);
    } else {
      final String setName = infoMap.get("TemplateSetName_" + oldId);
      final String channelName = infoMap.get("PresentationChannelName_" + oldId);
      // Without both names from the export info there is nothing to match, and the extension is
      // left unchanged.
      if ((setName == null) || (channelName == null)) {
        // nothing to map by
      } else {
        // Try to find the template set by id, uid or presentation channel name
        final List<TemplateSet> sets = getProject().getTemplateSets();

        // Match in order of priority: same id, then a UID equal to the exported set name, then the
        // presentation channel name. The first hit in each pass wins.
        long newId = -1;
        for (TemplateSet ts : sets) {
          if (ts.getId() == oldId) {
            newId = ts.getId();
            break;
          }
        }
        if (newId == -1) {
          for (TemplateSet ts : sets) {
            if (ts.getUid().equals(setName)) {
              newId = ts.getId();
              break;
            }
          }
        }
        if (newId == -1) {
          for (TemplateSet ts : sets) {
            if (ts.getPresentationChannelName().equals(channelName)) {
              newId = ts.getId();
              break;
            }
          }
        }
        if (newId == -1) {
          // remove because template set could not be found
          getParent().removeChild(this);
        } else {
          // Check for duplicates
          Set<Long> templateSetIds = new HashSet<Long>();

          // Get list of all extension siblings
          for (TemplateExtensionImpl ext : getParent().getChildren(TemplateExtensionImpl.class)) {
            // only consider all of them that have been imported already and check if they
            // have the same template set and we have a duplicate that should be removed
            if (ext.isImportFinished()) {
              // Only siblings whose import finished count. This extension cleared its own flag
              // above, so it never counts itself.
              templateSetIds.add(ext.getTemplateSetID());
            }
          }

          // A duplicate is removed without recording a mapping, so a later extension with the same
          // old id searches again.
          if (templateSetIds.contains(newId)) {
            getParent().removeChild(this);
          } else {
            // Recorded so later extensions with the same old id take the shortcut at the top.
            idMap.addId(oldId, newId);
            setTemplateID(newId);
          }
        }
      }
    }
  }

  @Override
  public void afterImport(ZipExportFileEntry entry, ZipFile zipFile) throws IOException {
    // Marks this extension as a finished sibling for later duplicate checks.
    _importFinished = true;
  }

  /**
   * Updates attributes with the values of the specified template extension node. All cached attributes will be
   * flushed.
   * 
   * @param newExtension the newly entry values
   */
  protected void updateNode(TemplateExtensionImpl newExtension) {
    // Attributes must be updated before the caches are cleared, so the cached id and set are
    // re-read from the new values.
    updateAttributes(newExtension);
    clearCachedAttributes();
  }

  private boolean _importFinished;

  private boolean isImportFinished() {
    return _importFinished;
  }

}
