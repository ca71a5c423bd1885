/*
 * Records one project's subscription to one package: the publish group it follows, the last
 * imported version, import settings, per-type workflow names, and maps of element and template
 * ids. The package and publish group are transient and are loaded lazily from the package manager
 * by their stored ids, so after deserialization or update they are fetched again on first access.
 * Importing picks the highest package version assigned to the subscription's publish group and
 * hands it to the manager. Saving and refreshing also go through the manager. Identity is the pair
 * of package id and subscriber id.
 */
package de.galbevo.firstspirit.service.ppool;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.packagepool.IdTranslator;
import de.galbevo.firstspirit.access.packagepool.IdTranslatorImpl;
import de.galbevo.firstspirit.access.packagepool.NoPackageVersionExistingException;
import de.galbevo.firstspirit.access.packagepool.PackageImportLogfile;
import de.galbevo.firstspirit.access.packagepool.PackageVersion;
import de.galbevo.firstspirit.access.packagepool.PublishGroup;
import de.galbevo.firstspirit.access.packagepool.Subscription;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Represents the assignment of a particular package to a specific project (subscriber).
 */
public class SubscriptionImpl extends TransferObject implements Subscription, Cloneable {
    private static final long serialVersionUID = 0L;

    /**
     * Transient, so it is null after deserialization and getPackage reloads it; _packageId is the
     * persistent reference.
     */
    private transient PackageImpl _package;
    private long _packageId;
    private long _subscriberID;
    private long _publishGroupId;
    /**
     * -1 means no version has been imported yet; adopt resets it to -1 for the new project.
     */
    private int _packageVersion;
    private boolean _importError;
    private Calendar _lastImport;
    private boolean _active;
    private boolean _changeable;
    /**
     * Each of the three mode bytes starts at 0, and its setter accepts only the Subscription
     * constants listed in its switch.
     */
    private byte _updateMode = 0;
    private byte _releaseMode = 0;
    private byte _conflictMode = 0;
    /**
     * The values are target ids: patchIdMapTarget and adopt rewrite values, never keys.
     * getElementIdTranslator wraps this map.
     */
    private Map<Long, Long> _idMap;
    private Map<Long, Long> _templateIdMap;

    /**
     * Ids of excluded store elements; because it is a set, excluding the same element twice leaves
     * one entry.
     */
    private Set<Long> _exclusionNodeList;
    private transient PublishGroup _publishGroup;
    /**
     * Five slots indexed by type 0 to 4. They start with the package's workflow names, and
     * setWorkflow replaces an entry with a workflow uid.
     */
    private String[] _workflows;

    /**
     * The NULL stub below is built with this constructor; the collections are created so calls on
     * the stub don't meet null fields.
     */
    private SubscriptionImpl() {
        _packageVersion = -1;
        _workflows = new String[5];
        _idMap = new HashMap<Long, Long>();
        _templateIdMap = new HashMap<Long, Long>();
        _exclusionNodeList = new HashSet<Long>();
    }

    /**
     * Copies the package's five workflow names as starting values and starts active, with no
     * imported version (-1) and no import error.
     */
    SubscriptionImpl(final PackageImpl pack, final Project subscriber, final PublishGroup publishGroup) {
        _package = pack;
        _packageId = _package.getId();
        _subscriberID = subscriber.getId();
        _publishGroup = publishGroup;
        _publishGroupId = publishGroup.getId();
        _packageVersion = -1;
        _importError = false;
        _active = true;
        _workflows = new String[5];
        _workflows[0] = pack.getWorkflowName((byte) 0);
        _workflows[1] = pack.getWorkflowName((byte) 1);
        _workflows[2] = pack.getWorkflowName((byte) 2);
        _workflows[3] = pack.getWorkflowName((byte) 3);
        _workflows[4] = pack.getWorkflowName((byte) 4);

        _idMap = new HashMap<Long, Long>();
        _templateIdMap = new HashMap<Long, Long>();
        _exclusionNodeList = new HashSet<Long>();
    }

    @Override
    public PackageImpl getPackage() {
        // Loaded on first access and refreshed once; later calls return the cached object until
        // update with resetPck true clears it.
        if (_package == null) {
            _package = (PackageImpl) getPackageManager().getPackage(_packageId);
            _package.refresh();
        }
        return _package;
    }

