/*
 * Builds the editing control for a site store page reference. setUp fills the control with one
 * language view per visible language, a Content2Params view when the page ref has such params, a
 * metadata view, a visible-language updater and a status bar aspect. The Content2Params view does
 * not get the params object read during setUp. It gets a DelegatingContent2Params wrapper that
 * asks the page ref for its current params on each call and forwards the call unchanged. The
 * status bar aspect is only a callback, so its entries are added whenever the status bar invokes
 * it, not during setUp.
 */
package de.galbevo.firstspirit.ui.views.controls.sitestore;

import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.Principal;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.ExportHandler;
import de.galbevo.firstspirit.access.store.ImportHandler;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.MultiPageParams;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.sitestore.Content2Params;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowLockException;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowPermission;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.store.access.PermissionMap;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;
import de.galbevo.firstspirit.ui.views.swing.common.Content2ParamsView;
import de.galbevo.firstspirit.ui.views.swing.sitestore.PageRefLanguageView;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Entity;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

/**
 * <p>Diese Steuerung wird verwendet, wenn ein Objekt vom Typ {@link de.galbevo.firstspirit.access.store.sitestore.PageRef} übergeben wird.</p>
 */
public class PageRefControlFactory extends IDProviderControlFactory<PageRef> {

	/**
	 * Views are added in a fixed order: the language views, then the optional Content2Params view,
	 * then the metadata view, followed by the updater and the status aspect. The annotation
	 * silences unchecked generic warnings for the calls made in this method.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void setUp(IDProviderControl<PageRef> control, final PageRef pageRef, final ControlContext context) {
		// The same viewContext instance is handed to every view created below, so all of them
		// share it.
		final ViewContext viewContext = ViewContextImpl.from(context);
		// The LanguageAgent is looked up by its TYPE key. The loop below depends on it for the
		// list of visible languages.
		final LanguageAgent languageAgent = context.requireSpecialist(LanguageAgent.TYPE);

		// views
		for (final Language language : languageAgent.getVisibleLanguages()) {
			// One view per visible language, in the order the agent returns them. With two visible
			// languages the control gets two PageRefLanguageView instances; with none, no language
			// view is added.
			control.addView(new PageRefLanguageView(pageRef, viewContext, language));
		}
		// This value is read only to decide whether the Content2Params view is needed. The object
		// itself is not kept, since the view receives the delegating wrapper instead.
		final Content2Params content2Params = pageRef.getContent2Params();
		// The presence check happens only here, at setup time. A page ref that has no
		// Content2Params now gets no such view, even if it gains params later.
		if (content2Params != null) {
			// the view gets a wrapper that asks the page ref for its Content2Params on every call
			control.addView(new Content2ParamsView(new DelegatingContent2Params(pageRef), viewContext, Store.Type.SITESTORE, pageRef.getStore().isRelease()));
		}
		// The metadata view takes the control's read-only state as it stands at this point, passed
		// as the last argument.
		IDProviderControls.addMetaDataView(control, pageRef, viewContext, control.isReadOnly());

		// visible language
		IDProviderControls.addVisibleLanguageControlUpdater(control, viewContext);

		// status
		control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp() {
			// Runs whenever the status bar invokes it, reading pageRef and context from the
			// enclosing final parameters at that moment rather than at setup time.
			@Override
			public void setUp(final Statusbar statusBar) {
				IDProviderControls.Status.addTask(statusBar, pageRef, context);
				IDProviderControls.Status.addRevision(statusBar, pageRef, context);
				// The filler goes after the task and revision entries and before the optional
				// reference entry. As a result, the reference entry, when present, is the last one
				// added.
				statusBar.addFiller();
				// The page is read when the status bar is built, not during setUp. A page ref with
				// no page at that moment gets no reference entry.
				final Page page = pageRef.getPage();
				if (page != null) {
					// The reference entry is made for the page the ref points to, not for the page
					// ref itself.
					IDProviderControls.Status.addReference(statusBar, page, context);
				}
			}
		});
	}

	/**
	 * Returns false for any page ref without reading the argument. The release flag passed to the
	 * Content2Params view in setUp is the only store state setUp looks at.
	 */
	@Override
	protected boolean isReadOnly(final PageRef model) {
		// always editable
		return false;
	}

	/**
	 * Wrapper for Content2Params that delegates every call to the Content2Params currently returned by the page ref.
	 */
	private static class DelegatingContent2Params implements Content2Params {

		/**
		 * The wrapper's only state. The Content2Params itself is never stored, so each call sees
		 * whatever the page ref returns at that moment.
		 */
		private final PageRef _pageRef;

