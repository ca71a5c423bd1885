/*
 * Decides whether elements point, through their outgoing references, at things outside a selection
 * of store nodes, project ids, uids and content entity gids. It also collects those references,
 * split into essential and optional ones. Containment is checked through the abstract
 * containsStoreNode, the uid and id sets and the gid map, and falls back to any ancestor of the
 * referenced element. The hasMissingReferences methods stop at the first required miss and store
 * each verdict in a map that only clearCache empties. The getOutgoingReferences methods and
 * getMissingReferences gather the reference objects the same way; getMissingReferences keeps its
 * first result in an atomic reference.
 */
package de.galbevo.firstspirit.feature;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.IdentifierList;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.feature.FeatureModel.FeatureReference;
import de.galbevo.firstspirit.feature.FeatureModel.FeatureReferencesType;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.server.reference.ContentReferenceEntry;
import de.galbevo.firstspirit.server.reference.ExternalReferenceEntry;
import de.galbevo.firstspirit.server.reference.IdRefDTO;
import de.galbevo.firstspirit.server.reference.IdReferenceEntry;
import de.galbevo.firstspirit.server.reference.NameReferenceEntry;
import de.galbevo.firstspirit.server.reference.ReferenceUtil;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.transport.PropertiesTransportOptions;
import de.galbevo.firstspirit.transport.PropertiesTransportOptionsImpl;
import de.galbevo.or.Session;
import de.galbevo.or.impl.PersistentList;
import de.galbevo.or.impl.schema.AggregateAttribute;
import de.galbevo.or.impl.schema.EntityAttribute;
import de.galbevo.or.impl.schema.ListAttribute;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base class for {@link FeatureCreationModel} implementations.
 */
public abstract class AbstractFeatureCreationModel implements FeatureCreationModel, Serializable {
    /**
     * A Class object, not a logger; it is passed as the source argument of each Logging call in
     * this class.
     */
    private static final Class<AbstractFeatureCreationModel> LOGGER = AbstractFeatureCreationModel.class;

    /**
     * Cache marker for elements without missing references.
     */
    private static final Object NO_MISSING_REFS = new Object() {
        // Gives the marker a readable name when a cache map holding it is printed or logged.
        @Override
        public String toString() {
            return "NO_MISSING_REFS";
        }
    };

    private static final long serialVersionUID = 1L;

    /**
     * Maps a content node id to the gids of the entities selected for it. It is only read in this
     * class: containsEntity scans all its values, and a non-empty entry makes the dispatch methods
     * check that content at entity level.
     */
    final transient Map<Long, Collection<UUID>> _content2EntityGids;

    /**
     * The UserService to do actions which needs to interact with the server.
     */
    protected final transient UserService _userService;

    /**
     * Caches the missing-reference state per checked element.
     */
    private final transient Map<Pair<String, Boolean>, Object> _missingReferencesStateCache;

    /**
     * The setting if this FeatureModel works with the production or preview data.
     */
    private final boolean _release;

    /**
     * The {@link Revision} of the user service.
     */
    private final Revision _revision;

    /**
     * Lazily computed pair of essential and optional missing references.
     */
    private final AtomicReference<Pair<Collection<FeatureReference<?>>, Collection<FeatureReference<?>>>> _missingReferences;

    /**
     * Contains the UIDs for elements which should be considered.
     */
    final EnumMap<IDProvider.UidType, Set<String>> _uidElements;

    /**
     * Contains the IDs for elements which should be considered.
     */
    final Set<Long> _projectIdElements;

    /** Store root nodes; references to them are ignored */
    private final Map<String, Long> _storeRootUid2Id;

    /**
     * Creates a new {@link AbstractFeatureCreationModel} object.
     * @param userService The {@link UserService} that can be used to get information about things on the server.
     * @param release Whether to check on preview or release.
     */
    AbstractFeatureCreationModel(final UserService userService, final boolean release) {
        // The user service may be null; then the revision stays null, getRevisionId reports -1 and
        // no store roots are recorded, so ignoreReference never skips a root reference.
        _userService = userService;
        if (userService != null) {
            // Read once here; getRevision and getRevisionId return this captured value rather than
            // asking the service again.
            _revision = userService.getRevision();
        } else {
            _revision = null;
        }
        _release = release;
        // Keys pair an element key (a store id or an entity gid as text) with the recursive flag;
        // values are a FeatureReferencesType or the NO_MISSING_REFS marker.
        _missingReferencesStateCache = new HashMap<Pair<String, Boolean>, Object>();
        // Starts empty, which getMissingReferences reads as "not computed yet".
        _missingReferences = new AtomicReference<
                Pair<Collection<FeatureReference<?>>, Collection<FeatureReference<?>>>>();
        _storeRootUid2Id = new HashMap<String, Long>();

        if (userService != null) {
            // Records the root uid and id of each store type for the chosen release or preview
            // side, so ignoreReference can drop references that point at a store root.
            for (final Store.Type storeType : Store.Type.values()) {
                final Store store = userService.getStore(storeType, release);
                // A store type the service returns no store for is skipped, so it adds no root to
                // the map.
                if (store != null) {
                    _storeRootUid2Id.put(store.getUid(), store.getId());
                }
            }
        }

        // Default options, so getGlobalExports has an object to read before
        // configureGlobalPropertiesTransport or setGlobalExports is called.
        _globalPropertiesTransportOptions = new PropertiesTransportOptionsImpl();
        // A concurrent map, so a null key or value is rejected when an entry is added.
        _content2EntityGids = new ConcurrentHashMap<Long, Collection<UUID>>();
        _uidElements = new EnumMap<IDProvider.UidType, Set<String>>(IDProvider.UidType.class);
        _projectIdElements = new HashSet<Long>();
    }

