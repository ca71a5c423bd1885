/*
 * Does the same static drag wiring as GadgetValueDragInstaller, but for any Aspectable and without
 * an installer object. The frame supplies the handler's component and also installs the gesture
 * recognizer.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.aspects.Aspectable;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.SupplierHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.util.Map;

class GadgetValueDragSupport {

    static <A extends Aspectable> void installOn(
            final A aspectable,
            final ComponentWrappingFrame frame,
            final Language persistencyLanguage,
            final String formUid,
            final Map<TransferType<?>, SupplierHost.ErasureSupportingSupplier<?>> suppliers,
            final SpecialistsBroker broker) {
        final DragHandlerImpl<Object, A> dragHandler = DragHandlerImpl.create(
                frame.getComponent(),
                suppliers, aspectable, persistencyLanguage, broker);
        dragHandler.setFormUid(formUid);

        // Recognizer creation is delegated to the frame, which receives the DragSource of the
        // handler's default recognizer.
        frame.installDragRecognizer(dragHandler.getDefaultDragGestureRecognizer().getDragSource(),
                dragHandler.getActions(),
                dragHandler);
    }

}
