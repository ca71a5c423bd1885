package de.galbevo.firstspirit.service.ppool;

import de.galbevo.common.TypedFilter;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.packagepool.DependentPackageNotUpToDateException;
import de.galbevo.firstspirit.access.packagepool.Package;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.ProjectIdProvider;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.TsFeatures;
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

/**
 * class that contains the methods to map source ids to target ids
 */
class ImportIdMapping {

	/**
	 * Accepts only bodies and sections; any other page child is logged as a warning and skipped.
	 */
	private static final TypedFilter<IDProvider> PAGE_CHILD_FILTER = new TypedFilter<IDProvider>(IDProvider.class) {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean accept(final IDProvider element) {
			if (!(element instanceof Body) && !(element instanceof Section)) {
				Logging.logWarning("unsupported page child type " + element.getClass()
						+ " - node:" + AccessImplUtil.getElementLogString(element), LOGGER);
				return false;
			}

			return true;
		}
	};

	private static final TypedFilter<IDProvider> BODY_FILTER = new TypedFilter<IDProvider>(IDProvider.class) {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean accept(final IDProvider element) {
			if (element instanceof Body) {
				return true;
			}

			return false;
		}
	};

	private static final Class<?> LOGGER = ImportIdMapping.class;

	private final PPoolImportContext _context;
	/**
	 * Source ids that came from dependent package subscriptions; they are left out when the import
	 * map is copied into this subscription's id map.
	 */
	private final Set<Long> _dependentIdSet;
	/**
	 * The same for project (template) ids.
	 */
	private final Set<Long> _dependentProjectIdSet;

	ImportIdMapping(final PPoolImportContext context) {
		_context = context;
		_dependentIdSet = new HashSet<Long>();
		_dependentProjectIdSet = new HashSet<Long>();
	}

	/**
	 * Convert the stored ids map of source import ids to target ids to an id map based on the id map that is filled during the import
	 */
	void updateSubscriptionIdMaps() throws IOException
	{
		// Copies every id mapped during the import into the subscription, except ids owned by
		// dependent packages, which stay in their own subscriptions.
		for (Long key : _context.getZipExportFile().getImportIdMap().getMappedIds()) {
			if (!_dependentIdSet.contains(key)) {
				_context.getSubscription().getIdMap().put(key, _context.getZipExportFile().getImportIdMap().getNewId(key));
			}
		}
		// Template ids are copied only for packages whose type is not 1; ContentPackageImpl
		// reports type 1, so content packages keep no template id map.
		if (_context.getPackage().getType() != Package.CONTENT_PACKAGE)
		{
			for (Long key : _context.getZipExportFile().getImportIdMap().getMappedProjectIds()) {
				if (!_dependentProjectIdSet.contains(key)) {
					_context.getSubscription().getTemplateIdMap().put(key, _context.getZipExportFile().getImportIdMap().getNewProjectId(key));
				}
			}
		}
	}

	/**
	 * Must run before the import's own mappings are copied, so that the dependent ids are in the
	 * sets and are skipped there.
	 */
	void addDependentIdMap(final Package dependentPck) {
		final SubscriptionImpl subscriptionOfDependantPackageInLocalProject = (SubscriptionImpl) _context.getPackageManager().getSubscription(dependentPck.getId(), _context.getTargetProject().getId());

		if (subscriptionOfDependantPackageInLocalProject == null) {
			_context.getLogger().logWarning("could not find subscription of dependent package '" + dependentPck.getName() + '\'');
		} else {
			subscriptionOfDependantPackageInLocalProject.init(_context.getSubscription().getPackageManager());
			// A dependent subscription that is out of date would give stale target ids, so the
			// whole import is stopped with an exception.
			if (!subscriptionOfDependantPackageInLocalProject.isUptoDate()) {
				final String message = "could not import subscription '" + _context.getSubscription() + "' - the subscription '" +
						subscriptionOfDependantPackageInLocalProject + "' of the dependent package '" + dependentPck + "' isn't up to date";
				_context.getLogger().logError(message);
				throw new DependentPackageNotUpToDateException(message, dependentPck);
			}

			final Project masterOfDependantPck = Objects.requireNonNull(dependentPck.getPublisher());
			// With different publishers the source ids in the dependent subscription come from
			// another master and must be translated before use.
			if (Objects.requireNonNull(_context.getPackage().getPublisher()).getId() != masterOfDependantPck.getId()) {
				_context.getLogger().logInfo("dependent package '" + dependentPck + "' has different master -> merge id mapping based on subscription in master project of package '" + _context.getPackage() + '\'');
				addDependantIdsInMultiMasterScenario(dependentPck, subscriptionOfDependantPackageInLocalProject);
			} else {
				for (Map.Entry<Long, Long> idEntry : subscriptionOfDependantPackageInLocalProject.getIdMap().entrySet()) {
					addDependantIdMapping(idEntry.getKey(), idEntry.getValue());
				}

				for (Map.Entry<Long, Long> templateIdEntry : subscriptionOfDependantPackageInLocalProject.getTemplateIdMap().entrySet()) {
					addDependantTemplateIdMapping(templateIdEntry.getKey(), templateIdEntry.getValue());
				}
			}
		}
	}