    void initPackage(final PackageImpl pack) {
        // Only a package with the matching id is cached; null or another package leaves the
        // current cache untouched.
        if (pack != null && pack.getId() == getPackageId()) {
            _package = pack;
        }
    }

    @Override
    public int getPackageVersion() {
        return _packageVersion;
    }

    void setPackageVersion(final int version) {
        _packageVersion = version;
    }

    void setImportError(boolean errorOccurred) {
        this._importError = errorOccurred;
    }

    @Override
    public boolean hasImportErrors() {
        return _importError;
    }

    @Override
    public boolean isActive() {
        return _active;
    }

    @Override
    public void setActive(boolean value) {
        _active = value;
    }

    @Override
    public boolean isChangeable() {
        return _changeable;
    }

    @Override
    public void setChangeable(final boolean value) {
        _changeable = value;
    }

    @Override
    public boolean isUptoDate() {
        // True only when some version is assigned to the publish group and the imported version is
        // at least that high. For example, with highest assigned version 5, imported 5 gives true
        // and imported 4 gives false; with no assigned version (-1) it is always false.
        final int toImport = getImportVersion();
        return toImport != -1 && toImport <= getPackageVersion();
    }

    @Override
    public Calendar getLastImport() {
        return _lastImport;
    }

    @Override
    public PackageImportLogfile getLastImportLogfile() {
        // Picks the newest import log in two passes. The first finds the highest version, read as
        // the third underscore-separated token of the name without its extension. The second looks
        // only at names starting with that version's prefix and takes the highest fourth token,
        // counting 0 when it is absent. For example, with p_s_3.log, p_s_3_1.log and p_s_2_4.log,
        // the prefix is p_s_3 and p_s_3_1.log wins. An empty list returns null.
        PackageImportLogfile lastLogfile = null;
        final List<PackageImportLogfile> importLogs = getPackageManager().getLogfiles(this);
        int version = -1;
        String versionPrefix = "";
        for (PackageImportLogfile importLog : importLogs) {
            final String fileName = importLog.getLogfileName();
            final String name = fileName.substring(0, fileName.lastIndexOf('.'));
            final String[] parts = name.split("_");
            final int currentVersion = Integer.parseInt(parts[2]);

            if (currentVersion > version) {
                versionPrefix = parts[0] + '_' + parts[1] + '_' + parts[2];
                version = currentVersion;
            }

        }

        int indexer = -1;
        for (PackageImportLogfile importLog : importLogs) {
            final String fileName = importLog.getLogfileName();
            final String name = fileName.substring(0, fileName.lastIndexOf('.'));

            if (!name.startsWith(versionPrefix)) {
                continue;
            }

            final String[] parts = name.split("_");
            int _index = 0;
            // A name with only three tokens counts as index 0, so a numbered follow-up with index
            // 1 or more outranks it.
            if (parts.length > 3) {
                _index = Integer.parseInt(parts[3]);
            }
            if (_index > indexer) {
                lastLogfile = importLog;
                indexer = _index;
            }
        }

        return lastLogfile;
    }

    void setLastImport(final Calendar importDate) {
        _lastImport = importDate;
    }

    @Override
    public void pullImport() {
        // Refresh runs before the lookup. If no version is assigned to the publish group,
        // NoPackageVersionExistingException is thrown rather than importing version -1.
        refresh();
        final int version = getImportVersion();
        if (version == -1) {
            throw new NoPackageVersionExistingException("no version existing for package(" + getPackage() + ") for publish group(" + getPublishGroup() + ')');
        }
        importVersion(version);
    }