    /**
     * Neither cache notices changes to the selection collections, so results computed before such
     * a change are returned until this runs.
     */
    public void clearCache() {
        _missingReferencesStateCache.clear();
        _missingReferences.set(null);
    }

    @Override
    public final boolean containsStoreNode(final IDProvider element) {
        // Datasets are not judged by store id but by whether their entity gid is listed under some
        // content in the gid map.
        if (element instanceof Dataset) {
            return containsEntity(((Dataset) element).getEntity());
        } else {
            // Any other element counts as contained if its own id is selected or any ancestor is.
            // For example, with folder 7 selected, a page 12 whose parent chain is 7 then the root
            // is contained through 7.
            boolean containsElement = containsStoreNode(element.getStore().getType(), element.getId());
            if (!containsElement) {
                containsElement = containsParent(element);
            }
            return containsElement;
        }
    }

    private boolean containsParent(final IDProvider element) {
        final Store.Type storeType = element.getStore().getType();
        // Ancestors are tested from the root downwards; the first selected one ends the scan with
        // true.
        for (final Long parentId: getParentIds(element)) {
            if (containsStoreNode(storeType, parentId)) {
                return true;
            }
        }
        return false;
    }

    private boolean containsParent(final ReferenceEntry idRef, final Store.Type storeType) {
        // Same ancestor test as above, but it starts from the element the reference resolves to.
        for (final Long parentId: getParentIds(idRef)) {
            if (containsStoreNode(storeType, parentId)) {
                return true;
            }
        }
        return false;
    }

    private List<Long> getParentIds(final IDProvider element) {
        final List<Long> parentIds = new ArrayList<Long>();
        IDProvider parent = element.getParent();
        while (parent != null) {
            // Inserting at index 0 yields root-first order. For example, element, then parent 5,
            // then parent 2, then null gives [2, 5]; the element's own id is never included.
            parentIds.add(0, parent.getId());
            parent = parent.getParent();
        }
        return parentIds;
    }

    private List<Long> getParentIds(final ReferenceEntry idRef) {
        // A reference that resolves to no element has no ancestors, so only the direct check can
        // make it contained.
        final IDProvider element = idRef.getReferencedElement();
        return element != null ? getParentIds(element) : Collections.<Long>emptyList();
    }

    /**
     * Returns whether the given store node is part of this model.
     *
     * @param storeType Type of the store.
     * @param id Id of the store-node.
     * @return Whether the node is contained or not.
     */
    protected abstract boolean containsStoreNode(Store.Type storeType, long id);

    /**
     * Checks if the target of the given reference is contained in this model.
     *
     * @param ref Reference which should be checked.
     *
     * @return Whether the reference target is contained or not.
     */
    private boolean containsRef(final ReferenceEntry ref) {
        // A remote reference cannot be resolved against this selection, so it counts as not
        // contained.
        if (ref.isRemote()) {
            return false; // not checkable
        }

        if (ref instanceof IdReferenceEntry) {
            final IdReferenceEntry idRef = (IdReferenceEntry) ref;
            final Store.Type storeType = idRef.getStoreType();
            boolean elementContained;
            // Store element ids go to the abstract store check; any other id type is looked up in
            // the project-level id set instead.
            if (idRef.getDTO().getIdType() == IdRefDTO.IdType.STORE_ELEMENT_ID) {
                elementContained = containsStoreNode(storeType, idRef.getId());
            } else {
                elementContained = _projectIdElements.contains(idRef.getId());
            }
            // Falls back to the ancestors of the referenced element, so a reference into a
            // selected folder's subtree counts as contained.
            if (!elementContained) {
                elementContained = containsParent(idRef, storeType);
            }
            return elementContained;
        }

        if (ref instanceof NameReferenceEntry) {
            final NameReferenceEntry nameRef = (NameReferenceEntry) ref;
            // The uid type decides both which uid set is searched and which store the ancestor
            // fallback uses.
            final IDProvider.UidType uidType = nameRef.getDTO().getUidType();
            final Store.Type storeType = uidType.getStoreType();
            final Set<String> uids =  _uidElements.get(uidType);
            // No set registered for this uid type means only a selected ancestor can make the
            // reference contained.
            boolean elementContained = uids != null && uids.contains(nameRef.getReferenceString());
            if (!elementContained) {
                elementContained = containsParent(ref, storeType);
            }
            return elementContained;
        }

        if (ref instanceof ContentReferenceEntry) {
            final ContentReferenceEntry contentRef = (ContentReferenceEntry) ref;
            // Content references are resolved through the referenced entity's gid, not through any
            // store id.
            return containsEntity(contentRef.getReferencedObject());
        }

        // Any other reference type counts as not contained and is logged at debug level.
        Logging.logDebug("Unhandled reference type: " + ref + " (" + ref.getClass() + ')', LOGGER);
        return false;
    }

