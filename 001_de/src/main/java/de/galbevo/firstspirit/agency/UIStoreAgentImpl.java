/*
 * Looks up GUI tree nodes through the GuiHost, with one special case for datasets that have no
 * parent. Such a dataset is swapped for the dataset of the same entity taken from a content
 * element that references its table template and that the user can see. The host then resolves the
 * replacement.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.or.schema.Entity;

public class UIStoreAgentImpl implements UIStoreAgent {

    private GuiHost _host;

    public UIStoreAgentImpl(GuiHost host) {
        _host = host;
    }

    @Override
    public GuiStoreElement getUiElement(StoreElement element) {
        // a dataset without parent is resolved via a visible content element referencing its table template
        if (element instanceof Dataset && ((Dataset) element).getParent() == null) {
            final Dataset dataset = (Dataset) element;
            final TableTemplate tableTemplate = dataset.getTableTemplate();
            final Entity entity = dataset.getEntity();

            final ReferenceEntry[] references = tableTemplate.getIncomingReferences();
            // Each matching reference overwrites element, so the last visible content element in
            // the array wins; if none matches, the parentless dataset itself goes to the host.
            for (final ReferenceEntry reference : references) {
                final IDProvider referencedElement = reference.getReferencedElement();
                if (referencedElement instanceof Content2 && referencedElement.getPermission().canSee()) {
                    final Content2 content = ((Content2) referencedElement);
                    element = content.getDataset(entity);
                }
            }
        }
        return _host.getGuiStoreElement(element);
    }

    @Override
    public GuiStoreElement getActiveUiElement() {
        return _host.getCurrentGuiStoreElement();
    }
}