	/**
	 * Map the source element by uid to the target element
	 *
	 * @param sourceElement            source element
	 * @param targetStore              target store
	 * @param sourceId2externalAttributeMap map of source id to external attribute
	 * @param targetId2sourceExtAttributeMap map of target id to external attribute
	 * @param sourceId                 source id
	 * @param targetId                 target id previously looked up by source id
	 * @return given or looked up by source uid target id
	 */
	Long mapByUid(final DefaultStoreElement sourceElement, final Store targetStore, final Map<Long, Map<?, ?>> sourceId2externalAttributeMap,
				  final Map<Long, Map<?, ?>> targetId2sourceExtAttributeMap, final Long sourceId, Long targetId) {
		// Returns the given targetId unchanged when no element with the same uid exists or when
		// its class differs from the source.
		IDProvider targetElement = targetStore.getStoreElement(sourceElement.getUid(), sourceElement.getUidType());
		if (targetElement != null) {
			if (de.galbevo.common.util.Objects.equal(targetElement.getClass(), sourceElement.getClass())) {
				this._context.getLogger().logInfo("source " + PPoolUtil.getNodeLogString(sourceElement, true) + " mapped by uid to target " + PPoolUtil.getNodeLogString(targetElement, true) + " based on package setting 'overwrite during import'");
				targetId = targetElement.getId();
				final Map<Long, Long> subscriptionIdMap = this._context.getSubscription().getIdMap();
				// Another source id already points at this target; containsValue scans the whole
				// map, and the stream collects those source ids for the message.
				if (subscriptionIdMap.containsValue(targetId)) {
					final long finalTargetId = targetId;
					final List<Long> keys = subscriptionIdMap.entrySet().stream()
							.filter(entry -> entry.getValue() == finalTargetId)
							.map(Map.Entry::getKey)
							.collect(Collectors.toList());
					final String message = "target id '" + targetId + "' is already mapped for source ids [" + StringUtil.implode(keys, ",") + ']';
					// When the feature is enabled null is returned so the caller creates a new
					// element; otherwise the target is shared and only a warning is logged.
					if (TsFeatures.TS_202075.isEnabled()) {
						this._context.getLogger().logWarning(message + ", forcing creation of a new element");
						return null;
					} else {
						this._context.getLogger().logWarning(message);
					}
				}
				// Recorded both in the subscription and in the import map so later references to
				// the source id resolve to the existing element.
				subscriptionIdMap.put(sourceId, targetId);
				this._context.getZipExportFile().getImportIdMap().addId(sourceId, targetId);

				if (targetElement instanceof ProjectIdProvider && sourceElement instanceof ProjectIdProvider) {
					final long sourceProjectId = ((ProjectIdProvider) sourceElement).getProjectId();
					final long targetProjectId = ((ProjectIdProvider) targetElement).getProjectId();

					// Unlike initProjectId, this overwrites an existing project id mapping.
					this._context.getSubscription().getTemplateIdMap().put(sourceProjectId, targetProjectId);

					this._context.getZipExportFile().getImportIdMap().addProjectId(sourceProjectId, targetProjectId);
				}

				initProjectId(sourceElement, targetElement);

				final Map<?, ?> sourceExtMap = sourceId2externalAttributeMap.get(sourceId);
				if (sourceExtMap != null) {
					targetId2sourceExtAttributeMap.put(targetId, sourceExtMap);
				}

				if (targetElement instanceof Page && sourceElement instanceof Page) {
					// A page mapped by uid also has its bodies and sections mapped by name, so
					// they are reused and not duplicated.
					mapPageChilds(PAGE_CHILD_FILTER, sourceElement, targetElement);
				}
			} else {
				this._context.getLogger().logWarning("could not map source " + PPoolUtil.getNodeLogString(sourceElement, true) + '(' + "type=" + sourceElement.getElementType() + ") by uid - found existing node " + PPoolUtil.getNodeLogString(targetElement, true) + " (type: " + targetElement.getElementType() + ") with same uid but different type");
			}
		}

		return targetId;
	}