    private int getImportVersion() {
        // Returns the highest version whose publish groups include this subscription's group, or
        // -1 if there is none. For example, versions 1 in {A}, 2 in {B} and 3 in {B} give 1 for
        // group A.
        int version = -1;
        final de.galbevo.firstspirit.access.packagepool.Package pck = getPackage();
        final List<PackageVersion> versions = pck.getVersions();
        for (Object packageVersion : versions) {
            final PackageVersionImpl pckVersion = (PackageVersionImpl) packageVersion;
            // Each version is initialized with the manager before its publish groups are read.
            pckVersion.init(getPackageManager());
            final Set<PublishGroup> publishGroups = pckVersion.getPublishGroups();
            for (final PublishGroup group : publishGroups) {
                if (group.getId() == getPublishGroupId()) {
                    final int currentVersion = pckVersion.getVersion();
                    if (currentVersion > version) {
                        version = currentVersion;
                    }
                    // Stops scanning this version's groups once one matches; the outer loop still
                    // checks every version.
                    break;
                }
            }

        }
        return version;
    }

    public void importVersion(final int packageVersion) {
        getPackageManager().importPackage(this, packageVersion);
    }

    public long getSubscriberId() {
        return _subscriberID;
    }

    long getPackageId() {
        return _packageId;
    }

    @Override
    public Project getSubscriber() {
        return getPackageManager().getProject(_subscriberID);
    }

    @Override
    public boolean delete() {
        return getPackageManager().deleteSubscription(this);
    }

    @Override
    public void save() {
        getPackageManager().save(this);
    }

    @Override
    public void refresh() {
        getPackageManager().refresh(this);
    }

    /**
     * Takes every persistent field from the other instance, sharing rather than copying its maps,
     * set and workflow array; a null argument does nothing. The publish group cache is always
     * cleared because the group id may change, and the package cache is cleared only when resetPck
     * is true. Package id and subscriber id are kept, so identity does not change.
     */
    void update(final SubscriptionImpl subscription, final boolean resetPck) {
        if (subscription == null) {
            return;
        }
        if (resetPck) {
            _package = null;
        }
        _publishGroupId = subscription._publishGroupId;
        _publishGroup = null;
        _lastImport = subscription._lastImport;
        _active = subscription._active;
        _changeable = subscription._changeable;
        _releaseMode = subscription._releaseMode;
        _conflictMode = subscription._conflictMode;
        _updateMode = subscription._updateMode;
        _workflows = subscription._workflows;
        _idMap = subscription._idMap;
        _templateIdMap = subscription._templateIdMap;
        _exclusionNodeList = subscription._exclusionNodeList;

        _packageVersion = subscription._packageVersion;
        _importError = subscription._importError;
    }

    long getPublishGroupId() {
        return _publishGroupId;
    }

    @Override
    public PublishGroup getPublishGroup() {
        if (_publishGroup == null) {
            // Fetched lazily by id and cached until setPublishGroup or update replaces or clears
            // it.
            _publishGroup = getPackageManager().getPublishGroup(_publishGroupId);
        }
        return _publishGroup;
    }

    @Override
    public void setPublishGroup(final PublishGroup value) {
        // Caches the given group together with its id so getPublishGroup needs no lookup; a null
        // value fails with NullPointerException on getId.
        _publishGroupId = value.getId();
        _publishGroup = value;
    }

    @Override
    public byte getUpdateMode() {
        return _updateMode;
    }

    @Override
    public void setUpdateMode(final byte value) {
        switch (value) {
            case Subscription.MODE_AUTOMATIC:
            case Subscription.MODE_MANUAL:
                _updateMode = value;
                break;
            default:
                throw new IllegalArgumentException("setUpdateMode(" + value + ')');
        }
    }

    @Override
    public byte getReleaseMode() {
        return _releaseMode;
    }

    @Override
    public void setReleaseMode(final byte value) {
        switch (value) {
            case Subscription.RELEASE_MODE_AUTO:
            case Subscription.RELEASE_MODE_WORKFLOW:
                _releaseMode = value;
                break;
            default:
                throw new IllegalArgumentException("setReleaseMode(" + value + ')');
        }
    }

    @Override
    public byte getConflictMode() {
        return _conflictMode;
    }

    @Override
    public void setConflictMode(final byte value) {
        switch (value) {
            case Subscription.STRATEGY_OVERRIDE:
            case Subscription.STRATEGY_ERROR:
            case Subscription.STRATEGY_COPY:
                _conflictMode = value;
                break;
            default:
                throw new IllegalArgumentException("setConflictMode(" + value + ')');
        }
    }

    @Override
    public Collection<String> getSiteStoreVariablesToOverride() {
        return Collections.emptySet();
    }

