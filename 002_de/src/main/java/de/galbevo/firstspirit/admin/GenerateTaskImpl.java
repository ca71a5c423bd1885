/*
 * Exposes a generation task's settings as a live view over its GenerateTaskDTO; most setters first
 * check the schedule entry's change permission and mark the entry changed only when the stored
 * value really differs. Start nodes are stored in the DTO as two ID arrays, one for the site store
 * and one for the media store. They are resolved against the project's stores into a lazily built
 * StartNodeList, which writes each edit back into those arrays. Variables are served from an
 * unmodifiable snapshot rebuilt after every change. Generate flags per language and template set
 * live in a nested map that holds only true entries.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UrlCreator;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.schedule.GenerateTask;
import de.galbevo.firstspirit.access.schedule.GenerateTaskInfoBean;
import de.galbevo.firstspirit.access.schedule.TaskResult;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.common.UrlCreatorNotFoundException;
import de.galbevo.firstspirit.generate.UrlCreatorSpecification;
import de.galbevo.firstspirit.generate.UrlCreatorSpecificationImpl;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.scheduling.ScheduleTaskRuntimeAspectable;
import de.galbevo.firstspirit.scheduling.aspects.Generating;
import de.galbevo.firstspirit.scheduling.aspects.ScheduleTaskAspectType;
import de.galbevo.firstspirit.server.module.MutableClassLoader;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.server.scheduler.GenerateTaskDTO;

import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Implementation of {@link GenerateTask} interface.
 */
public class GenerateTaskImpl extends ScheduleTaskImpl<GenerateTaskDTO> implements GenerateTask, ScheduleTaskRuntimeAspectable {
	/**
	 * Resolved start nodes, built on the first getStartNodes call and then reused; once set,
	 * hasUnavailableStartNodes no longer recomputes anything.
	 */
	private List<IDProvider> _startNodes;
	/**
	 * Unmodifiable snapshot of the DTO's variable entries; it has to be rebuilt through
	 * updateVariables after every change to the DTO map, or getVariables returns stale content.
	 */
	private List<Map.Entry<String, String>> _variables;
	/**
	 * Lazily created collection view over the DTO's entity start nodes; it keeps no list of its
	 * own, so reads always go to the DTO.
	 */
	private Collection<EntityEntry> _entityEntries;

	/**
	 * Create a new instance.
	 * <p/>
	 * @param entry the schedule entry
	 * @param dto   the DTO
	 */
	public GenerateTaskImpl(final ScheduleEntryImpl entry, final GenerateTaskDTO dto) {
		super(entry, dto);
		// The snapshot must exist before any caller reaches getVariables, which returns the field
		// directly without a null check.
		updateVariables();
	}

	@Override
	public Type getType() {
		return getDto().getType();
	}

	@Override
	public void setType(Type value) {
		// The permission check runs before the comparison, so a caller without rights fails even
		// when the value would not change; setChanged runs only on a real difference.
		getScheduleEntry().checkChangePermission();
		if(value != getType()) {
			getDto().setType(value);
			getScheduleEntry().setChanged(this);
		}
	}

	private void updateVariables() {
		// The entries are put into a new list, so later puts or removes on the DTO map are not
		// seen until this runs again; the order follows the map's iteration order.
		_variables = Collections.unmodifiableList(new ArrayList<Map.Entry<String, String>>(getDto().getVariables().entrySet()));
	}

	@Override
	public List<Map.Entry<String, String>> getVariables() {
		return _variables;
	}

	@Override
	public void setVariable(final String name, final String value) {
		getScheduleEntry().checkChangePermission();
		// Unlike most setters there is no equality check here, so storing the same value again
		// still marks the entry changed.
		getDto().getVariables().put(name, value);
		updateVariables();
		getScheduleEntry().setChanged(this);
	}

	@Override
	public void removeVariable(final String name) {
		getScheduleEntry().checkChangePermission();
		Map<String, String> map = getDto().getVariables();
		map.remove(name);
		updateVariables();
		getScheduleEntry().setChanged(this);
	}

	@Override
	public boolean getStartnodesDefinableByUser() {
		return getDto().isStartNodeListDefinableByUser();
	}

