/*
 * Shows the change history of a store element in a dialog. Datasets get a restore dialog of past
 * entity states; any other element gets a revision dialog, but only when its UI tree node is an
 * AbstractRevertable. isSupported and perform branch on the same Dataset test, so the two stay in
 * step. For datasets the dialog receives two callbacks: RefreshProcedure fills its list from the
 * session history of the entity's key, and RevertProcedure reverts the dataset to a chosen
 * entity's revision, saves it and closes the dialog. Lock and deletion failures are shown to the
 * user as messages and are not rethrown.
 */
package de.galbevo.firstspirit.ui.operations;

import de.galbevo.common.CheckedException;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIStoreAgent;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractRevertable;
import de.galbevo.firstspirit.client.gui.tree.store.RestoreRevisionDialog;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.RestoreDeletedContentDialog;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.KeyValue;

import java.awt.Window;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

public class ShowElementHistoryOperationImpl implements ShowElementHistoryOperation {

    private final SpecialistsBroker _broker;
    /**
     * Host handed to both dialog kinds when they are built.
     */
    private final GuiHost _host;

    public ShowElementHistoryOperationImpl(final SpecialistsBroker broker,
                                           final GuiHost host) {
        this._broker = broker;
        this._host = host;
    }

    @Override
    public boolean isSupported(final IDProvider element) {
        // Datasets are reported as supported without any further check, although
        // showDatasetHistory may still return without showing anything.
        if (element instanceof Dataset) {
            return true;
        } else {
            // For other elements support depends on the same AbstractRevertable test that
            // showElementHistory applies before it opens its dialog.
            final GuiStoreElement uiElement = _broker.requireSpecialist(UIStoreAgent.TYPE).getUiElement(element);

            return uiElement instanceof AbstractRevertable;
        }
    }

    @Override
    public void perform(final IDProvider element) {
        if (element instanceof Dataset) {
            showDatasetHistory((Dataset) element);
        } else {
            showElementHistory(element);
        }
    }

    private void showDatasetHistory(final Dataset dataset) {
        /* get the parent window */
        final Window owner = GuiUtil.getActiveWindow(_broker.requireSpecialist(UIAgent.TYPE).getApplicationWindow());
        // A dataset whose parent content is null cannot be shown, so this value is part of the
        // early-exit check below.
        final Content2 content = dataset.getParent();

        /* if there is no parent window or content, we are done */
        if (owner == null || content == null) {
            return;
        }

        /* if the dataset is new, we can not display any history */
        final Entity entity = dataset.getEntity();
        // An entity in state NEW has not been stored yet, so there is no history to load and no
        // dialog is opened.
        if (entity.getState() == Entity.PersistentState.NEW) {
            return;
        }

        /* refresh all data from the database */
        final Session session = entity.getSession();
        // Refreshing before the dialog is built means the history it loads reflects the database
        // rather than stale session state.
        session.refresh();

        /* refreshCallback function to load the history of the dataset */
        final UnaryProcedure<List<Entity>> refreshProcedure = new RefreshProcedure(dataset);

        /* create and show the dialog */
        final RestoreDeletedContentDialog dlg = new RestoreDeletedContentDialog.Builder(dataset).parent(owner)
        .host(_host)
        .refreshCallback(refreshProcedure)
        .build();

        /* display dialog title */
        dlg.setTitle(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage(
                        "fs-resource.fs.client.gui.tree.store.contentstore.RestoreDeletedContentDialog_Title",
                        String.valueOf(ContentUtil.getTechnicalId(entity))));

        /* revert to the old version */
        dlg.showDialog(new RevertProcedure(_broker, dataset, dlg));
    }

    private void showElementHistory(final IDProvider element) {
        /* get the parent window */
        final Window owner = GuiUtil.getActiveWindow(_broker.requireSpecialist(UIAgent.TYPE).getApplicationWindow());
        final GuiStoreElement uiElement = _broker.requireSpecialist(UIStoreAgent.TYPE)
        .getUiElement(element);

        /* no parent window or no store element present; we are done */
        if (owner == null || !(uiElement instanceof AbstractRevertable)) {
            return;
        }

        // The revision dialog starts from the element's current revision id.
        final RestoreRevisionDialog dialog = RestoreRevisionDialog.with(owner, _host, (AbstractRevertable) uiElement, element.getRevision().getId());

        /* open dialog */
        dialog.setVisible(true);
    }