	/**
	 * Init the source project id map with the source id and the given target project id
	 *
	 * @param sourceElement source element for which to init the map
	 * @param targetElement target element for which to init the map
	 */
	void initProjectId(final IDProvider sourceElement, final IDProvider targetElement) {
		if (targetElement instanceof ProjectIdProvider && sourceElement instanceof ProjectIdProvider)
		{
			final long projectId = ((ProjectIdProvider)sourceElement).getProjectId();

			// An existing project id mapping is kept; only the first mapping for a source project
			// id counts.
			if (!_context.getZipExportFile().getImportIdMap().isProjectIdMapped(projectId))
				_context.getZipExportFile().getImportIdMap().addProjectId(projectId,((ProjectIdProvider)targetElement).getProjectId());
		}
	}

	/**
	 * Check if an source element should be mapped by uid
	 *
	 * @param sourceElement the source element
	 * @return if the element should be mapped by uid
	 */
	boolean shouldMapByUid(final DefaultStoreElement sourceElement) {
		// Mapping by uid needs a uid, a package pool item, and the package's 'overwrite during
		// import' setting for that class.
		return sourceElement.hasUid() && sourceElement instanceof PackagePoolItem && _context.getPackage().overwriteDuringImport(((PackagePoolItem) sourceElement).getClass());
	}

	/**
	 * Map existing bodies in the page to the source bodies
	 *
	 * @param sourceElement source element
	 * @param targetElement target element
	 */
	void mapBodies(final DefaultStoreElement sourceElement, final IDProvider targetElement)
	{
		mapPageChilds(BODY_FILTER, sourceElement, targetElement);
	}

	/**
	 * Map the page children based with the elements that accepts in the filter to the existing elements in the store
	 * @param filter filter for choose child elements that should be mapped
	 * @param sourceElement source element
	 * @param targetElement target element
	 */
	private void mapPageChilds(final TypedFilter<IDProvider> filter, final DefaultStoreElement sourceElement,
							   final IDProvider targetElement) {
		_context.getLogger().logInfo("mapping existing bodies and sections of target " + PPoolUtil.getNodeLogString(targetElement, true));

		// Target children are grouped by name in list order; each is taken once, so with two
		// bodies of the same name the first source child gets the first target, the second the
		// second.
		final Map<String, List<IDProvider>> targetPageChildMapping = new HashMap<String, List<IDProvider>>();
		for (IDProvider targetPageChild : targetElement.getChildren(filter, true)) {
			final String name = targetPageChild.getName();
			final List<IDProvider> nodes = targetPageChildMapping.computeIfAbsent(name, k -> new ArrayList<IDProvider>());
			nodes.add(targetPageChild);
		}

		for (IDProvider sourcePageChild : sourceElement.getChildren(filter, true)) {
			final List<IDProvider> existingNodes = targetPageChildMapping.get(sourcePageChild.getName());
			// Removing the match means a target child is never mapped to two source children;
			// source children left without a match get no mapping.
			final IDProvider existingNode = existingNodes == null || existingNodes.isEmpty() ? null : existingNodes.remove(0);
			if (existingNode != null) {
				_context.getLogger().logInfo("page child source node " + PPoolUtil.getNodeLogString(sourcePageChild, true) + " mapped by name to target " + PPoolUtil.getNodeLogString(existingNode, true) + " based on package setting 'overwrite during import'");
				_context.getSubscription().getIdMap().put(sourcePageChild.getId(), existingNode.getId());
				_context.getZipExportFile().getImportIdMap().addId(sourcePageChild.getId(), existingNode.getId());
			}
		}
	}