	@Override
	public void setStartnodesDefinableByUser(boolean value) {
		getScheduleEntry().checkChangePermission();
		if(value != getStartnodesDefinableByUser()) {
			getDto().setStartNodeListDefinableByUser(value);
			getScheduleEntry().setChanged(this);
		}
	}

	/**
	 * Returns a copy so callers cannot alter the DTO's array; a null array in the DTO becomes an
	 * empty one.
	 */
	public long[] getStartNodeIds() {
		long[] startfolders = getDto().getStartnodes();
		if(startfolders == null) {
			return new long[0];
		}
		return startfolders.clone();
	}

	@Override
	public List<IDProvider> getStartNodes() {
		// The first call resolves the DTO IDs against the project's stores; building the list can
		// rewrite the DTO arrays to drop IDs that no longer resolve.
		if(_startNodes == null) {
			final ProjectImpl project = getScheduleEntry().getProject();
			// Without a project there is no user service to reach the stores, so the call fails.
			if(project == null) {
				throw new IllegalStateException();
			}
			final UserService userService = project.getUserService();
			_startNodes = new StartNodeList(getDto().getStartnodes(), getDto().getMediaStartnodes(), userService);
		}
		return _startNodes;
	}

	@Override
	public boolean hasUnavailableStartNodes() {
		// Once StartNodeList has been built, its constructor has already written back only the IDs
		// that resolved, so nothing unavailable remains to report.
		if(_startNodes != null) {
			return false; // list already loaded
		}
		final ProjectImpl project = getScheduleEntry().getProject();
		if(project == null) {
			throw new IllegalStateException();
		}

		final GenerateTaskDTO taskDTO = getDto();
		final long[] startnodes = taskDTO.getStartnodes();
		final long[] mediaStartnodes = taskDTO.getMediaStartnodes();
		final UserService userService = project.getUserService();
		// Resolves without logging and without building _startNodes, so the DTO is left untouched;
		// e.g. 3 site IDs with one missing plus 2 media IDs gives 4 available against 5 specified,
		// so the result is true.
		final int available = getStoreElements(startnodes, mediaStartnodes, userService, false).size();
		final int startnodeIdsLen = startnodes == null ? 0 : startnodes.length;
		final int mediaStartnodeIdsLen = mediaStartnodes == null ? 0 : mediaStartnodes.length;
		final int specified = startnodeIdsLen + mediaStartnodeIdsLen;
		return available < specified;
	}

	public long[] getSitestoreStartNodes() {
		final long[] ids = getDto().getStartnodes();
		if(ids == null) {
			return new long[0];
		}
		return ids.clone();
	}

	/**
	 * Same copy-or-empty rule as for the site store IDs.
	 */
	public long[] getMediastoreStartNodes() {
		final long[] ids = getDto().getMediaStartnodes();
		if(ids == null) {
			return new long[0];
		}
		return ids.clone();
	}

	@Override
	public boolean getCreateMediaFiles() {
		return getDto().getCreateMediaFiles();
	}

	@Override
	public void setCreateMediaFiles(final boolean value) {
		getScheduleEntry().checkChangePermission();
		if(value != getDto().getCreateMediaFiles()) {
			getDto().setCreateMediaFiles(value);
			getScheduleEntry().setChanged(this);
		}
	}

	@Override
	public String getUrlCreatorClassName() {
		return getDto().getUrlCreatorClassName();
	}

