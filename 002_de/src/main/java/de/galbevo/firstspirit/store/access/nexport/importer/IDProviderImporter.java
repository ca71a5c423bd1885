/*
 * Builds each imported element as a detached store element inside a throwaway store root, from the
 * entry's exported StoreElement.xml, and rewrites it for the target before the real import.
 * sourceInit parses the XML, hangs the result on a fresh DummyStoreRoot, caches it there and
 * records it as the import element's source element. targetAdjust and rootUpdate then read that
 * source element, so sourceInit must have run first for the same entry. targetAdjust walks the
 * source subtree through ExportUtil.adjustStoreElement. rootUpdate copies site-store root
 * attributes and the start node onto an existing target. The dummy root answers template lookups
 * from its own cache and children, and takes uid data from the real store of the same type.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.Workflowable;
import de.galbevo.firstspirit.access.project.ConversionTable;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.DeletedElementsInfo;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.ElementInfo;
import de.galbevo.firstspirit.access.store.ExportHandler;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.ImportHandler;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplates;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplates;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplates;
import de.galbevo.firstspirit.access.store.templatestore.Schemes;
import de.galbevo.firstspirit.access.store.templatestore.Scripts;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplates;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowLockException;
import de.galbevo.firstspirit.access.store.templatestore.Workflows;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AccessStoreBuilder;
import de.galbevo.firstspirit.store.access.AccessStoreContext;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;
import de.galbevo.firstspirit.store.access.LocalElementCache;
import de.galbevo.firstspirit.store.access.SiteStoreFolderHelper;
import de.galbevo.firstspirit.store.access.StoreElementCache;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.ImportContext;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipFile;

/**
 * Importer for IDProvider elements.
 * <p/>
 * Idea:
 * The StoreElement of the import is built in a dummy store
 * and adjusted there for the import.
 */
public class IDProviderImporter extends AbstractImporter {

  @Override
  public void sourceInit(ImportContext context, ImportElement importElement) throws IOException {
    // When the entry has no StoreElement.xml, nothing is built and the entry's source element is
    // left untouched.
    final FileHandle fileHandle = ExportUtil.getFileHandle(importElement, false, "StoreElement.xml");
    if (fileHandle != null) {
      final Store.Type storeType = importElement.getStoreType();
      final TreeMap<String, String> attributes = new TreeMap<String, String>();
      // The dummy root's id attribute is a time-based value, not an id taken from the target
      // project.
      attributes.put("id", String.valueOf(System.currentTimeMillis()));
      // A new dummy root with its own empty LocalElementCache is created for every entry, so
      // elements from different entries never share a cache. The wrapped user service keeps the
      // store lookups of the context's service but offers no security manager.
      DummyStoreRoot store = new DummyStoreRoot(new NoSecurityUserService(context.getUserService()),
                                                new LocalElementCache(), attributes, storeType, false);
      // build dummy store element from exported xml file
      final boolean isRoot = importElement.isRootElement();
      // The assert only fires when assertions are enabled; otherwise a null here fails in the next
      // statement.
      String elementXml = ExportUtil.getStringFileContent(context, importElement, false, "StoreElement.xml");
      assert elementXml != null;
      // The regex drops whitespace-only runs between tags. For example, "<a>\n  <b/>" becomes
      // "<a><b/>", while text such as "<a> x</a>" is kept, because the space is not followed by
      // '<'.
      elementXml = ExportUtil.stripXmlProlog(elementXml).replaceAll(">\\p{Space}*<", "><"); // strip formatting from XML data
      // The parsed element is bound to the dummy store. The cast fails with a ClassCastException
      // if the builder returns another StoreElement type.
      DefaultStoreElement element = (DefaultStoreElement) AccessStoreBuilder.getStoreElement(new AccessStoreContext(store), store, elementXml);
      // Only non-root elements become children of the dummy root. A root element is cached but
      // gets no parent there.
      if (!isRoot) {
        store.appendChild(element); // link elements through DummyStoreRoot
      }
      // Registers the element in the LocalElementCache given to this dummy root.
      store.addStoreElementToCache(element);
      importElement.setSourceElement(element);
    }
  }

  @Override
  public void targetAdjust(ImportContext context, ImportElement importElement, IDProvider parentElement) throws IOException {
    // The value is cast to DefaultStoreElement even though it is held as a StoreElement, so a
    // source of another type fails here.
    StoreElement storeElement = (DefaultStoreElement) importElement.getSourceElement();
    assert storeElement != null;
    // The whole source subtree is adjusted against the same target parent.
    adjustStoreElement(context.getImportIdMap(), importElement.getInfoProperties(), storeElement, parentElement);
  }

