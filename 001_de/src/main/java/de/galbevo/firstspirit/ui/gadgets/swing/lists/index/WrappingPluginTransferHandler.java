/*
 * Adapts a plugin transfer handler so that drops of its transfer type land in an index grid. On a
 * drop, the plugin converts the transfer data into data objects. Each object is mapped through the
 * session to an identifier, and then either to an existing record in the model or to a new record
 * created on the index container. The records are inserted or moved at the drop position,
 * optionally replacing the target record, and then become the grid's selection. Any object the
 * session cannot identify aborts the whole drop with a localized TransferException.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.index;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.access.editor.lists.Index;
import de.galbevo.firstspirit.client.access.editor.lists.IndexImpl;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSession;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer.HandlerHost;
import de.galbevo.firstspirit.ui.common.swing.snippet.DropTarget;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGrid;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ActionType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferException;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.ui.gadgets.lists.index.IndexAction;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.TransferHandler;

import java.awt.Point;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

class WrappingPluginTransferHandler<D, A> implements TransferHandler<Index, Index.Record, A> {
    private final HandlerHost.Handler<D, A> _handler;
    private final TransferType<A> _type;
    private final DataAccessSession<D> _session;
    private final IndexSnippetGridModel<?> _model;
    private final IndexAction.Model _actionStateModel;
    private final SpecialistsBroker _broker;

    WrappingPluginTransferHandler(final TransferType<A> type, final HandlerHost.Handler<D, A> handler,
                                  final DataAccessSession<D> session, final IndexSnippetGridModel<?> model,
                                  final IndexAction.Model actionStateModel, final SpecialistsBroker broker) {
        _handler = handler;
        _type = type;
        _session = session;
        _model = model;
        _actionStateModel = actionStateModel;
        _broker = broker;
    }

    @Override
    public TransferType<A> getTransferType() {
        return _type;
    }

    @Override
    public boolean isResponsible(final List<A> transferData, final boolean wasDropped, final ActionType action) {
        // Claims every transfer of its type whatever the action or drop state; the checks happen
        // in accept and handle.
        return true;
    }

    @Override
    public boolean accept(final List<A> transferData, final Point location, final SnippetGrid<Index.Record> snippetGrid,
                          final Index container) {
        final DropTarget dropTarget = snippetGrid.getDropTarget(location, true);
        // The drop target is stored in the grid for display. Dropping is allowed when adding is
        // enabled, or when the target replaces an existing record even though adding is disabled.
        snippetGrid.setDropInformation(dropTarget);
        return _actionStateModel.isEnabled(IndexAction.ADD) || dropTarget.isReplace();
    }

    @Override
    public boolean handle(final CommodityContainer commodities, final List<A> transferData, final Point location,
                          final SnippetGrid<Index.Record> snippetGrid, final Index container) throws TransferException {
        final List<D> objects = _handler.handle(transferData);
        // If the plugin yields no objects, the drop is reported as unhandled and the model is left
        // untouched.
        if (objects.isEmpty()) {
            return false;
        }
        final DropTarget dropTarget = snippetGrid.getDropTarget(location, true);
        int insertIndex = dropTarget.getInsertIndex();
        final LinkedList<Index.Record> records = new LinkedList<Index.Record>();
        for (final D object : objects) {
            try {
                final String identifier = _session.getIdentifier(object);
                // Reuses the model's record for an identifier it already holds, so a dropped
                // object that is already in the index is moved rather than duplicated.
                Index.Record record = _model.find(identifier);
                if (record == null) {
                    // Only checks that the session can load the data; a NoSuchElementException
                    // here aborts the drop before the model is changed.
                    _session.getData(identifier); // just to test it
                    record = ((IndexImpl) container).create(identifier);
                }
                // addFirst reverses the order: objects [a, b, c] become records [c, b, a].
                records.addFirst(record);
            } catch (NoSuchElementException e) {
                final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
                final String message = localizationAgent.getMessage("fs-resource.ui.gadgets.lists.index.transfer_ContainsNotEligibleDataObject");
                throw new TransferException(message, e);
            }
        }
        // Replacing removes the record under the drop point only when the index lies inside the
        // model and that record is not itself being dropped.
        if (dropTarget.isReplace() && insertIndex < _model.size()) {
            final Index.Record record = _model.get(insertIndex);
            if (!records.contains(record)) {
                _model.remove(record);
            }
        }
        // Each record goes before the previously placed one, starting before the record at
        // insertIndex. Example: records [c, b, a] dropped onto X give c X, then b c X, then a b c
        // X, which restores the drop order.
        Index.Record before = insertIndex < _model.size() ? _model.get(insertIndex) : null;
        for (final Index.Record record : records) {
            if (_model.indexOf(record) == -1) {
                _model.add(record, before);
            } else {
                _model.move(record, before);
            }
            before = record;
        }

        snippetGrid.setSelection(records);
        if (!records.isEmpty()) {
            // The last list element is the first dropped object, so it receives focus.
            snippetGrid.setFocusOwner(records.getLast());
        }

        return true;
    }
}
