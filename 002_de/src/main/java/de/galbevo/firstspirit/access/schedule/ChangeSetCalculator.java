/*
 * Turns a range of repository revisions into what a later generate task must regenerate, or into a
 * decision to generate everything. calculateChangeSet first runs scanRevisions, which collects
 * released and modified store elements, released and deleted database entities, and, with level
 * rules, the roots of changed site store subtrees. Then the applyDependencyRules overloads follow
 * incoming references from each collected element and fill shared sets of site store, media and
 * entity start nodes; mustScanSitestoreNode keeps out nodes that are already scheduled or covered
 * by a whole subtree. Either phase can set _forceFullGenerate, which stops the work and yields a
 * FullGenerateChangeSet. Otherwise ChangeSetImpl takes over the calculator's sets by reference,
 * hands them to the generate task as start nodes, and lazily maps deleted nodes and entities to
 * deletion infos through the URL registry.
 */
package de.galbevo.firstspirit.access.schedule;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.io.IoError;
import de.galbevo.common.util.CollectionUtil;
import de.galbevo.common.util.CompositeIterator;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.MultiPageParams;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.globalstore.GCAPage;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.Content2Params;
import de.galbevo.firstspirit.access.store.sitestore.ContentMultiPageParams;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateContentProvider;
import de.galbevo.firstspirit.admin.EntityEntryImpl;
import de.galbevo.firstspirit.generate.path.SSNodeKey;
import de.galbevo.firstspirit.generate.path.UrlRegistry;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ReferenceManager;
import de.galbevo.firstspirit.manager.RegistryManager;
import de.galbevo.firstspirit.scheduling.ScheduleTaskControl;
import de.galbevo.firstspirit.scheduling.aspects.WhiteBoxing;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.reference.ContentRefDTO;
import de.galbevo.firstspirit.server.reference.RefDTO;
import de.galbevo.firstspirit.server.reference.ReferenceUtil;
import de.galbevo.firstspirit.storage.ContentOperation;
import de.galbevo.firstspirit.storage.ModifyOperation;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.RevisionMetaData;
import de.galbevo.firstspirit.storage.RevisionOperation;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.or.EntityInfo;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Calculates the list of nodes to regenerate.
 */
final class ChangeSetCalculator {
	/**
	 * Source of the revision range, the user service, the dependency rules and the level rules
	 * used by every phase.
	 */
	private final DeltaGenerationImpl _settings;
	private final UserService _userService;
	/**
	 * Enabled dependency rules; each propagation step checks membership here before it follows a
	 * kind of reference.
	 */
	private final Set<DependencyRule> _dependencyRules;

	// Collections on the delta machinery
	private final Set<ElementPointer> _elementPointers;
	/**
	 * Entities released by content commits; EntityPointer equality uses entity id and schema id,
	 * so an entity released in several revisions is kept once.
	 */
	private final Set<EntityPointer> _entityPointers;
	/**
	 * Entities deleted in the scanned revisions, minus those isDeleteFromCurrentSession rejects;
	 * ChangeSetImpl reports them and their pages as deleted.
	 */
	private final Set<EntityPointer> _deletedEntities;
	/**
	 * Node ids already handled by applyDependencyRules; the first pointer with a given id is
	 * evaluated and later pointers with the same id are skipped.
	 */
	private final Set<Long> _nodeIds;
	/**
	 * Ids of site store folders generated as a whole; mustScanSitestoreNode and
	 * ChangeSetImpl.shouldAdd drop any node at or below one of them.
	 */
	private final Set<Long> _subtreesToGenerate;
	/**
	 * Ids of individual site store nodes to generate, such as page references reached through
	 * page, media or template references.
	 */
	private final Set<Long> _ssNodesToGenerate;
	/**
	 * Ids of media to generate; filled only when the CHANGED_MEDIA rule is enabled.
	 */
	private final Set<Long> _msNodesToGenerate;
	/**
	 * Entity and page reference pairs for detail pages, where only the single entity's output is
	 * generated instead of the whole page reference.
	 */
	private final Set<EntityEntryImpl> _csNodesToGenerate;
	/**
	 * Maps node id to uid for site store pointers whose element can no longer be loaded from the
	 * release store; read directly by ChangeSetImpl.
	 */
	final Map<Long, String> _deletedSitestoreNodes; // <id, uid>
	/**
	 * Maps node id to uid for media pointers whose element can no longer be loaded from the
	 * release store.
	 */
	private final Map<Long, String> _deletedMediaNodes; // <id, uid>

	/**
	 * Set when a level rule resolves to level 0; both phases return as soon as it is true, and
	 * calculateChangeSet then builds a FullGenerateChangeSet.
	 */
	private boolean _forceFullGenerate;

	// Managers (cache)
	private ReferenceManager _referenceManager;
	/**
	 * Created on first use by getUrlRegistry and reused for all entity lookups.
	 */
	private UrlRegistry _urlRegistry;

	/**
	 * Only captures settings and empty collections; nothing is read from the repository until
	 * calculateChangeSet runs.
	 */
	ChangeSetCalculator(final DeltaGenerationImpl settings) {
		_settings = settings;
		_userService = settings.getUserService();
		_dependencyRules = settings.getDependencyRules();
		_elementPointers = new HashSet<>();
		_entityPointers = new HashSet<>();
		_deletedEntities = new HashSet<>();
		_nodeIds = new HashSet<>();
		_subtreesToGenerate = new HashSet<>();
		_ssNodesToGenerate = new HashSet<>();
		_csNodesToGenerate = new HashSet<>();
		_msNodesToGenerate = new HashSet<>();
		_deletedSitestoreNodes = new HashMap<>();
		_deletedMediaNodes = new HashMap<>();
		_forceFullGenerate = false;
	}

	/**
	 * Scanning must complete before dependency rules run, because the rules read the pointer sets
	 * and the subtree ids the scan fills; the returned ChangeSetImpl shares these sets instead of
	 * copying them.
	 */
	DeltaGeneration.ChangeSet calculateChangeSet(final ScheduleContext context) {
		scanRevisions();
		// The rules phase can also set the full-generate flag through a level rule on a folder.
		applyDependencyRules();
		if (_forceFullGenerate) {
			return new FullGenerateChangeSet(context);
		}
		return new ChangeSetImpl(context, this);
	}

