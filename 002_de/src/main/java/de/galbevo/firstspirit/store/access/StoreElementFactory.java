package de.galbevo.firstspirit.store.access;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ServiceNotFoundException;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowLockException;
import de.galbevo.firstspirit.client.common.text.CharacterReplacer;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.manager.IdManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.server.LockedException;
import de.galbevo.firstspirit.server.WriteLockedException;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.storage.DummyRevision;
import de.galbevo.firstspirit.storage.Revision;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory to create {@link DefaultStoreElement de.galbevo.firstspirit.store.access.DefaultStoreElement} subclasses.
 */
public class StoreElementFactory {

    /**
     * Class object passed to Logging as the log category, not a logger instance.
     */
    private static final Class<StoreElementFactory> LOGGER = StoreElementFactory.class;

    /**
     * Returns the store handler associated to the given store type
     *
     * @param storeType the store type
     *
     * @return the store handler
     */
    private static StoreHandler getStoreHandler(Store.Type storeType) {
        return AccessStoreBuilder.getStoreHandler(storeType);
    }


    /**
     * Creates a new node, adds it to the given parent node and commits it with a dummy revision and the given name unification setting.
     */
    protected static DefaultStoreElement createAndCommit(
        Map<String, String> attributes, DefaultStoreElement parent, String tagName,
        long nextSiblingId, Map<Language, String> displayNames, boolean unifyNamesOnServer
    )
        throws LockException, ElementDeletedException {
        // A null revision makes commit build a dummy revision and, with the default below, commit
        // it.
        return createAndCommit(null, attributes, parent, tagName, nextSiblingId, displayNames, unifyNamesOnServer);
    }

    /**
     * Creates a new node, adds it to the given parent node and uses the given revision if given.<br/>
     * If the revision is <code>null</code> a dummy revision is created by {@link #commit}.
     *
     * @throws LockException if locking of the parent node failed
     */
    protected static DefaultStoreElement createAndCommit(
        Revision revision, Map<String, String> attributes, DefaultStoreElement parent, String tagName,
        long nextSiblingId, Map<Language, String> displayNames, boolean unifyNamesOnServer
    )
        throws LockException, ElementDeletedException {
        // Defaults commitNullRevision to true, so a generated dummy revision is committed and the
        // element goes through afterInsert.
        return createAndCommit(revision, attributes, parent, tagName, nextSiblingId, displayNames, unifyNamesOnServer, true);
    }

    /**
     * Creates a new node, adds it to the given parent node and uses the given revision if given.<br/>
     * If the revision is <code>null</code> a dummy revision is created by {@link #commit}.
     *
     * @throws LockException                   if locking of the parent node failed
     * @throws de.galbevo.firstspirit.access.store.ElementDeletedException
     */
    protected static DefaultStoreElement createAndCommit(
        Revision revision, Map<String, String> attributes, DefaultStoreElement parent, String tagName,
        long nextSiblingId, Map<Language, String> displayNames, boolean unifyNamesOnServer, boolean commitNullRevision
    )
        throws LockException, ElementDeletedException {
        DefaultStoreElement node = create(parent, tagName, attributes, displayNames);
        return commit(node, revision, unifyNamesOnServer, nextSiblingId, commitNullRevision);
    }

    /**
     * Creates a new node of the given type, appends it to the given parent and sets the given display names for
     * the created node.
     *
     * @param parent       the parent to append this node
     * @param tagName      the tag name of the new node
     * @param attributes   the attributes of the new node
     * @param displayNames the display names of the new node
     *
     * @return the newly created node
     */
    protected static DefaultStoreElement create(
        DefaultStoreElement parent, String tagName,
        Map<String, String> attributes, Map<Language, String> displayNames
    ) {
        // Folder tags need access right 8 and all other tags need 16, checked on the parent before
        // anything is created.
        parent.checkAccess(StoreElements.getFeatures(tagName).isFolder() ? 8 : 16);
        assert(!parent.getStore().isRelease()) : "create only allowed for current store!";

        DefaultStoreRoot store = parent.getStore();
        // Writes the new id into the caller's attributes map, so the map must be mutable and is
        // changed by the call.
        attributes.put("id", Long.toString(getNextId(parent)));

        // A fresh ClientStoreElementCache of size 0 is used, so creation reuses no earlier cached
        // elements.
        DefaultStoreElement node = (DefaultStoreElement) getStoreHandler(store.getType()).getElement(
            new AccessStoreContext(new ClientStoreElementCache(0), parent.getStore()),
            parent.getStore(), tagName, parent, attributes, null);

        if (displayNames != null) {
            for (Map.Entry<Language, String> entry : displayNames.entrySet()) {
                String displayName = entry.getValue();
                // Null or empty display names are skipped, so no LanguageInfo child is created for
                // those languages.
                if ((displayName != null) && (displayName.length() > 0)) {
                    Language language = entry.getKey();
                    LanguageInfo langInfo = createLanguageInfo(node, language);
                    langInfo.setDisplayName(displayName);
                }
            }
        }

        return node;
    }

