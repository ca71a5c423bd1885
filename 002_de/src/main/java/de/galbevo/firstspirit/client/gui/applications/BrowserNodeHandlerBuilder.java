/*
 * Collects settings for context objects of type N that are shown as elements in the embedded
 * browser's DOM: a selection mode, decorators, an action provider, a drag listener and drop
 * handlers. Calling bind() then yields the BrowserNodeHandler that registers elements with their
 * objects. Each drop handler is tied to the transfer types it accepts.
 */
package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferException;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.awt.Image;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

public interface BrowserNodeHandlerBuilder<N> {

    void setSelectionMode(final SelectionMode selectionMode);

    void setElementDecorator(ElementDecorator<N> decorator);

    @HideJavaDoc
    void setElementDropDecorator(ElementDropDecorator<N> decorator);

    void setActionProvider(BrowserNodeActionProvider<N> provider);

    void setDragListener(DragListener<N> dragListener);

    /**
     * The two overloads take the same accepted types, either as varargs or as a collection.
     */
    void addDropHandler(final DropHandler<N> dropHandler, final TransferType<?>... acceptedTypes);

    void addDropHandler(final DropHandler<N> dropHandler, final Collection<TransferType<?>> acceptedTypes);

    public BrowserNodeHandler<N> bind();

    public enum SelectionMode {
        MULTI, SINGLE, NONE;
    }

    /**
     * Called when an element is registered, when it is unregistered and when its selection
     * changes, each time with the DOM element and its context object.
     */
    public static interface ElementDecorator<N> {
        void onRegister(Element node, N value);
        void onUnregister(Element node, N value);
        void onSelect(Element node, N value, boolean selected);
    }

    public static interface DropHandler<N> {
        void onDrop(final CommodityContainer dropData, final N value) throws TransferException;
    }

    @HideJavaDoc
    public static interface ElementDropDecorator<N> {
        @HideJavaDoc
        void onDragEnter(final Element node, final N value, final CommodityContainer data);
        @HideJavaDoc
        void onDragLeave(final Element node, final N value);
    }

    /**
     * Filled by a DragListener during onDrag with a drag image and, per transfer type, items given
     * directly or through resolvers.
     */
    public static interface DragContext {
        void setDragImage(Image image);
        <T> void addTransferItem(TransferType<T> type, T item);
        <T> void addTransferItems(TransferType<T> type, Collection<T> item);
        @HideJavaDoc
        <T> void addTransferResolver(TransferType<T> type, TransferDataResolver<T> resolver);
    }

    public interface DragListener<N> {
        void onDrag(final List<N> contextObjects, final DragContext context);
    }
}