	/**
	 * Reads every revision between the configured low and high revision and sorts the changes into
	 * the pointer sets by operation type; release, server release, content commit and modify
	 * operations are used and all others ignored.
	 */
	private void scanRevisions() {
		final Project project = _userService.getProject();
		final Revision from = _settings.getRevisionLow();
		final Revision to = _settings.getRevisionHigh();
		try {
			final List<Revision> revisions = project.getRevisions(from, to, Integer.MAX_VALUE, null);
			for (final Revision revision: revisions) {
				final RevisionMetaData metaData = revision.getMetaData();
				final RevisionOperation<?> operation = metaData.getOperation();
				// A revision without an operation has nothing to contribute.
				if (operation == null) {
					continue;
				}
				switch (operation.getType()) {
					case RELEASE: // fall through
					case SERVER_RELEASE:
						// Release operations carry BasicElementInfo elements, which makes this
						// unchecked cast hold.
						@SuppressWarnings("unchecked") RevisionOperation<BasicElementInfo> releaseOperation = (RevisionOperation<BasicElementInfo>) operation;
						Collection<BasicElementInfo> elements = releaseOperation.getElements();
						for (BasicElementInfo elementInfo: elements) {
							// Page store sections and bodies are not collected as pointers of
							// their own.
							if (!shouldScan(elementInfo)) {
								continue;
							}
							String uid = elementInfo.getUid();
							// The uid is kept in the pointer so that an element missing from the
							// release store later can still be reported by uid as deleted.
							ElementPointer elementPointer = new ElementPointer(elementInfo.getNodeId(), elementInfo.getStoreType(), uid);
							_elementPointers.add(elementPointer);
							// With level rules, released folders are evaluated during the scan so
							// that a level-0 rule ends the whole calculation before any references
							// are walked.
							if (_settings.hasLevelRules() && isSiteStoreFolder(elementInfo)) {
								// With level rules in effect, the folder node is analyzed right here.
								SiteStoreFolder folder = (SiteStoreFolder) elementPointer.toStoreElement(_userService);
								if (folder == null) { // folder no longer available, skip it
									continue;
								}
								final LevelRuleEvaluator levelRuleEvaluator = new LevelRuleEvaluator(_settings, folder);
								// The return leaves the remaining revisions unread; the result
								// becomes a full generate.
								if (levelRuleEvaluator.forceFullGenerate()) {
									_forceFullGenerate = true;
									return;
								}
								// Null when the level rule is negative or names a level deeper
								// than this folder, in which case no subtree is recorded.
								final SiteStoreFolder subTreeRoot = levelRuleEvaluator.getSubTreeToGenerate();
								if (subTreeRoot != null) {
									_subtreesToGenerate.add(subTreeRoot.getId());
								}
							}
						}
						break;
					case CONTENT_COMMIT:
						// Released entities go to the regeneration side, deleted entities to the
						// deletion side.
						ContentOperation contentOperation = (ContentOperation) operation;
						for (EntityInfo entityInfo: contentOperation.getReleasedEntities()) {
							final String schemaUid = entityInfo.getSchemaUid();
							// Entity type name and schema uid are stored with the ids so the
							// pointer can find the entity later and report it after deletion.
							_entityPointers.add(new EntityPointer(entityInfo.getEntityId(), entityInfo.getEntityTypeName().intern(), entityInfo.getSchemaId(), schemaUid));
						}
						for (EntityInfo entityInfo: contentOperation.getDeletedEntities()) {
							// Deletes made in the current session are ignored.
							if (!isDeleteFromCurrentSession(entityInfo)) {
								final String schemaUid = entityInfo.getSchemaUid();
								// The schema uid is kept because a deleted entity is later
								// reported by schema uid, entity type and id.
								_deletedEntities.add(new EntityPointer(entityInfo.getEntityId(), entityInfo.getEntityTypeName(), entityInfo.getSchemaId(), schemaUid));
							}
						}
						break;
					case MODIFY:
						if (_dependencyRules.contains(DependencyRule.PROPAGATE_TEMPLATE_CHANGES)) {
							// Add all modifications of template store elements (except folders) to the
							// elementPointers set, so deletions are scanned as well.
							ModifyOperation modification = (ModifyOperation) operation;
							Collection<BasicElementInfo> modifiedElements = modification.getElements();
							for (BasicElementInfo elementInfo: modifiedElements) {
								// Only template store modifications are collected; modifications
								// in other stores are picked up only through release operations.
								if (elementInfo.getStoreType() != Store.Type.TEMPLATESTORE) {
									continue;
								}
								// Tags ending in FOLDER are template store folders, which have no
								// template content to propagate.
								if (elementInfo.getNodeTag().endsWith("FOLDER")) {
									continue; // don't scan for modifications of folder nodes
								}
								String uid = elementInfo.getUid();
								ElementPointer elementPointer = new ElementPointer(elementInfo.getNodeId(), elementInfo.getStoreType(), uid);
								_elementPointers.add(elementPointer);
							}
						}
						break;
					default:
						// other operation types are ignored
						break;
				}

				// Stops reading further revisions once a full generate has been decided.
				if (_forceFullGenerate) {
					return;
				}
			}
		} catch (IOException e) {
			// Wraps the checked IOException from the revision query into the unchecked IoError, so
			// calculateChangeSet declares no exceptions.
			throw new IoError(e);
		}
	}

	/**
	 * A deleted entity whose validity end is still Long.MAX_VALUE is treated as deleted within the
	 * current session and is not recorded as deleted.
	 */
	private boolean isDeleteFromCurrentSession(EntityInfo entityInfo) {
		//noinspection deprecation
		return entityInfo.getValidTo() == Long.MAX_VALUE;
	}

	/**
	 * True for site store folders (SITENODE) and for the site store root (SITESTORE); page
	 * references and other site store tags give false.
	 */
	private boolean isSiteStoreFolder(BasicElementInfo elementInfo) {
		return elementInfo.getStoreType() == Store.Type.SITESTORE
				&& ("SITENODE".equals(elementInfo.getNodeTag()) || "SITESTORE".equals(elementInfo.getNodeTag()));
	}

	/**
	 * Drops page store SECTION and BODY elements; every element of any other store, and any other
	 * page store tag, is scanned.
	 */
	private boolean shouldScan(BasicElementInfo elementInfo) {
		Store.Type storeType = elementInfo.getStoreType();
		if (storeType == Store.Type.PAGESTORE) {
			String tag = elementInfo.getNodeTag();
			return !"SECTION".equals(tag) && !"BODY".equals(tag);
		}
		return true;
	}

	/**
	 * Loads each collected element once per node id and dispatches on its store type; elements
	 * missing from the release store become deletions for the site and media stores and are
	 * dropped otherwise. Entities are handled after all elements, so mustScanSitestoreNode already
	 * knows every subtree and node scheduled from element changes when entity page references are
	 * checked.
	 */
	private void applyDependencyRules() {
		for (ElementPointer elementPointer: _elementPointers) {
			if (_nodeIds.add(elementPointer._nodeId)) {
				// Looked up in the release store; null means the release no longer contains the
				// node.
				IDProvider node = elementPointer.toStoreElement(_userService);
				if (node == null) { // might be also a normal section or text element...
					if (elementPointer._storeType == Store.Type.SITESTORE) {
						_deletedSitestoreNodes.put(elementPointer._nodeId, elementPointer._uid);
					}
					if (elementPointer._storeType == Store.Type.MEDIASTORE) {
						_deletedMediaNodes.put(elementPointer._nodeId, elementPointer._uid);
					}
					continue;
				}
				switch (node.getStore().getType()) {
					case SITESTORE:
						// Skips nodes that are already scheduled or that lie under a folder
						// generated as a whole.
						if (mustScanSitestoreNode(node)) {
							if (node instanceof SiteStoreFolder) {
								// Level rules are evaluated here as well; when scanRevisions
								// already recorded the same subtree, adding its id again has no
								// effect.
								final LevelRuleEvaluator levelRuleEvaluator = new LevelRuleEvaluator(_settings, (SiteStoreFolder) node);
								final SiteStoreFolder subTreeToGenerate = levelRuleEvaluator.getSubTreeToGenerate();
								if (subTreeToGenerate != null) {
									// Checked only when a subtree was found; level 0 always sets
									// the root as subtree, so a level-0 rule is never missed here.
									if (levelRuleEvaluator.forceFullGenerate()) {
										_forceFullGenerate = true;
										return;
									}
									_subtreesToGenerate.add(subTreeToGenerate.getId());
								}
							} else if (node instanceof ContentProducer) {
								applyDependencyRules((ContentProducer) node);
							}
						}
						break;
					case PAGESTORE:
						if (node instanceof Page) {
							// A direct page change counts as a content change, so section
							// propagation may follow.
							applyDependencyRules((Page) node, true);
						}
						break;
					case MEDIASTORE:
						if (node instanceof Media) {
							applyDependencyRules((Media) node);
						}
						break;
					case TEMPLATESTORE:
						if (node instanceof TemplateContentProvider) {
							applyDependencyRules((TemplateContentProvider) node);
						}
						break;
					case GLOBALSTORE:
						if (node instanceof GCAPage) {
							applyDependencyRules((GCAPage) node);
						}
						break;
					default:
						break;
				}
			}

			// Stops at the first full-generate decision, leaving remaining pointers and all
			// entities unprocessed.
			if (_forceFullGenerate) {
				return;
			}
		}

		applyDependencyRulsForEntities();
		applyDependencyRulsForDeletedEntities();
	}

