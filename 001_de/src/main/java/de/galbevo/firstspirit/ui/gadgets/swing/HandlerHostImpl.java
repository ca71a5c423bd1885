/*
 * Records which transfer handler and which transfer types belong to each target component, and
 * turns them into drop and paste handlers. Registration fills _handlers. installHandlers must run
 * afterwards to wrap each JComponent entry in a DropHandlerImpl and install it through
 * GadgetClipboardPasteHandler. handleTransfer uses the same map to dispatch a container directly,
 * without a drop event. Validators from the ValidatorHostImpl can veto either path.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.OrderDecoratingMap;
import de.galbevo.common.util.OrderDecoratingSet;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.datatransfer.TransferContext;
import de.galbevo.firstspirit.client.datatransfer.TransferEvent;
import de.galbevo.firstspirit.client.datatransfer.clipboard.GadgetClipboardPasteHandler;
import de.galbevo.firstspirit.client.gui.applications.TransferDataResolver;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ActionType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.HandlerHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferException;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferTypeImpl;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ValidatorHost;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

/**
 * Hosts the transfer handlers registered for target components and installs drop handlers for them.
 */
public class HandlerHostImpl implements HandlerHost {
    private final TransferDataResolver.Context _dropContext;
    private final SpecialistsBroker _broker;
    private final SwingTransferHost _transferHost;
    /**
     * Holds one entry per target, so registering a target again replaces its handler and types.
     * Keys are typed Object, but only JComponent keys are ever installed or dispatched.
     */
    private final Map<Object, Pair<Handler, ? extends OrderDecoratingSet<TransferTypeImpl<?>>>> _handlers
            = new OrderDecoratingMap<Object, Pair<Handler, ? extends OrderDecoratingSet<TransferTypeImpl<?>>>>();

    /**
     * May be null, and every reader then falls back to an empty validator list.
     */
    private final ValidatorHostImpl _validatorHost;

    HandlerHostImpl(final TransferDataResolver.Context dropContext,
                    final SpecialistsBroker broker,
                    final SwingTransferHost transferHost,
                    final ValidatorHostImpl validatorHost) {
        _dropContext = dropContext;
        _broker = broker;
        _transferHost = transferHost;

        _validatorHost = validatorHost;
    }

    @Override
    public void registerHandler(final Component target, final HandlerHost.Handler handler, final TransferType<?>... types) {
        registerHandler(target, handler, Arrays.asList(types));
    }

    @Override
    public void registerHandler(final Component target, final HandlerHost.Handler handler, final Collection<TransferType<?>> types) {
        // Types are copied into a new set and checked before the null-target test. A foreign
        // TransferType implementation therefore throws even when the target is null, and later
        // changes to the caller's collection do not affect the registration.
        final OrderDecoratingSet<TransferTypeImpl<?>> copyOfTypes = new OrderDecoratingSet<TransferTypeImpl<?>>();
        for (final TransferType<?> type : types) {
            if (type instanceof TransferTypeImpl) {
                copyOfTypes.add((TransferTypeImpl<?>) type);
            } else {
                throw new IllegalArgumentException("Unknown transfer type implementation '" + Objects.getClassname(type) + "'!");
            }
        }

        if (target == null) {
            Logging.logDebug("Could not register <null> Handler for transfer-types (" + Arrays.toString(copyOfTypes.toArray()) + "). Target component was null.", HandlerHostImpl.class);
            return;
        }

        _handlers.put(target, Pair.create(handler, copyOfTypes));
    }


    @Override
    public void registerGadgetHandler(final Handler handler, final Collection<TransferType<?>> types) {
        // When the transfer host has no component, the registration is silently dropped.
        final JComponent transferComponent = _transferHost.getComponent();
        if (transferComponent != null) {
            registerHandler(transferComponent, handler, types);
        }
    }

    /**
     * Validators are read here, at install time, and DropHandlerImpl keeps its own copy.
     * Validators added after this call are not seen by drop handlers that were already installed.
     * Non-JComponent targets are skipped.
     */
    public void installHandlers() {
        for (final Map.Entry<Object, Pair<Handler, ? extends OrderDecoratingSet<TransferTypeImpl<?>>>> handlerEntry : _handlers.entrySet()) {
            final Object target = handlerEntry.getKey();
            if (target instanceof JComponent) {
                final JComponent targetComponent = (JComponent) target;
                final Pair<Handler, ? extends OrderDecoratingSet<TransferTypeImpl<?>>> line = handlerEntry.getValue();
                final List<ValidatorHost.Validator> validators = _validatorHost != null ?
                        _validatorHost.getValidators() : Collections.<ValidatorHost.Validator>emptyList();
                final DropHandlerImpl dropHandler = new DropHandlerImpl(targetComponent, line.getKey(),
                        validators, line.getValue(), _dropContext, _broker, _transferHost);
                GadgetClipboardPasteHandler.install(dropHandler, targetComponent);
            }
        }
    }