    /**
     * Checks if the {@link Entity} is contained in the entity gids of this model.
     *
     * @param entity Entity
     * @return {@code false} if the entity or its gid is {@code null} or the gid is not contained.
     */
    private boolean containsEntity(final Entity entity) {
        // A null entity, or one without a gid, is never contained.
        if (entity != null) {
            final UUID gid = entity.getGid();
            if (gid == null) {
                return false;
            }
            // Scans the gid collections of every content, so the cost grows with the number of
            // contents and gids selected.
            for (final Collection<UUID> gids : _content2EntityGids.values()) {
                if (gids.contains(gid)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final Map<Long, Collection<UUID>> getContent2EntityGids() {
        // Collections.unmodifiableMap returns a read-only view, so later changes to the gid map
        // show through it.
        return Collections.unmodifiableMap(_content2EntityGids);
    }

    private Collection<UUID> getContentEntityGids(final long contentId) {
        // Returns null when the content has no entry.
        return _content2EntityGids.get(contentId);
    }

    @Override
    public final boolean isMissingReference(final IDProvider element) {
        // The exact opposite of containsStoreNode, so the dataset and ancestor rules apply here
        // too.
        return !containsStoreNode(element);
    }

    @Override
    public final boolean getRelease() {
        return _release;
    }

    @Override
    public final long getRevisionId() {
        // Reports -1 when the model was built without a user service.
        if (_revision != null) {
            return _revision.getId();
        }
        return -1;
    }

    @Override
    public final Revision getRevision() {
        return _revision;
    }

    /**
     * Returns the UserService of this model.
     *
     * @return The UserService of this model.
     */
    public final UserService getUserService() {
        return _userService;
    }

    //------------------------------------------------------------------------------------------------
    // hasMissingReferences
    //------------------------------------------------------------------------------------------------

    @Override
    public final FeatureReferencesType hasMissingReferences(final IDProvider idProvider, final boolean checkRecursive) {
        // A content node with a non-empty gid entry is judged by its selected entities; its own
        // references count only if the node itself is contained. This branch ignores
        // checkRecursive.
        if (idProvider instanceof Content2) {
            final Collection<UUID> gids = getContentEntityGids(idProvider.getId());
            if (gids != null && !gids.isEmpty()) {
                return hasMissingReferences((Content2) idProvider, gids, containsStoreNode(idProvider));
            }
        }
        // Every other element goes through the cached tree check.
        return _hasMissingReferences(idProvider, checkRecursive);
    }

    /**
     * Checks for the existence of missing references.
     * <p/>
     * The results are stored in a cache until {@link #clearCache()} is called.
     *
     * @param idProvider         Root node which should be checked.
     * @param checkRecursive     If set to {@code true} the all sub-trees will also be checked for missing references.
     * @return The type of missing references found, {@code null} if none were found.
     */
    private FeatureReferencesType _hasMissingReferences(final IDProvider idProvider, boolean checkRecursive) {
        final Pair<String, Boolean> cacheKey;
        if (idProvider instanceof Dataset) {
            // Recursion is switched off for datasets, and their key is the entity gid with the
            // flag false. So one cached verdict serves a dataset whatever checkRecursive the
            // caller passed.
            checkRecursive = false;

            final UUID gid = ((Dataset) idProvider).getEntity().getGid();
            // Returns null at once and caches nothing, so a later call checks again after the
            // entity has a gid.
            if (gid == null) {
                return null; // not YET persisted and no data and no references
            }
            cacheKey = Pair.<String, Boolean>create(gid.toString(), false);
        } else {
            // Element 42 checked recursively gets the key ("42", true), which is cached apart from
            // ("42", false).
            cacheKey = Pair.create(String.valueOf(idProvider.getId()), checkRecursive);
        }
        // Search in the already scanned list.
        final Object cached = _missingReferencesStateCache.get(cacheKey);
        // A cached marker comes back as null, and a cached type is returned as is.
        if (cached != null) {
            return getMissingState(cached);
        }

        boolean localOptionalRefsFound = false;

        // First: check outgoing references.
        for (final ReferenceEntry ref : idProvider.getOutgoingReferences()) {
            // Ignored references, such as remote, broken, external, store-root or other-release
            // ones, never count as missing.
            if (ignoreReference(ref)) {
                continue;
            }
            if (!containsRef(ref)) {
                // The first missing required reference ends the check with ESSENTIAL. An optional
                // miss only sets a flag, so a later required miss is still found.
                if (ReferenceUtil.isRequired(idProvider, ref)) {
                    return cacheReturn(cacheKey, FeatureReferencesType.ESSENTIAL);
                }
                localOptionalRefsFound = true;
            }
        }

        // Second: check or and model references of a dataset.
        if (idProvider instanceof Dataset) {
            // The flag is passed in so the attribute check can skip attributes that could only add
            // another optional miss.
            final FeatureReferencesType orRefType = hasMissingOrModelReferences((Dataset) idProvider,
                    localOptionalRefsFound);
            if (orRefType != null) {
                if (orRefType == FeatureReferencesType.ESSENTIAL) {
                    return cacheReturn(cacheKey, FeatureReferencesType.ESSENTIAL);
                } else {
                    localOptionalRefsFound = true;
                }
            }
        }

        // Third: check child-nodes for optional child-references.
        // The search stops at the first child with an essential missing reference.
        boolean foundOptionalChildrenRefs = false;
        if (checkRecursive) {
            // Children go through the public hasMissingReferences, so a content child with
            // selected gids takes the entity path. Each child's verdict is cached under its own
            // key.
            for (final IDProvider child : idProvider.getChildren(IDProvider.class, false)) {
                final FeatureReferencesType childResult = hasMissingReferences(child, true);
                if (childResult != null) {
                    if (childResult == FeatureReferencesType.ESSENTIAL) {
                        // One essential child settles the whole subtree, so the remaining children
                        // are not visited.
                        return cacheReturn(cacheKey, FeatureReferencesType.ESSENTIAL);
                    }
                    foundOptionalChildrenRefs = true;
                }
            }
        }
        // Optional misses found locally or in any child make the result OPTIONAL.
        if (foundOptionalChildrenRefs || localOptionalRefsFound) {
            return cacheReturn(cacheKey, FeatureReferencesType.OPTIONAL);
        }
        // Caching the marker lets the next call for this key return null without scanning again.
        return cacheReturn(cacheKey, NO_MISSING_REFS);
    }

    private FeatureReferencesType getMissingState(final Object cached) {
        // Compares by identity with the single marker instance.
        if (cached == NO_MISSING_REFS) {
            return null;
        }
        return (FeatureReferencesType) cached;
    }

    /**
     * Collects the missing references in the or- and model-structure of a {@link Dataset}.
     *
     * @param dataset The {@link Dataset} which should be checked.
     * @param language The language for the created references.
     *
     * @return A pair of essential and optional missing references.
     */
    private Pair<Collection<FeatureReference<?>>, Collection<FeatureReference<?>>>
            getMissingOrModelReferences(final Dataset dataset, final Language language) {
        // Only aggregate, entity and list attributes can point at other entities.
        final Set<Attribute<?>> relationalAttributes = collectRelationalAttributes(dataset.getTableTemplate()
                .getEntityType());
        // With no relational attributes, both result sets are empty.
        if (relationalAttributes.isEmpty()) {
            return Pair.<Collection<FeatureReference<?>>, Collection<FeatureReference<?>>>create(
                    Collections.<FeatureReference<?>>emptySet(), Collections.<FeatureReference<?>>emptySet());
        }
        final Set<FeatureReference<?>> essentialRefs = new HashSet<FeatureReference<?>>();
        final Set<FeatureReference<?>> optionalRefs = new HashSet<FeatureReference<?>>();
        final Entity entity = dataset.getEntity();
        final Schema schema = dataset.getTableTemplate().getSchema();
        for (final Attribute<?> attribute : relationalAttributes) {
            // Each entry of an aggregate list that is not selected becomes an optional reference;
            // aggregate attributes never yield essential ones here.
            if (attribute instanceof AggregateAttribute) {
                final AggregateAttribute aggregateAttribute = (AggregateAttribute) attribute;
                @SuppressWarnings("rawtypes")
                final PersistentList refList = entity.getValue(aggregateAttribute);
                if (refList != null) {
                    for (final Object entryObj : refList) {
                        final Entity entry = (Entity) entryObj;
                        // Only entries whose gid is not selected are reported, so this method
                        // lists missing references only, whatever the caller's missingOnly
                        // setting.
                        if (!containsEntity(entry)) {
                            final ContentReferenceEntry contentRef = new ContentReferenceEntry(
                                    schema.getStore().getUserService(), schema, entry, getRelease());
                            optionalRefs.add(new FeatureEntityReferenceImpl(contentRef, language,
                                    FeatureReferencesType.OPTIONAL));
                        }
                    }
                }
            } else if (attribute instanceof EntityAttribute) {
                final EntityAttribute entityAttribute = (EntityAttribute) attribute;
                final Entity referencedEntity = (Entity) entity.getValue(attribute);
                if (referencedEntity != null && !containsEntity(referencedEntity)) {
                    final ContentReferenceEntry contentRef = new ContentReferenceEntry(schema.getStore()
                            .getUserService(), schema, referencedEntity, getRelease());
                    // A single referenced entity that is missing is essential when the attribute
                    // aggregates by value, and optional otherwise.
                    if (entityAttribute.isAggregateByValue()) {
                        essentialRefs.add(new FeatureEntityReferenceImpl(contentRef, language,
                                FeatureReferencesType.ESSENTIAL));
                    } else {
                        optionalRefs.add(new FeatureEntityReferenceImpl(contentRef, language,
                                FeatureReferencesType.OPTIONAL));
                    }
                }
            } else if (attribute instanceof ListAttribute) {
                final ListAttribute listAttribute = (ListAttribute) attribute;
                @SuppressWarnings("rawtypes")
                final PersistentList refList = (PersistentList) entity.getValue(attribute);
                if (refList != null && !refList.isEmpty()) {
                    for (final Object entryObj : refList) {
                        final Entity entry = (Entity) entryObj;
                        if (!containsEntity(entry)) {
                            final ContentReferenceEntry contentRef = new ContentReferenceEntry(
                                    schema.getStore().getUserService(), schema, entry, getRelease());
                            // The same by-value rule is applied to each missing entry of a list
                            // attribute.
                            if (listAttribute.isAggregateByValue()) {
                                essentialRefs.add(new FeatureEntityReferenceImpl(contentRef, language,
                                        FeatureReferencesType.ESSENTIAL));
                            } else {
                                optionalRefs.add(new FeatureEntityReferenceImpl(contentRef, language,
                                        FeatureReferencesType.OPTIONAL));
                            }
                        }
                    }
                }
            }
        }
        // Key holds the essential references and value holds the optional ones.
        return Pair.<Collection<FeatureReference<?>>, Collection<FeatureReference<?>>>create(essentialRefs,
                optionalRefs);
    }

    /**
     * Checks if there are missing references in the or- and model-structure of a {@link Dataset}.
     *
     * @param dataset The {@link Dataset} which should be checked.
     * @param optionalRefsFound The flag for optional references.
     *
     * @return A {@link FeatureReferencesType} with the type of missing reference found,
     *         null if not missing reference was found.
     */
    private FeatureReferencesType hasMissingOrModelReferences(final Dataset dataset, boolean optionalRefsFound) {
        // Returns ESSENTIAL as soon as a by-value attribute has a missing target; otherwise
        // returns OPTIONAL if the flag ends up true, or null.
        final Set<Attribute<?>> relationalAttributes = collectRelationalAttributes(dataset.getTableTemplate()
                .getEntityType());
        if (relationalAttributes.isEmpty()) {
            return null;
        }
        final Entity entity = dataset.getEntity();
        for (final Attribute<?> attribute : relationalAttributes) {
            if (attribute instanceof AggregateAttribute) {
                final AggregateAttribute aggregateAttribute = (AggregateAttribute) attribute;
                @SuppressWarnings("rawtypes")
                final PersistentList refList = entity.getValue(aggregateAttribute);
                // Aggregate lists can only raise the flag, so they are not scanned once it is
                // already set.
                if (!optionalRefsFound && refList != null && !refList.isEmpty() && containsMissingEntries(refList)) {
                    optionalRefsFound = true;
                }
            } else if (attribute instanceof EntityAttribute) {
                final EntityAttribute entityAttribute = (EntityAttribute) attribute;
                final Entity referencedEntity = (Entity) entity.getValue(attribute);
                // A by-value entity attribute with a missing target ends the check at once.
                if (referencedEntity != null && !containsEntity(referencedEntity)) {
                    if (entityAttribute.isAggregateByValue()) {
                        return FeatureReferencesType.ESSENTIAL;
                    } else {
                        optionalRefsFound = true;
                    }
                }
            } else if (attribute instanceof ListAttribute) {
                final ListAttribute listAttribute = (ListAttribute) attribute;
                @SuppressWarnings("rawtypes")
                final PersistentList refList = (PersistentList) entity.getValue(attribute);
                // A list is skipped when it is null, empty or fully selected, or when it could
                // only repeat an optional finding. For example, with the flag true, a by-value
                // list with one missing entry is not skipped and yields ESSENTIAL.
                if ((optionalRefsFound && !listAttribute.isAggregateByValue()) || refList == null
                        || refList.isEmpty() || !containsMissingEntries(refList)) {
                    continue;
                }
                if (listAttribute.isAggregateByValue()) {
                    return FeatureReferencesType.ESSENTIAL;
                } else {
                    optionalRefsFound = true;
                }
            }
        }
        // The incoming flag is folded in, so a caller passing true gets OPTIONAL back even when
        // every attribute resolves.
        if (optionalRefsFound) {
            return FeatureReferencesType.OPTIONAL;
        }
        return null;
    }

    /**
     * Returns the result and adds it to the current cache.

     * @param cacheKey the key of the cache.
     * @param cacheObj the result to return and to cache
     * @return the result of the check for missing references
     */
    private FeatureReferencesType cacheReturn(final Pair<String, Boolean> cacheKey, final Object cacheObj) {
        // The cached object is kept as given; the return value turns the marker into null and
        // passes a type through.
        _missingReferencesStateCache.put(cacheKey, cacheObj);
        return (cacheObj != null && !cacheObj.equals(NO_MISSING_REFS))
                ? ((FeatureReferencesType) cacheObj)
                : null;
    }

    //------------------------------------------------------------------------------------------------
    // getContent2Missing References
    //------------------------------------------------------------------------------------------------

    @Override
    public final FeatureReferencesType hasMissingReferences(final Content2 content2,
            final Collection<UUID> entityGids, final boolean checkContent2) {
        // The content node's own references are checked only when requested, and never
        // recursively.
        final FeatureReferencesType content2References = (checkContent2
                ? _hasMissingReferences(content2, false)
                : null);
        // An essential miss on the content node itself needs no entity check, so it returns before
        // the gid key is built.
        if (content2References != null && content2References == FeatureReferencesType.ESSENTIAL) {
            return content2References;
        }
        // The key combines the content id with the sorted gids, so only the same gid set for the
        // same content shares this entry until clearCache.
        final Pair<String, Boolean> cacheKey = Pair.create(content2.getId()
                + "gids" + new TreeSet<UUID>(entityGids), checkContent2);
        // Reuses a verdict for the same content and gid set computed since the last clearCache.
        final Object cached = _missingReferencesStateCache.get(cacheKey);
        if (cached != null) {
            return getMissingState(cached);
        }
        // Check the datasets of the given entities.
        final Session session = content2.getSchema().getSession(getRelease());
        // The entity type name selects which kind of entity the session fetches by gid.
        final EntityType entityType = content2.getEntityType();
        boolean foundOptionalEntityRefs = false; // dont abort iteration on OPTIONAL refs
        // The loop reads a null entry as a gid that could not be loaded, and takes that gid from
        // the list's keys.
        final IdentifierList<UUID,Entity> entities = session.fetchEntities(entityType.getName(), entityGids);
        final int size = entities.size();
        for (int i = 0; i < size; i++) {
            final Entity entity = entities.get(i);
            if (entity == null) {
                final UUID gid = entities.getKey(i);
                Logging.logWarning("could not load entity (gid=" + gid + ", entityType=" + entityType.getName()
                        + ", release=" + getRelease() + ", content=" + content2.getUid() + ", session=" + session + ')',
                        LOGGER);
                // Unloadable entities are logged and skipped, so they count as having no missing
                // references.
                continue;
            }
            // Each dataset is checked through the public dispatcher and cached under its entity
            // gid.
            final Dataset dataset = content2.getDataset(entity);
            final FeatureReferencesType referencesType = hasMissingReferences(dataset, false);
            if (referencesType != null) {
                if (referencesType == FeatureReferencesType.ESSENTIAL) {
                    // An essential dataset result is returned directly, before this content's key
                    // is written to the cache.
                    return referencesType;
                }
                foundOptionalEntityRefs = true;
            }
        }
        // Any optional entity miss makes the combined result OPTIONAL, whatever the content node
        // itself gave.
        if (foundOptionalEntityRefs) {
            return cacheReturn(cacheKey, FeatureReferencesType.OPTIONAL);
        }
        // With no entity misses, the result is the content node's own verdict: null, OPTIONAL, or
        // null when the node was not checked.
        return cacheReturn(cacheKey, content2References);
    }

    private Set<Attribute<?>> collectRelationalAttributes(final EntityType entityType) {
        final Set<Attribute<?>> relationalAttributes = new HashSet<Attribute<?>>();
        // Collects the aggregate, entity and list attributes, the only kinds the attribute checks
        // look at.
        for (final Attribute<?> attribute : entityType.getAttributes()) {
            if (attribute instanceof AggregateAttribute || attribute instanceof EntityAttribute ||
                    attribute instanceof ListAttribute) {
                relationalAttributes.add(attribute);
            }
        }
        return relationalAttributes;
    }

    private boolean containsMissingEntries(final PersistentList refList) {
        // Stops at the first entry that is not selected.
        for (final Object entryObj : refList) {
            final Entity referencedEntity = (Entity) entryObj;
            if (!containsEntity(referencedEntity)) {
                return true;
            }
        }
        return false;
    }

    //------------------------------------------------------------------------------------------------
    // getMissingReferences (all)
    //------------------------------------------------------------------------------------------------

    @Override
    public final Pair<Collection<FeatureReference<?>>, Collection<FeatureReference<?>>>
        getOutgoingReferences(final IDProvider element,
                final Language language,
                final boolean recursive,
                final boolean missingOnly) {
        // Same dispatch as hasMissingReferences: a content node with selected gids is collected at
        // entity level, and its own references are included only if the node is contained.
        if (element instanceof Content2) {
            final Collection<UUID> gids = _content2EntityGids.get(element.getId());
            if (gids != null && !gids.isEmpty()) {
                return getOutgoingReferences((Content2) element, language, gids, containsStoreNode(element),
                        missingOnly);
            }
        }
        return _getOutgoingReferences(element, language, recursive, missingOnly);
    }

    private Pair<Collection<FeatureReference<?>>, Collection<FeatureReference<?>>>
        _getOutgoingReferences(final IDProvider element,
        final Language displayLanguage,
        final boolean recursive,
        final boolean missingOnly) {
        final Set<FeatureReference<?>> essentialRefs = new HashSet<FeatureReference<?>>();
        final Set<FeatureReference<?>> optionalRefs = new HashSet<FeatureReference<?>>();

        // A dataset whose entity has no gid yields two empty sets.
        if (element instanceof Dataset && ((Dataset) element).getEntity().getGid() == null) {
            return Pair.create(essentialRefs, optionalRefs); // not YET persisted and no data and no references
        }

        // Contributions are gathered in this order: the element's references, then dataset
        // attributes, table template schema, query schema and, if asked, children. All of them
        // land in the same two sets.
        _getOutgoingReferencesForStoreElement(element, displayLanguage, missingOnly, essentialRefs, optionalRefs);

        _getOutgoingReferencesForDataset(element, displayLanguage, essentialRefs, optionalRefs);

        _getOutgoingReferencesForTableTemplate(element, essentialRefs);

        _getOutgoingReferencesForQuery(element, essentialRefs);

        if (recursive) {
            _getOutgoingReferencesForChildren(element, displayLanguage, missingOnly, essentialRefs, optionalRefs);
        }

        return Pair.create(essentialRefs, optionalRefs);
    }

    private void _getOutgoingReferencesForStoreElement(final IDProvider element, final Language displayLanguage,
            final boolean missingOnly, final Set<FeatureReference<?>> essentialRefs,
            final Set<FeatureReference<?>> optionalRefs) {
        final ReferenceEntry[] outgoingReferences;
        // DefaultStoreElement can list references for a given release flag; other elements use
        // their default list.
        if (element instanceof DefaultStoreElement) {
            outgoingReferences = ((DefaultStoreElement) element).getOutgoingReferences(getRelease());
        } else {
            outgoingReferences = element.getOutgoingReferences();
        }
        for (final ReferenceEntry ref : outgoingReferences) {
            // && binds tighter than ||: a reference is skipped if it is ignored, or if missingOnly
            // is set and its target is contained.
            if (ignoreReference(ref) || missingOnly && containsRef(ref)) { // skip ignored and, if requested, contained references
                continue;
            }
            // Required references are essential. Optional content references become entity
            // references with the display language, and all other optional ones become element
            // references.
            if (ReferenceUtil.isRequired(element, ref)) {
                essentialRefs.add(new FeatureElementReferenceImpl(ref, FeatureReferencesType.ESSENTIAL));
            } else {
                if (ref instanceof ContentReferenceEntry) {
                    final ContentReferenceEntry contentRef = (ContentReferenceEntry) ref;
                    optionalRefs.add(new FeatureEntityReferenceImpl(contentRef, displayLanguage,
                            FeatureReferencesType.OPTIONAL));
                } else {
                    optionalRefs.add(new FeatureElementReferenceImpl(ref, FeatureReferencesType.OPTIONAL));
                }
            }
        }
    }

    private void _getOutgoingReferencesForDataset(final IDProvider element, final Language displayLanguage,
            final Set<FeatureReference<?>> essentialRefs, final Set<FeatureReference<?>> optionalRefs) {
        if (element instanceof Dataset) {
            final Pair<Collection<FeatureReference<?>>, Collection<FeatureReference<?>>> orModelReferences;
            // Dataset attribute references are always limited to missing targets, even when
            // missingOnly is false.
            orModelReferences = getMissingOrModelReferences((Dataset) element, displayLanguage);
            essentialRefs.addAll(orModelReferences.getKey());
            optionalRefs.addAll(orModelReferences.getValue());
        }
    }

    private void _getOutgoingReferencesForTableTemplate(final IDProvider element,
            final Set<FeatureReference<?>> essentialRefs) {
        if (element instanceof TableTemplate) {
            final TableTemplate tableTemplate = (TableTemplate) element;
            final Schema schema = tableTemplate.getSchema();
            // A table template needs its schema, so a schema that is not selected is reported as
            // essential.
            final NameReferenceEntry reference = new NameReferenceEntry(schema);
            if (!containsRef(reference)) {
                essentialRefs.add(new FeatureElementReferenceImpl(reference, FeatureReferencesType.ESSENTIAL));
            }
        }
    }

    private void _getOutgoingReferencesForQuery(final IDProvider element,
            final Set<FeatureReference<?>> essentialRefs) {
        if (element instanceof Query) {
            final Query query = (Query) element;
            final Schema schema = query.getSchema();
            // Queries are treated like table templates: a missing schema is essential.
            final NameReferenceEntry reference = new NameReferenceEntry(schema);
            if (!containsRef(reference)) {
                essentialRefs.add(new FeatureElementReferenceImpl(reference, FeatureReferencesType.ESSENTIAL));
            }
        }
    }

    private void _getOutgoingReferencesForChildren(final IDProvider element, final Language displayLanguage,
            final boolean missingOnly, final Set<FeatureReference<?>> essentialRefs,
            final Set<FeatureReference<?>> optionalRefs) {
        for (final IDProvider child : element.getChildren(IDProvider.class, false)) {
            final Pair<Collection<FeatureReference<?>>, Collection<FeatureReference<?>>> childRefs;
            // Goes through the public dispatcher, so descendants are collected recursively and
            // content children with gids use the entity path.
            childRefs = getOutgoingReferences(child, displayLanguage, true, missingOnly);
            essentialRefs.addAll(childRefs.getKey());
            optionalRefs.addAll(childRefs.getValue());
        }
    }

    private boolean ignoreReference(final ReferenceEntry ref) {
        // Remote, other-release and external references are dropped before their broken state is
        // even looked at.
        if (ref.isRemote() || isReferenceWithReleaseMismatch(ref) || ref instanceof ExternalReferenceEntry) {
            return true;
        }
        // Also ignore broken references
        if (ref.isBroken()) {
            return true;
        }
        if (ref instanceof NameReferenceEntry) {
            final String uid = ref.getReferenceString();
            // Name references to a store root are dropped, using the root uids recorded in the
            // constructor.
            if (_storeRootUid2Id.containsKey(uid)) {
                return true;
            }
        }
        if (ref instanceof IdReferenceEntry) {
            final long id = ref.getId();
            // Id references to a store root are dropped; containsValue scans the few recorded root
            // ids and compares them as boxed Longs.
            if (_storeRootUid2Id.containsValue(id)) {
                return true;
            }
        }
        return false;
    }

    private boolean isReferenceWithReleaseMismatch(final ReferenceEntry ref) {
        // A reference from the other side of release or preview than this model is ignored.
        return getRelease() != ref.getRelease();
    }

    @Override
    public final Pair<Collection<FeatureReference<?>>, Collection<FeatureReference<?>>> getOutgoingMissingReferences(
            final Content2 content2, final Language displayLanguage, final Collection<UUID> entityGids,
            final boolean includeContent2) {
        // Fixes missingOnly to true, so contained targets are left out.
        return getOutgoingReferences(content2, displayLanguage, entityGids, includeContent2, true);
    }

    protected final Pair<Collection<FeatureReference<?>>, Collection<FeatureReference<?>>>
            getOutgoingReferences(final Content2 content2, final Language displayLanguage,
                    final Collection<UUID> entityGids, final boolean includeContent2, final boolean missingOnly) {
        final Set<FeatureReference<?>> essentialRefs = new HashSet<FeatureReference<?>>();
        final Set<FeatureReference<?>> optionalRefs = new HashSet<FeatureReference<?>>();

        // The content node's own references are added non-recursively, and only when requested.
        if (includeContent2) {
            final Pair<Collection<FeatureReference<?>>, Collection<FeatureReference<?>>> missingContent2Refs;
            missingContent2Refs = _getOutgoingReferences(content2, displayLanguage, false, missingOnly);
            essentialRefs.addAll(missingContent2Refs.getKey());
            optionalRefs.addAll(missingContent2Refs.getValue());
        }

        // Collect the references of the datasets of the given entities.
        final Session session = content2.getSchema().getSession(getRelease());
        final EntityType entityType = content2.getEntityType();
        // Entities are fetched by gid as in the check above; null entries mark gids that could not
        // be loaded.
        final IdentifierList<UUID,Entity> entities = session.fetchEntities(entityType.getName(), entityGids);
        final int size = entities.size();
        for (int i = 0; i < size; i++) {
            final Entity entity = entities.get(i);
            if (entity == null) {
                final UUID gid = entities.getKey(i);
                Logging.logWarning("could not load entity (gid=" + gid + ", entityType=" + entityType.getName()
                        + ", release=" + getRelease() + ", content=" + content2.getUid() + ", session=" + session + ')',
                        LOGGER);
                continue;
            }
            final Dataset dataset = content2.getDataset(entity);
            final Pair<Collection<FeatureReference<?>>, Collection<FeatureReference<?>>> missingEntityRefs;
            // Each dataset is collected through the public dispatcher, without recursion.
            missingEntityRefs = getOutgoingReferences(dataset, displayLanguage, false, missingOnly);
            essentialRefs.addAll(missingEntityRefs.getKey());
            optionalRefs.addAll(missingEntityRefs.getValue());
        }
        return Pair.create(essentialRefs, optionalRefs);
    }

    /**
     * Collects all missing references of the given elements and content entities.
     * <p/>
     * The result is computed on the first call and returned until {@link #clearCache()} is called.
     *
     * @return The missing references as a pair of essential and optional references.
     */
    public Pair<Collection<FeatureReference<?>>, Collection<FeatureReference<?>>> getMissingReferences(
            final Map<Store.Type, Map<Long, IDProvider>> store2Entries,
            final Map<Long, Collection<UUID>> contentEntityUids, final boolean includeContent2) {
        // Computed only while nothing is stored. The arguments of later calls are ignored until
        // clearCache. Two threads may both compute, and compareAndSet keeps the first result.
        if (_missingReferences.get() == null) {
            final Set<FeatureReference<?>> essentialRefs = new HashSet<FeatureReference<?>>();
            final Set<FeatureReference<?>> optionalRefs = new HashSet<FeatureReference<?>>();
            // The project's master language labels all collected entity references; the user
            // service must not be null here.
            final Language language = _userService.getProject().getMasterLanguage();
            for (final Map<Long, IDProvider> id2Element : store2Entries.values()) {
                for (final IDProvider element : id2Element.values()) {
                    final Pair<Collection<FeatureReference<?>>, Collection<FeatureReference<?>>> elementRefs;
                    // Each given element is collected recursively, keeping missing references
                    // only.
                    elementRefs = getOutgoingReferences(element, language, true, true);
                    essentialRefs.addAll(elementRefs.getKey());
                    optionalRefs.addAll(elementRefs.getValue());
                }
            }
            for (final Map.Entry<Long, Collection<UUID>> content2Id2Gids : contentEntityUids.entrySet()) {
                // Content nodes are looked up in the content store of the model's release or
                // preview side.
                final StoreElement storeElement = _userService.getStore(Store.Type.CONTENTSTORE, _release)
                    .getStoreElement(content2Id2Gids.getKey());
                final Content2 content2 = ((Content2) storeElement);
                // Content ids that resolve to no content are skipped.
                if (content2 == null) {
                    continue;
                }

                final Pair<Collection<FeatureReference<?>>, Collection<FeatureReference<?>>> gidRefs;
                // The includeContent2 flag decides whether each content node's own missing
                // references are added to its entities' ones.
                gidRefs = getOutgoingMissingReferences(content2, language, content2Id2Gids.getValue(), includeContent2);
                essentialRefs.addAll(gidRefs.getKey());
                optionalRefs.addAll(gidRefs.getValue());
            }
            final Pair<Collection<FeatureReference<?>>, Collection<FeatureReference<?>>> calculated;
            calculated = Pair.<Collection<FeatureReference<?>>, Collection<FeatureReference<?>>> create(essentialRefs,
                    optionalRefs);
            // If another thread stored a result first, that result is kept and returned below.
            _missingReferences.compareAndSet(null, calculated);
        }
        return _missingReferences.get();
    }

    //------------------------------------------------------------------------------------------------
    // Global settings (Project properties)
    //------------------------------------------------------------------------------------------------

    private PropertiesTransportOptionsImpl _globalPropertiesTransportOptions;

    /**
     * Each call replaces the options with a fresh object, discarding earlier settings; later
     * getters return the new one.
     */
    public PropertiesTransportOptions configureGlobalPropertiesTransport() {
        _globalPropertiesTransportOptions = new PropertiesTransportOptionsImpl();
        return _globalPropertiesTransportOptions;
    }

    /**
     * Returns the options to use on the server side.
     *
     * @return The options set via {@link #configureGlobalPropertiesTransport()}.
     */
    public PropertiesTransportOptionsImpl getGlobalPropertiesTransportOptions() {
        return _globalPropertiesTransportOptions;
    }

    @Override
    public EnumSet<PropertiesTransportOptions.ProjectPropertyType> getGlobalExports() {
        // Reads the property types of the current options object, which may be the constructor's
        // default.
        return _globalPropertiesTransportOptions.getGlobalPropertiesTransportTypes();
    }

    public void setGlobalExports(final EnumSet<PropertiesTransportOptions.ProjectPropertyType> types) {
        // Always starts from fresh options, so passing null resets the exports to the defaults of
        // a new options object.
        final PropertiesTransportOptions options = configureGlobalPropertiesTransport();
        if (types != null) {
            options.setProjectPropertiesTransport(types);
        }
    }
}