	/**
	 * Finds the pages that render each released entity, in three ways: registered URLs, incoming
	 * references of the entity, and page references whose content list renders it. Pointers are
	 * sorted by schema id first, so the schema node is loaded once per run of equal schema ids;
	 * schemaId starts at -1 so the first pointer triggers a lookup.
	 */
	private void applyDependencyRulsForEntities() {
		Schema schemaNode = null;
		long schemaId = -1;
		for (EntityPointer entityPointer: sort(_entityPointers)) {
			if (schemaId != entityPointer._schemaId) {
				schemaId = entityPointer._schemaId;
				// Loaded from the current (not release) template store; a missing schema is logged
				// once per run of pointers and all its entities are skipped.
				schemaNode = (Schema) _userService.getStore(Store.Type.TEMPLATESTORE, false).getStoreElement(schemaId);
				if (schemaNode == null) {
					Logging.logInfo("schema not found, id=" + schemaId, ChangeSetCalculator.class);
				}
			}
			if (schemaNode == null) {
				continue;
			}

			// 1.) Check entity references registered in the URL registry:
			Iterator<UrlRegistry.EntityReference> it = getUrlRegistry().getEntityReferences(entityPointer._schemaId, entityPointer._entityId);
			while (it.hasNext()) {
				UrlRegistry.EntityReference entityReference = it.next();
				// getPageRef may return null, which addEntityToRenderList ignores.
				PageRef pageRef = getPageRef(entityReference.pageRefId);
				addEntityToRenderList(entityPointer, pageRef);
			}

			// 2.) Check incoming references of the entity:
			Set<RefDTO> incomingReferences = getIncomingReferences(schemaNode, entityPointer);
			for (RefDTO incomingReference : incomingReferences) {
				IDProvider node = toStoreElement(incomingReference);
				if (node instanceof Page) {
					applyDependencyRules((Page) node, true);
				} else if (node instanceof Section) {
					applyDependencyRulesForPage((Section<?>) node, true);
				}
			}

			// 3.) Check page references of pages using the table templates:
			for (TableTemplate tableTemplate: schemaNode.getChildren(TableTemplate.class)) {
				for (ReferenceEntry referenceEntry: tableTemplate.getIncomingReferences()) {
					if (referenceEntry.getStoreType() == Store.Type.PAGESTORE) {
						Page page = getPage(referenceEntry.getReferencedElement());
						if (page != null) {
							for (ReferenceEntry referenceEntry2: page.getIncomingReferences()) {
								if (referenceEntry2.getStoreType() == Store.Type.SITESTORE && referenceEntry2.getReferencedElement() instanceof PageRef) {
									PageRef pageRef = (PageRef) referenceEntry2.getReferencedElement();
									if (pageRef != null && mustScanSitestoreNode(pageRef)) {
										Project project = _userService.getProject();
										// Multi page parameters are read for the master language
										// and the first template set only.
										MultiPageParams multiPageParams = pageRef.getMultiPageParams(project.getMasterLanguage(), project.getTemplateSets().get(0));
										if (multiPageParams instanceof ContentMultiPageParams) {
											ContentMultiPageParams contentMultiPageParams = (ContentMultiPageParams) multiPageParams;
											if (contentMultiPageParams.rendersEntityId(entityPointer._entityId)) {
												addEntityToRenderList(entityPointer, pageRef);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Schedules either the single entity on a detail page or the whole page reference. Example:
	 * with 1 record per page and UPDATE_PAGEREF_WHEN_ENTITY_HAS_CHANGED off, entity 42 on page
	 * reference 7 becomes the pair (42, 7); with 10 records per page, or with that rule on, page
	 * reference 7 is added to _ssNodesToGenerate. Page references without content parameters, and
	 * null page references, add nothing. This path does not call mustScanSitestoreNode, so
	 * ChangeSetImpl.shouldAdd later removes nodes under whole subtrees.
	 */
	private void addEntityToRenderList(final EntityPointer entityPointer, final PageRef pageRef) {
		final Content2Params content2Params = pageRef != null ? pageRef.getContent2Params() : null;
		if (content2Params != null) {
			final int recordCountPerPage = content2Params.getRecordCountPerPage();
			final boolean isDetailPage = recordCountPerPage == 1;
			if (!_dependencyRules.contains(DependencyRule.UPDATE_PAGEREF_WHEN_ENTITY_HAS_CHANGED) && isDetailPage) {
				// Detail page: generate only this single entity
				_csNodesToGenerate.add(new EntityEntryImpl(entityPointer._entityId, pageRef.getId()));
			} else {
				_ssNodesToGenerate.add(pageRef.getId());
			}
		}
	}


	/**
	 * Regenerates list pages that showed a deleted entity, found through table templates of the
	 * entity's type. Unlike released entities, a missing schema ends the calculation with
	 * NullPointerException. Only page references with more than one entity per page are scheduled
	 * here; single-entity pages are reported as deleted pages by
	 * ChangeSetImpl.getIteratorFor(EntityPointer).
	 */
	private void applyDependencyRulsForDeletedEntities() {
		Schema schemaNode = null;
		for (EntityPointer entityPointer: sort(_deletedEntities)) {
			// The schema node is reused while consecutive pointers share a schema id; sorting by
			// schema id makes these runs as long as possible.
			if (schemaNode == null || schemaNode.getId() != entityPointer._schemaId) {
				// TODO: Consider caching of schema nodes via cache...
				schemaNode = Objects.requireNonNull((Schema) _userService.getStore(Store.Type.TEMPLATESTORE, false).getStoreElement(entityPointer._schemaId));
			}
			for (TableTemplate tableTemplate: schemaNode.getChildren(TableTemplate.class)) {
				// Only table templates for the deleted entity's type are followed.
				if (!tableTemplate.getEntityType().getName().equals(entityPointer._entityType)) {
					continue;
				}
				for (ReferenceEntry referenceEntry: tableTemplate.getIncomingReferences()) {
					if (referenceEntry.getStoreType() == Store.Type.PAGESTORE) {
						Page page = getPage(referenceEntry.getReferencedElement());
						if (page != null) {
							for (ReferenceEntry referenceEntry2: page.getIncomingReferences()) {
								if (referenceEntry2.getStoreType() == Store.Type.SITESTORE && referenceEntry2.getReferencedElement() instanceof PageRef) {
									PageRef pageRef = Objects.requireNonNull((PageRef) referenceEntry2.getReferencedElement());
									if (mustScanSitestoreNode(pageRef)) {
										Project project = _userService.getProject();
										MultiPageParams multiPageParams = pageRef.getMultiPageParams(project.getMasterLanguage(), project.getTemplateSets().get(0));
										if (multiPageParams instanceof ContentMultiPageParams) {
											ContentMultiPageParams contentMultiPageParams = (ContentMultiPageParams) multiPageParams;
											if (contentMultiPageParams.getEntitiesPerPage() != 1) {
												_ssNodesToGenerate.add(pageRef.getId());
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Orders pointers by schema id, then entity type name, then entity id, as
	 * EntityPointer.compareTo defines.
	 */
	private EntityPointer[] sort(Set<EntityPointer> entityPointers) {
		EntityPointer[] sorted = entityPointers.toArray(new EntityPointer[entityPointers.size()]);
		Arrays.sort(sorted);
		return sorted;
	}

	private PageRef getPageRef(long pageRefId) {
		// Uses the release or the current site store, as the project's useRelease setting decides.
		return (PageRef) _userService.getStore(Store.Type.SITESTORE, _userService.getProject().useRelease()).getStoreElement(pageRefId);
	}

	/**
	 * Asks the reference manager for references to the entity at the user service's revision,
	 * which must not be null; an entity no longer found in the schema's release session yields an
	 * empty set.
	 */
	private Set<RefDTO> getIncomingReferences(Schema schema, EntityPointer entityPointer) {
		ReferenceManager referenceManager = getReferenceManager();
		long id = Objects.requireNonNull(_userService.getRevision()).getId();

		Entity entity = entityPointer.toEntity(schema);

		if (entity != null) {
			RefDTO[] targetRefs = ContentRefDTO.createTargetRefs(schema, entity);
			return referenceManager.getIncomingReferences(_userService.getProject().getId(), id, targetRefs, true);
		} else {
			return Collections.emptySet();
		}
	}

	/**
	 * Propagates a section change as a change of the page that contains it.
	 */
	private void applyDependencyRulesForPage(Section<?> node, boolean isContentChange) {
		Page page = getPage(node);
		if (page != null) {
			applyDependencyRules(page, isContentChange);
		}
	}

	/**
	 * Returns the node itself for a page, the grandparent for a section, and null for other nodes
	 * or for a section without a parent.
	 */
	private Page getPage(IDProvider node) {
		if (node instanceof Page) {
			return (Page) node;
		} else if (node instanceof Section) {
			IDProvider parent = node.getParent();
			if (parent != null) {
				parent = parent.getParent(); // the page is the section's grandparent
			}
			return (Page) parent;
		} else {
			return null;
		}
	}

	/**
	 * Under PROPAGATE_PAGE_CHANGES, every site store element referencing the page is scheduled and
	 * handled as a content producer. Sections of the page are followed only for content changes;
	 * calls coming from media, template or section propagation pass false, which stops a chain at
	 * the page instead of recursing further through sections.
	 */
	private void applyDependencyRules(Page node, boolean isContentChange) {
		if (_dependencyRules.contains(DependencyRule.PROPAGATE_PAGE_CHANGES)) {
			ReferenceEntry[] referenceEntries = node.getIncomingReferences();
			for (ReferenceEntry referenceEntry: referenceEntries) {
				if (referenceEntry.getType() == ReferenceEntry.SITE_STORE_REFERENCE) {
					final ContentProducer contentProducer = (ContentProducer) (referenceEntry.getReferencedElement());
					// A site store reference whose referencing element no longer exists is
					// skipped.
					if (contentProducer != null) { // the referencing element may no longer exist
						applyDependencyRules(contentProducer);
						// After the call above a page reference is usually already scheduled, in
						// which case this returns false; a set add would be harmless anyway.
						if (mustScanSitestoreNode(contentProducer)) {
							_ssNodesToGenerate.add(contentProducer.getLongID());
						}
					}
				}
			}
			if (isContentChange && _dependencyRules.contains(DependencyRule.PROPAGATE_SECTION_CHANGES)) {
				for (Section<?> section : node.getChildren(Section.class, true)) {
					applyDependencyRules(section);
				}
			}
		}
	}

	/**
	 * Sections in other pages that reference this section cause their own pages to be regenerated;
	 * isContentChange is false there, so their sections are not followed in turn.
	 */
	private void applyDependencyRules(Section<?> section) {
		ReferenceEntry[] referenceEntries = section.getIncomingReferences();
		for (ReferenceEntry referenceEntry: referenceEntries) {
			if (referenceEntry.getType() == ReferenceEntry.PAGE_STORE_REFERENCE) {
				IDProvider referencedElement = referenceEntry.getReferencedElement();
				if (referencedElement instanceof Section<?>) {
					applyDependencyRulesForPage((Section<?>) referencedElement, false);
				}
			}
		}
	}

	/**
	 * Schedules the medium itself under CHANGED_MEDIA, then follows page, site and template store
	 * references according to the three propagation rules.
	 */
	private void applyDependencyRules(Media node) {
		if (_dependencyRules.contains(DependencyRule.CHANGED_MEDIA)) {
			_msNodesToGenerate.add(node.getId());
		}
		boolean checkPSdependency = _dependencyRules.contains(DependencyRule.PROPAGATE_MEDIA_CHANGES_TO_PAGESTORE);
		boolean checkSSdependency = _dependencyRules.contains(DependencyRule.PROPAGATE_MEDIA_CHANGES_TO_SITESTORE);
		// Template propagation needs both the media-to-template rule and the general template
		// rule.
		boolean checkTSdependency = _dependencyRules.contains(DependencyRule.PROPAGATE_MEDIA_CHANGES_TO_TEMPLATESTORE) && _dependencyRules.contains(DependencyRule.PROPAGATE_TEMPLATE_CHANGES);
		if (checkPSdependency || checkSSdependency || checkTSdependency) {
			ReferenceEntry[] referenceEntries = node.getIncomingReferences();
			for (ReferenceEntry referenceEntry: referenceEntries) {
				switch (referenceEntry.getType()) {
					case ReferenceEntry.PAGE_STORE_REFERENCE:
						if (checkPSdependency) {
							IDProvider referencedElement = referenceEntry.getReferencedElement();
							if (referencedElement instanceof Page) {
								applyDependencyRules((Page) referencedElement, false);
							} else if (referencedElement instanceof Section<?>) {
								// A referencing section schedules its page; with section
								// propagation enabled, sections that reference this section are
								// followed as well.
								applyDependencyRulesForPage((Section<?>) referencedElement, false);
								if (_dependencyRules.contains(DependencyRule.PROPAGATE_SECTION_CHANGES)) {
									applyDependencyRules((Section<?>) referencedElement);
								}
							}
						}
						break;
					case ReferenceEntry.SITE_STORE_REFERENCE:
						if (checkSSdependency) {
							IDProvider referencedElement = referenceEntry.getReferencedElement();
							if (referencedElement instanceof ContentProducer) {
								applyDependencyRules((ContentProducer) referencedElement);
							}
						}
						break;
					case ReferenceEntry.TEMPLATE_STORE_REFERENCE:
						if (checkTSdependency) {
							IDProvider referencedElement = referenceEntry.getReferencedElement();
							if (referencedElement instanceof TemplateContentProvider) {
								applyDependencyRules((TemplateContentProvider) referencedElement);
							}
						}
						break;
					default:
						// other reference types are ignored
						break;
				}
			}
		}
	}

	/**
	 * Follows only released page store references to the template and propagates each as a
	 * non-content change of the page or section.
	 */
	private void applyDependencyRules(TemplateContentProvider node) {
		if (_dependencyRules.contains(DependencyRule.PROPAGATE_TEMPLATE_CHANGES)) {
			ReferenceEntry[] referenceEntries = ((DefaultStoreElement) node).getIncomingReferences(true);
			for (ReferenceEntry referenceEntry: referenceEntries) {
				if (referenceEntry.getType() != ReferenceEntry.PAGE_STORE_REFERENCE) {
					continue;
				}
				if (!referenceEntry.getRelease()) {
					continue;
				}
				IDProvider referencedElement = referenceEntry.getReferencedElement();
				if (referencedElement instanceof Page) {
					applyDependencyRules((Page) referencedElement, false);
				} else if (referencedElement instanceof Section) {
					applyDependencyRulesForPage((Section<?>) referencedElement, false);
					applyDependencyRules((Section<?>) referencedElement);
				}
			}
		}
	}

	private void applyDependencyRules(GCAPage node) {
		// GCA page changes propagate only when both the GCA and the template rules are enabled,
		// and only through template store references.
		if (_dependencyRules.contains(DependencyRule.PROPAGATE_GCA_CHANGES) && _dependencyRules.contains(DependencyRule.PROPAGATE_TEMPLATE_CHANGES)) {
			ReferenceEntry[] referenceEntries = ((DefaultStoreElement) node).getIncomingReferences(false);
			for (ReferenceEntry referenceEntry: referenceEntries) {
				if (referenceEntry.getType() != ReferenceEntry.TEMPLATE_STORE_REFERENCE) {
					continue;
				}
				IDProvider referencedElement = referenceEntry.getReferencedElement();
				if (referencedElement instanceof TemplateContentProvider) {
					applyDependencyRules((TemplateContentProvider) referencedElement);
				}
			}
		}
	}

	/**
	 * True while no cascading content producer call is in progress; guards the recursion between
	 * content producers and pages.
	 */
	private boolean _rootCall = true;
	/**
	 * Schedules the node and, under PROPAGATE_PAGE_CHANGES_CASCADING, follows its page store
	 * references one level. Example: page reference P is referenced by page X, which is referenced
	 * by page reference Q; handling P clears _rootCall, visits X, and Q is scheduled without
	 * cascading further. The finally block restores the flag even when a lookup throws.
	 */
	private void applyDependencyRules(ContentProducer node) {
		if (mustScanSitestoreNode(node)) {
			_ssNodesToGenerate.add(node.getLongID());
		}
		if (_rootCall && _dependencyRules.contains(DependencyRule.PROPAGATE_PAGE_CHANGES_CASCADING)) {
			_rootCall = false;
			try {
				ReferenceEntry[] referenceEntries = node.getIncomingReferences();
				for (ReferenceEntry referenceEntry: referenceEntries) {
					if (referenceEntry.getType() == ReferenceEntry.PAGE_STORE_REFERENCE) {
						IDProvider referencedElement = referenceEntry.getReferencedElement();
						if (referencedElement instanceof Page) {
							applyDependencyRules((Page) referencedElement, false);
						} else if (referencedElement instanceof Section<?>) {
							applyDependencyRulesForPage((Section<?>) referencedElement, false);
						}
					}
				}
			} finally {
				_rootCall = true;
			}
		}
	}

	/**
	 * For a page reference, returns false if it is already scheduled and then starts the walk at
	 * its parent; for other nodes the walk starts at the node itself. Walking to the root, any
	 * ancestor generated as a whole subtree gives false; otherwise true.
	 */
	private boolean mustScanSitestoreNode(IDProvider node) {
		if (node instanceof PageRef) {
			if (_ssNodesToGenerate.contains(node.getId())) {
				return false; // already scheduled for generation
			}
			node = node.getParent();
		}
		while (node != null) {
			if (_subtreesToGenerate.contains(node.getId())) { // folder will be generated as a whole
				return false;
			}
			node = node.getParent();
		}
		return true;
	}

	private ReferenceManager getReferenceManager() {
		if (_referenceManager == null) {
			// The connection is cast to ManagerProvider to reach the reference manager; the result
			// is cached for later entities.
			_referenceManager = ((ManagerProvider) _userService.getConnection()).getManager(ReferenceManager.class);
		}
		return _referenceManager;
	}

	private UrlRegistry getUrlRegistry() {
		if (_urlRegistry == null) {
			ServerConnection connection = (ServerConnection) _userService.getConnection();
			RegistryManager registryManager = connection.getManager(RegistryManager.class);
			// The registry is bound to this project and the connection's session id.
			_urlRegistry = new UrlRegistry(registryManager, _userService.getProject().getId(), connection.getSessionId());
		}
		return _urlRegistry;
	}

	private IDProvider toStoreElement(RefDTO refDTO) {
		// Resolves the reference to its element through a ReferenceEntry built for the user
		// service.
		ReferenceEntry referenceEntry = ReferenceUtil.createReferenceEntry(_userService, true, refDTO);
		return referenceEntry.getReferencedElement();
	}




	/**
	 * Identifies a changed store element by node id and store type; the uid is excluded from
	 * equality, so the first pointer added for a node keeps its uid.
	 */
	private static final class ElementPointer {
		final long _nodeId;
		final Store.Type _storeType;
		final String _uid;

		ElementPointer(long nodeId, Store.Type storeType, String uid) {
			_nodeId = nodeId;
			_storeType = storeType;
			_uid = uid;
		}

		IDProvider toStoreElement(UserService userService) {
			// Looks the node up in the release store.
			return userService.getStore(_storeType, true).getStoreElement(_nodeId);
		}

		@Override
		public int hashCode() {
			// Folds the 64-bit node id into an int, consistent with equals, which compares the
			// node id.
			return (int) (_nodeId ^ (_nodeId >>> 32));
		}

		@Override
		public boolean equals(Object o) {
			if (o == null || o.getClass() != ElementPointer.class) {
				return false;
			}
			ElementPointer ep = (ElementPointer) o;
			return _nodeId == ep._nodeId && _storeType == ep._storeType;
		}
	}

	/**
	 * Identifies an entity by entity id and schema id; the type name takes part only in ordering,
	 * which groups pointers by schema for the entity phases.
	 */
	static final class EntityPointer implements Comparable<EntityPointer> {
		final long _entityId;
		final String _entityType;
		final long _schemaId;
		final String _schemaUid;

		EntityPointer(long entityId, String entityType, long schemaId, String schemaUid) {
			_entityId = entityId;
			_entityType = entityType;
			_schemaId = schemaId;
			_schemaUid = schemaUid;
		}

		@Override
		public int hashCode() {
			// Folds both 64-bit ids into an int, covering the two fields equals compares.
			return (int) (_entityId ^ _schemaId ^ (_schemaId >>> 32) ^ (_entityId >>> 32));
		}

		@Override
		public boolean equals(Object o) {
			if (o == null || o.getClass() != EntityPointer.class) {
				return false;
			}
			EntityPointer ep = (EntityPointer) o;
			return _entityId == ep._entityId && _schemaId == ep._schemaId;
		}

		@Override
		public int compareTo(EntityPointer o) {
			// Ascending schema id first, then type name, then entity id.
			int result = compare(_schemaId, o._schemaId);
			if (result == 0) {
				result = _entityType.compareTo(o._entityType);
				if (result == 0) {
					result = compare(_entityId, o._entityId);
				}
			}
			return result;
		}

		/**
		 * Three-way comparison of two long values without subtraction, so large ids cannot
		 * overflow.
		 */
		private static int compare(long a, long b) {
			if (a > b) {
				return 1;
			} else if (a < b) {
				return -1;
			} else {
				return 0;
			}
		}

		/**
		 * Finds the entity in the schema's release session by type name and id; null when it no
		 * longer exists there.
		 */
		Entity toEntity(Schema schema) {
			Session releaseSession = schema.getSession(true);
			return releaseSession.find(_entityType, _entityId);
		}
	}

	// TODO: may be cached for performance
	final static class LevelRuleEvaluator {
		/**
		 * Level counted from the site store root (root = 0), as returned by the level rule for the
		 * folder's depth; 0 means full generate, and a negative value selects no subtree.
		 */
		private int _levelToGenerate;
		/**
		 * The ancestor or the folder itself at the chosen level; null when none matches.
		 */
		private SiteStoreFolder _rootToGenerate;
		private final DeltaGeneration _settings;

		/**
		 * All work happens here, so a new evaluator is needed for each folder.
		 */
		LevelRuleEvaluator(DeltaGeneration settings, SiteStoreFolder node) {
			_settings = settings;
			scan(node, 0);
		}

		/**
		 * Navigates from the node to the root of the sitestore and finds the potentially changed subtree.
		 * @param node The node to scan.
		 * @param steps The current number of steps climbed.
		 * @return The total number of steps from the start node to the root.
		 */
		int scan(SiteStoreFolder node, int steps) {
			final IDProvider parent = node.getParent();
			if (parent == null) {
				_levelToGenerate = _settings.getLevelRule(steps);
				if (_levelToGenerate == 0) {
					_rootToGenerate = node; // level 0: the root itself
				}
				return steps;
			}

			// Recurses to the root first, so the returned total is the start folder's depth.
			// Example: root, A, B, C with the scan starting at C: the root is reached with steps 3
			// and the rule for depth 3 gives 1; unwinding at A gives level 3 - 2 = 1, so A becomes
			// the subtree root. Every parent is cast to SiteStoreFolder.
			final int totalSteps = scan((SiteStoreFolder) parent, steps + 1);
			// Once a root is chosen, lower frames skip the check; a negative level never matches,
			// and a level deeper than the start folder leaves the root null.
			if (_rootToGenerate == null && _levelToGenerate >= 0) {
				final int level = totalSteps - steps;
				if (level == _levelToGenerate) {
					_rootToGenerate = node;
				}
			}
			return totalSteps;
		}

		SiteStoreFolder getSubTreeToGenerate() {
			return _rootToGenerate;
		}

		boolean forceFullGenerate() {
			return _levelToGenerate == 0;
		}
	}


	/** Base change set that locates and configures the generate task. */
	abstract static class AbstractChangeSet implements DeltaGeneration.ChangeSet {
		/**
		 * Null is allowed here, but configureGenerateTask() without arguments then throws
		 * IllegalStateException.
		 */
		private final ScheduleContext _context;

		AbstractChangeSet(ScheduleContext context) {
			_context = context;
		}

		@Override
		public void configureGenerateTask(final ScheduleTaskControl control) {
			// The control's task is taken from its WhiteBoxing aspect; anything other than a
			// GenerateTask there leads to IllegalArgumentException.
			WhiteBoxing aspect = control.getAspect(WhiteBoxing.TYPE);
			if (aspect != null) {
				ScheduleTask task = aspect.getTask();
				if (task instanceof GenerateTask) {
					configureGenerateTask((GenerateTask) task);
					return;
				}
			}
			throw new IllegalArgumentException("Control does not refer to a valid generating task.");
		}

		@Override
		public void configureGenerateTask() {
			// Needed because the task list and the current task index both come from the context.
			if (_context == null) {
				throw new IllegalStateException("schedule context unkown");
			}
			List<? extends ScheduleTask> tasks = _context.getTasks();
			// Uses the first GenerateTask after the current task. Example: tasks [delta, script,
			// generate] with task index 0 check index 1, then 2, and configure the generate task;
			// without one IllegalStateException is thrown.
			for (int i = _context.getTaskIndex() + 1; i < tasks.size(); i++) {
				ScheduleTask task = tasks.get(i);
				if (task instanceof GenerateTask) {
					configureGenerateTask((GenerateTask) task);
					return;
				}
			}
			throw new IllegalStateException("no generate task found");
		}
	}


	final static class FullGenerateChangeSet extends AbstractChangeSet {
		FullGenerateChangeSet(ScheduleContext context) {
			super(context);
		}

		@Override
		public void configureGenerateTask(final GenerateTask task) {
			// A full generate needs no start nodes, and all deletion iterables of this class are
			// empty.
			task.setType(GenerateTask.Type.Full);
		}

		@Override
		public boolean isFullGenerate() {
			return true;
		}

		@Override
		public Iterable<DeltaGeneration.DeletedPageInfo> getDeletedPageInfos() {
			return Collections.emptySet();
		}

		@Override
		public Iterable<DeltaGeneration.DeletedMediumInfo> getDeletedMediaInfos() {
			return Collections.emptySet();
		}

		@Override
		public Iterable<DeltaGeneration.DeletedPageRefInfo> getDeletedPageRefInfos() {
			return Collections.emptySet();
		}

		@Override
		public Iterable<DeltaGeneration.DeletedEntityInfo> getDeletedEntitiesInfos() {
			return Collections.emptySet();
		}
	}


	/**
	 * Result of a delta calculation; it shares the calculator's sets by reference, so they must
	 * not change after calculateChangeSet returns. Start nodes are written into the generate task
	 * on request, and deletion infos are produced lazily through the URL registry.
	 */
	final static class ChangeSetImpl extends AbstractChangeSet {
		private final UserService _userService;
		private final Set<Long> _ssFolderToGenerate;
		private final Set<Long> _ssNodesToGenerate;
		private final Set<Long> _msNodesToGenerate;
		private final Set<EntityEntryImpl> _csNodesToGenerate;
		private final Map<Long, String> _deletedSitestoreNodes; // <id, uid>
		private final Set<EntityPointer> _deletedEntities;
		private final Map<Long, String> _deletedMediaNodes; // <id, uid>
		/**
		 * Created on first use by getUrlRegistry, separately from the calculator's registry.
		 */
		UrlRegistry _urlRegistry;

		ChangeSetImpl(final ScheduleContext context, final ChangeSetCalculator changeSetCalculator) {
			super(context);
			_userService = changeSetCalculator._userService;
			_ssFolderToGenerate = changeSetCalculator._subtreesToGenerate;
			_ssNodesToGenerate = changeSetCalculator._ssNodesToGenerate;
			_msNodesToGenerate = changeSetCalculator._msNodesToGenerate;
			_csNodesToGenerate = changeSetCalculator._csNodesToGenerate;
			_deletedSitestoreNodes = changeSetCalculator._deletedSitestoreNodes;
			_deletedMediaNodes = changeSetCalculator._deletedMediaNodes;
			_deletedEntities = changeSetCalculator._deletedEntities;
		}

		@Override
		public void configureGenerateTask(final GenerateTask task) {
			// The task's start node lists are filled in place: whole subtrees, then filtered site
			// store nodes, then media, then entity/page-reference pairs.
			task.setType(GenerateTask.Type.Partial);
			java.util.List<IDProvider> startNodes = task.getStartNodes();
			for(Long id : _ssFolderToGenerate) {
				// Folders and media are looked up in the release store and added without the
				// shouldAdd check.
				IDProvider node = _userService.getStore(Store.Type.SITESTORE, true).getStoreElement(id);
				startNodes.add(node);
			}
			for(Long id : _ssNodesToGenerate) {
				IDProvider node = _userService.getStore(Store.Type.SITESTORE, true).getStoreElement(id);
				if (shouldAdd(node)) {
					startNodes.add(node);
				}
			}
			for(Long id : _msNodesToGenerate) {
				IDProvider node = _userService.getStore(Store.Type.MEDIASTORE, true).getStoreElement(id);
				startNodes.add(node);
			}
			task.getEntityStartNodes().addAll(_csNodesToGenerate);
		}

		/**
		 * Returns false for null and for nodes at or under a whole-subtree folder, checking the
		 * node itself first. Needed because some paths, such as addEntityToRenderList or a subtree
		 * found after a node was scheduled, add nodes that a subtree already covers.
		 */
		private boolean shouldAdd(IDProvider node) {
			if (node == null) {
				return false;
			}
			do {
				if (_ssFolderToGenerate.contains(node.getLongID())) {
					return false;
				}
				node = node.getParent();
			} while (node != null);
			return true;
		}

		@Override
		public boolean isFullGenerate() {
			return false;
		}

		@Override
		public Iterable<DeltaGeneration.DeletedPageInfo> getDeletedPageInfos() {
			// Deleted pages come from deleted site store nodes and from deleted entities, so both
			// sources must be empty for an empty result.
			if (_deletedSitestoreNodes.isEmpty() && _deletedEntities.isEmpty()) {
				return Collections.emptySet();
			} else {
				return new Iterable<DeltaGeneration.DeletedPageInfo>() {
					@Override
					public Iterator<DeltaGeneration.DeletedPageInfo> iterator() {
						final Iterator<DeltaGeneration.DeletedPageInfo> itA = getPageInfoIteratorForDeletedSitestoreNodes();
						final Iterator<DeltaGeneration.DeletedPageInfo> itB = getPageInfoIteratorForDeletedEntities();
						return CollectionUtil.filterNulls(new CompositeIterator<>(itA, itB));
					}
				};
			}
		}

		@Override
		public Iterable<DeltaGeneration.DeletedMediumInfo> getDeletedMediaInfos() {
			if (_deletedMediaNodes.isEmpty()) {
				return Collections.emptySet();
			} else {
				return new Iterable<DeltaGeneration.DeletedMediumInfo>() {
					@Override
					public Iterator<DeltaGeneration.DeletedMediumInfo> iterator() {
						return CollectionUtil.filterNulls(getIteratorForDeletedMedia());
					}
				};
			}
		}

		/**
		 * Maps each deleted medium's uid to a DeletedMediumInfo; the node ids are not used.
		 */
		private Iterator<DeltaGeneration.DeletedMediumInfo> getIteratorForDeletedMedia() {
			if (_deletedMediaNodes.isEmpty()) {
				return emptyIterator();
			} else {
				UnaryFunction<DeltaGeneration.DeletedMediumInfo, String> transformer = new UnaryFunction<DeltaGeneration.DeletedMediumInfo, String>() {
					@Override
					public DeltaGeneration.DeletedMediumInfo invoke(final String uid) {
						return DeletedMediumInfoImpl.create(uid);
					}
				};
				return CollectionUtil.mappedIterator(_deletedMediaNodes.values().iterator(), transformer);
			}
		}

		@Override
		public Iterable<DeltaGeneration.DeletedPageRefInfo> getDeletedPageRefInfos() {
			if (_deletedSitestoreNodes.isEmpty()) {
				return Collections.emptySet();
			} else {
				return new Iterable<DeltaGeneration.DeletedPageRefInfo>() {
					@Override
					public Iterator<DeltaGeneration.DeletedPageRefInfo> iterator() {
						return CollectionUtil.filterNulls(getIteratorForDeletedPageRefNodes());
					}
				};
			}
		}

		/**
		 * Maps each deleted site store node's uid to a DeletedPageRefInfo.
		 */
		private Iterator<DeltaGeneration.DeletedPageRefInfo> getIteratorForDeletedPageRefNodes() {
			if (_deletedSitestoreNodes.isEmpty()) {
				return emptyIterator();
			} else {
				UnaryFunction<DeltaGeneration.DeletedPageRefInfo, String> transformer = new UnaryFunction<DeltaGeneration.DeletedPageRefInfo, String>() {
					@Override
					public DeltaGeneration.DeletedPageRefInfo invoke(final String uid) {
						return DeletedPageRefInfoImpl.create(uid);
					}
				};
				return CollectionUtil.mappedIterator(_deletedSitestoreNodes.values().iterator(), transformer);
			}
		}

		@Override
		public Iterable<DeltaGeneration.DeletedEntityInfo> getDeletedEntitiesInfos() {
			if (_deletedEntities.isEmpty()) {
				return Collections.emptySet();
			} else {
				return new Iterable<DeltaGeneration.DeletedEntityInfo>() {
					@Override
					public Iterator<DeltaGeneration.DeletedEntityInfo> iterator() {
						return CollectionUtil.filterNulls(getIteratorForDeletedEntities());
					}
				};
			}
		}

		/**
		 * Maps each deleted entity pointer to a DeletedEntityInfo that reads the pointer's fields.
		 */
		private Iterator<DeltaGeneration.DeletedEntityInfo> getIteratorForDeletedEntities() {
			if (_deletedEntities.isEmpty()) {
				return emptyIterator();
			} else {
				UnaryFunction<DeltaGeneration.DeletedEntityInfo, EntityPointer> transformer = new UnaryFunction<DeltaGeneration.DeletedEntityInfo, EntityPointer>() {
					@Override
					public DeltaGeneration.DeletedEntityInfo invoke(final EntityPointer pointer) {
						return DeletedEntityInfoImpl.create(pointer);
					}
				};
				return CollectionUtil.mappedIterator(_deletedEntities.iterator(), transformer);
			}
		}

		/**
		 * For each deleted node id, iterates all URLs the registry recorded for it and flattens
		 * these into one iterator through CompositeIterator.
		 */
		private Iterator<DeltaGeneration.DeletedPageInfo> getPageInfoIteratorForDeletedSitestoreNodes() {
			if (_deletedSitestoreNodes.isEmpty()) {
				return emptyIterator();
			}
			UnaryFunction<Iterator<DeltaGeneration.DeletedPageInfo>, Long> function = new UnaryFunction<Iterator<DeltaGeneration.DeletedPageInfo>, Long>() {
				@Override
				public Iterator<DeltaGeneration.DeletedPageInfo> invoke(final Long id) {
					return getIteratorFor(id);
				}
			};
			final Iterator<Iterator<DeltaGeneration.DeletedPageInfo>> innerIterator = CollectionUtil.mappedIterator(_deletedSitestoreNodes.keySet().iterator(), function);
			return new CompositeIterator<>(innerIterator);
		}

		/**
		 * For each deleted entity, iterates its registered entity URLs, flattened in the same way.
		 */
		private Iterator<DeltaGeneration.DeletedPageInfo> getPageInfoIteratorForDeletedEntities() {
			if (_deletedEntities.isEmpty()) {
				return emptyIterator();
			}

			final Iterator<Iterator<DeltaGeneration.DeletedPageInfo>> innerIterator = CollectionUtil.mappedIterator(_deletedEntities.iterator(),
					new UnaryFunction<Iterator<DeltaGeneration.DeletedPageInfo>, EntityPointer>() {
						@Override
						public Iterator<DeltaGeneration.DeletedPageInfo> invoke(final EntityPointer entityPointer) {
							return getIteratorFor(entityPointer);
						}
					});

			return new CompositeIterator<>(innerIterator);
		}

		/**
		 * Each registry pair of node key and path becomes a DeletedPageInfo; create returns null
		 * when the key's language or template set no longer exists, and callers filter these out.
		 */
		private Iterator<DeltaGeneration.DeletedPageInfo> getIteratorFor(long nodeId) {
			UnaryFunction<DeltaGeneration.DeletedPageInfo, Pair<SSNodeKey, String>> function = new UnaryFunction<DeltaGeneration.DeletedPageInfo, Pair<SSNodeKey, String>>() {
				@Override
				public DeltaGeneration.DeletedPageInfo invoke(final Pair<SSNodeKey, String> key2path) {
					return DeletedPageInfoImpl.create(_userService.getProject(), key2path.getKey(), key2path.getValue());
				}
			};
			return CollectionUtil.mappedIterator(getUrlRegistry().getUrls(nodeId), function);
		}

		/**
		 * Only detail pages yield deleted pages here: a key that resolves to a page reference with
		 * more than one record per page gives null, because such list pages were scheduled for
		 * regeneration in applyDependencyRulsForDeletedEntities.
		 */
		private Iterator<DeltaGeneration.DeletedPageInfo> getIteratorFor(EntityPointer entityPointer) {
			// Look up the entity's registered URLs:
			Iterator<UrlRegistry.EntityReference> iterator = getUrlRegistry().getEntityReferences(entityPointer._schemaId, entityPointer._entityId);
			return CollectionUtil.mappedIterator(iterator, new UnaryFunction<DeltaGeneration.DeletedPageInfo, UrlRegistry.EntityReference>() {
				@Override
				public DeltaGeneration.DeletedPageInfo invoke(final UrlRegistry.EntityReference entityReference) {
					final String path = entityReference.path;
					final SSNodeKey key = getUrlRegistry().lookupContentPath(path);
					// A path the registry no longer maps to a node key produces no info.
					if (key == null) {
						return null;
					}

					// Skip paths whose page reference exists and is not a detail page.
					StoreElement storeElement = key.getStoreElement(_userService);
					if (storeElement instanceof PageRef) {
						PageRef pageRef = (PageRef) storeElement;
						Content2Params content2Params = pageRef.getContent2Params();
						if (content2Params != null && content2Params.getRecordCountPerPage() != 1) {
							return null;
						}
					}

					return DeletedPageInfoImpl.create(_userService.getProject(), key, path);
				}
			});
		}

		UrlRegistry getUrlRegistry() {
			if (_urlRegistry == null) {
				ServerConnection connection = (ServerConnection) _userService.getConnection();
				RegistryManager registryManager = connection.getManager(RegistryManager.class);
				_urlRegistry = new UrlRegistry(registryManager, _userService.getProject().getId(), connection.getSessionId());
			}
			return _urlRegistry;
		}

		/**
		 * Typed empty iterator used when a source collection is empty.
		 */
		static <T> Iterator<T> emptyIterator() {
			return Collections.<T>emptySet().iterator();
		}
	}


	private static final class DeletedPageInfoImpl implements DeltaGeneration.DeletedPageInfo {
		private final long _id;
		private final Language _language;
		private final TemplateSet _templateSet;
		private final String _path;

		DeletedPageInfoImpl(long nodeId, Language language, TemplateSet templateSet, String path) {
			_id = nodeId;
			_language = language;
			_templateSet = templateSet;
			_path = path;
		}

		/**
		 * Resolves the language by the key's abbreviation and the template set by id through a
		 * linear search; returns null when either is missing, so no info is built with a missing
		 * language or template set.
		 */
		public static DeltaGeneration.DeletedPageInfo create(Project project, SSNodeKey ssNodeKey, String path) {
			Language language = project.getLanguage(ssNodeKey.getLanguageAbbreviation());
			if (language == null) {
				return null;
			}

			long templateSetId = ssNodeKey.getTemplateSetId();
			for (TemplateSet templateSet : project.getTemplateSets()) {
				if (templateSet.getId() == templateSetId) {
					return new DeletedPageInfoImpl(ssNodeKey.getNodeId(), language, templateSet, path);
				}
			}
			return null;
		}

		@Override
		public long getNodeId() {
			return _id;
		}

		@Override
		public String getPath() {
			return _path;
		}

		@Override
		public Language getLanguage() {
			return _language;
		}

		@Override
		public TemplateSet getTemplateSet() {
			return _templateSet;
		}
	}


	/**
	 * A DeletedMediumInfo holding the UID of the deleted medium.
	 */
	private static class DeletedMediumInfoImpl implements DeltaGeneration.DeletedMediumInfo {
		private final String _uid;

		DeletedMediumInfoImpl(final String uid) {
			_uid = uid;
		}

		public static DeltaGeneration.DeletedMediumInfo create(final String uid) {
			return new DeletedMediumInfoImpl(uid);
		}

		@Override
		public String getUid() {
			return _uid;
		}
	}

	/**
	 * A DeletedPageRefInfo holding the UID of the deleted sitestore node.
	 */
	private static class DeletedPageRefInfoImpl implements DeltaGeneration.DeletedPageRefInfo {
		private final String _uid;

		DeletedPageRefInfoImpl(final String uid) {
			_uid = uid;
		}

		public static DeltaGeneration.DeletedPageRefInfo create(final String uid) {
			return new DeletedPageRefInfoImpl(uid);
		}

		@Override
		public String getUid() {
			return _uid;
		}
	}


	/**
	 * A DeletedEntityInfo backed by an EntityPointer.
	 */
	private static class DeletedEntityInfoImpl implements DeltaGeneration.DeletedEntityInfo {
		private final EntityPointer _pointer;

		DeletedEntityInfoImpl(final EntityPointer pointer) {
			_pointer = pointer;
		}

		public static DeltaGeneration.DeletedEntityInfo create(final EntityPointer pointer) {
			return new DeletedEntityInfoImpl(pointer);
		}

		@Override
		public long getId() {
			// All three values come from the pointer captured during the revision scan, so no
			// repository lookup is needed after the deletion.
			return _pointer._entityId;
		}

		@Override
		public String getEntityTypeName() {
			return _pointer._entityType;
		}

		@Override
		public String getSchemaUid() {
			return _pointer._schemaUid;
		}
	}
}