    @Override
    public void addSitestoreVariableToOverride(final String name) {
    }

    @Override
    public void removeSitestoreVariable(final String name) {
    }

    @Override
    public void excludeNode(final IDProvider storeElement) {
        // Stored by long id. includeNode on an element that isn't excluded changes nothing.
        _exclusionNodeList.add(Long.valueOf(storeElement.getLongID()));
    }

    @Override
    public void includeNode(final IDProvider storeElement) {
        _exclusionNodeList.remove(Long.valueOf(storeElement.getLongID()));
    }

    Collection<Long> getExclusionNodeIdList() {
        // A read-only view that still reflects later excludeNode and includeNode calls.
        return Collections.unmodifiableSet(_exclusionNodeList);
    }

    @Override
    public Collection<IDProvider> getExclusionNodeList() {
        // Resolves each excluded id against the publisher's stores for the package's valid store
        // types, in EnumSet order, and takes the first store that returns an element. Ids found in
        // no store are dropped, so the list can be shorter than the id set.
        final List<IDProvider> storeElements = new ArrayList<IDProvider>(_exclusionNodeList.size());
        final UserService us = getPackage()._getPublisher().getUserService();
        final List<Store> stores = new ArrayList<Store>();
        final EnumSet<Store.Type> pckTypes = getPackage().getValidStoreTypes();
        for (final Store.Type type : pckTypes) {
            stores.add(us.getStore(type, false));
        }
        for (final Long exclusionNodeId : _exclusionNodeList) {
            for (final Store store : stores) {
                final IDProvider element = store.getStoreElement(exclusionNodeId.longValue());
                if (element != null) {
                    storeElements.add(element);
                    break;
                }
            }
        }
        return Collections.unmodifiableList(storeElements);
    }

    /*=============================================================================
                               Object Overrides
    =============================================================================*/

