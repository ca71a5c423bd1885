/*
 * Keeps the source-to-target id mappings of a package-pool import, writing them into the archive's
 * import id map and into the current subscription's id maps (fs_access_103 for element ids,
 * fs_access_104 for project ids). Dependent packages contribute their mappings through
 * addDependentIdMap, and their source ids are remembered in two sets. updateSubscriptionIdMaps
 * then copies only the package's own ids into the subscription, so addDependentIdMap has to run
 * first for this filtering to work. When the package setting allows it, mapByUid reuses an
 * existing target element with the same uid and then pairs page bodies and sections by name. All
 * state is reached through the shared PPoolImportContext.
 */
package de.galbevo.firstspirit.service.ppool;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.packagepool.DependentPackageNotUpToDateException;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.ProjectIdProvider;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.service.ppool.util.PPoolUtil;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

class ImportIdMapping {
    /**
     * Accepts bodies and sections. Any other page child is rejected and logged as a warning, so
     * mapByUid's name matching skips it.
     */
    private static final de.galbevo.common.TypedFilter<IDProvider> PAGE_CHILD_FILTER = new de.galbevo.common.TypedFilter<IDProvider>(IDProvider.class) {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean accept(final IDProvider element) {
            if (element instanceof Body || element instanceof Section) {
                return true;
            } else {
                Logging.logWarning("unsupported page child type " + element.getClass() + " - node:" + AccessImplUtil.getElementLogString(element), LOGGER);
                return false;
            }
        }
    };