    /**
     * Loads the data and meta data of the given data provider and saves it.
     *
     * @param result the data provider to be saved
     */
    protected static void createDefaultData(DataProvider result) {
        try {

            DefaultStoreElement dse = (DefaultStoreElement) result;

            // Save data provider's lock state and set lock ONLY THIS (the body)!
            final boolean lockedOnServer = result.isLocked();
            if (!lockedOnServer) {
                dse.setLock(true, false); // lock ONLY THIS (the body)
            }

            // Privileged access is requested before loading and saving and always returned in the
            // finally block, even if the save fails.
            dse._requestPrivilegedAccess();
            try {
                // Loads data and meta so that the following save writes them; failures are logged
                // and never thrown.
                result.getData();
                result.getMeta();
                dse.save(result.getRevision(), false, false, false); // Save ONLY THIS (the body)
            } catch (IOException e) {
                Logging.logError("could not copy default data - " + e, e, LOGGER);
            } finally {
                dse._returnPrivilegedAccess();

                // Restore data provider's lock state.
                if (!lockedOnServer) {
                    dse.setLock(false, false); // restore lock state of ONLY THIS -- as set above
                }
            }
        } catch (LockException e) {
            Logging.logError("could not copy default data - " + e, e, LOGGER);
        } catch (ElementDeletedException e) {
            Logging.logError("could not copy default data - " + e, e, LOGGER);
        }
    }

    /**
     * Same as the full commit with commitNullRevision set to true.
     */
    protected static DefaultStoreElement commit(DefaultStoreElement newNode, Revision revision, boolean unifyNamesOnServer, long nextSiblingId) throws LockException, ElementDeletedException {
        return commit(newNode, revision, unifyNamesOnServer, nextSiblingId, true);
    }