  @Override
  public void rootUpdate(ImportContext context, ImportElement importElement) throws IOException {
    final DefaultStoreElement sourceElement = (DefaultStoreElement) importElement.getSourceElement();
    final DefaultStoreElement targetElement = (DefaultStoreElement) importElement.getTargetElement();
    // This only applies to a site store root that already has a target element; every other case
    // does nothing.
    if ((sourceElement instanceof SiteStoreRoot) && (targetElement != null)) {
      // The attributes are adjusted before the start node is copied across.
      SiteStoreFolderHelper.adjustAttributes(sourceElement, context.getImportIdMap(), importElement.getInfoProperties(),
                                             targetElement);
      SiteStoreFolderHelper.copyStartNode(sourceElement, targetElement);
    }
  }

  /**
   * check whether a store element is child of a dummy store root
   * such elements are created from export xml files
   *
   * @param e the element to test 
   * @return true if the element is created from import data
   */
  public static boolean isFromImport(final StoreElement e) {
    // Returns false for null. It returns true only for elements whose store is a DummyStoreRoot,
    // such as those that sourceInit builds.
    return (e != null) && (e.getStore() instanceof DummyStoreRoot);
  }

  /**
   * adjust the elements of the dummy store for final import
   *
   * @param idMap store id map build from ImportService
   * @param infoProperties old id entries from zip.info file
   * @param sourceElement create dummy element hierarchy
   * @param targetRootParent target existing parent FS id
   * @throws IOException any kind of io error
   */
  private static void adjustStoreElement(final ImportIdMap idMap, final ZipInfoMap infoProperties,
                                         StoreElement sourceElement,
                                         final IDProvider targetRootParent) throws IOException {
    // adjust this element, then all children recursively
    ExportUtil.adjustStoreElement(idMap, infoProperties, sourceElement, targetRootParent);
    // This is a pre-order walk: each element is adjusted before its children. Every descendant
    // gets targetRootParent, not its own parent.
    for (final StoreElement child : sourceElement.getChildren()) {
      adjustStoreElement(idMap, infoProperties, child, targetRootParent);
    }
  }


  /** store element cache instance to enable linking of child elements */
  static class DummyStoreRoot extends DefaultStoreRoot implements TemplateStoreRoot {

    /**
     * The store type of the exported entry, reported by getType in place of the dummy root's own
     * type.
     */
    private final Store.Type _type;
    /**
     * The real store of the same type and release flag, used only for the uid methods.
     */
    private final Store _localStore;

    DummyStoreRoot(final UserService userService, final StoreElementCache elementCache,
                   final Map<String, String> attributes,
                   final Store.Type type, final boolean release) {
      super(userService, elementCache, attributes, release);
      _type = type;
      // The store is fetched once here, so later uid calls keep using this same instance.
      _localStore = userService.getStore(type, release);
    }

    @Override
    public Store.Type getType() {
      return _type;
    }

    @Override
    public MasterTemplate getTemplateById(final long templateId) {
      // The element is found by the "templateid" attribute in string form, so template id 42 is
      // looked up as "42". A match that is not a MasterTemplate throws ClassCastException.
      return (MasterTemplate) getStoreElement("templateid", String.valueOf(templateId));
    }

    @Override
    public PageTemplates getPageTemplates() {
      // Each template folder is the dummy root's first child of the requested class.
      return getFirstChildNotNull(PageTemplates.class);
    }

    @Override
    public SectionTemplates getSectionTemplates() {
      return getFirstChildNotNull(SectionTemplates.class);
    }

    @Override
    public FormatTemplates getFormatTemplates() {
      return getFirstChildNotNull(FormatTemplates.class);
    }

    @Override
    public Scripts getScripts() {
      return getFirstChildNotNull(Scripts.class);
    }

    @Override
    public LinkTemplates getLinkTemplates() {
      return getFirstChildNotNull(LinkTemplates.class);
    }

    @Override
    public Workflows getWorkflows() {
      return getFirstChildNotNull(Workflows.class);
    }

    @Override
    public Workflow getWorkflowById(final long workflowId) {
      // Same lookup pattern as templates, but keyed on the "workflowid" attribute.
      return (Workflow) getStoreElement("workflowid", String.valueOf(workflowId));
    }