    /**
     * Dispatches to at most one handler, always with a null location. Entries are tried in map
     * iteration order. The first JComponent entry that has a registered type with non-empty
     * commodities wins, and later entries are not visited. Example: entry A with types [X], entry
     * B with [Y], commodities holding only Y: A is skipped and B.handle runs. If validation fails
     * or nothing matches, the method returns without handling. A TransferException from the
     * handler propagates.
     */
    public void handleTransfer(final CommodityContainer commodities) throws TransferException {
        for (final Map.Entry<Object, Pair<Handler, ? extends OrderDecoratingSet<TransferTypeImpl<?>>>> handlerEntry : _handlers.entrySet()) {
            final Object target = handlerEntry.getKey();
            if (target instanceof JComponent && validate(commodities)) {
                final Pair<Handler, ? extends OrderDecoratingSet<TransferTypeImpl<?>>> line = handlerEntry.getValue();

                for (final TransferTypeImpl<?> transferType : line.getValue()) {
                    if (!commodities.get(transferType).isEmpty()) {
                        Handler handler = line.getKey();
                        handler.handle(commodities, null);
                        return;
                    }
                }


            }
        }
    }

    /**
     * All validators must accept, checked with a null location, and the first rejection ends the
     * loop. An empty list yields true.
     */
    private boolean validate(CommodityContainer commodities) {
        List<ValidatorHost.Validator> validators = _validatorHost != null ?
                _validatorHost.getValidators() : Collections.<ValidatorHost.Validator>emptyList();
        for (ValidatorHost.Validator validator : validators) {
            boolean valid = validator.accept(commodities, null);
            if (!valid) {
                return false;
            }
        }

        return true;
    }

    public static class DropHandlerImpl extends AbstractTransferBasedDropHandler {
        private final Handler _handler;
        private final List<ValidatorHost.Validator> _validators;

        DropHandlerImpl(final JComponent component,
                        final Handler handler,
                        final List<ValidatorHost.Validator> validators,
                        final OrderDecoratingSet<? extends TransferType<?>> types,
                        final TransferDataResolver.Context resolverContext,
                        final SpecialistsBroker broker,
                        final SwingTransferHost transferHost) {
            super(component, types, resolverContext, transferHost, broker);
            _handler = handler;
            _validators = new ArrayList<ValidatorHost.Validator>(validators);
        }

        /**
         * The && short-circuits, so the commodity container is built and validators run only when
         * the transferable is of interest. On acceptance the event's own action is kept.
         */
        @Override
        public boolean acceptTransfer(final TransferEvent transferEvent) {
            final boolean wasDropped = transferEvent.isDragAndDropEvent();

            // Acceptance requires interest in the data type and all validators to accept.
            if (isOfInterest(transferEvent.getTransferable()) && validatorsAccept(transferEvent, wasDropped)) {
                transferEvent.accept(transferEvent.getAction());
                return true;
            }
            transferEvent.reject();
            return false;
        }

        /**
         * While the container is built and validated, the global TransferContext action is set to
         * COPY. The container still receives the ActionType of the action stored before that. The
         * finally block restores the stored action even if a validator throws.
         */
        private boolean validatorsAccept(TransferEvent transferEvent, boolean wasDropped) {
            int storedAction = TransferContext.getInstance().getAction();
            TransferContext.getInstance().setAction(ActionType.COPY.intValue());
            final Point location = resolveLocation(transferEvent);
            try {
                final TransferWrappingCommodityContainer commodityContainer = getCommodityContainer(transferEvent.getTransferable(),
                        wasDropped, ActionType.typeFor(storedAction));
                for (final ValidatorHost.Validator validator : _validators) {
                    if (!validator.accept(commodityContainer, location)) {
                        return false;
                    }
                }
                return true;
            } finally {
                TransferContext.getInstance().setAction(storedAction);
            }
        }

        /**
         * A TransferException is shown to the user as an info dialog and reported as false. Other
         * exceptions propagate. cleanUp runs on every path.
         */
        @Override
        public boolean handleTransfer(final TransferEvent transferEvent) {
            final Point location = resolveLocation(transferEvent);

            try {
                _handler.handle(getCommodityContainer(transferEvent.getTransferable(), transferEvent.isDragAndDropEvent(),
                        ActionType.typeFor(transferEvent.getAction())), location);
                return true;
            } catch (TransferException ex) {
                CMSDialog.showInfoDialog(ex.getMessage());
                return false;
            } finally {
                cleanUp();
            }
        }

        /**
         * Yields null when the event's component is the transfer host's own component. Handlers
         * thus get a null location for the gadget's main component, the same value the outer
         * handleTransfer passes, and the event location everywhere else.
         */
        private Point resolveLocation(final TransferEvent transferEvent) {
            final Point location;
            final JComponent hostComponent = _transferHost.getComponent();
            if (hostComponent != null && hostComponent.equals(transferEvent.getComponent())) {
                location = null;
            } else {
                location = transferEvent.getLocation();
            }
            return location;
        }
    }
}
