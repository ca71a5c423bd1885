/*
 * Keeps the one package-pool package that is open for editing and routes the package-pool action
 * events that open, edit, discard, refresh, change and delete it. The action processor first asks
 * getGrant whether an event may run, and the answer can require an earlier event such as
 * discarding the current edit or confirming exit. Then getHandle passes each event type to its own
 * private handler. The shared state is the package model, which is non-null only while this
 * handler holds a lock on its package, and the lazily built browser application that shows that
 * package's graph. Changes end with process.markChanged(this), and the processor stored in
 * registered must be set before any follow-up event is issued from a callback.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.packages;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionGrantor;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.DefaultActionEvent;
import de.galbevo.common.base.control.Grant;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.HandleResult;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelOwner;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.base.control.Nothing;
import de.galbevo.common.base.control.RegistrationListener;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.packagepool.Package;
import de.galbevo.firstspirit.access.packagepool.PackageManager;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.client.control.ApplicationEvents;
import de.galbevo.firstspirit.client.control.StoreElementEvents;
import de.galbevo.firstspirit.client.gui.navigation.NavigationCardContext;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.service.ppool.gui.EditPackagePropertiesDialog;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.operations.RequestOperation.Answer;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

/**
 * This handler is responsible to manage corporate content editing.
 * It provides the currently edited package and is able to dispatch a model change.
 * It provides the singleton application and therefore the card containing a graph view.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class PackagePoolHandler implements ActionHandler, ActionGrantor, ModelOwner, RegistrationListener {
    // Model type key. enrolForDispatch compares it by identity (==), so a unit reacts only to
    // events that carry this very instance.
    private static final ModelType PACKAGE_POOL_CREATION_MODEL = new ModelType("PackagePoolCreationModel");
    // Class used as the logging category for every warning and debug message written here.
    private static final Class<PackagePoolHandler> LOGGER = PackagePoolHandler.class;

    // Built from the host in the constructor. It supplies the localization, operation and services
    // specialists used for dialogs, messages and the package manager.
    private final GuiHostDelegatingSpecialistsBroker _broker;
    // Set during an edit-package round trip started by handleOpenGraph and read and cleared by the
    // next open-graph event, so at most one re-issued event is cut short.
    private final AtomicBoolean _preEditPackageEventProcessed;
    // Navigation card that is opened when editing starts, and that shows tooltips when packages
    // change while it is closed.
    private final NavigationCardContext _packagePoolContext;
    private final Host _host;
    // Null until registered is called. The callbacks in handleEditPackage and handleOpenGraph and
    // getApplication all depend on it.
    private ActionProcessor _processor;
    // Created on first use by getApplication, then torn down and cleared when the open package is
    // discarded or deleted.
    private PPoolPackageBrowserApplication _application;
    // Assigned only after handleEditPackage has locked its package, and cleared on discard or on
    // deletion of that package. Every handler checks it for null before use.
    private PackagePoolCreationModelImpl _packageModel;

    public PackagePoolHandler(final NavigationCardContext packagePoolContext, final GuiHost host) {
        _packagePoolContext = packagePoolContext;
        _host = host;
        _broker = GuiHostDelegatingSpecialistsBroker.from(host);
        // The flag starts false, so the first open-graph event is handled normally.
        _preEditPackageEventProcessed = new AtomicBoolean(false);
    }

    @Override
    public void registered(final ActionProcessor processor) {
        // Stored so that later handlers and callbacks can issue follow-up events through the same
        // processor.
        _processor = processor;
    }

    @Override
    public void unregistered(final ActionProcessor processor) {
        //nothing to do
    }

    @Override
    public ModelType getModelType() {
        return PACKAGE_POOL_CREATION_MODEL;
    }

    @Override
    public PackagePoolCreationModel getModel() {
        // Returns null while no package is open for editing.
        return _packageModel;
    }

    /**
     * Enrol the given receiver for {@link PackagePoolCreationModel package pool creation} of the given dispatcher.
     * This is a convenience method for enroling a model receiver with correct model type cast.
     *
     * @param dispatcher The dispatcher to register to.
     * @param receiver   The receiver for model.
     */
    @SuppressWarnings("unused")
    public static void enrolForDispatch(
            final ModelChangeDispatcher dispatcher,
            final ModelChangeReceiver<PackagePoolCreationModel> receiver) {
        // Checks the type again before the cast, so a unit called with an event of another model
        // type does nothing instead of failing the cast.
        final ModelChangeDispatcher.ModelUnit unit = (process, event) -> {
            if (event.getType() == PACKAGE_POOL_CREATION_MODEL) {
                PackagePoolCreationModel model = (PackagePoolCreationModel) event.getModel();
                receiver.onModelChange(process, model);
            }
        };
        dispatcher.register(PACKAGE_POOL_CREATION_MODEL, unit);
    }

    @Override
    public Collection<ActionEventType> getGrantTypes() {
        // Must list exactly the types getGrant accepts, because getGrant throws for any other
        // type.
        return Arrays.asList(
                PackagePoolEvents.OPEN_GRAPH,
                ApplicationEvents.EXIT,
                PackagePoolEvents.EDIT_PACKAGE
        );
    }

    @Override
    public Grant<?> getGrant(final ActionProcess process, final ActionEvent event) {
        // The grants chain: opening the graph requires edit package, which in turn requires
        // discarding the current edit.
        if (event.getType() == PackagePoolEvents.OPEN_GRAPH) {
            return Grant.require(new DefaultActionEvent(PackagePoolEvents.EDIT_PACKAGE));

        } else if (event.getType() == ApplicationEvents.EXIT) {

            // exit is granted unless we check for a requestOperation and present the user a choice
            if (_packageModel != null) {
                // The user is asked only when a package is open and still locked. Otherwise exit
                // is granted at once.
                final Package pck = _packageModel.getPackage();
                if (pck.isLocked()) {
                    // If no request operation is available, exit is granted without asking and
                    // without unlocking.
                    final RequestOperation requestOperation = _broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE);
                    if (requestOperation != null) {
                        final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
                        requestOperation.setKind(RequestOperation.Kind.QUESTION);
                        final Answer save = requestOperation.addAnswer(localizationAgent.getMessage("fs-resource.fs.client.gui.navigatian.ppool.packages.PackagePoolHandler_ConfirmPackageExitSave"));
                        requestOperation.addAnswer(localizationAgent.getMessage("fs-resource.fs.client.gui.navigatian.ppool.packages.PackagePoolHandler_ConfirmPackageExitDiscard"));
                        final Answer cancel = requestOperation.addAnswer(localizationAgent.getMessage("fs-resource.fs.client.gui.navigatian.ppool.packages.PackagePoolHandler_ConfirmPackageExitCancel"));
                        final String msg = localizationAgent.getMessage("fs-resource.fs.client.gui.navigatian.ppool.packages.PackagePoolHandler_ConfirmPackageExit"
                                , pck.getName());
                        // perform returns the chosen Answer, which is compared by identity with
                        // the stored ones. The discard answer is not kept, because any result
                        // other than save or cancel just unlocks.
                        final Answer result = requestOperation.perform(msg);
                        // Cancel rejects the exit and leaves the package locked and unsaved.
                        if (result == cancel) {
                            return Grant.reject();
                        }
                        // The finally unlocks even if save throws. The exception then leaves
                        // getGrant with the lock already released.
                        try {
                            if (result == save) {
                                pck.save();
                            }
                        } finally {
                            pck.unlock();
                        }
                    }
                    // Reached after the user chose save or discard, or when no request operation
                    // was available.
                    return Grant.grant();
                }
            }
            // Granted when no package is open or the open package is no longer locked.
            return Grant.grant();

        } else if (event.getType() == PackagePoolEvents.EDIT_PACKAGE) {

            // editing a package requires the current package edit to be discarded first
            return Grant.require(PackagePoolEvents.discardPackageEdit());
        }

        // Reached only for a type that getGrantTypes does not list.
        throw new IllegalArgumentException("unknown event");
    }

    @Override
    public Collection<ActionEventType> getHandleTypes() {
        // getHandle throws for any type that is not in this list.
        return Arrays.asList(
                PackagePoolEvents.OPEN_GRAPH,
                PackagePoolEvents.EDIT_PACKAGE,
                PackagePoolEvents.DISCARD_PACKAGE_EDIT,
                PackagePoolEvents.REFRESH_PACKAGE,
                PackagePoolEvents.ADD_TO_PACKAGE,
                PackagePoolEvents.REMOVE_FROM_PACKAGE,
                PackagePoolEvents.EDIT_PACKAGE_PROPERTIES,
                PackagePoolEvents.PACKAGE_DELETED,
                StoreElementEvents.STORE_ELEMENT_DELETED
        );
    }

    @Override
    public Handle<?> getHandle(final ActionProcess process, final ActionEvent event) {
        if (event.getType() == PackagePoolEvents.OPEN_GRAPH) {
            return handleOpenGraph((PackagePoolEvents.OpenGraphEvent) event);
        }
        if (event.getType() == PackagePoolEvents.EDIT_PACKAGE) {
            return handleEditPackage(process, event);
        }
        if (event.getType() == PackagePoolEvents.EDIT_PACKAGE_PROPERTIES) {
            return handleEditPackageProperties(process);
        }
        if (event.getType() == PackagePoolEvents.REFRESH_PACKAGE) {
            return handleRefreshPackage(process);
        }
        if (event.getType() == PackagePoolEvents.DISCARD_PACKAGE_EDIT) {
            return handleDiscardPackage(process);
        }
        if (event.getType() == PackagePoolEvents.ADD_TO_PACKAGE) {
            return handleAddToPackage(process, (PackagePoolEvents.AddToPackageEvent) event);
        }
        if (event.getType() == PackagePoolEvents.PACKAGE_DELETED) {
            // The event data is the deleted package's id. A null id or another package's id leaves
            // the state untouched.
            final Long id = (Long) event.getData();
            if (_packageModel != null && id != null && _packageModel.getPackage().getId() == id) {
                // The model is cleared before the application is torn down, so later events see no
                // open package.
                _packageModel = null;
                if (_application != null) {
                    _application.tearDown();
                    _application = null;
                }
                // Marked changed only when the deleted package was the open one.
                process.markChanged(this);
            }
            return Handle.done();
        }
        if (event.getType() == PackagePoolEvents.REMOVE_FROM_PACKAGE) {
            return handleRemoveFromPackage(process, event);
        }
        if (event.getType() == StoreElementEvents.STORE_ELEMENT_DELETED) {
            return handleStoreElementDeleted(process, (StoreElementEvents.ElementDeletedEvent) event);
        }
        throw new IllegalArgumentException("unknown event type '" + event.getType() + '\'');
    }

    private Handle<?> handleStoreElementDeleted(final ActionProcess process, final StoreElementEvents.ElementDeletedEvent event) {
        // Only the deletion of a start node of the open package alters its graph, so other
        // deletions are ignored.
        final IDProvider deletedElement = event.getData();
        if (_packageModel != null && deletedElement != null) {
            final Package pck = _packageModel.getPackage();
            if (pck.containsStartNode(deletedElement)) {
                // The model is updated here and then again inside markModelChanged with the same
                // package.
                _packageModel.update(pck);
                markModelChanged(process, pck);
            }
        }
        return Handle.done();
    }

    private Handle<?> handleRemoveFromPackage(final ActionProcess process, final ActionEvent event) {
        // The event data is the item to remove. It is acted on only when it belongs to the package
        // currently open.
        final PackagePoolItem elementToRemove = (PackagePoolItem) event.getData();
        if (_packageModel != null && elementToRemove != null) {
            final Package elementPck = elementToRemove.getPackage();
            final Package pck = _packageModel.getPackage();
            if (elementPck != null && Objects.equal(elementPck, pck)) {
                try {
                    // The lock is taken only if it is not already held, so the edit lock taken by
                    // handleEditPackage is reused. Nothing in this method releases a lock.
                    if (!elementPck.isLocked()) {
                        elementPck.lock();
                    }
                    elementToRemove.removeFromPackage(pck);
                    // Saved straight after the removal, so the model is marked changed only once
                    // the change has been stored.
                    pck.save();

                    markModelChanged(process, pck);
                    // While the card is closed the graph change is not visible, so a tooltip names
                    // the removed element instead.
                    if (!_packagePoolContext.isOpen()) {
                        final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
                        _packagePoolContext.showTooltip(localizationAgent.getMessage(
                                "fs-resource.fs.client.multisite.corporatecontent.ToolTip.Removed",
                                AccessImplUtil.getDisplayName(_host, elementToRemove)));
                    }
                } catch (final LockException e) {
                    // The login name of the lock holder goes into both the log line and the
                    // dialog.
                    final String user = e.getUserLoginName();
                    final long objectId = e.getObjectId();
                    final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
                    // The exception's object id shows whose lock blocked the removal. If it is not
                    // the removed item, a dependent element holds the lock, and that element is
                    // looked up by id in each store type.
                    if (elementToRemove.getId() != objectId) {
                        final UserService us = _host.getUserService();

                        // The search stops at the first store that has an element with that id. If
                        // no store has it, nothing is logged or shown.
                        for (Store.Type storeType : Store.Type.values()) {
                            final IDProvider elem = us.getStore(storeType, false).getStoreElement(objectId);
                            if (elem != null) {
                                final String addElementLabel = AccessImplUtil.getElementLogString(elementToRemove);
                                final String label = AccessImplUtil.getElementLogString(elem);
                                Logging.logWarning("error removing element '" + addElementLabel + "' from package '" + pck.getName() + "' - dependant element '" + label + "' is locked by '" + user + '\'', LOGGER);
                                CMSDialog.showInfoDialog(localizationAgent.getMessage("fs-resource.fs.client.multisite.corporatecontent.PackagePoolHandler.RemovingFailedDependentElementLocked", addElementLabel, pck.getName(), label, user));
                                break;
                            }
                        }
                    } else {
                        final String label = AccessImplUtil.getElementLogString(elementToRemove);
                        Logging.logWarning("error removing element '" + label + "' from package '" + pck.getName() + "' ,is locked by '" + user + '\'', LOGGER);
                        CMSDialog.showInfoDialog(localizationAgent.getMessage("fs-resource.fs.client.multisite.corporatecontent.PackagePoolHandler.RemovingFailedElementLocked", label, pck.getName(), user));
                    }
                    // After either kind of failure the package is refreshed and the model is not
                    // marked changed.
                    pck.refresh();
                } catch (final Exception e) {
                    // Any other failure is logged with its exception and shown in an error dialog
                    // on the active frame.
                    Logging.logWarning("error removing element '" + AccessImplUtil.getElementLogString(elementToRemove) + '\'', e, LOGGER);
                    CMSDialog.showErrorDialog(GuiUtil.getActiveFrame(), e.toString(), e);
                    pck.refresh();
                }
            }
            return Handle.done();
        }
        return Handle.done();
    }

    private Handle<?> handleAddToPackage(final ActionProcess process, final PackagePoolEvents.AddToPackageEvent event) {
        // The target is the event's package, or the open package when the event names none. With
        // neither, the method does nothing.
        Package pckToAddElementTo = event.getPackage();
        // Kept apart from the target, so the model is marked changed only when a package is open,
        // even if the items went into another package.
        final Package modelPck = _packageModel != null ? _packageModel.getPackage() : null;
        if (pckToAddElementTo == null) {
            pckToAddElementTo = _packageModel != null ? _packageModel.getPackage() : null;
        }

        if (pckToAddElementTo != null) {
            // Remembered so that the finally below unlocks only when this call took the lock,
            // which leaves an open edit session locked.
            final boolean wasLocked = pckToAddElementTo.isLocked();
            try {
                if (!wasLocked) {
                    pckToAddElementTo.lock();
                }

                Collection<PackagePoolItem> elementsToAdd = null;
                Object dataToAdd = event.getData();
                // The data may be one item or a collection of items. Any other data adds nothing,
                // though the lock is still taken and released.
                if (dataToAdd instanceof PackagePoolItem) {
                    elementsToAdd = Collections.singletonList(((PackagePoolItem) dataToAdd));
                } else if (dataToAdd instanceof Collection) {
                    elementsToAdd = (Collection<PackagePoolItem>) dataToAdd;
                }

                if (elementsToAdd != null) {
                    boolean updateModel = false;
                    PackagePoolItem current = null;
                    try {
                        // Each item is saved on its own, so a failure keeps the items added before
                        // it. With three items and a lock on the second, the first is saved,
                        // updateModel is true and the model is still marked changed.
                        for (PackagePoolItem packagePoolItem : elementsToAdd) {
                            current = packagePoolItem;
                            packagePoolItem.addToPackage(pckToAddElementTo);
                            pckToAddElementTo.save();
                            updateModel = true;
                        }
                    } catch (final LockException e) {
                        final String user = e.getUserLoginName();
                        final long objectId = e.getObjectId();
                        final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
                        // current is null if the failure came before any item was reached.
                        // Otherwise the locked id is compared with the current item's id to tell a
                        // lock on the item itself from a lock on a dependent element.
                        if (current == null || current.getId() != objectId) {
                            final UserService us = _host.getUserService();

                            // As in removal, the first store that holds the locked id supplies the
                            // label for the log and the dialog. If none holds it, no message
                            // appears.
                            for (Store.Type storeType : Store.Type.values()) {
                                final IDProvider elem = us.getStore(storeType, false).getStoreElement(objectId);
                                if (elem != null) {
                                    final String addElementLabel = AccessImplUtil.getElementLogString(current);
                                    final String label = AccessImplUtil.getElementLogString(elem);
                                    Logging.logWarning("error adding element '" + addElementLabel + "' to package '" + pckToAddElementTo.getName() + "' - dependant element '" + label + "' is locked by '" + user + '\'', LOGGER);
                                    CMSDialog.showInfoDialog(localizationAgent.getMessage("fs-resource.fs.client.multisite.corporatecontent.PackagePoolHandler.AddingFailedDependentElementLocked", addElementLabel, pckToAddElementTo.getName(), label, user));
                                    break;
                                }
                            }
                        } else {
                            final String label = AccessImplUtil.getElementLogString(current);
                            Logging.logWarning("error adding element '" + label + "' to package '" + pckToAddElementTo.getName() + "' ,is locked by '" + user + '\'', LOGGER);
                            CMSDialog.showInfoDialog(localizationAgent.getMessage("fs-resource.fs.client.multisite.corporatecontent.PackagePoolHandler.AddingFailedElementLocked", label, pckToAddElementTo.getName(), user));
                        }
                        pckToAddElementTo.refresh();
                    } catch (final Exception e) {
                        // current names the item being added when the failure happened, and it may
                        // be null.
                        Logging.logWarning("error adding element '" + AccessImplUtil.getElementLogString(current) + '\'', e, LOGGER);
                        CMSDialog.showErrorDialog(GuiUtil.getActiveFrame(), e.toString(), e);
                        pckToAddElementTo.refresh();
                    } finally {
                        // Runs after success and after failure, so a partial add still updates the
                        // model and shows a tooltip while the card is closed.
                        if (updateModel && modelPck != null) {
                            markModelChanged(process, modelPck);
                            if (!_packagePoolContext.isOpen()) {
                                final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
                                final String msg;
                                // A single item gets a tooltip with its display name. Otherwise
                                // the tooltip gives the size of the collection, for example "3"
                                // for three items.
                                if (elementsToAdd.size() == 1) {
                                    msg = localizationAgent.getMessage("fs-resource.fs.client.multisite.corporatecontent.ToolTip.Added",
                                            AccessImplUtil.getDisplayName(_host, elementsToAdd.iterator().next()));
                                } else {
                                    msg = localizationAgent.getMessage("fs-resource.fs.client.multisite.corporatecontent.ToolTip.AddedMultiple",
                                            String.valueOf(elementsToAdd.size()));
                                }
                                _packagePoolContext.showTooltip(msg);
                            }
                        }
                    }
                }
            } catch (final LockException e) {
                // Only the lock call above can end here with a LockException, since the item loop
                // catches its own. The user sees an error dialog naming the lock holder.
                Logging.logWarning("could not edit package - locked by '" + e.getUserLoginName() + '\'', LOGGER);

                // show info message about locking
                final RequestOperation requestOperation = _broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE);
                if (requestOperation != null) {
                    requestOperation.setKind(RequestOperation.Kind.ERROR);
                    requestOperation.addOk();
                    final String msg = _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("firstspirit.gui.client.packagepool.PackageDialog.PackageLockedMsg", e.getUserLoginName());
                    requestOperation.perform(msg);
                }
            } finally {
                if (!wasLocked) {
                    pckToAddElementTo.unlock();
                }
            }
        }
        return Handle.done();
    }

    // Applies the given package to the open model, if there is one, and then marks this owner
    // changed in the process.
    void markModelChanged(final ActionProcess process, final Package pck) {
        if (_packageModel != null) {
            _packageModel.update(pck);
        }
        process.markChanged(this);
    }

    private Handle<?> handleEditPackageProperties(final ActionProcess process) {
        // Does nothing unless a package is open.
        Package pck = null;
        if (_packageModel != null) {
            pck = _packageModel.getPackage();
        }
        if (pck != null) {
            final GuiHost host = LookUp.getNotNull(GuiHost.class);
            // The name set leaves out the package's own name, so keeping the current name does not
            // count as a clash.
            final EditPackagePropertiesDialog dlg = new EditPackagePropertiesDialog(
                    host.getMasterFrame(),
                    host,
                    getPackageService(),
                    getExistingPackageNames(pck.getName()),
                    1
            );
            dlg.setValue(pck);
            // Only a positive dialog result marks the model changed. Cancelling leaves it as it
            // was.
            if (dlg.getResult()) {
                process.markChanged(this);
            }
        }
        return Handle.done();
    }

    // For example, packages named A, B and C with allowed B give the set {A, C}.
    private Set<String> getExistingPackageNames(final String allowed) {
        final PackageManager packageService = getPackageService();
        final Set<String> names = new HashSet<>();
        for (final Package pack : packageService.getPackages()) {
            final String name = pack.getName();
            if (!name.equals(allowed)) {
                names.add(pack.getName());
            }
        }
        return names;
    }

    private PackageManager getPackageService() {
        final ServicesBroker servicesBroker = _broker.requireSpecialist(ServicesBroker.TYPE);
        // Looked up through the broker on each call rather than stored.
        return servicesBroker.getService(PackageManager.class);
    }

    private Handle<?> handleRefreshPackage(final ActionProcess process) {
        // Re-applies the open package to the model and marks it changed. With no package open,
        // nothing happens.
        if (_packageModel != null) {
            final Package pck = _packageModel.getPackage();
            markModelChanged(process, pck);
        }
        return Handle.done();
    }

    private Handle<?> handleDiscardPackage(final ActionProcess process) {
        Package pck = null;
        if (_packageModel != null) {
            pck = _packageModel.getPackage();
            // The model is cleared before unlocking, so the handler has no open package even if
            // unlock or refresh fails.
            _packageModel = null;
        }
        if (pck != null) {
            // Runtime failures of unlock or refresh are swallowed, so the teardown and the change
            // mark below still happen.
            try {
                pck.unlock();
                pck.refresh();
            } catch (RuntimeException e) {
                // ignore
            }
        }
        if (_application != null) {
            _application.tearDown();
            _application = null;
        }
        // Marked changed even when no package was open.
        process.markChanged(this);
        return Handle.done();
    }

    private Handle<?> handleEditPackage(final ActionProcess process, final ActionEvent event) {
        // Null data ends the event with no change.
        final Package pck = (Package) event.getData();
        if (pck == null) {
            return Handle.done();
        }
        if (_packageModel == null) {
            // open package
            try {
                // The lock is taken before the model is built, so a non-null model always means
                // this handler holds the package's lock.
                pck.lock();
                _packageModel = new PackagePoolCreationModelImpl(pck);
                // The card opens only after both the lock and the model succeed.
                _packagePoolContext.open();
                process.markChanged(this);

            } catch (final LockException e) {
                // On a lock failure the model stays null and the user gets an error dialog naming
                // the holder.
                Logging.logWarning("could not edit package - locked by '" + e.getUserLoginName() + '\'', LOGGER);

                // show info message about locking
                final RequestOperation requestOperation = _broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE);
                if (requestOperation != null) {
                    requestOperation.setKind(RequestOperation.Kind.ERROR);
                    requestOperation.addOk();
                    final String msg = _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("firstspirit.gui.client.packagepool.PackageDialog.PackageLockedMsg", e.getUserLoginName());
                    requestOperation.perform(msg);
                }
            }
            return Handle.done();
        } else if (_packageModel.getPackage().equals(pck)) {
            // edit in the same package, ensure card is open
            _packagePoolContext.open();
            return Handle.done();
        } else {
            // edit pre-defined but other package
            return Handle.handle(new HandleResult<Nothing>() {
                // The discard event runs first as a prerequisite. After it succeeds the model is
                // null, so the re-issued edit event takes the open-package branch, while a failed
                // discard leaves the current package open.
                @Override
                public void onSuccess(final Nothing result) {
                    // and open again with edit package
                    _processor.process(PackagePoolEvents.editPackage(pck));
                }

                @Override
                public void onFailure(final Throwable caught) {
                    //ignore
                }
            }, PackagePoolEvents.discardPackageEdit());
        }
    }

    private Handle<?> handleOpenGraph(final PackagePoolEvents.OpenGraphEvent event) {
        final Package pck = event.getPackage();
        // Reads and clears the flag in one step, so it affects only the first open-graph event
        // after it was set.
        final boolean preEditPackageEventProcessed = _preEditPackageEventProcessed.getAndSet(false);
        // open event without package model?

        if (_packageModel == null) {
            // When the re-issued open-graph event arrives after an edit-package round trip, the
            // package model may still be null if that edit failed on a lock. The flag set in
            // onSuccess or onFailure makes this second pass stop here instead of starting another
            // round trip. Every open-graph event clears it on entry, so only one event is
            // swallowed.
            if (preEditPackageEventProcessed) {
                return Handle.done();
            }
            // check pre-defined package within open event
            if (event.getPackage() == null) {
                // An event with no package, while no package is open, has nothing to show.
                Logging.logDebug("no package edited yet and open event has no package defined - skipping ...", LOGGER);
                return Handle.done();
            }
            // With no package open, an edit-package event for the requested package runs first. On
            // success this open-graph event is issued again and, if the lock succeeded, finds the
            // model set.
            return Handle.handle(new HandleResult<Nothing>() {
                @Override
                public void onSuccess(final Nothing result) {
                    // Set before the event is re-issued, because that event reads the flag on
                    // entry.
                    _preEditPackageEventProcessed.set(true);
                    // and open again with edit package
                    _processor.process(new PackagePoolEvents.OpenGraphEvent(event.getData(), pck));
                }

                @Override
                public void onFailure(final Throwable caught) {
                    // No event is re-issued after a failure, so the flag stays set and the next
                    // open-graph event ends without work if no package is open by then.
                    _preEditPackageEventProcessed.set(true);
                }
            }, PackagePoolEvents.editPackage(pck));

        } else if (pck != null && !_packageModel.getPackage().equals(pck)) {
            // okay we need to make sure the user did an exit before
            // (since we only apply same package edit 'automatically')
            Logging.logWarning("actual edited package different to open graph package - todo", LOGGER);
            // When a different package is requested while one is open, it is not opened and the
            // event ends with no change.
            return Handle.done();
        }

        // package model is set, issue open graph afterwards
        SwingUtilities.invokeLater(() -> {
            // Runs later on the Swing event thread and reads the model at that time, not when this
            // was scheduled.
            final PPoolPackageBrowserApplication application = getApplication();
            // Clears whatever the application shows before opening the event data for the open
            // package.
            application.closeAll();
            application.open(event.getData(), _packageModel);
        });
        return Handle.done();
    }

    private PPoolPackageBrowserApplication getApplication() {
        // Built on first use with the processor stored by registered. Discard and package deletion
        // set it back to null, so a new one is built next time.
        if (_application == null) {
            _application = new PPoolPackageBrowserApplication(_processor, _broker);
        }
        return _application;
    }
}