    /**
     * Inserts the given node into the store and commits it with the given or any dummy revision if the given is <code>null</code>
     *
     * @param newNode            the node to be committed to the store
     * @param revision           the revision for the commit - maybe <code>null</code>
     * @param unifyNamesOnServer defines whether name should be unified on the server in case of a name conflict
     * @param nextSiblingId      the id of the next sibling where the new node should be inserted in front
     * @return the newly committed node
     */
    protected static DefaultStoreElement commit(DefaultStoreElement newNode, Revision revision, boolean unifyNamesOnServer, long nextSiblingId, boolean commitNullRevision) throws LockException, ElementDeletedException {

        final DefaultStoreRoot store  = newNode.getStore();
        final DefaultStoreElement parent = newNode.getParent();

        try {
            // Runs before the revision check, so the editor is updated even when a revision is
            // passed in.
            newNode.touchEditor();
            boolean commitRevision = false;

            // create a revision if necessary
            if (revision == null) {

                // Builds a revision comment such as "create node$childUid=x#parentUid=y", falling
                // back to the name when there is no UID.
                final StringBuilder comment = new StringBuilder();
                comment.append("create node"            );
                comment.append('$');
                comment.append("childUid");
                comment.append('=');
                comment.append(newNode.hasUid() ? newNode.getUid() : newNode.getName());
                comment.append('#');
                comment.append("parentUid");
                comment.append('=');
                comment.append(parent.hasUid() ? parent.getUid() : parent.getName());

                revision = new DummyRevision(
                        parent.getProject().getId(),
                        AccessImplUtil.getEditorInfoForRevision(store.getConnection().getUser()),
                        comment.toString());

                // Only a revision generated here can be committed; a revision passed in by the
                // caller is never committed by this method.
                if (commitNullRevision) {
                    commitRevision = true;
                }
            }

            // clean up the UID using the server's UID conversion table
            if (newNode.hasUid()) {
                // The UID is normalised through the server conversion table before insert, so the
                // stored UID can differ from the one the caller set.
                final CharacterReplacer replacer = store.getConnection().getServerConfiguration().getUidConversionTable().getCharacterReplacer(false);
                newNode.setUid(AccessImplUtil.cleanUpUid(replacer.processText(newNode.getUid())));
            }

            insertElement(store, newNode, parent, revision, unifyNamesOnServer, nextSiblingId, true);

            if (commitRevision) {
                commitRevision(newNode, parent);
                // The element must be in the cache before afterInsert runs its package handling.
                afterInsert((DefaultStoreElement) parent.getStore().addStoreElementToCacheIfAbsent(newNode)); // add to cache *before* other actions are performed !
            }

            // Returns the cached instance, which may be a different object than newNode if one was
            // already cached.
            return (DefaultStoreElement) parent.getStore().addStoreElementToCacheIfAbsent(newNode);
        } catch (RuntimeException e) {
            removePrivileged(parent, newNode);
            throw e;
        } catch (IOException e) {
            removePrivileged(parent, newNode);
            throw new de.galbevo.firstspirit.common.IOError(e);
        } catch (LockedException e) {
            removePrivileged(parent, newNode);
            final User user = store.getConnection().getService(de.galbevo.firstspirit.access.AdminService.class).getUserStorage().getUserByID(e.getUserId());
            // The message tells apart a lock on the parent from a lock on some other related
            // element.
            final boolean parentLocked = parent.getId() == e.getObjectId();
            final String  msg          = "unable to create " + AccessImplUtil.getElementLogString(newNode) + " - " + (parentLocked ?
                                                                                                       "parent" : "related element '" + e.getObjectId() + "'") + " locked by '" + user + "'";
            throw new LockException(msg, user, e.getObjectId());
        } catch (ElementNotFoundException e) {
            throw new ElementDeletedException(e.getStoreType(), e.getElementId(), null, null);
        } catch (WriteLockedException e) {
            throw new WorkflowLockException("Element '" + e.getObjectId() + "' is locked by workflow!",null, e.getObjectId());
        }
    }

    protected static void commitRevision(final DefaultStoreElement newNode, final DefaultStoreElement parent) {
        parent.commitRevision(newNode.getRevision());
    }

    protected static void afterInsert(final DefaultStoreElement newElement) {
        checkAddToPackage(newElement);
    }

    /**
     * Adds a new package pool element to its parent's package when the parent is a package item; a
     * Body parent is skipped in favour of its own parent.
     */
    private static void checkAddToPackage(final DefaultStoreElement newElement) {
        final DefaultStoreElement parent = getPoolParent(newElement);
        if (parent instanceof PackagePoolItem && newElement instanceof PackagePoolItem) {
            try {
                final PackagePoolItem                                     ppoolParent   = (PackagePoolItem) parent;
                if (!ppoolParent.isPackageItem()) {                          // parent not a package item ?
                    return;
                }
                final de.galbevo.firstspirit.access.packagepool.Package targetPackage = ppoolParent.getPackage();  // get parent's package
                if (targetPackage == null)                             {return;}
                final PackagePoolItem                                     ppoolElement  = (PackagePoolItem) newElement; // element already package item ?
                if (!ppoolElement.isPackageItem()) {
                    try {
                        // Locks the package only if needed, but the finally block unlocks it
                        // whenever it is locked, including a lock held before this call.
                        if (!targetPackage.isLocked()) {
                            targetPackage.lock();
                        }
                        ppoolElement.addToPackage(targetPackage); // no ? -> add!
                        targetPackage.save();
                        Logging.logInfo("element " + AccessImplUtil.getElementLogString(newElement) + " successfully added to package '" + targetPackage.getName() + '\'', LOGGER);
                    } catch (Exception e) {
                        Logging.logError("error adding " + AccessImplUtil.getElementLogString(newElement) + " to package '" + targetPackage + '\'', e, LOGGER);
                    } finally {
                        if (targetPackage.isLocked()) {
                            try {
                                targetPackage.unlock();
                            } catch (Exception unlockException) {
                                Logging.logDebug("error unlocking package '" + targetPackage.getName() + "' - " + unlockException.getMessage(), LOGGER);
                            }
                        }
                    }
                }
                else if (!ppoolElement.getPackageName().equals(targetPackage.getName())) {
                    Logging.logError("element ID'" + newElement.getId() + "' already belongs to package '" + ppoolElement.getPackageName() + '\'', LOGGER);
                }
            } catch (ServiceNotFoundException e) {
                // A missing service ends package handling quietly, with the element left outside
                // any package.
                return;
            }
        }
    }