		/**
		 * Takes the page ref, not its params. No check is made here, so a null page ref fails only
		 * on the first forwarded call, with a NullPointerException.
		 */
		public DelegatingContent2Params(final PageRef pageRef) {
			_pageRef = pageRef;
		}

		// fetched from the page ref on every call
		private Content2Params getDelegate() {
			// Called afresh by every method below, so two consecutive calls such as getQuery then
			// setQuery could reach two different objects if the page ref hands out a new one in
			// between. The result is dereferenced directly, with no null check.
			return _pageRef.getContent2Params();
		}

		@Override
		public Page getEmptyPage() {
			return getDelegate().getEmptyPage();
		}

		@Override
		public void setEmptyPage(final Page value) {
			// The write goes to the params the page ref returns now, not to the object seen when
			// setUp ran.
			getDelegate().setEmptyPage(value);
		}

		@Override
		public int getRecordCountPerPage() {
			return getDelegate().getRecordCountPerPage();
		}

		@Override
		public void setRecordCountPerPage(final int value) {
			// The value is passed through unchanged. The wrapper makes no range check, so 0 or a
			// negative count reaches the delegate as is.
			getDelegate().setRecordCountPerPage(value);
		}

		@Override
		public int getMaxPageCount() {
			return getDelegate().getMaxPageCount();
		}

		@Override
		public void setMaxPageCount(final int value) {
			getDelegate().setMaxPageCount(value);
		}

		@Override
		public String getSitemapVariableName() {
			return getDelegate().getSitemapVariableName();
		}

		@Override
		public void setSitemapVariableName(final String value) {
			getDelegate().setSitemapVariableName(value);
		}

		@Override
		public TableTemplate getTableTemplate() {
			return getDelegate().getTableTemplate();
		}

		@Override
		public Query getQuery() {
			return getDelegate().getQuery();
		}

		@Override
		public boolean hasQuery() {
			return getDelegate().hasQuery();
		}

		@Override
		public void setQuery(final Query value) throws IOException {
			// An IOException thrown by the delegate propagates to the caller unchanged.
			getDelegate().setQuery(value);
		}

		@Override
		public List<Entity> getData(final Language language) {
			return getDelegate().getData(language);
		}

		@Override
		public List<Entity> getData(final String languageAbbreviation) {
			return getDelegate().getData(languageAbbreviation);
		}

		@Override
		public List<Entity> getData(final Language language, final int pageNumber) {
			// The page number is passed on as given. The wrapper does no paging of its own, and
			// the same holds for the string-language overload below.
			return getDelegate().getData(language, pageNumber);
		}

		@Override
		public List<Entity> getData(final String languageAbbreviation, final int pageNumber) {
			return getDelegate().getData(languageAbbreviation, pageNumber);
		}

		@Override
		public int getPageCount(final Language language) {
			return getDelegate().getPageCount(language);
		}

		@Override
		public boolean hasChangedAfter(final long timestamp) {
			// The timestamp is forwarded unchanged; the wrapper keeps no change time of its own.
			return getDelegate().hasChangedAfter(timestamp);
		}

		@Override
		public void clearOrdering() {
			getDelegate().clearOrdering();
		}

		@Override
		public void addOrdering(final String columnName, final boolean ascending, final boolean languageDependent) {
			// Orderings are held by the delegate, not the wrapper. They therefore last only as
			// long as the page ref keeps returning the same params object.
			getDelegate().addOrdering(columnName, ascending, languageDependent);
		}

		@Override
		public Map<String, Object> getFilterParams() {
			return getDelegate().getFilterParams();
		}

		@Override
		public void setFilterParams(final Map<String, Object> params) {
			// The map is handed on as is. The wrapper neither copies it nor keeps a reference to
			// it.
			getDelegate().setFilterParams(params);
		}

		@Override
		public Select getSelect(final Language language) {
			return getDelegate().getSelect(language);
		}

		@Override
		public MultiPageParams getMultiPageParams(final Language language) {
			return getDelegate().getMultiPageParams(language);
		}

		@Override
		public String getName() {
			return getDelegate().getName();
		}

		@Override
		public Listable<StoreElement> getChildren() {
			return getDelegate().getChildren();
		}

		@Override
		public <T extends StoreElement> Listable<T> getChildren(final Class<T> type) {
			return getDelegate().getChildren(type);
		}

		@Override
		public <T extends StoreElement> Listable<T> getChildren(final Class<T> type, final boolean recurse) {
			return getDelegate().getChildren(type, recurse);
		}

		@Override
		public <T extends StoreElement> Listable<T> getChildren(final Filter.TypedFilter<T> filter, final boolean recurse) {
			return getDelegate().getChildren(filter, recurse);
		}