    /**
     * A RefreshProcedure collects the history of a dataset.
     */
    private static class RefreshProcedure implements UnaryProcedure<List<Entity>> {
        private final Dataset _dataset;

        RefreshProcedure(final Dataset dataset) {
            this._dataset = dataset;
        }

        @Override
        public void invoke(final List<Entity> data) {
            // The history is appended to the list the dialog supplies rather than replacing it; an
            // entity with a null key value adds nothing, leaving the list as it was.
            final Entity entity = _dataset.getEntity();
            final KeyValue keyValue = entity.getKeyValue();
            final Session session = entity.getSession();
            if (keyValue != null) {
                data.addAll(session.getHistory(keyValue));
            }
        }
    }

    /**
     * A RevertProcedure reverts a dataset to a previous state.
     */
    private static class RevertProcedure implements UnaryProcedure<Entity> {
        private final SpecialistsBroker _broker;
        private final Dataset _dataset;
        private final RestoreDeletedContentDialog _dlg;

        RevertProcedure(final SpecialistsBroker broker, final Dataset dataset, final RestoreDeletedContentDialog dlg) {
            this._broker = broker;
            this._dataset = dataset;
            this._dlg = dlg;
        }

        @Override
        public void invoke(final Entity oldEntity) {
            // A null selection means nothing was chosen, so no lock is taken and nothing is
            // reverted.
            if (oldEntity == null) {
                return;
            }

            // Remembering the prior lock state lets the finally block release only a lock this
            // method acquired; a lock already held before the call is left in place.
            final boolean wasLocked = _dataset.isLocked();

            try {
                /* lock the dataset */
                if (!wasLocked) {
                    _dataset.setLock(true, false);
                }

                /* access dataset from old entity */
                final Revision revision = _dataset.getTableTemplate().getDataset(oldEntity).getRevision();

                /* revert to old version and save changes */
                _dataset.revert(revision, true, EnumSet.noneOf(IDProvider.RevertType.class));

                // The comment embeds the revision id, e.g. revision 42 gives "restore content from
                // revision$revertRevision=42".
                final String comment = "restore content from revision$revertRevision=" + revision.getId();

                _dataset.save(comment);

                /* everything went fine - close the dialog */
                EventDispatchThreadHelper.invokeLater(() -> {
                    _dlg.setVisible(false);
                    _dlg.dispose();
                });

            } catch (final LockException e) {
                /* seems, someone locked the dataset in the meantime */
                final String user = e.getUserLoginName();
                final String displayName = _broker.requireSpecialist(UIAgent.TYPE).getDisplayName(_dataset);

                /* show an info message */
                final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
                final String msg = localizationAgent.getMessage("de.galbevo.firstspirit.client_NodeLockedByMsg",
                                                                displayName, user);
                final RequestOperation operation = Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
                operation.setKind(RequestOperation.Kind.INFO);
                operation.perform(
                                  localizationAgent.getMessage("de.galbevo.firstspirit.client_NodeLockErrorMsg") +
                                  '\n' + msg);
            } catch (final ElementDeletedException e) {
                /* seems, someone deleted the dataset in the meantime */
                final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
                final RequestOperation operation = Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
                // Deletion is shown as an ERROR, while the lock case above is only shown as INFO.
                operation.setKind(RequestOperation.Kind.ERROR);
                operation.perform(
                                  localizationAgent.getMessage("de.galbevo.firstspirit.client_NodeLockFailedMsg") +
                                  '\n' +
                                  localizationAgent.getMessage("de.galbevo.firstspirit.client_NodeWasDeleted"));
            } finally {
                if (!wasLocked) {
                    // Failure to release the lock is ignored so that it does not replace the
                    // outcome already reported.
                    try {
                        /* release the lock, which we made immediately at the beginning */
                        _dataset.setLock(false, false);
                    } catch (final CheckedException ignored) {

                    }
                }
            }
        }

    }

}