    private static DefaultStoreElement getPoolParent(final DefaultStoreElement newElement) {
        final DefaultStoreElement parent = newElement.getParent();
        // Body nodes are skipped so a new element in a body is matched against the page that holds
        // the body.
        return parent instanceof Body ? parent.getParent() : parent;
    }


    /**
     * Inserts the given store element into the store tree at the given parent node and runs through the necessary refresh calls.
     *
     * @param newNode            the node to be inserted into the store tree
     * @param parent             the parent node to add the new node to
     * @param revision           the revision to be used for this insert operation
     * @param unifyNamesOnServer defines whether name should be unified on the server in case of a name conflict
     * @param nextSiblingId      the id of the next sibling where the new node should be inserted in front
     * @param refresh            defines whether the involved elements should be refreshed
     */
    public static StoreElementDTO insertElement(
        final DefaultStoreRoot store,
        final DefaultStoreElement newNode,
        final DefaultStoreElement parent,
        final Revision            revision,
        final boolean             unifyNamesOnServer,
        final long                nextSiblingId,
        final boolean             refresh)
        throws ElementNotFoundException, LockedException, WriteLockedException, IOException {
        final StoreElementCache storeElementCache = store.getElementCache();
        // The server insert runs through the store's element cache; without refresh the local node
        // is not updated from the returned DTO.
        final StoreElementDTO newElementDto = storeElementCache.insertElement(store, revision, parent.getId(), new StoreElementDTO(newNode), nextSiblingId, unifyNamesOnServer);
        if (refresh) {
            newNode.refresh(newElementDto, false, false);
            // The parent is reloaded from the server after the insert so its child list shows the
            // new element.
            StoreElementDTO parentDto = storeElementCache.loadElement(store, parent.getId());
            parent.refresh(parentDto, false, true);
            // On a locked site store folder the server's start node id is copied in and the change
            // is reported to the store.
            if (parent instanceof SiteStoreFolder && parent.isLocked()) {
                String startnodeid = parentDto.getNode().getAttribute("startnodeid");
                if (startnodeid != null) {
                    parent.setAttribute("startnodeid", startnodeid);
                    store.elementChanged(parent);
                }
            }
        }
        // A new child of a locked parent is recorded as locked too, whether or not refresh ran.
        if (parent.isLocked()) {                          // lock new element if parent is locked
            parent.getStore().addLock(newNode);
        }
        return newElementDto;
    }

    /**
     * Removes the given node from the store tree using a privileged access.
     *
     * @param parent the parent of the node to be removed
     * @param child  the child to be removed
     */
    private static void removePrivileged(DefaultStoreElement parent, DefaultStoreElement child) {
        parent._requestPrivilegedAccess();
        try {
            parent.removeChild(child);
        } catch (RuntimeException e1) {
            Logging.logError("removePrivileged failed - " + e1, e1, LOGGER);
        } finally {
            parent._returnPrivilegedAccess();
        }
    }

    protected static LanguageInfo createLanguageInfo(DefaultStoreElement parent, Language language) {
        Map<String, String> attributes = new HashMap<String, String>();
        // The language abbreviation is the only attribute of the new LanguageInfo child.
        attributes.put("language", language.getAbbreviation());
        LanguageInfoImpl result = new LanguageInfoImpl(parent.getStore(), parent, attributes);
        parent.appendChild(result);
        return result;
    }

    protected static long getNextId(DefaultStoreElement parent) {
        // Ids come from the server's IdManager, so each call is a server round trip.
        IdManager idManager = (IdManager) parent.getConnection().getManager("IdManager");
        return idManager.getNextId();
    }

    protected static long getNextProjectId(DefaultStoreElement parent) {
        DefaultStoreRoot store = parent.getStore();
        ProjectManager projectManager = (ProjectManager) parent.getConnection().getManager("ProjectManager");
        return projectManager.getNextProjectID(store.getProject().getId());
    }
}