		@Override
		@Deprecated
		public void appendChild(final StoreElement child) {
			// Carries @Deprecated like the overridden method, yet the call still reaches the
			// delegate. The same applies to appendChildBefore below.
			getDelegate().appendChild(child);
		}

		@Override
		@Deprecated
		public void appendChildBefore(final StoreElement child, final StoreElement nextsibling) {
			getDelegate().appendChildBefore(child, nextsibling);
		}

		@Override
		public void removeChild(final StoreElement child) {
			getDelegate().removeChild(child);
		}

		@Override
		public void replaceChild(final StoreElement oldChild, final StoreElement newChild) {
			getDelegate().replaceChild(oldChild, newChild);
		}

		@Override
		public int getChildCount() {
			return getDelegate().getChildCount();
		}

		@Override
		public int getChildIndex(final StoreElement child) {
			return getDelegate().getChildIndex(child);
		}

		@Override
		public StoreElement getParent() {
			return getDelegate().getParent();
		}

		@Override
		public StoreElement getNextSibling() {
			return getDelegate().getNextSibling();
		}

		@Override
		public StoreElement getPreviousSibling() {
			return getDelegate().getPreviousSibling();
		}

		@Override
		public StoreElement getFirstChild() {
			return getDelegate().getFirstChild();
		}

		@Override
		public Store getStore() {
			// Returns the delegate's store. setUp passes the site store type and release flag to
			// the view separately.
			return getDelegate().getStore();
		}

		@Override
		public boolean isFolder() {
			return getDelegate().isFolder();
		}

		@Override
		public boolean isPermissionSupported() {
			return getDelegate().isPermissionSupported();
		}

		@Override
		public boolean hasPermissions() {
			return getDelegate().hasPermissions();
		}

		@Override
		public Permission getPermission() {
			return getDelegate().getPermission();
		}

		@Override
		public Permission getPermission(final User user) {
			return getDelegate().getPermission(user);
		}

		@Override
		public Permission getPermission(final Group group) {
			return getDelegate().getPermission(group);
		}

		@Override
		public void setPermission(final User user, final Permission permission) {
			// Permission changes land on the current params object. The wrapper holds no
			// permission state to keep in sync.
			getDelegate().setPermission(user, permission);
		}

		@Override
		public void setPermission(final User[] users, final Permission permission) {
			getDelegate().setPermission(users, permission);
		}

		@Override
		public void setPermission(final Group group, final Permission permission) {
			getDelegate().setPermission(group, permission);
		}

		@Override
		public void removePermission(final User user) {
			getDelegate().removePermission(user);
		}

		@Override
		public void removePermission(final User[] users) {
			getDelegate().removePermission(users);
		}

		@Override
		public void removePermission(final Group group) {
			getDelegate().removePermission(group);
		}

		@Override
		public PermissionMap getTreePermission() {
			return getDelegate().getTreePermission();
		}

		@Override
		public List<Principal> getDefinedPrincipalPermissions() {
			return getDelegate().getDefinedPrincipalPermissions();
		}

		@Override
		public List<Principal> getInheritedPrincipalPermissions() {
			return getDelegate().getInheritedPrincipalPermissions();
		}

		@Override
		public long getLastChanged() {
			return getDelegate().getLastChanged();
		}

		@Override
		public User getEditor() {
			return getDelegate().getEditor();
		}

		@Override
		public boolean isWorkflowSupported() {
			return getDelegate().isWorkflowSupported();
		}

		@Override
		public WorkflowPermission[] getWorkflowPermissions() {
			return getDelegate().getWorkflowPermissions();
		}

		@Override
		public WorkflowPermission getWorkflowPermission(final Workflow workflow) {
			return getDelegate().getWorkflowPermission(workflow);
		}

		@Override
		public WorkflowPermission getCreateWorkflowPermission(final Workflow workflow) {
			return getDelegate().getCreateWorkflowPermission(workflow);
		}

		@Override
		public void setWorkflowPermission(final WorkflowPermission permission) {
			getDelegate().setWorkflowPermission(permission);
		}

		@Override
		public void setWorkflowPermissions(final WorkflowPermission[] permissions) {
			getDelegate().setWorkflowPermissions(permissions);
		}

		@Override
		public void removeWorkflowPermission(final Workflow workflow) {
			getDelegate().removeWorkflowPermission(workflow);
		}

		@Override
		public void removeAllWorkflowPermissions() {
			getDelegate().removeAllWorkflowPermissions();
		}

		@Override
		public boolean isWorkflowAllowed(final Workflow workflow, final User user) {
			return getDelegate().isWorkflowAllowed(workflow, user);
		}

		@Override
		public boolean inheritWorkflowPermission() {
			return getDelegate().inheritWorkflowPermission();
		}