    @Override
    public Workflow getWorkflowByName(final String uid) {
      try {
        // The uid is looked up through getStore() using the workflow uid type.
        final Workflow workflow = (Workflow) getStore().getStoreElement(uid, Workflow.UID_TYPE);
        // A hit is returned only if isTreeChild accepts it; otherwise the result is null.
        return (workflow != null) && isTreeChild(workflow) ? workflow : null;
      } catch (final ClassCastException e) {
        // An element with this uid that is not a Workflow yields null instead of an exception.
        return null;
      }
    }

    @Override
    public Schemes getSchemes() {
      // Unlike the other folder getters, schemes use getFirstChild rather than
      // getFirstChildNotNull.
      return getFirstChild(Schemes.class);
    }

    @Override
    public IDProvider.UidType getUidType() {
      // The uid data comes from the real store, not from the dummy root.
      return _localStore.getUidType();
    }

    @Override
    public boolean hasUid() {
      return _localStore.hasUid();
    }

    @Override
    public String getUid() {
      return _localStore.getUid();
    }
  }


  /**
   * UserService based on {@link de.galbevo.firstspirit.client.io.PublicAccess} which delegates
   * to the parent service but provides no security manager.
   */
  private static class NoSecurityUserService extends PublicAccess implements UserService {

    /**
     * The service that every override except getSecurityManager forwards to.
     */
    private final UserService _parent;

    NoSecurityUserService(final UserService parent) {
      // The connection comes from the parent service, so this wrapper talks to the same server.
      super(parent.getConnection());
      _parent = parent;
    }

    @Override
    public Store getStore(final Store.Type storeType, final boolean release) {
      // Each method from here to the end forwards to the parent service unchanged, except
      // getSecurityManager.
      return _parent.getStore(storeType, release);
    }

    @Override
    public Store getStore(final Store.Type storeType, final boolean forceRefresh, final boolean release) {
      return _parent.getStore(storeType, forceRefresh, release);
    }

    @Override
    public TemplateStoreRoot getTemplateStore() {
      return _parent.getTemplateStore();
    }

    @Override
    public Project getProject() {
      return _parent.getProject();
    }

    @Override
    public User getUser() {
      return _parent.getUser();
    }

    @Override
    public de.galbevo.firstspirit.access.SecurityManager getSecurityManager() {
      // we allow  every thing => there is no security manager in this implementation
      return null;
    }

    @Override
    public Task createTask(StoreElement storeElement, Workflow workflow, String comment) {
      return _parent.createTask(storeElement, workflow, comment);
    }

    @Override
    public Task createTask(StoreElement storeElement, Workflowable workflowable, Workflow workflow, String comment) {
      return _parent.createTask(storeElement, workflowable, workflow, comment);
    }

    @Override
    public Task createTask(StoreElement storeElement, Workflow workflow, Task task) {
      return _parent.createTask(storeElement, workflow, task);
    }

    @Override
    public void closeTask(Task task) {
      _parent.closeTask(task);
    }

    @Override
    public Task getTask(long id) {
      return _parent.getTask(id);
    }

    @Override
    public void setTask(Task task) {
      _parent.setTask(task);
    }

    @Override
    public void exportStoreElements(OutputStream outputStream, StoreElement[] rootElements, ExportHandler exportHandler) throws IOException {
      _parent.exportStoreElements(outputStream, rootElements, exportHandler);
    }

    @Override
    public void importStoreElements(ZipFile zipFile, StoreElement parentElement, ImportHandler importHandler) throws IOException, ElementDeletedException, WorkflowLockException {
      _parent.importStoreElements(zipFile, parentElement, importHandler);
    }

    @Override
    public List<DeletedElementsInfo> getDeletedElementInfos(long startRevisionId, int maxRevisions, Filter<ElementInfo> filter) {
      return _parent.getDeletedElementInfos(startRevisionId, maxRevisions, filter);
    }

    @Override
    public void clearCache() {
      _parent.clearCache();
    }

    @Override
    public String[] getConversionTableNames() {
      return _parent.getConversionTableNames();
    }

    @Override
    public ConversionTable getConversionTable(String name) {
      return _parent.getConversionTable(name);
    }

    @Override
    public UserService getRemoteUserService(String remoteId) {
      return _parent.getRemoteUserService(remoteId);
    }

    @Override
    public Revision getRevision() {
      return _parent.getRevision();
    }

    @Override
    public ServerConnection getConnection() {
      // The parent's connection is cast to ServerConnection, which fails if the parent returns
      // another connection type.
      return (ServerConnection) _parent.getConnection();
    }
  }
}
