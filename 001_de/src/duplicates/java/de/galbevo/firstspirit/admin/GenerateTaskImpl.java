/*
 * Exposes the settings of a scheduled generation task as a live object backed by the
 * GenerateTaskDTO that fs_access_002 returns. Most getters read straight from that DTO, while
 * setters first call fs_access_012 on the schedule entry, and most of them write the DTO only when
 * the value differs, then report the task through fs_access_010. Variables, start nodes and entity
 * start nodes are handed out as a snapshot list, a cached list and a live view. The variable
 * snapshot is rebuilt after each change. The start node list is resolved once against the
 * project's stores and writes edits back as id arrays, and the entity collection reads through to
 * the DTO. The class also resolves the URL creator to use and supplies the Generating aspect for a
 * task result.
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

public class GenerateTaskImpl extends ScheduleTaskImpl<GenerateTaskDTO> implements GenerateTask, ScheduleTaskRuntimeAspectable {
    /**
     * Cache filled on the first getStartNodes call and kept for the object's lifetime; while it is
     * null, hasUnavailableStartNodes resolves the ids itself.
     */
    private List<IDProvider> _startNodes;
    /**
     * Unmodifiable snapshot of the DTO's variable map entries, replaced by updateVariables after
     * every change so callers never see a half-updated list.
     */
    private List<Map.Entry<String, String>> _variables;
    /**
     * Lazily created view over the DTO's entity start nodes; it holds no entries of its own.
     */
    private Collection<EntityEntry> _entityEntries;

    /**
     * Constructor.
     *
     * @param entry The associated schedule entry.
     * @param dto   The underlying DTO.
     */
    public GenerateTaskImpl(final ScheduleEntryImpl entry, final GenerateTaskDTO dto) {
        super(entry, dto, null);
        // Builds the first variable snapshot so getVariables never returns null.
        updateVariables();
    }

    @Override
    public Type getType() {
        return fs_access_002().getType();
    }

    @Override
    public void setType(final Type type) {
        getScheduleEntry().fs_access_012();
        if (type != getType()) {
            fs_access_002().setType(type);
            getScheduleEntry().fs_access_010(this);
        }
    }

    private void updateVariables() {
        // Copies the entry set into a new list, so an already returned list keeps its old contents
        // after later setVariable or removeVariable calls; entry order follows the DTO map's
        // iteration order.
        _variables = Collections.unmodifiableList(new ArrayList<>(fs_access_002().getVariables().entrySet()));
    }

    @Override
    public List<Map.Entry<String, String>> getVariables() {
        return _variables;
    }

    @Override
    public void setVariable(final String name, final String value) {
        getScheduleEntry().fs_access_012();
        // Unlike the other setters, this writes and signals a change even when the value is
        // already present.
        fs_access_002().getVariables().put(name, value);
        updateVariables();
        getScheduleEntry().fs_access_010(this);
    }

    @Override
    public void removeVariable(final String name) {
        getScheduleEntry().fs_access_012();
        fs_access_002().getVariables().remove(name);
        updateVariables();
        getScheduleEntry().fs_access_010(this);
    }

    @Override
    public boolean getStartnodesDefinableByUser() {
        return fs_access_002().isStartNodeListDefinableByUser();
    }

    @Override
    public void setStartnodesDefinableByUser(final boolean value) {
        getScheduleEntry().fs_access_012();
        if (value != getStartnodesDefinableByUser()) {
            fs_access_002().setStartNodeListDefinableByUser(value);
            getScheduleEntry().fs_access_010(this);
        }
    }

    @Override
    public long[] getStartNodeIds() {
        final long[] startfolders = fs_access_002().getStartnodes();
        // Returns a copy, so callers cannot alter the DTO's array; a null array in the DTO gives
        // an empty array rather than null.
        return startfolders == null ? new long[0] : startfolders.clone();
    }

    @Override
    public List<IDProvider> getStartNodes() {
        // Resolution happens only once; later changes to the DTO's id arrays made outside this
        // list are not reflected in the cached list.
        if (_startNodes == null) {
            final ProjectImpl project = getScheduleEntry().getProject();
            if (project == null) {
                throw new IllegalStateException();
            }
            final UserService userService = project.getUserService();
            // The constructor resolves both id arrays, logs ids it cannot find and, if any are
            // missing, rewrites the DTO arrays without them.
            _startNodes = new StartNodeList(fs_access_002().getStartnodes(), fs_access_002().getMediaStartnodes(),
                    userService);
        }
        return _startNodes;
    }

    @Override
    public boolean hasUnavailableStartNodes() {
        // Returning false here is only correct because StartNodeList drops missing ids when it is
        // built.
        if (_startNodes != null) {
            // start node list already loaded; missing nodes have already been dropped from it
            return false;
        }
        final ProjectImpl project = getScheduleEntry().getProject();
        if (project == null) {
            throw new IllegalStateException();
        }
        final GenerateTaskDTO taskDTO = fs_access_002();
        final long[] startnodes = taskDTO.getStartnodes();
        final long[] mediaStartnodes = taskDTO.getMediaStartnodes();

        final UserService userService = project.getUserService();
        // Resolves without logging, since this is only a count check and must not produce
        // warnings.
        final int available = getStoreElements(startnodes, mediaStartnodes, userService, false).size();
        final int startnodeIdsLen = startnodes == null ? 0 : startnodes.length;
        final int mediaStartnodeIdsLen = mediaStartnodes == null ? 0 : mediaStartnodes.length;
        final int specified = startnodeIdsLen + mediaStartnodeIdsLen;
        // Any id that no longer resolves makes the count fall short; for example, 3 site ids and 2
        // media ids with 4 found gives 4 < 5, so the result is true.
        return available < specified;
    }

    @Override
    public long[] getSitestoreStartNodes() {
        final long[] ids = fs_access_002().getStartnodes();
        return ids == null ? new long[0] : ids.clone();
    }

    @Override
    public long[] getMediastoreStartNodes() {
        final long[] ids = fs_access_002().getMediaStartnodes();
        return ids == null ? new long[0] : ids.clone();
    }

    @Override
    public boolean getCreateMediaFiles() {
        return fs_access_002().getCreateMediaFiles();
    }

    @Override
    public void setCreateMediaFiles(final boolean value) {
        getScheduleEntry().fs_access_012();
        if (value != fs_access_002().getCreateMediaFiles()) {
            fs_access_002().setCreateMediaFiles(value);
            getScheduleEntry().fs_access_010(this);
        }
    }

    @Override
    public String getUrlCreatorClassName() {
        return fs_access_002().getUrlCreatorClassName();
    }

    @Override
    public void setUrlCreatorClassName(final String value) {
        getScheduleEntry().fs_access_012();
        // The DTO is written and the change reported only when fs_access_016 returns true for the
        // new and current value; the same pattern guards the other setters that use it.
        if (fs_access_016(value, getUrlCreatorClassName())) {
            fs_access_002().setUrlCreatorClassName(value);
            getScheduleEntry().fs_access_010(this);
        }
    }

    @Override
    public UrlCreatorSpecification getUrlCreatorSpecification() throws UrlCreatorNotFoundException {
        // A stored specification name takes priority; the class name below is used only when no
        // name is stored.
        final String name = fs_access_002().getUrlCreator();
        if (name != null) {
            // Returns the first specification in list order whose name or legacy class name equals
            // the stored value, so a name can match either form.
            for (final UrlCreatorSpecification urlCreatorSpecification : getAvailableUrlCreatorSpecifications()) {
                if (name.equals(urlCreatorSpecification.getName())) {
                    return urlCreatorSpecification;
                }
                if (name.equals(urlCreatorSpecification.getLegacyClassName())) {
                    return urlCreatorSpecification;
                }
            }
            throw new UrlCreatorNotFoundException("url creator specification not found: " + name, name);
        }

        final String className = fs_access_002().getUrlCreatorClassName();
        final ModuleManager manager = (ModuleManager) getScheduleEntry().getAdminService().getManagerProvider().getManager(ModuleManager.class);

        final MutableClassLoader classLoader = manager.getServerClassLoader();

        // A class published through the module manager for UrlCreator is preferred; the server
        // class loader is tried only when that returns null.
        Class<?> clazz = manager.getPublicClass(className, UrlCreator.class);
        if (clazz == null) {
            try {
                clazz = classLoader.loadClass(className);
            } catch (LinkageError e) {
                throw new UrlCreatorNotFoundException("cannot load url creator: " + className, className, e);
            } catch (ClassNotFoundException e) {
                throw new UrlCreatorNotFoundException("url creator not found: " + className, className, e);
            }
        }
        // Loading can succeed for an unrelated class, so the type is checked before a
        // specification is built from the name.
        if (!UrlCreator.class.isAssignableFrom(clazz)) {
            throw new UrlCreatorNotFoundException("url creator class '" + className + "' has wrong type", className);
        }

        return UrlCreatorSpecificationImpl.from(className, classLoader);
    }

    @Override
    public void setUrlCreatorSpecification(final UrlCreatorSpecification value) {
        getScheduleEntry().fs_access_012();
        // value must not be null, because getName is called on it without a check.
        final String name = value.getName();
        final GenerateTaskDTO dto = fs_access_002();
        if (fs_access_016(name, dto.getUrlCreator())) {
            dto.setUrlCreator(name);
            getScheduleEntry().fs_access_010(this);
        }
    }

    @Override
    public List<UrlCreatorSpecification> getAvailableUrlCreatorSpecifications() {
        final ModuleManager moduleManager =
                (ModuleManager) getScheduleEntry().getAdminService().getConnection().getManager(ModuleManager.class);
        return UrlCreatorSpecificationImpl.getSpecifications(moduleManager);
    }

    @Override
    public boolean getCancelScheduleWhenNoChanges() {
        return fs_access_002().getCancelScheduleWhenNoChanges();
    }

    @Override
    public void setCancelScheduleWhenNoChanges(final boolean value) {
        getScheduleEntry().fs_access_012();
        if (value != fs_access_002().getCancelScheduleWhenNoChanges()) {
            fs_access_002().setCancelScheduleWhenNoChanges(value);
            getScheduleEntry().fs_access_010(this);
        }
    }

    @Override
    public boolean getDeleteDirectory() {
        return fs_access_002().getDeleteDirectory();
    }

    @Override
    public void setDeleteDirectory(final boolean value) {
        getScheduleEntry().fs_access_012();
        if (value != getDeleteDirectory()) {
            fs_access_002().setDeleteDirectory(value);
            getScheduleEntry().fs_access_010(this);
        }
    }

    @Override
    public String getUrlPrefix() {
        return fs_access_002().getUrlPrefix();
    }

    @Override
    public void setUrlPrefix(final String value) {
        getScheduleEntry().fs_access_012();
        if (fs_access_016(value, getUrlPrefix())) {
            fs_access_002().setUrlPrefix(value);
            getScheduleEntry().fs_access_010(this);
        }
    }

    @Override
    public GenerateTask.SuccessCondition getSuccessCondition() {
        return fs_access_002().getSuccessCondition();
    }

    @Override
    public void setSuccessCondition(final SuccessCondition value) {
        getScheduleEntry().fs_access_012();
        if (fs_access_016(value, getSuccessCondition())) {
            fs_access_002().setSuccessCondition(value);
            getScheduleEntry().fs_access_010(this);
        }
    }

    @Override
    public long getErrorThreshold() {
        return fs_access_002().getErrorThreshold();
    }

    @Override
    public void setErrorThreshold(final long value) {
        getScheduleEntry().fs_access_012();
        if (fs_access_016(value, getErrorThreshold())) {
            fs_access_002().setErrorThreshold(value);
            getScheduleEntry().fs_access_010(this);
        }
    }

    @Override
    public long getWarningThreshold() {
        return fs_access_002().getWarningThreshold();
    }

    @Override
    public void setWarningThreshold(final long value) {
        getScheduleEntry().fs_access_012();
        if (fs_access_016(value, getWarningThreshold())) {
            fs_access_002().setWarningThreshold(value);
            getScheduleEntry().fs_access_010(this);
        }
    }

    @Override
    public void setGenerateFlag(final Language language, final TemplateSet templateSet,
                                final boolean generate) {
        getScheduleEntry().fs_access_012();
        // Skips the write when the flag already has the requested value, so no change is reported.
        if (generate != getGenerateFlag(language, templateSet)) {
            updateTemplateSet(language.getAbbreviation(), templateSet.getId(), generate);
        }
    }

    private void updateTemplateSet(final String langAbbreviation, final long templateSetId,
                                   final boolean generate) {
        // The DTO map keys by language abbreviation and then template set id, and holds only true
        // entries. Clearing a flag removes the id, and the language key too once its inner map is
        // empty, so a missing entry always means false.
        final Map<String, Map<Long, Boolean>> map = fs_access_002().getLanguages2TemplateSetsMap();
        Map<Long, Boolean> template2generateFlag = map.get(langAbbreviation);
        if (template2generateFlag == null) {
            // The first flag for a language creates its inner map; for example, setting "en" and
            // set 7 on an empty map yields {"en" = {7 = true}}.
            template2generateFlag = new HashMap<>();
            map.put(langAbbreviation, template2generateFlag);
        }

        if (generate) {
            template2generateFlag.put(templateSetId, true);
        } else {
            template2generateFlag.remove(templateSetId);
            if (0 == template2generateFlag.size()) {
                map.remove(langAbbreviation);
            }
        }
        // Reports the change without calling fs_access_012 again, as setGenerateFlag has already
        // done so.
        getScheduleEntry().fs_access_010(this);
    }

    @Override
    public boolean getGenerateFlag(final Language language, final TemplateSet templateSet) {
        final Map<String, Map<Long, Boolean>> map = fs_access_002().getLanguages2TemplateSetsMap();
        final Map<Long, Boolean> template2generateFlag = map.get(language.getAbbreviation());
        if (template2generateFlag != null) {
            final Boolean value = template2generateFlag.get(templateSet.getId());
            // Guards against a stored null as well as an absent key; both count as not generating.
            return value != null && value;
        }
        return false;
    }

    @Override
    public List<Pair<Language, TemplateSet>> getGenerateList() {
        // Without a project there is nothing to pair, so the result is empty instead of an
        // exception.
        final ProjectImpl project = getScheduleEntry().getProject();
        if (project == null) {
            return Collections.emptyList();
        }
        final List<Pair<Language, TemplateSet>> result = new ArrayList<>();
        // Pairs come out with languages in the outer loop and template sets inside, both in the
        // order the project returns them.
        for (final Language language : project.getLanguages()) {
            if (!language.shouldGenerate()) {
                // Do not generate if the language should not be generated
                continue;
            }

            for (final TemplateSet templateSet : project.getTemplateSets()) {
                if (!templateSet.isActive() || !getGenerateFlag(language, templateSet)) {
                    // Do not generate if the templateset should not be generated or is deactivated in scheduling
                    continue;
                }
                result.add(Pair.create(language, templateSet));
            }
        }
        return result;
    }

    @Override
    public boolean useAclDb() {
        return fs_access_002().useAclDb();
    }

    @Override
    public void setUseAclDb(final boolean value) {
        getScheduleEntry().fs_access_012();
        if (value != useAclDb()) {
            fs_access_002().setUseAclDb(value);
            getScheduleEntry().fs_access_010(this);
        }
    }

    @Override
    public void setCreateGenerateTag(final boolean createTag) {
        getScheduleEntry().fs_access_012();
        if (createTag != getCreateGenerateTag()) {
            fs_access_002().setCreateGenerateTag(createTag);
            getScheduleEntry().fs_access_010(this);
        }
    }

    @Override
    public boolean getCreateGenerateTag() {
        return fs_access_002().getCreateGenerateTag();
    }

    @Override
    public EntityEntry createEntityEntry(final long entityId, final long pageRefId) {
        return new EntityEntryImpl(entityId, pageRefId);
    }


    @Override
    public <A> A getAspect(final ScheduleTaskAspectType<A> type, final TaskResult taskResult) {
        // Compares by identity, so a result from another task object is rejected even if it
        // describes the same task.
        if (taskResult.getTask() != this) {
            throw new IllegalStateException("wrong result (" + taskResult.getTask() + ") for this task (" + this + "). ");
        }

        if (Generating.TYPE.equals(type)) {
            final Generating generating = new Generating() {
                public int getNumberOfGeneratedPages() {
                    final GenerateTaskInfoBean infoBean = (GenerateTaskInfoBean) taskResult.getTaskInfoBean();
                    // Reports zero while no info bean is attached, for example before generation
                    // has produced any page.
                    return infoBean == null ? 0 : infoBean.getPageIndex();
                }
            };
            return type.cast(generating);
        }

        // Every aspect type other than Generating yields null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized Collection<EntityEntry> getEntityStartNodes() {
        if (_entityEntries == null) {
            // Every call on this view fetches the DTO's collection again, so it always shows the
            // current DTO state. The method is synchronized so that concurrent first calls create
            // only one view.
            _entityEntries = new AbstractCollection<EntityEntry>() {
                @Override
                public Iterator<EntityEntry> iterator() {
                    return fs_access_002().getEntityStartNodes().iterator();
                }

                @Override
                public int size() {
                    return fs_access_002().getEntityStartNodes().size();
                }

                @Override
                public boolean add(final EntityEntry entityEntry) {
                    // Nulls are rejected here, before fs_access_009 runs and before anything
                    // reaches the DTO.
                    if (entityEntry == null) {
                        throw new NullPointerException();
                    }
                    getScheduleEntry().fs_access_009();
                    return fs_access_002().getEntityStartNodes().add(entityEntry);
                }

                @Override
                public boolean remove(final Object o) {
                    // Removal runs the check on the schedule entry and signals a change only when
                    // an entry was really removed.
                    getScheduleEntry().fs_access_012();
                    final boolean removed = fs_access_002().getEntityStartNodes().remove(o);
                    if (removed) {
                        getScheduleEntry().fs_access_010(GenerateTaskImpl.this);
                    }
                    return removed;
                }
            };
        }
        return _entityEntries;
    }

    /**
     * Site store ids are resolved before media store ids, each in array order; ids that resolve to
     * null are left out, so the result can be shorter than the two arrays together, and log
     * controls whether each miss is written as a warning.
     */
    List<IDProvider> getStoreElements(long[] startnodeIds, long[] mediaStartnodeIds,
                                      final UserService userService, boolean log) {
        List<IDProvider> result = new ArrayList<>();
        if (startnodeIds != null) {
            final Store store = userService.getStore(Store.Type.SITESTORE, false); // noacc
            for (long id : startnodeIds) {
                IDProvider storeElement = store.getStoreElement(id);
                if (storeElement != null) {
                    result.add(storeElement);
                } else if (log) {
                    Logging.logWarning("Startnode with id '" + id + "' not found!", GenerateTaskImpl.class);
                }
            }
        }
        if (mediaStartnodeIds != null) {
            final Store store = userService.getStore(Store.Type.MEDIASTORE, false); // noacc
            for (long id : mediaStartnodeIds) {
                IDProvider storeElement = store.getStoreElement(id);
                if (storeElement != null) {
                    result.add(storeElement);
                } else if (log) {
                    Logging.logWarning("Media Startnode with id '" + id + "' not found!", GenerateTaskImpl.class);
                }
            }
        }
        return result;
    }

    @Override
    public GenerationSource getGenerationSource() {
        // A stored value always wins over the project-derived default below.
        GenerationSource value = fs_access_002().getGenerationSource();
        if (value != null) {
            // an explicit value has been set
            return value;
        }
        // no explicit value
        // generate from release if the project uses release, otherwise generate from current
        final Project project = getScheduleEntry().getProject();
        if (project != null && project.useRelease()) {
            return GenerationSource.RELEASE;
        } else {
            return GenerationSource.CURRENT;
        }
    }

    @Override
    public void setGenerationSource(final GenerationSource value) {
        getScheduleEntry().fs_access_012();
        // Null fails here after fs_access_012 has run. The comparison uses the effective value, so
        // setting the default that the project already implies stores nothing; for example, with a
        // release project and no stored value, setting RELEASE makes no change.
        if (Objects.requireNonNull(value) != getGenerationSource()) {
            fs_access_002().setGenerationSource(value);
            getScheduleEntry().fs_access_010(this);
        }
    }

    /**
     * List of start nodes that drops entries that have been deleted from the store.
     */
    final class StartNodeList extends AbstractList<IDProvider> {
        /**
         * Private copy of the resolved nodes; every mutation goes through the overrides below,
         * which write the id arrays back to the DTO.
         */
        private final List<IDProvider> _nodes;

        StartNodeList(final long[] startnodeIds, long[] mediaStartnodeIds, final UserService userService) {
            _nodes = new ArrayList<>(getStoreElements(startnodeIds, mediaStartnodeIds, userService, true));
            final int startnodeIdsLen = startnodeIds == null ? 0 : startnodeIds.length;
            final int mediaStartnodeIdsLen = mediaStartnodeIds == null ? 0 : mediaStartnodeIds.length;
            // Writes back right away when ids were dropped, so the DTO no longer holds ids that
            // failed to resolve.
            if (size() < startnodeIdsLen + mediaStartnodeIdsLen) {
                setChanged();
            }
        }

        /**
         * Rebuilds both DTO id arrays from the list's current contents; a node whose store type is
         * not MEDIASTORE goes to the site array, and order within each store type follows list
         * order.
         */
        void setChanged() {
            final List<Long> mediaStartnodes = new ArrayList<Long>();
            final List<Long> startnodes = new ArrayList<Long>();
            for (final IDProvider node : this) {
                // Skips nulls, though the mutators below reject them, so the list normally holds
                // none.
                if (node == null) {
                    continue;
                }
                if (node.getStore().getType() == Store.Type.MEDIASTORE) {
                    mediaStartnodes.add(node.getLongID());
                } else {
                    startnodes.add(node.getLongID());
                }
            }
            fs_access_002().setMediaStartnodes(toNativeLongArray(mediaStartnodes));
            fs_access_002().setStartnodes(toNativeLongArray(startnodes));
            getScheduleEntry().fs_access_010(GenerateTaskImpl.this);
        }

        private long[] toNativeLongArray(List<Long> list) {
            final int len = list.size();
            final long[] result = new long[len];
            for (int i = 0; i < len; i++) {
                // Unboxes each Long into the primitive array the DTO setters take.
                result[i] = list.get(i);
            }
            return result;
        }

        @Override
        public IDProvider set(final int index, final IDProvider node) {
            if (node == null) {
                throw new NullPointerException();
            }
            checkChangePermission();
            // Identity comparison: putting the same node back at its index neither writes nor
            // reports a change, and returns that node.
            if (get(index) != node) {
                final IDProvider result = _nodes.set(index, node);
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
        public void add(final int index, final IDProvider node) {
            if (node == null) {
                throw new NullPointerException();
            }
            checkChangePermission();
            _nodes.add(index, node);
            setChanged();
        }

        @Override
        public IDProvider remove(final int index) {
            checkChangePermission();
            final IDProvider result = _nodes.remove(index);
            setChanged();
            return result;
        }

        private void checkChangePermission() {
            // When users may define start nodes, list edits skip fs_access_012 entirely.
            if (getStartnodesDefinableByUser()) {
                // nothing to check
                return;
            } else {
                // checks the permission to change the schedule entry
                final ScheduleEntryImpl scheduleEntry = getScheduleEntry();
                scheduleEntry.fs_access_012();
            }
        }
    }
}
