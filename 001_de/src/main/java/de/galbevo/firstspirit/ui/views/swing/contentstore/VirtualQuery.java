/*
 * Models a query as an in-memory object built from a table template, a display name, a select
 * statement and an optional generator of key values; it has no stored counterpart. Schema, store,
 * project and result table name come from the template, while most mutating, revision, release,
 * packaging and import/export calls throw UnsupportedOperationException. The remaining getters
 * return neutral values such as false, 0, null or empty collections. Equality and the cached hash
 * depend only on the template and display name. Permission checks go through one lazily created
 * nested object that reports every right as granted.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore;

import de.galbevo.common.function.Generator;
import de.galbevo.common.util.CollectionListable;
import de.galbevo.common.util.ElementProvider;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.Principal;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.ElementMovedException;
import de.galbevo.firstspirit.access.store.ExportHandler;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.ImportHandler;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.PermissionListener;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowLockException;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowPermission;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.storage.Contrast;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.PermissionMap;
import de.galbevo.or.EntityList;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.KeyValue;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

public class VirtualQuery implements Query {

  /**
   * Dereferenced by getResultTableName, getSchema, getStore, getProject, equals and hashCode, so
   * it must not be null for those calls to work.
   */
  private final TableTemplate _template;
  /**
   * Serves as the name for every language and is compared with equals() in equals, so a null value
   * would make equals throw once the template matched.
   */
  private final String _displayName;
  /**
   * Returned as given by getSelectStatement; it takes no part in equality, so two queries
   * differing only here compare equal.
   */
  private final Select _select;
  /**
   * May be null, in which case getKeyValues returns null instead of a set.
   */
  private final Generator<Set<KeyValue>> _keyValuesGenerator;

  /**
   * Created on the first getPermission call and reused afterwards, so every permission getter
   * hands back the same object.
   */
  private AllPermission _permission;
  /**
   * Boxed so that null can mean "not yet computed"; the fields it is derived from are final, so
   * the cached value stays valid for the object's lifetime.
   */
  private Integer _hashCode;

  /**
   * Package-private, so instances are created only from this package; no argument is checked here,
   * and problems with null values appear only when the getters or equals use them.
   */
  VirtualQuery(final TableTemplate template, final String displayName, final Select select, final Generator<Set<KeyValue>> keyValuesGenerator) {
    _template = template;
    _displayName = displayName;
    _select = select;
    _keyValuesGenerator = keyValuesGenerator;
  }

  /**
   * Calls the generator on every invocation without caching, so two calls may return different
   * sets if the generator builds a new result each time.
   */
  public Set<KeyValue> getKeyValues() {
    return _keyValuesGenerator != null ? _keyValuesGenerator.invoke() : null;
  }

  public EntityList getData() {
    throw new UnsupportedOperationException();
  }

  @Override
  public UidType getUidType() {
    // UID_TYPE is not declared in this class, so it resolves to the constant inherited through the
    // implemented interfaces.
    return UID_TYPE;
  }

  @Override
  public Select getSelectStatement() {
    return _select;
  }

  @Override
  public String getSelectStatementAsString() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setSelectStatement(final Select statement) {
    throw new UnsupportedOperationException();
  }

  public void setSelectStatement(final String statementXML) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getResultTableName() {
    // Uses the entity type's name from the template; for a template whose entity type is named
    // "news" this returns "news".
    return _template.getEntityType().getName();
  }

  @Override
  public boolean getWizardMode() {
    // Always reports wizard mode off, matching setWizardMode, which refuses any change.
    return false;
  }

  @Override
  public void setWizardMode(final boolean value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Schema getSchema() {
    return _template.getSchema();
  }

  public boolean isPackageItem() {
    return false;
  }

  public boolean isSubscribedItem() {
    return false;
  }

  public void addToPackage(final de.galbevo.firstspirit.access.packagepool.Package pck) throws LockException, ElementDeletedException {
    throw new UnsupportedOperationException();
  }

  public void removeFromPackage(final de.galbevo.firstspirit.access.packagepool.Package pck) throws LockException, ElementDeletedException {
    throw new UnsupportedOperationException();
  }

  public boolean isAddable(final de.galbevo.firstspirit.access.packagepool.Package pck) {
    return false;
  }

  public boolean isChangeable() {
    return false;
  }

  public String getPackageName() {
    throw new UnsupportedOperationException();
  }

  public de.galbevo.firstspirit.access.packagepool.Package getPackage() {
    throw new UnsupportedOperationException();
  }

  /**
   * Reports change state 0 for every instance, while setChangeState throws.
   */
  public int getChangeState() {
    return 0;
  }

  public void setChangeState(final int changeState) throws IllegalAccessException {
    throw new UnsupportedOperationException();
  }

  public IDProvider getSubRootInStore(final UserService us, final boolean release) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getId() {
    // Every instance reports id 0, and getLongID boxes the same value, so ids cannot tell two
    // virtual queries apart; use equals instead.
    return 0;
  }

  @Override
  public Long getLongID() {
    return getId();
  }

  @Override
  public Revision getRevision() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Revision getReleaseRevision() {
    throw new UnsupportedOperationException();
  }

  @Override
  public IDProvider getInRevision(final Revision revision) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getUid() {
    throw new UnsupportedOperationException();
  }

  public void setUid(final String uid) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean hasUid() {
    // Returns false while getUid throws, so callers must check hasUid before asking for the uid.
    return false;
  }

  @Override
  public LanguageInfo getLanguageInfo(final Language language) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void moveChild(final IDProvider child) throws LockException, ElementMovedException {
    throw new UnsupportedOperationException();
  }

  public void moveChild(final IDProvider child, final int nextSiblingIndex) throws LockException, ElementMovedException {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getDisplayName(final Language language) {
    // The language is ignored; every language gets the display name passed to the constructor.
    return getName();
  }

  public void setDisplayName(final Language language, final String displayName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isReleaseSupported() {
    return false;
  }

  @Override
  public int getReleaseStatus() {
    return 0;
  }

  @Override
  public boolean isReleased() {
    return false;
  }

  @Override
  public User getReleasedBy() {
    return null;
  }

  @Override
  public boolean isInReleaseStore() {
    return false;
  }

  public void release() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void release(final boolean releaseChilds) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<Contrast> contrastWith(final IDProvider reference) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void revert(final Revision revision, final boolean recursive, final EnumSet<RevertType> ignoreRevertTypes) throws LockException {
    throw new UnsupportedOperationException();
  }

  @Override
  public Data getMeta() {
    return null;
  }

  @Override
  public void setMeta(final Data data) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean hasMeta() {
    return false;
  }

  @Override
  public FormData getMetaFormData() {
    return null;
  }

  public void setMetaFormData(final FormData formData) {
    throw new UnsupportedOperationException();
  }

  public List<Revision> getHistory() {
    return Collections.emptyList();
  }

  @Override
  public List<Revision> getHistory(final Date before, final Date after, final int maxCount, final Filter<Revision> filter) {
    // The date range, count limit and filter are ignored; the result is always the empty history
    // list from getHistory().
    return getHistory();
  }

  @Override
  public ElementProvider<Revision> asRevisionProvider() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getName() {
    return _displayName;
  }

  @Override
  public Listable<StoreElement> getChildren() {
    // Each getChildren overload delegates down to the three-argument form, which returns an empty
    // listable.
    return getChildren(StoreElement.class);
  }

  @Override
  public <T extends StoreElement> Listable<T> getChildren(final Class<T> type) {
    return getChildren(type, false);
  }

  @Override
  public <T extends StoreElement> Listable<T> getChildren(final Class<T> type, final boolean recurse) {
    //noinspection unchecked
    return (Listable<T>) CollectionListable.create(new StoreElement[0]);
  }

  @Override
  public <T extends StoreElement> Listable<T> getChildren(final Filter.TypedFilter<T> filter, final boolean recurse) {
    //noinspection unchecked
    return (Listable<T>) CollectionListable.create(new StoreElement[0]);
  }

  @Override
  public void appendChild(final StoreElement child) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void appendChildBefore(final StoreElement child, final StoreElement nextsibling) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void removeChild(final StoreElement child) {
    throw new UnsupportedOperationException();
  }

  public void replaceChild(final StoreElement oldChild, final StoreElement newChild) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getChildCount() {
    // Consistent with the empty getChildren results, the child count is always 0.
    return 0;
  }

  @Override
  public int getChildIndex(final StoreElement child) {
    // Returns 0 for any argument, including elements that are not children of this query.
    return 0;
  }

  @Override
  public IDProvider getParent() {
    // No parent, sibling or first child exists, so these navigation getters return null, and
    // callers walking a tree stop here.
    return null;
  }

  @Override
  public StoreElement getNextSibling() {
    return null;
  }

  public StoreElement getPreviousSibling() {
    return null;
  }

  @Override
  public StoreElement getFirstChild() {
    return null;
  }

  @Override
  public Store getStore() {
    // The store is taken from the template, so this query appears to belong to the same store as
    // its template.
    return _template.getStore();
  }

  @Override
  public boolean isFolder() {
    return false;
  }

  @Override
  public boolean isPermissionSupported() {
    // Reports no permission support and no own permissions, yet getPermission still returns an
    // object that allows everything.
    return false;
  }

  @Override
  public boolean hasPermissions() {
    return false;
  }

  @Override
  public Permission getPermission() {
    // Lazy creation: the first call builds the AllPermission bound to this query, and later calls
    // return that cached instance.
    if (_permission == null) {
      _permission = new AllPermission(this);
    }
    return _permission;
  }

  @Override
  public Permission getPermission(final User user) {
    // User and group are ignored; every principal receives the shared all-allowing permission.
    return getPermission();
  }

  @Override
  public Permission getPermission(final Group group) {
    return getPermission();
  }

  public void setPermission(final User user, final Permission permission) {
    throw new UnsupportedOperationException();
  }

  public void setPermission(final User[] users, final Permission permission) {
    throw new UnsupportedOperationException();
  }

  public void setPermission(final Group group, final Permission permission) {
    throw new UnsupportedOperationException();
  }

  public void removePermission(final User user) {
    throw new UnsupportedOperationException();
  }

  public void removePermission(final User[] users) {
    throw new UnsupportedOperationException();
  }

  public void removePermission(final Group group) {
    throw new UnsupportedOperationException();
  }

  public PermissionMap getTreePermission() {
    return null;
  }

  public List<Principal> getDefinedPrincipalPermissions() {
    return Collections.emptyList();
  }

  public List<Principal> getInheritedPrincipalPermissions() {
    return Collections.emptyList();
  }

  @Override
  public long getLastChanged() {
    return 0;
  }

  @Override
  public User getEditor() {
    return null;
  }

  @Override
  public boolean isWorkflowSupported() {
    return false;
  }

  public WorkflowPermission[] getWorkflowPermissions() {
    // A new empty array is returned on each call, so callers may modify the array without
    // affecting later calls.
    return new WorkflowPermission[0];
  }

  public WorkflowPermission getWorkflowPermission(final Workflow workflow) {
    return null;
  }

  public WorkflowPermission getCreateWorkflowPermission(final Workflow workflow) {
    throw new UnsupportedOperationException();
  }

  public void setWorkflowPermission(final WorkflowPermission permission) {
    throw new UnsupportedOperationException();
  }

  public void setWorkflowPermissions(final WorkflowPermission[] permissions) {
    throw new UnsupportedOperationException();
  }

  public void removeWorkflowPermission(final Workflow workflow) {
    throw new UnsupportedOperationException();
  }

  public void removeAllWorkflowPermissions() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isWorkflowAllowed(final Workflow workflow, final User user) {
    // No workflow is ever allowed for any user, consistent with isWorkflowSupported returning
    // false.
    return false;
  }

  public boolean inheritWorkflowPermission() {
    return false;
  }

  public void setInheritWorkflowPermission(final boolean inherit) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setWriteLock(final boolean lock) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean getWriteLock() {
    return false;
  }

  @Override
  public boolean isLockSupported() {
    return false;
  }

  @Override
  public void setLock(final boolean lock) throws LockException, ElementDeletedException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setLock(final boolean lock, final boolean recursive) throws LockException, ElementDeletedException {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isLocked() {
    return false;
  }

  public boolean isLockedOnServer(final boolean allSessions) {
    return false;
  }

  @Override
  public void save() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void save(final String comment) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void save(final String comment, final boolean saveChilds) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void delete() throws LockException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void refresh() {
    throw new UnsupportedOperationException();
  }

  public String toXml() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String toXml(final boolean includeChilds) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String toXml(final boolean includeChildren, final boolean prettyPrinting) {
    throw new UnsupportedOperationException();
  }

  public boolean isImportSupported() {
    return false;
  }

  public boolean isExportSupported() {
    return false;
  }

  @Override
  public void exportStoreElement(final OutputStream out, final ExportHandler exportHandler) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public StoreElement importStoreElement(final ZipFile exportFile, final ImportHandler importHandler) throws IOException, ElementDeletedException, WorkflowLockException {
    throw new UnsupportedOperationException();
  }

  public Listable<StoreElement> importStoreElements(final ZipFile exportFile, final ImportHandler importHandler) throws IOException, ElementDeletedException, WorkflowLockException {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getElementType() {
    // Element type is the class's simple name, "VirtualQuery", for every instance.
    return VirtualQuery.class.getSimpleName();
  }

  @Override
  public Project getProject() {
    return _template.getProject();
  }

  @Override
  public ReferenceEntry[] getIncomingReferences() {
    return new ReferenceEntry[0];
  }

  public boolean hasIncomingReferences() {
    return false;
  }

  @Override
  public ReferenceEntry[] getOutgoingReferences() {
    return new ReferenceEntry[0];
  }

  @Override
  public String getReferenceName() {
    return null;
  }

  @Override
  public Set<ReferenceEntry> getReferences() {
    return Collections.emptySet();
  }

  @Override
  public boolean isDeleted() {
    return false;
  }

  @Override
  public int compareTo(final StoreElement o) {
    // Returns 0 for any element, so sorting treats this query as equal to everything it is
    // compared with and keeps the order given by the sorting algorithm.
    return 0;
  }

  @Override
  public boolean hasTask() {
    return false;
  }

  @Override
  public Task getTask() {
    return null;
  }

  public void setTask(final Task task) {
    throw new UnsupportedOperationException();
  }

  public void removeTask() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Color getColor() {
    return null;
  }

  @Override
  public void setColor(final Color color) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean equals(final Object obj) {
    // Shortcut for the same reference, which avoids the field comparisons.
    if (obj == this) return true;
    // Only the template and display name are compared; for example two queries on the same
    // template named "Latest" are equal even if their select statements or generators differ.
    return obj instanceof VirtualQuery &&
        _template.equals(((VirtualQuery) obj)._template) &&
        _displayName.equals(((VirtualQuery) obj)._displayName);
  }

  @Override
  public int hashCode() {
    // Computed from the same two fields that equals compares, so equal queries get equal hash
    // codes; the result is stored and reused on later calls.
    if (_hashCode == null) {
      _hashCode = new HashCodeBuilder(47)
          .append(_template)
          .append(_displayName).toHashCode();
    }
    return _hashCode;
  }

  /**
   * Permission that grants every right and cannot be changed: allow and forbid have no effect, and
   * all checks return true.
   */
  private static class AllPermission implements Permission {

    private final StoreElement _element;

    AllPermission(final StoreElement element) {
      _element = element;
    }

    /**
     * The bit argument is ignored and this same object is returned, so chained calls compile and
     * run but change nothing.
     */
    public Permission allow(final int p) {
      return this;
    }

    public Permission forbid(final int p) {
      return this;
    }

    @Override
    public boolean isAllowed(final int p) {
      // Every permission bit is reported as allowed, whatever value is passed.
      return true;
    }

    @Override
    public boolean canSee() {
      return true;
    }

    @Override
    public boolean canRead() {
      return true;
    }

    @Override
    public boolean canChange() {
      return true;
    }

    @Override
    public boolean canAppendLeaf() {
      return true;
    }

    @Override
    public boolean canAppendFolder() {
      return true;
    }

    @Override
    public boolean canDelete() {
      return true;
    }

    @Override
    public boolean canDeleteLeaf() {
      return true;
    }

    @Override
    public boolean canDeleteFolder() {
      return true;
    }

    @Override
    public boolean canChangePermission() {
      return true;
    }

    @Override
    public boolean canRelease() {
      return true;
    }

    @Override
    public boolean canMetaSee() {
      return true;
    }

    @Override
    public boolean canMetaChange() {
      return true;
    }

    /**
     * The query this permission was created for, passed in by getPermission.
     */
    public StoreElement getStoreElement() {
      return _element;
    }

    @Override
    public Object clone() {
      // Returns this instead of a copy; since no state ever changes, sharing the same object gives
      // the same results as a copy would.
      return this;
    }

    public void addPermissionListener(final PermissionListener permissionListener) {
      // Listeners cannot be registered or removed; both calls throw, and this permission never
      // changes anyway.
      throw new UnsupportedOperationException();
    }

    public void removePermissionListener(final PermissionListener permissionListener) {
      throw new UnsupportedOperationException();
    }
  }
}