    /**
     * Accepts only bodies and rejects everything else without logging; mapBodies uses it.
     */
    private static final de.galbevo.common.TypedFilter<IDProvider> BODY_FILTER = new de.galbevo.common.TypedFilter<IDProvider>(IDProvider.class) {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean accept(final IDProvider element) {
            if (element instanceof Body) {
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Log category class passed to Logging by the page child filter above.
     */
    private static final Class<?> LOGGER = ImportIdMapping.class;

    private final PPoolImportContext _context;

    /**
     * Source ids whose mapping came from a dependent package's subscription;
     * updateSubscriptionIdMaps skips them so they are not written into this package's
     * subscription.
     */
    private final Set<Long> _dependentIdSet;
    /**
     * Source project ids from dependent packages, skipped by updateSubscriptionIdMaps in the same
     * way.
     */
    private final Set<Long> _dependentProjectIdSet;

    ImportIdMapping(final PPoolImportContext context) {
        _context = context;
        _dependentIdSet = new HashSet<Long>();
        _dependentProjectIdSet = new HashSet<Long>();
    }

    /**
     * Copies every mapped id of the import id map into the subscription's fs_access_103 map as
     * source to getNewId(source), except ids recorded as dependent. For example, mapped ids {5, 7}
     * with dependent set {7} put only 5 to getNewId(5). IOException from the import id map
     * propagates to the caller.
     */
    void updateSubscriptionIdMaps()
            throws IOException {
        // update map for ids
        for (final Long id : _context.getZipExportFile().getImportIdMap().getMappedIds()) {
            if (!_dependentIdSet.contains(id)) {
                _context.getSubscription().fs_access_103().put(id, _context.getZipExportFile().getImportIdMap().getNewId(id));
            }
        }

        // update map for project ids
        if (_context.getPackage().getType() != 1) {
            // Reached only when the package type is not 1; for type 1 the subscription's project
            // id map is left unchanged.
            for (final Long id : _context.getZipExportFile().getImportIdMap().getMappedProjectIds()) {
                if (!_dependentProjectIdSet.contains(id)) {
                    _context.getSubscription().fs_access_104().put(id, _context.getZipExportFile().getImportIdMap().getNewProjectId(id));
                }
            }
        }
    }

    /**
     * Looks up the dependent package's subscription in the target project; if there is none, only
     * a warning is logged and nothing is mapped. Otherwise fs_access_107 is called on it, and it
     * must then report up to date, or DependentPackageNotUpToDateException is thrown. With the
     * same publisher its maps are copied directly; with a different publisher the ids are
     * translated through that publisher's subscription.
     */
    void addDependentIdMap(final de.galbevo.firstspirit.access.packagepool.Package dependentPck) {
        final SubscriptionImpl subscriptionOfDependantPackageInLocalProject = (SubscriptionImpl) _context.getPackageManager().getSubscription(dependentPck.getId(),
                _context.getTargetProject().getId());
        if (subscriptionOfDependantPackageInLocalProject == null) {
            _context.getLogger().logWarning("could not find subscription of dependent package '" + dependentPck.getName() + '\'');
        } else {
            subscriptionOfDependantPackageInLocalProject.fs_access_107(_context.getSubscription().getPackageManager());
            if (!subscriptionOfDependantPackageInLocalProject.isUptoDate()) {
                final String message = "could not import subscription '" + _context.getSubscription() + "' - the subscription '" + subscriptionOfDependantPackageInLocalProject +
                        "' of the dependent package '" + dependentPck + "' isn't up to date";
                _context.getLogger().logError(message);
                throw new DependentPackageNotUpToDateException(message, dependentPck);
            }

            // A null publisher on either package throws NullPointerException here rather than
            // being treated as a different master.
            final Project masterOfDependantPck = Objects.requireNonNull(dependentPck.getPublisher());
            if (Objects.requireNonNull(_context.getPackage().getPublisher()).getId() != masterOfDependantPck.getId()) {
                _context.getLogger().logInfo(
                        "dependent package '" + dependentPck + "' has different master -> merge id mapping based on " + "subscription in master project of package '"
                                + _context.getPackage() + '\'');
                addDependantIdsInMultiMasterScenario(dependentPck, subscriptionOfDependantPackageInLocalProject);
            } else {

                // Each pair goes into the import id map and its source id is marked as dependent.
                for (final Map.Entry<Long, Long> idEntry : subscriptionOfDependantPackageInLocalProject.fs_access_103().entrySet()) {
                    addDependantIdMapping(idEntry.getKey(), idEntry.getValue());
                }

                for (final Map.Entry<Long, Long> templateIdEntry : subscriptionOfDependantPackageInLocalProject.fs_access_104().entrySet()) {
                    addDependantTemplateIdMapping(templateIdEntry.getKey(), templateIdEntry.getValue());
                }
            }
        }
    }

    /**
     * Looks up a target element with the same uid and uid type. It returns targetId unchanged when
     * none is found or the classes differ. It returns null when the found element's id is already
     * a value in the subscription map, which forces a new element. Otherwise it records the pair
     * and returns the found id. Example: source 42 resolving to unmapped target 900 stores 42 to
     * 900 and returns 900.
     */
    Long mapByUid(final DefaultStoreElement sourceElement, final Store targetStore, final Map<Long, Map<?, ?>> sourceId2externalAttributeMap,
                  final Map<Long, Map<?, ?>> targetId2sourceExtAttributeMap, final Long sourceId, final Long targetId) {
        IDProvider targetElement = null;
        Long mappedId = targetId;

        targetElement = targetStore.getStoreElement(sourceElement.getUid(), sourceElement.getUidType());
        if (targetElement != null) {
            // The classes must match exactly, so a subclass of the source class counts as a
            // different type.
            if (!de.galbevo.common.util.Objects.equal(targetElement.getClass(), sourceElement.getClass())) {
                _context.getLogger().logWarning(
                        "could not map source " + PPoolUtil.getNodeLogString(sourceElement, true) + "(type=" + sourceElement.getElementType() + ") " + "by uid - "
                                + "found existing node " + PPoolUtil.getNodeLogString(
                                targetElement, true) + " (type: " + targetElement.getElementType() + ") with same uid but different type");
                return mappedId;
            }

            _context.getLogger().logInfo("source " + PPoolUtil.getNodeLogString(sourceElement, true) + " mapped by uid to target " + PPoolUtil.getNodeLogString(targetElement,
                    true) + " based on package setting " + "'overwrite during import'");
            final Long targetId0 = targetElement.getId(); // prepare final assignment in lambda usage
            mappedId = targetId0;
            final Map<Long, Long> subscriptionIdMap = _context.getSubscription().fs_access_103();
            // One target id may belong to only one source id. If the map already holds 10 to 900,
            // source 42 resolving to 900 logs [10] and returns null. containsValue scans the whole
            // map.
            if (subscriptionIdMap.containsValue(targetId0)) {
                final List<Long> keys = subscriptionIdMap.entrySet().stream().filter(entry -> entry.getValue().longValue() == targetId0).map(entry -> entry.getKey()).collect(
                        Collectors.<Long>toList());
                final String message = "target id '" + targetId0 + "' is already mapped for source ids [" + StringUtil.implode(keys, ",") + ']';
                _context.getLogger().logWarning(message + ", forcing creation of a new element");
                return null;
            }

            subscriptionIdMap.put(sourceId, targetId0);
            _context.getZipExportFile().getImportIdMap().addId(sourceId, targetId0);
            // The project id pair is put into the subscription and the import id map here;
            // initProjectId below adds to the import id map only if the source project id is still
            // unmapped.
            if (targetElement instanceof ProjectIdProvider && sourceElement instanceof ProjectIdProvider) {
                final long sourceProjectId = ((ProjectIdProvider) sourceElement).getProjectId();
                final long targetProjectId = ((ProjectIdProvider) targetElement).getProjectId();
                _context.getSubscription().fs_access_104().put(sourceProjectId, targetProjectId);
                _context.getZipExportFile().getImportIdMap().addProjectId(sourceProjectId, targetProjectId);
            }

            initProjectId(sourceElement, targetElement);

            // Re-keys the source's external attributes under the target id so they can be looked
            // up by target id; sources without attributes are skipped.
            final Map<?, ?> sourceExtMap = sourceId2externalAttributeMap.get(sourceId);
            if (sourceExtMap != null) {
                targetId2sourceExtAttributeMap.put(targetId0, sourceExtMap);
            }

            // map page children based on name
            if (targetElement instanceof Page && sourceElement instanceof Page) {
                mapPageChilds(PAGE_CHILD_FILTER, sourceElement, targetElement);
            }
        }
        return mappedId;
    }

    /**
     * Adds the source-to-target project id pair to the import id map only when the source project
     * id is not mapped yet, so an existing mapping is kept. The subscription maps are not touched.
     */
    void initProjectId(final IDProvider sourceElement, final IDProvider targetElement) {
        // set project mapping for target project
        if (targetElement instanceof ProjectIdProvider && sourceElement instanceof ProjectIdProvider) {
            final long projectId = ((ProjectIdProvider) sourceElement).getProjectId();
            if (!_context.getZipExportFile().getImportIdMap().isProjectIdMapped(projectId)) {
                _context.getZipExportFile().getImportIdMap().addProjectId(projectId, ((ProjectIdProvider) targetElement).getProjectId());
            }
        }
    }

    /**
     * True only when the element has a uid, is a PackagePoolItem, and the package's
     * overwriteDuringImport setting is on for its class. The instanceof test runs before the cast.
     */
    boolean shouldMapByUid(final DefaultStoreElement sourceElement) {
        return sourceElement.hasUid() && sourceElement instanceof PackagePoolItem && _context.getPackage().overwriteDuringImport(
                ((PackagePoolItem) sourceElement).getClass());
    }

    /**
     * Pairs only the bodies of the two pages, by name.
     */
    void mapBodies(final DefaultStoreElement sourceElement, final IDProvider targetElement) {
        mapPageChilds(BODY_FILTER, sourceElement, targetElement);
    }

    /**
     * Groups the filtered target children by name in the order getChildren returns them, then
     * gives each source child the first unused target with its name. Example: target bodies [a, a]
     * and source [a, a, a] map the first two sources in order and leave the third unmapped.
     * Unmatched children get no entry.
     */
    private void mapPageChilds(final de.galbevo.common.TypedFilter<IDProvider> pageChildFilter, final DefaultStoreElement sourceElement, final IDProvider targetElement) {
        _context.getLogger().logInfo("mapping existing bodies and sections of target " + PPoolUtil.getNodeLogString(targetElement, true));
        // map by name
        final Map<String, List<IDProvider>> targetPageChildMapping = new HashMap<String, List<IDProvider>>();
        for (final IDProvider targetPageChild : targetElement.getChildren(pageChildFilter, true)) {
            final String name = targetPageChild.getName();
            final List<IDProvider> nodes = targetPageChildMapping.computeIfAbsent(name, k -> new ArrayList<IDProvider>());
            nodes.add(targetPageChild);
        }
        for (final IDProvider sourcePageChild : sourceElement.getChildren(pageChildFilter, true)) {
            // get next target child with fitting name
            final List<IDProvider> existingNodes = targetPageChildMapping.get(sourcePageChild.getName());
            // Removing the match means each target child is paired at most once.
            final IDProvider existingNode = (existingNodes != null && !existingNodes.isEmpty()) ? existingNodes.remove(0) : null;
            // map source child to target child
            if (existingNode != null) {
                _context.getLogger()
                        .logInfo("page child source node " + PPoolUtil.getNodeLogString(sourcePageChild, true) + " mapped by name to target " + PPoolUtil.getNodeLogString(
                                existingNode, true) + " based on package setting " + "'overwrite during import'");
                // Recorded in both the subscription and the import id map; project ids are not
                // changed for page children.
                _context.getSubscription().fs_access_103().put(sourcePageChild.getId(), existingNode.getId());
                _context.getZipExportFile().getImportIdMap().addId(sourcePageChild.getId(), existingNode.getId());
            }
        }
    }

    /**
     * Calls getNewId for the element's id, and for its project id if it has one, without using the
     * results. An IOException is only logged as a warning and is not rethrown.
     */
    void forceCreationOfNewId(final DefaultStoreElement sourceElement) {
        try {
            _context.getZipExportFile().getImportIdMap().getNewId(sourceElement.getId());
            if (sourceElement instanceof ProjectIdProvider) {
                _context.getZipExportFile().getImportIdMap().getNewProjectId(((ProjectIdProvider) sourceElement).getProjectId());
            }
        } catch (final IOException e) {
            _context.getLogger().logWarning("could not force id creation for source element " + PPoolUtil.getNodeLogString(sourceElement, true));
        }
    }

    /**
     * Uses the dependent package's subscription in the current package's publisher project. If it
     * is missing, an error is logged and nothing is mapped, with no exception. It must pass the
     * same up-to-date check. It then joins the two maps on their shared source id: master 5 to 50
     * and local 5 to 70 give 50 to 70, with 50 marked dependent.
     */
    private void addDependantIdsInMultiMasterScenario(final de.galbevo.firstspirit.access.packagepool.Package dependentPck,
                                                      final SubscriptionImpl subscriptionOfDependantPackageInLocalProject) {
        final SubscriptionImpl subscriptionOfDependantPackageInMasterOfCurrentPackage = (SubscriptionImpl) _context.getPackageManager().getSubscription(dependentPck.getId(),
                Objects.requireNonNull(_context.getPackage().getPublisher()).getId());
        if (subscriptionOfDependantPackageInMasterOfCurrentPackage == null) {
            _context.getLogger().logError("could not find subscription of package '" + dependentPck + "' in package master " + "to merge id's");
        } else {
            subscriptionOfDependantPackageInMasterOfCurrentPackage.fs_access_107(_context.getSubscription().getPackageManager());
            if (!subscriptionOfDependantPackageInMasterOfCurrentPackage.isUptoDate()) {
                final String message = "could not import subscription '" + _context.getSubscription() + "' - the subscription '" +
                        subscriptionOfDependantPackageInMasterOfCurrentPackage + "' of the dependent package '" + dependentPck + "' isn't up to date";
                _context.getLogger().logError(message);
                throw new DependentPackageNotUpToDateException(message, dependentPck);
            }
            for (final Map.Entry<Long, Long> entry : subscriptionOfDependantPackageInMasterOfCurrentPackage.fs_access_103().entrySet()) {
                final Long targetIdInPackMaster = entry.getValue();
                final Long sourceIdInDependentPackMaster = entry.getKey();
                final Long targetIdInTargetProject = subscriptionOfDependantPackageInLocalProject.fs_access_103().get(sourceIdInDependentPackMaster);
                // Source ids that are missing from the local subscription produce no mapping.
                if (targetIdInTargetProject != null) {
                    addDependantIdMapping(targetIdInPackMaster, targetIdInTargetProject);
                }
            }
            // Project ids are joined the same way, through the two fs_access_104 maps.
            for (final Map.Entry<Long, Long> entry : subscriptionOfDependantPackageInMasterOfCurrentPackage.fs_access_104().entrySet()) {
                final Long sourceProjectIdInDependentPackMaster = entry.getKey();
                final Long targetProjectIdInPackMaster = entry.getValue();
                final Long targetTemplateIdInTargetProject = subscriptionOfDependantPackageInLocalProject.fs_access_104().get(sourceProjectIdInDependentPackMaster);
                if (targetTemplateIdInTargetProject != null) {
                    addDependantTemplateIdMapping(targetProjectIdInPackMaster, targetTemplateIdInTargetProject);
                }
            }
        }
    }

    /**
     * Marking the source as dependent keeps updateSubscriptionIdMaps from copying it into this
     * subscription.
     */
    private void addDependantTemplateIdMapping(final Long sourceTemplateId, final Long targetTemplateId) {
        // add id mapping for target project
        _context.getZipExportFile().getImportIdMap().addProjectId(sourceTemplateId, targetTemplateId);
        _dependentProjectIdSet.add(sourceTemplateId);
    }

    /**
     * Marking the source as dependent keeps updateSubscriptionIdMaps from copying it into this
     * subscription.
     */
    private void addDependantIdMapping(final Long sourceId, final Long targetId) {
        // add id mapping for target project
        _context.getZipExportFile().getImportIdMap().addId(sourceId, targetId);
        _dependentIdSet.add(sourceId);
    }
}