	void forceCreationOfNewId(final DefaultStoreElement sourceElement) {
		try {
			// Called only for getNewId's side effect of reserving an id; the return value is
			// ignored.
			_context.getZipExportFile().getImportIdMap().getNewId(sourceElement.getId());
			if(sourceElement instanceof ProjectIdProvider)
				_context.getZipExportFile().getImportIdMap().getNewProjectId(((ProjectIdProvider)sourceElement).getProjectId());
		} catch (IOException e) {
			this._context.getLogger().logWarning("could not force id creation for source element " + PPoolUtil.getNodeLogString(sourceElement, true));
		}
	}

	/**
	 * Merges the id mappings of a dependent package whose master differs from the master of the current package.
	 * The mappings are translated via the subscription of the dependent package in the master project of the current package.
	 *
	 * @param dependentPck the dependent package
	 * @param subscriptionOfDependantPackageInLocalProject subscription of the dependent package in the target project
	 */
	private void addDependantIdsInMultiMasterScenario(final Package dependentPck, final SubscriptionImpl subscriptionOfDependantPackageInLocalProject) {
		final SubscriptionImpl subscriptionOfDependantPackageInMasterOfCurrentPackage = (SubscriptionImpl) _context.getPackageManager().getSubscription(dependentPck.getId(), Objects.requireNonNull(_context.getPackage().getPublisher()).getId());

		// Missing subscription in the master is logged as an error but the import goes on without
		// these dependent mappings.
		if (subscriptionOfDependantPackageInMasterOfCurrentPackage == null) {
			_context.getLogger().logError("could not find subscription of package '" + dependentPck + "' in package master to merge id's");
		} else {
			subscriptionOfDependantPackageInMasterOfCurrentPackage.init(_context.getSubscription().getPackageManager());
			if (!subscriptionOfDependantPackageInMasterOfCurrentPackage.isUptoDate())
			{
				final String message = "could not import subscription '" + _context.getSubscription() + "' - the subscription '" +
						subscriptionOfDependantPackageInMasterOfCurrentPackage + "' of the dependent package '" + dependentPck + "' isn't up to date";
				_context.getLogger().logError(message);
				throw new DependentPackageNotUpToDateException(message, dependentPck);
			}

			//iterate over the id map of the subscription that was found in the master
			for (Map.Entry<Long, Long> entry : subscriptionOfDependantPackageInMasterOfCurrentPackage.getIdMap().entrySet()) {
				final Long targetIdInPackMaster = entry.getValue();
				final Long sourceIdInDependentPackMaster = entry.getKey();

				//we have a source id from the given package and a target id from the master package -> we need the target id in the local project
				final Long targetIdInTargetProject = subscriptionOfDependantPackageInLocalProject.getIdMap().get(sourceIdInDependentPackMaster);
				if (targetIdInTargetProject != null) {
					addDependantIdMapping(targetIdInPackMaster, targetIdInTargetProject);
				}
			}

			for (Map.Entry<Long, Long> entry : subscriptionOfDependantPackageInMasterOfCurrentPackage.getTemplateIdMap().entrySet()) {
				final Long sourceProjectIdInDependentPackMaster = entry.getKey();
				final Long targetProjectIdInPackMaster = entry.getValue();

				final Long targetTemplateIdInTargetProject = subscriptionOfDependantPackageInLocalProject.getTemplateIdMap().get(sourceProjectIdInDependentPackMaster);
				if (targetTemplateIdInTargetProject != null) {
					addDependantTemplateIdMapping(targetProjectIdInPackMaster, targetTemplateIdInTargetProject);
				}
			}
		}
	}

	/**
	 * Add new dependant project id mapping to the import zip export file
	 * @param sourceTemplateId dependant(!) template id in the source project
	 * @param targetTemplateId target template id of the dependant package
	 */
	private void addDependantTemplateIdMapping(final Long sourceTemplateId, final Long targetTemplateId) {
		// The source id is also remembered so updateSubscriptionIdMaps does not copy it into this
		// package's subscription.
		_context.getZipExportFile().getImportIdMap().addProjectId(sourceTemplateId, targetTemplateId);
		_dependentProjectIdSet.add(sourceTemplateId);
	}

	/**
	 * Add new dependant id mapping to the import zip export file
	 * @param sourceId dependant(!) id in the source project
	 * @param targetId target id in the dependant package
	 */
	private void addDependantIdMapping(final Long sourceId, final Long targetId) {
		_context.getZipExportFile().getImportIdMap().addId(sourceId, targetId);
		_dependentIdSet.add(sourceId);
	}


}
