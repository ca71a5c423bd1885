/*
 * Leaves a site store folder's XML unchanged and, for a folder that has a start node, registers
 * that start node's source ids with the export context. Folders without a start node are passed
 * through with no side effect.
 */
package de.galbevo.firstspirit.store.access.nexport.xml;

import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.access.store.sitestore.StartNode;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;

import org.w3c.dom.Element;

/**
 * xml handler for site store folders
 */
public class SiteStoreFolderHandler extends AbstractXmlHandler<SiteStoreFolder> {

    @Override
    public Class<SiteStoreFolder> getTargetClass() {
        return SiteStoreFolder.class;
    }

    @Override
    public Element exportXml(final ExportContext context, final SiteStoreFolder element, final Element xml) {
        final StartNode startNode = element.getStartNode();
        if (startNode != null) {
            context.addSourceIds(startNode);
        }
        return xml;
    }
}