    @Override
    public int hashCode() {
        // XOR of the two ids cast to int, consistent with equals on the same pair; for example,
        // package 5 and subscriber 3 hash to 6.
        return (int) (_subscriberID ^ _packageId);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof SubscriptionImpl) {
            final SubscriptionImpl s = (SubscriptionImpl) obj;
            return s._packageId == _packageId && s._subscriberID == _subscriberID;
        }
        return false;
    }

    @Override
    public Workflow getWorkflow(final byte type) {
        // No stored name gives null. Otherwise the name is looked up in the subscriber project's
        // template store, and requireNonNull throws if the subscriber project can't be resolved.
        final String wfName = getWorkflowName(type);
        if (wfName == null) {
            return null;
        }

        final TemplateStoreRoot store = (TemplateStoreRoot) Objects.requireNonNull(getSubscriber()).getUserService().getStore(Store.Type.TEMPLATESTORE, false);
        return store.getWorkflowByName(wfName);
    }

    @Override
    public String getWorkflowName(final byte type) {
        // Types outside 0 to 4 throw IllegalArgumentException, which keeps the array index in
        // range.
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return _workflows[type];
            default:
                throw new IllegalArgumentException("wrong type " + type);
        }
    }

    @Override
    public void setWorkflow(final byte type, final Workflow workflow) {
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // null clears the slot; otherwise the workflow's uid is stored, and getWorkflow
                // later passes it to getWorkflowByName.
                if (workflow == null) {
                    _workflows[type] = null;
                } else {
                    _workflows[type] = workflow.getUid();
                }
                break;
            default:
                throw new IllegalArgumentException("wrong type " + type);
        }
    }

    Map<Long, Long> getIdMap() {
        return _idMap;
    }

    @Override
    public IdTranslator getElementIdTranslator() {
        // Each call wraps the live map in a new IdTranslatorImpl.
        return new IdTranslatorImpl(_idMap);
    }

    @Override
    public IdTranslator getTemplateIdTranslator() {
        return new IdTranslatorImpl(_templateIdMap);
    }

    /**
     * Replaces the first value equal to the old target's id with the new target's long id. Only
     * one entry changes even if several point at the old target, and map iteration order decides
     * which one.
     */
    public void patchIdMapTarget(PackagePoolItem oldTarget, PackagePoolItem newTarget) {
        for (Map.Entry<Long, Long> entry : _idMap.entrySet()) {
            if (entry.getValue().longValue() == oldTarget.getId()) {
                entry.setValue(Long.valueOf(newTarget.getLongID()));
                break;
            }
        }
    }

    Map<Long, Long> getTemplateIdMap() {
        return _templateIdMap;
    }

    /**
     * Same single-entry replacement as patchIdMapTarget, matched on template ids in the template
     * map.
     */
    public void patchTemplateIdMapTarget(MasterTemplate oldTarget, MasterTemplate newTarget) {
        for (Map.Entry<Long, Long> entry : _templateIdMap.entrySet()) {
            if (entry.getValue().longValue() == oldTarget.getTemplateId()) {
                entry.setValue(Long.valueOf(newTarget.getTemplateId()));
                break;
            }
        }
    }

    @Override
    public String toString() {
        // If the package or subscriber lookup throws, only the raw id is written, so toString
        // still works when the manager can't resolve them, e.g. "Subscription (Package: 12 -
        // Project: Site(7))".
        final StringBuilder buf = new StringBuilder();
        buf.append("Subscription (Package: ");
        try {
            buf.append(getPackage().getName());
            buf.append('(');
            buf.append(getPackageId());
            buf.append(')');
        } catch (Exception e) {
            buf.append(getPackageId());
        }
        buf.append(" - Project: ");
        try {
            final Project subscriber = getSubscriber();
            if (subscriber != null) {
                buf.append(subscriber.getName());
            } else {
                buf.append("<null>");
            }
            buf.append('(');
            buf.append(getSubscriberId());
            buf.append(')');
        } catch (Exception e) {
            buf.append(getSubscriberId());
        }
        buf.append(')');
        return buf.toString();

    }

    /**
     * Copies this subscription for another project. The version and last import are reset so the
     * new project starts unimported, and each id map value is translated through idMapping. An
     * entry is dropped when its value maps to nothing or to a non-Long. For example, {1→10, 2→20}
     * with mapping {10→110} becomes {1→110}.
     */
    SubscriptionImpl adopt(final Map<Long, Object> idMapping, final long newProjectId) {
        try {
            final SubscriptionImpl clone = clone();
            clone._packageVersion = -1;
            clone._lastImport = null;
            clone._subscriberID = newProjectId;
            // A new map is needed because clone shares _idMap with this instance; changing entries
            // in place would alter the original.
            clone._idMap = new HashMap<Long, Long>(_idMap);
            final Iterator<Map.Entry<Long, Long>> it = clone._idMap.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry<Long, Long> entry = it.next();
                final Long oldValue = entry.getValue();
                final Object mappedValue = idMapping.get(oldValue);
                if (mappedValue instanceof Long) {
                    entry.setValue((Long) mappedValue);
                } else {
                    it.remove();
                }
            }
            clone._exclusionNodeList = new HashSet<Long>(_exclusionNodeList);
            return clone;
        } catch (InternalError e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public SubscriptionImpl clone() {
        try {
            // Deep-copies the exclusion set, the last-import calendar, the workflow array, and the
            // cached publish group and package. The two id maps are still shared with the original
            // after super.clone.
            final SubscriptionImpl clone = (SubscriptionImpl) super.clone();
            clone._exclusionNodeList = new HashSet<Long>();
            clone._exclusionNodeList.addAll(_exclusionNodeList);
            if (_lastImport != null) {
                clone._lastImport = Calendar.getInstance();
                clone._lastImport.setTimeInMillis(_lastImport.getTimeInMillis());
            } else {
                clone._lastImport = null;
            }
            // The cast requires the cached group to be a PublishGroupImpl.
            clone._publishGroup = _publishGroup != null ? ((PublishGroupImpl) _publishGroup).clone() : null;
            clone._workflows = _workflows.clone();
            if (_package != null) {
                clone._package = _package.clone();
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    /**
     * Shared placeholder with zero ids, version -1 and empty collections, recognisable by its
     * toString text.
     */
    static final Subscription NULL = new SubscriptionImpl() {
        private static final long serialVersionUID = 0L;

        @Override
        public String toString() {
            return "SUBSCRIPTION_NULL_STUB";
        }
    };

}
