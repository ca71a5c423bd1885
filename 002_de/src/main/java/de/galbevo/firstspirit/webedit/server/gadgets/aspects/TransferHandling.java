package de.galbevo.firstspirit.webedit.server.gadgets.aspects;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferException;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.util.Collection;

/**
 * An interface for transfer handling which registers its handlers at a {@link HandlerHost}.
 * Intended to be used with gadgets.
 *
 * @see #TYPE
 * @see HandlerHost#registerHandler(HandlerHost.Handler, Collection)
 * @see HandlerHost.Handler
 */
public interface TransferHandling {
    /**
     * Aspect key for looking up transfer handling on a gadget. It is an anonymous subclass, so it
     * is its own distinct key instance. Its type parameter matches the interface, so a lookup
     * returns TransferHandling with no cast.
     */
    AspectType<TransferHandling> TYPE = new AspectType<TransferHandling>() {
    };

    /**
     * @param handlerHost The {@link HandlerHost}, the implementor should populate into.
     */
    void registerHandlers(HandlerHost handlerHost);

    /**
     * A HandlerHost configurable by a {@link TransferHandling} with {@link Handler}s.
     */
    interface HandlerHost {
        /**
         * Registers a handler for the given transfer types.
         */
        void registerHandler(Handler handler, Collection<TransferType<?>> types);

        /**
         * Handler handling {@link CommodityContainer}s transferred from clients.
         *
         * @see HandlerHost#registerHandler(Handler, Collection)
         */
        interface Handler {
            /**
             * @param broker {@link SpecialistsBroker} of the clients application context.
             * @param data   the transferred commodities
             * @return whether the transfer was handled
             */
            boolean handle(SpecialistsBroker broker, CommodityContainer data) throws TransferException;
        }
    }
}
