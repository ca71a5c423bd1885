/*
 * Implements a deferred drag installer for a SwingGadget. The constructor stores the gadget, two
 * components, the persistency language, the form UID and the broker. installOn runs later, when
 * the transfer supplier map is known. It builds a DragHandlerImpl around the icon component and
 * then attaches a drag gesture recognizer to the recognizer source, so the gesture and the drag
 * image can come from different components.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.gadgets.aspects.TransferInstalling;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.SupplierHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.awt.dnd.DragSource;
import java.util.Map;

import javax.swing.JComponent;

/**
 * Drag and Drop installer to be installed on SwingGadgets after construction.
 */
final class GadgetValueDragInstaller implements TransferInstalling.DragInstaller {
    private final SwingGadget _gadget;
    private JComponent _dragRecognizerSource;
    /**
     * Passed to DragHandlerImpl.create as its component; gestures are recognized on
     * _dragRecognizerSource instead.
     */
    private final JComponent _iconComponent;
    private final Language _persistencyLanguage;
    private final String _formUid;
    private final SpecialistsBroker _broker;

    GadgetValueDragInstaller(final SwingGadget gadget,
                             final JComponent dragRecognizerSource, final JComponent componentIconSource,
                             final Language persistencyLanguage, final String formUid, final SpecialistsBroker broker) {
        _gadget = gadget;
        _dragRecognizerSource = dragRecognizerSource;
        _iconComponent = componentIconSource;
        _persistencyLanguage = persistencyLanguage;
        _formUid = formUid;
        _broker = broker;
    }

    @Override
    public void installOn(final Map<TransferType<?>, SupplierHost.ErasureSupportingSupplier<?>> suppliers) {
        final DragHandlerImpl<Object, SwingGadget> dragHandler = DragHandlerImpl
                .create(_iconComponent, suppliers, _gadget, _persistencyLanguage, _broker);

        dragHandler.setFormUid(_formUid);

        // The DragSource is taken from the handler's default recognizer, and a second recognizer
        // is created with it on _dragRecognizerSource, using the handler's actions and the handler
        // itself as gesture listener.
        final DragSource dragSource = dragHandler.getDefaultDragGestureRecognizer().getDragSource();
        dragSource.createDefaultDragGestureRecognizer(
                _dragRecognizerSource, dragHandler.getActions(), dragHandler);
    }
}