	@Override
	public void setUrlCreatorClassName(final String value) {
		getScheduleEntry().checkChangePermission();
		if(notEqual(value, getUrlCreatorClassName())) {
			getDto().setUrlCreatorClassName(value);
			getScheduleEntry().setChanged(this);
		}
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * As per {@link #setUrlCreatorSpecification(de.galbevo.firstspirit.generate.UrlCreatorSpecification)}, URL creators whose specifications
	 * have been changed since being saved may not be found.
	 * </p>
	 */
	@Override
	public UrlCreatorSpecification getUrlCreatorSpecification() throws UrlCreatorNotFoundException {
		final String name;

		// A stored specification name takes priority; the class-name path below is used only when
		// no name was saved.
		name = getDto().getUrlCreator();

		if(name != null) {
			// Matches either the current name or the legacy class name and returns the first
			// specification in list order that matches either one; if none matches, it throws
			// rather than falling back to the class name.
			for(final UrlCreatorSpecification urlCreatorSpecification : getAvailableUrlCreatorSpecifications()) {
				if(name.equals(urlCreatorSpecification.getName())) {
					return urlCreatorSpecification;
				}
				if(name.equals(urlCreatorSpecification.getLegacyClassName())) {
					return urlCreatorSpecification;
				}
			}
			throw new UrlCreatorNotFoundException("url creator specification not found: " + name, name);
		}
		else {
			// fallback: resolve the url creator by its class name
			final String className = getDto().getUrlCreatorClassName();
			final ModuleManager manager = getScheduleEntry().getAdminService()
					.getManagerProvider().getManager(ModuleManager.class);
			MutableClassLoader classLoader = manager.getServerClassLoader();
			// Looks for the class first among the module manager's public classes of type
			// UrlCreator, and only then through the server class loader; a linkage error and a
			// missing class both become UrlCreatorNotFoundException with the cause attached.
			Class<?> clazz = manager.getPublicClass(className, UrlCreator.class);
			if(clazz == null) {
				try {
					clazz = classLoader.loadClass(className);
				}
				catch(LinkageError e) {
					throw new UrlCreatorNotFoundException("cannot load url creator: " + className, className, e);
				}
				catch(ClassNotFoundException e) {
					throw new UrlCreatorNotFoundException("url creator not found: " + className, className, e);
				}
			}
			// A class found through the class loader need not implement UrlCreator, so the type is
			// checked before a specification is built.
			if(!UrlCreator.class.isAssignableFrom(clazz)) {
				throw new UrlCreatorNotFoundException("url creator class '" + className + "' has wrong type", className);
			}
			return UrlCreatorSpecificationImpl.from(className, classLoader);
		}
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * Only the name of the specification is stored. It is not guaranteed that an UrlCreatorSpecification looked up
	 * by this name later is still available.
	 * </p>
	 */
	@Override
	public void setUrlCreatorSpecification(final UrlCreatorSpecification value) {
		getScheduleEntry().checkChangePermission();
		// A null value fails with NullPointerException here, after the permission check has
		// passed.
		final String name = value.getName();
		final GenerateTaskDTO dto = getDto();
		if(notEqual(name, dto.getUrlCreator())) {
			dto.setUrlCreator(name);
			getScheduleEntry().setChanged(this);
		}
	}

	@Override
	public List<UrlCreatorSpecification> getAvailableUrlCreatorSpecifications() {
		// Reads the specifications through the admin service's connection, not through the manager
		// provider used in the class-name fallback.
		final ModuleManager moduleManager = getScheduleEntry().getAdminService().getConnection()
				.getManager(ModuleManager.class);
		return UrlCreatorSpecificationImpl.getSpecifications(moduleManager);
	}

	@Override
	public boolean getCancelScheduleWhenNoChanges() {
		return getDto().getCancelScheduleWhenNoChanges();
	}

	@Override
	public void setCancelScheduleWhenNoChanges(final boolean value) {
		getScheduleEntry().checkChangePermission();
		if(value != getDto().getCancelScheduleWhenNoChanges()) {
			getDto().setCancelScheduleWhenNoChanges(value);
			getScheduleEntry().setChanged(this);
		}
	}

	@Override
	public boolean getDeleteDirectory() {
		return getDto().getDeleteDirectory();
	}

	@Override
	public void setDeleteDirectory(final boolean value) {
		getScheduleEntry().checkChangePermission();
		if(value != getDeleteDirectory()) {
			getDto().setDeleteDirectory(value);
			getScheduleEntry().setChanged(this);
		}
	}

	@Override
	public String getUrlPrefix() {
		return getDto().getUrlPrefix();
	}

	@Override
	public void setUrlPrefix(final String value) {
		getScheduleEntry().checkChangePermission();
		if(notEqual(value, getUrlPrefix())) {
			getDto().setUrlPrefix(value);
			getScheduleEntry().setChanged(this);
		}
	}

	@Override
	public SuccessCondition getSuccessCondition() {
		return getDto().getSuccessCondition();
	}

	@Override
	public void setSuccessCondition(final SuccessCondition value) {
		getScheduleEntry().checkChangePermission();
		if(notEqual(value, getSuccessCondition())) {
			getDto().setSuccessCondition(value);
			getScheduleEntry().setChanged(this);
		}
	}

	@Override
	public long getErrorThreshold() {
		return getDto().getErrorThreshold();
	}

	@Override
	public void setErrorThreshold(final long value) {
		getScheduleEntry().checkChangePermission();
		if(notEqual(value, getErrorThreshold())) {
			getDto().setErrorThreshold(value);
			getScheduleEntry().setChanged(this);
		}
	}

	@Override
	public long getWarningThreshold() {
		return getDto().getWarningThreshold();
	}

	@Override
	public void setWarningThreshold(final long value) {
		getScheduleEntry().checkChangePermission();
		if(notEqual(value, getWarningThreshold())) {
			getDto().setWarningThreshold(value);
			getScheduleEntry().setChanged(this);
		}
	}

	@Override
	public void setGenerateFlag(
			final Language language,
			final TemplateSet templateSet,
			final boolean generate) {
		getScheduleEntry().checkChangePermission();
		// Compares against the effective flag, so clearing an absent flag or setting one that is
		// already true changes nothing and does not mark the entry changed.
		if(generate != getGenerateFlag(language, templateSet)) {
			updateTemplateSet(language.getAbbreviation(), templateSet.getId(), generate);
		}
	}

	private void updateTemplateSet(
			String langAbbreviation,
			long templateSetId,
			boolean generate) {

		// Keyed by language abbreviation, then by template set ID. Only true is ever stored; false
		// removes the entry and drops the language map once it is empty, so an absent entry means
		// false. E.g. clearing the last template set of a language removes that language's key.
		final Map<String, Map<Long, Boolean>> map = getDto().getLanguages2TemplateSetsMap();
		Map<Long, Boolean> template2generateFlag = map.get(langAbbreviation);
		if(template2generateFlag == null) {
			template2generateFlag = new HashMap<Long, Boolean>();
			map.put(langAbbreviation, template2generateFlag);
		}
		if(generate) {
			template2generateFlag.put(templateSetId, true);
		}
		else {
			template2generateFlag.remove(templateSetId);
			if(template2generateFlag.size() == 0) {
				map.remove(langAbbreviation);
			}
		}
		// Marks the entry changed unconditionally, because the only caller has already made sure
		// the flag differs.
		getScheduleEntry().setChanged(this);
	}

	@Override
	public boolean getGenerateFlag(final Language language, final TemplateSet templateSet) {
		final Map<String, Map<Long, Boolean>> map = getDto().getLanguages2TemplateSetsMap();
		final Map<Long, Boolean> template2generateFlag = map.get(language.getAbbreviation());
		if(template2generateFlag != null) {
			final Boolean value = template2generateFlag.get(templateSet.getId());
			// A missing template set entry, or a stored null, reads as false.
			return value != null && value.booleanValue();
		}
		return false;
	}

	@Override
	public List<Pair<Language, TemplateSet>> getGenerateList() {
		final ProjectImpl project = getScheduleEntry().getProject();
		if(project == null) {
			// Without a project there are no languages or template sets to enumerate, so the
			// result is empty.
			return Collections.emptyList();
		}
		final List<Pair<Language, TemplateSet>> result = new ArrayList<Pair<Language, TemplateSet>>();
		// Pairs come in project language order, then template set order. Only languages marked for
		// generation count, and only active template sets whose flag is set; flags stored for
		// inactive sets are kept but skipped.
		for(Language language : project.getLanguages()) {
			if(language.shouldGenerate()) {
				for(TemplateSet templateSet : project.getTemplateSets()) {
					if(templateSet.isActive() && getGenerateFlag(language, templateSet)) {
						result.add(Pair.create(language, templateSet));
					}
				}
			}
		}
		return result;
	}

	@Override
	public boolean useAclDb() {
		return getDto().useAclDb();
	}

	@Override
	public void setUseAclDb(boolean value) {
		getScheduleEntry().checkChangePermission();
		if(value != this.useAclDb()) {
			getDto().setUseAclDb(value);
			getScheduleEntry().setChanged(this);
		}
	}

	@Override
	public void setCreateGenerateTag(boolean createTag) {
		getScheduleEntry().checkChangePermission();

		if(createTag != getCreateGenerateTag()) {
			getDto().setCreateGenerateTag(createTag);
			getScheduleEntry().setChanged(this);
		}

	}

	@Override
	public boolean getCreateGenerateTag() {
		return getDto().getCreateGenerateTag();
	}

	@Override
	public EntityEntry createEntityEntry(long entityId, long pageRefId) {
		return new EntityEntryImpl(entityId, pageRefId);
	}

	@Override
	public <A> A getAspect(final ScheduleTaskAspectType<A> type, final TaskResult taskResult) {
		// Results belonging to another task instance are rejected by identity comparison.
		if(taskResult.getTask() != this) {
			throw new IllegalStateException("wrong result (" + taskResult.getTask() + ") for this task (" + this + "). ");
		}
		// Only the Generating aspect is supported; every other type yields null.
		if(Generating.TYPE.equals(type)) {
			final Generating generating = new Generating() {
				@Override
				public int getNumberOfGeneratedPages() {
					// The info bean is read each time the method is called, not when the aspect is
					// created; a missing bean counts as zero pages.
					final GenerateTaskInfoBean infoBean = (GenerateTaskInfoBean) taskResult.getTaskInfoBean();
					return infoBean == null ? 0 : infoBean.getPageIndex();
				}
			};
			return type.cast(generating);
		}
		return null;
	}

	@Override
	synchronized public Collection<EntityEntry> getEntityStartNodes() {
		if(_entityEntries == null) {
			_entityEntries = new AbstractCollection<EntityEntry>() {
				@Override
				public Iterator<EntityEntry> iterator() {
					// Each call goes to the DTO's current collection, so changes made directly on
					// the DTO show up without any refresh.
					return getDto().getEntityStartNodes().iterator();
				}

				@Override
				public int size() {
					return getDto().getEntityStartNodes().size();
				}

				@Override
				public boolean add(final EntityEntry entityEntry) {
					// Null entries are rejected before anything is marked changed.
					if(entityEntry == null) {
						throw new NullPointerException();
					}
					getScheduleEntry().setChanged();
					return getDto().getEntityStartNodes().add(entityEntry);
				}

				@Override
				public boolean remove(final Object o) {
					// Removal checks permission and marks the entry changed only when an element
					// was actually removed.
					getScheduleEntry().checkChangePermission();
					final boolean removed = getDto().getEntityStartNodes().remove(o);
					if(removed) {
						getScheduleEntry().setChanged(GenerateTaskImpl.this);
					}
					return removed;
				}
			};
		}
		return _entityEntries;
	}

	/**
	 * Resolves site store IDs first, then media store IDs, and keeps that order in the result. IDs
	 * that do not resolve are skipped, with a warning only when log is true. A null array
	 * contributes nothing.
	 */
	List<IDProvider> getStoreElements(
			final long[] startnodeIds, final long[] mediaStartnodeIds, final UserService userService, final boolean log) {
		final List<IDProvider> result = new ArrayList<IDProvider>();
		if(startnodeIds != null) {
			final Store store = userService.getStore(Store.Type.SITESTORE, false);
			for(long id : startnodeIds) {
				IDProvider storeElement = store.getStoreElement(id);
				if(storeElement != null) {
					result.add(storeElement);
				}
				else if(log) {
					Logging.logWarning("Startnode with id '" + id + "' not found!", GenerateTaskImpl.class);
				}
			}
		}
		if(mediaStartnodeIds != null) {
			final Store store = userService.getStore(Store.Type.MEDIASTORE, false);
			for(long id : mediaStartnodeIds) {
				IDProvider storeElement = store.getStoreElement(id);
				if(storeElement != null) {
					result.add(storeElement);
				}
				else if(log) {
					Logging.logWarning("Media Startnode with id '" + id + "' not found!", GenerateTaskImpl.class);
				}
			}
		}
		return result;
	}

	@Override
	public GenerationSource getGenerationSource() {
		// An explicit DTO value wins; otherwise the default is RELEASE when the project uses
		// release, and CURRENT when it does not or when there is no project.
		GenerationSource value = getDto().getGenerationSource();
		if(value != null) {
			return value;
		}
		final Project project = getScheduleEntry().getProject();
		if(project != null && project.useRelease()) {
			return GenerationSource.RELEASE;
		}
		else {
			return GenerationSource.CURRENT;
		}
	}

	@Override
	public void setGenerationSource(final GenerationSource value) {
		getScheduleEntry().checkChangePermission();
		// Null is rejected. The comparison uses the effective value, so if the DTO holds null and
		// the project uses release, setting RELEASE writes nothing and the value stays derived.
		if(Objects.requireNonNull(value) != getGenerationSource()) {
			getDto().setGenerationSource(value);
			getScheduleEntry().setChanged(this);
		}
	}

	/**
	 * Mutable list of resolved start nodes in which each structural change rewrites both DTO ID
	 * arrays from the current contents and marks the entry changed.
	 */
	final class StartNodeList extends AbstractList<IDProvider> {
		private final List<IDProvider> _nodes;

		StartNodeList(final long[] startnodeIds, final long[] mediaStartnodeIds, final UserService userService) {
			_nodes = new ArrayList<IDProvider>(getStoreElements(startnodeIds, mediaStartnodeIds, userService, true));
			int startnodeIdsLen = startnodeIds == null ? 0 : startnodeIds.length;
			int mediaStartnodeIdsLen = mediaStartnodeIds == null ? 0 : mediaStartnodeIds.length;
			// When some IDs did not resolve, the DTO is rewritten at once to hold only the
			// resolved ones; e.g. 5 stored IDs with 4 found leaves arrays with those 4 and marks
			// the entry changed.
			if(size() < startnodeIdsLen + mediaStartnodeIdsLen) {
				setChanged();
			}
		}

		void setChanged() {
			List<Long> mediaStartnodes = new ArrayList<Long>();
			List<Long> startnodes = new ArrayList<Long>();
			// Splits the nodes by the store type of each node: media store nodes go to the media
			// array and all others to the site array, each in list order.
			for(IDProvider node : this) {
				if(node != null) {
					if(node.getStore().getType() == Store.Type.MEDIASTORE) {
						mediaStartnodes.add(node.getLongID());
					}
					else {
						startnodes.add(node.getLongID());
					}
				}
			}
			getDto().setMediaStartnodes(toNativeLongArray(mediaStartnodes));
			getDto().setStartnodes(toNativeLongArray(startnodes));
			getScheduleEntry().setChanged(GenerateTaskImpl.this);
		}

		private long[] toNativeLongArray(final List<Long> list) {
			final int len = list.size();
			final long[] result = new long[len];
			for(int i = 0; i < len; i++) {
				result[i] = list.get(i);
			}
			return result;
		}

		@Override
		public IDProvider set(int index, IDProvider node) {
			if(node == null) {
				throw new NullPointerException();
			}
			checkChangePermission();
			// Identity comparison: putting the same object at its own index returns it without
			// marking anything changed, while an equal but distinct object still triggers a write.
			if(get(index) != node) {
				IDProvider result = _nodes.set(index, node);
				setChanged();
				return result;
			}
			return node;
		}

		@Override
		public int size() {
			return _nodes.size();
		}

		@Override
		public IDProvider get(final int index) {
			return _nodes.get(index);
		}

		@Override
		public void add(int index, IDProvider node) {
			if(node == null) {
				throw new NullPointerException();
			}
			checkChangePermission();
			_nodes.add(index, node);
			setChanged();
		}

		@Override
		public IDProvider remove(final int index) {
			checkChangePermission();
			IDProvider result = _nodes.remove(index);
			setChanged();
			return result;
		}

		private void checkChangePermission() {
			// When users may define start nodes, edits skip the entry's permission check;
			// otherwise the same check as in the other setters applies.
			if(!getStartnodesDefinableByUser()) {
				final ScheduleEntryImpl scheduleEntry = getScheduleEntry();
				scheduleEntry.checkChangePermission();
			}
		}
	}
}
