/*
 * Represents a link template folder whose GUI configuration XML lives in the external attribute
 * "guiXml". It is read from the repository for the element's revision and written back on save.
 * The folder creates link templates under UIDs prefixed with its own UID. Its type comes from the
 * alias attribute, and a hidden flag is stored as an attribute. For zip export and import the
 * configuration travels as config.xml in the element's data directory.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AccessIOException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.link.LinkConfig;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.io.ZipExportHook;
import de.galbevo.storage.File;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class LinkTemplateFolderImpl extends DefaultStoreElement
  implements LinkTemplateFolder, ZipExportHook
{
  /**
   * Attribute holding the folder type that getType returns.
   */
  final static String ATTRIBUTE_ALIAS = "alias";
  private static final String EXTERNAL_ATTRIBUTE_GUI_XML = "guiXml";
  private static final String ATTRIBUTE_HIDDEN = "hidden";

  LinkTemplateFolderImpl(Store store, StoreElement parent, Map<String, String> attributes)
  {
    super(store, (DefaultStoreElement)parent, attributes);
  }

  public String getTagName()
  {
    return "LINKTEMPLATEFOLDER";
  }

  public String getName()
  {
    return getUid();
  }

  public boolean hasUid()
  {
    return true;
  }

  public IDProvider.UidType getUidType()
  {
    return IDProvider.UidType.TEMPLATESTORE;
  }

  public String getUidAttribute()
  {
    return "name";
  }

  /**
   * Returns the cached value if there is one. Otherwise it takes the nearest stored content for
   * this element in the current revision. With no revision or no stored content, it falls back to
   * an empty root element chosen by type: "genericLink" gives CMS_MODULE, any other type gives
   * CMS_LINK_CONFIG. A repository IOException is rethrown as unchecked IOError.
   */
  public String getConfiguration()
  {
    String guiXml = (String)getExternalAttributeMap().get("guiXml");

    if (guiXml == null) {
      RepositoryManager repositoryManager = (RepositoryManager)getConnection().getManager("RepositoryManager");
      Revision revision = getRevision();
      if (revision != null) {
        try {
          guiXml = repositoryManager.getNearestContentString(getProject().getId(), revision.getId(), Types.TEMPLATE_GUI_XML, getLongID());
        }
        catch (IOException e) {
          throw new IOError(e);
        }
      }
      if (guiXml == null) {
        if ("genericLink".equals(getType()))
          guiXml = "<CMS_MODULE>\n</CMS_MODULE>";
        else {
          guiXml = "<CMS_LINK_CONFIG>\n</CMS_LINK_CONFIG>";
        }
      }
      // Caches the result so later calls skip the repository lookup.
      getExternalAttributeMap().put("guiXml", guiXml, false);
    }
    return guiXml;
  }

  public void setConfiguration(String configuration)
  {
    // Requires change permission. The new text replaces any cached value and is stored through the
    // two-argument put.
    checkAccess(Permission.CAN_CHANGE);
    getExternalAttributeMap().remove("guiXml");
    getExternalAttributeMap().put("guiXml", configuration);
  }

  public LinkTemplate createLinkTemplate(String name)
    throws LockException, ElementDeletedException
  {
    return createLinkTemplate(name, false);
  }

  public LinkTemplate createLinkTemplate(String uidSuggestion, boolean unifyUid) throws LockException, ElementDeletedException
  {
    return createLinkTemplate(uidSuggestion, null, unifyUid);
  }

  /**
   * Requires append permission. Unless the suggestion already starts with the folder UID, it is
   * prefixed with that UID and a dot. Example: folder "links" and suggestion "intern" give
   * "links.intern", while "links.intern" is kept as is. The test does not look for the dot, so
   * "linksX" is also kept unchanged.
   */
  public LinkTemplate createLinkTemplate(String uidSuggestion, Map<Language, String> lang2DisplayName, boolean unifyUid) throws LockException, ElementDeletedException
  {
    checkAccess(Permission.CAN_APPEND_LEAF);
    if (!uidSuggestion.startsWith(getUid())) {
      return TemplateStoreElementFactory.createLinkTemplate(this, getUid() + '.' + uidSuggestion, lang2DisplayName, unifyUid);
    }
    return TemplateStoreElementFactory.createLinkTemplate(this, uidSuggestion, lang2DisplayName, unifyUid);
  }

  protected void loadExternalAttributes()
  {
    // Goes through getConfiguration, so loading may query the repository or use the default XML.
    getExternalAttributeMap().put("guiXml", getConfiguration());
  }

  public String getType()
  {
    // A missing alias falls back to the name, which is the UID, and is logged at debug level.
    String alias = getAttribute(ATTRIBUTE_ALIAS);
    if (alias == null) {
      Logging.logDebug("missing 'alias' attribute for link template folder (id=" + getId() + ')', LinkTemplateFolderImpl.class);
      return getName();
    }
    return alias;
  }

  protected void checkDeletePermission() throws SecurityException
  {
    checkAccess(Permission.CAN_DELETE_LEAF);
  }

  public boolean isImportSupported()
  {
    return true;
  }

  public boolean isExportSupported()
  {
    return true;
  }

  /**
   * Writes the configuration UTF-8 encoded to config.xml under the element's data directory
   * prefix, the same path importData reads.
   */
  public void exportData(ZipExportFileEntry entry, ZipOutputStream zipOut) throws IOException
  {
    String config = getConfiguration();
    if (config != null) {
      ZipEntry childEntry = new ZipEntry(entry.getDataDirPrefix(this) + "/config.xml");
      zipOut.putNextEntry(childEntry);
      zipOut.write(config.getBytes("UTF-8"));
      zipOut.closeEntry();
      zipOut.flush();
    }
  }

  public void importData(ZipExportFileEntry entry, ZipFile zipFile) throws IOException
  {
    // A zip without config.xml leaves the current configuration unchanged. setConfiguration also
    // applies its change-permission check here.
    ZipEntry childEntry = zipFile.getEntry(entry.getDataDirPrefix(this) + "/config.xml");
    if (childEntry != null) {
      InputStream in = zipFile.getInputStream(childEntry);
      String config = StringUtil.readString(in, "UTF-8");
      setConfiguration(config);
    }
  }

  public void afterImport(ZipExportFileEntry entry, ZipFile zipFile)
  {
  }

  public LinkConfig getLinkConfig() {
    return null;
  }

  public IDProvider getSubRootInStore(UserService us, boolean release)
  {
    TemplateStoreRoot ts = (TemplateStoreRoot)us.getStore(Store.Type.TEMPLATESTORE, false);
    return ts.getLinkTemplates();
  }

  public void saveExternalAttributes(Revision revision) throws IOException
  {
    // The GUI XML is written before the inherited external attributes are saved.
    _saveExternalAttributes(revision);
    super.saveExternalAttributes(revision);
  }

  /**
   * Writes guiXml only when the attribute map marks it sticky. It sets this element's revision,
   * gets or creates the repository file of the GUI XML type for this element, and stores the text
   * there. IOExceptions pass through unchanged, and other failures are wrapped in
   * AccessIOException with the cause kept.
   */
  private void _saveExternalAttributes(Revision revision) throws IOException {
    if (getExternalAttributeMap().isSticky("guiXml")) {
      try {
        setRevision(revision);
        String guiXml = (String)getExternalAttributeMap().get("guiXml", true);
        RepositoryManager repositoryManager = (RepositoryManager)getConnection().getManager("RepositoryManager");
        File file = repositoryManager.getCreateFile(getProject().getId(), revision.getId(), Types.TEMPLATE_GUI_XML, getLongID().longValue());
        repositoryManager.setContent(getProject().getId(), file, guiXml);
      }
      catch (IOException e) {
        throw e;
      }
      catch (Exception e)
      {
        throw new AccessIOException("Unable to save guiXml: " + e.getMessage(), e);
      }
    }
  }

  public boolean isHidden()
  {
    // Only the stored value "1" counts as hidden. setHidden(false) sets the attribute to null
    // rather than writing a separate false value.
    return "1".equals(getAttribute("hidden"));
  }

  public void setHidden(boolean hidden) {
    if (hidden)
      setAttribute("hidden", "1");
    else
      setAttribute("hidden", null);
  }
}