		@Override
		public void setInheritWorkflowPermission(final boolean inherit) {
			getDelegate().setInheritWorkflowPermission(inherit);
		}

		@Override
		public void setWriteLock(final boolean lock) {
			getDelegate().setWriteLock(lock);
		}

		@Override
		public boolean getWriteLock() {
			return getDelegate().getWriteLock();
		}

		@Override
		public boolean isLockSupported() {
			return getDelegate().isLockSupported();
		}

		@Override
		public void setLock(final boolean lock) throws LockException, ElementDeletedException {
			// LockException and ElementDeletedException from the delegate reach the caller
			// unchanged. The wrapper tracks no lock state itself, so isLocked also asks the
			// delegate.
			getDelegate().setLock(lock);
		}

		@Override
		public void setLock(final boolean lock, final boolean recursive) throws LockException, ElementDeletedException {
			getDelegate().setLock(lock, recursive);
		}

		@Override
		public boolean isLocked() {
			return getDelegate().isLocked();
		}

		@Override
		public boolean isLockedOnServer(final boolean allSessions) {
			return getDelegate().isLockedOnServer(allSessions);
		}

		@Override
		public void save() {
			// The save is forwarded to the params object current at call time. The wrapper has no
			// pending state of its own to flush.
			getDelegate().save();
		}

		@Override
		public void save(final String comment) {
			getDelegate().save(comment);
		}

		@Override
		public void save(final String comment, final boolean saveChilds) {
			getDelegate().save(comment, saveChilds);
		}

		@Override
		public void delete() throws LockException {
			// The delete is forwarded to the params object, not to the page ref the wrapper holds.
			// A LockException passes through unchanged.
			getDelegate().delete();
		}

		@Override
		public void refresh() {
			getDelegate().refresh();
		}

		@Override
		public String toXml() {
			return getDelegate().toXml();
		}

		@Override
		public String toXml(final boolean includeChilds) {
			return getDelegate().toXml(includeChilds);
		}

		@Override
		public String toXml(final boolean includeChildren, final boolean prettyPrinting) {
			return getDelegate().toXml(includeChildren, prettyPrinting);
		}

		@Override
		public boolean isImportSupported() {
			return getDelegate().isImportSupported();
		}

		@Override
		public boolean isExportSupported() {
			return getDelegate().isExportSupported();
		}

		@Override
		public void exportStoreElement(final OutputStream out, final ExportHandler exportHandler) throws IOException {
			getDelegate().exportStoreElement(out, exportHandler);
		}

		@Override
		public StoreElement importStoreElement(final ZipFile exportFile, final ImportHandler importHandler) throws IOException, ElementDeletedException, WorkflowLockException {
			// The returned element and all three checked exceptions pass through from the delegate
			// untouched.
			return getDelegate().importStoreElement(exportFile, importHandler);
		}

		@Override
		public Listable<StoreElement> importStoreElements(final ZipFile exportFile, final ImportHandler importHandler) throws IOException, ElementDeletedException, WorkflowLockException {
			return getDelegate().importStoreElements(exportFile, importHandler);
		}

		@Override
		public String getElementType() {
			return getDelegate().getElementType();
		}

		@Override
		public Project getProject() {
			return getDelegate().getProject();
		}

		@Override
		public ReferenceEntry[] getIncomingReferences() {
			return getDelegate().getIncomingReferences();
		}

		@Override
		public boolean hasIncomingReferences() {
			return getDelegate().hasIncomingReferences();
		}

		@Override
		public ReferenceEntry[] getOutgoingReferences() {
			return getDelegate().getOutgoingReferences();
		}

		@Override
		public String getReferenceName() {
			return getDelegate().getReferenceName();
		}

		@Override
		public Set<ReferenceEntry> getReferences() {
			return getDelegate().getReferences();
		}

		@Override
		public boolean isDeleted() {
			return getDelegate().isDeleted();
		}

		@Override
		public boolean hasTask() {
			return getDelegate().hasTask();
		}

		@Override
		public Task getTask() {
			return getDelegate().getTask();
		}

		@Override
		public void setTask(final Task task) {
			getDelegate().setTask(task);
		}

		@Override
		public void removeTask() {
			getDelegate().removeTask();
		}

		@Override
		public Color getColor() {
			// Color, like every other property here, is read from the delegate on each call and
			// never cached.
			return getDelegate().getColor();
		}

		@Override
		public void setColor(final Color color) {
			getDelegate().setColor(color);
		}

		@Override
		public int compareTo(final StoreElement o) {
			// The comparison is done by the delegate, so the result orders the page ref's current
			// params against o, not the wrapper object itself.
			return getDelegate().compareTo(o);
		}
	}
}
