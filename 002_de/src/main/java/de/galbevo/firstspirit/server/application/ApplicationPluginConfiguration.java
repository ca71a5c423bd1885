/*
 * Reads a component's configuration XML to decide whether the application plugin is restrictable,
 * defaulting to true.
 */
package de.galbevo.firstspirit.server.application;

import de.galbevo.common.base.Logging;
import de.galbevo.common.xml.XmlParsingError;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.server.module.ModuleUtil;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ApplicationPluginConfiguration {
    private static final String NODE_RESTRICTABLE = "restrictable";

    /**
     * Stays true when the component has no configuration, no restrictable element, or unparseable
     * XML.
     */
    private boolean _restrictable = true;

    public static ApplicationPluginConfiguration from(ComponentDescriptor component) {
        ApplicationPluginConfiguration config = new ApplicationPluginConfiguration();
        String xml = component.getConfiguration();
        if (xml != null) {

            try {
                final Document document = XmlUtilities.nparse(xml);
                final Element element = document.getDocumentElement();
                // Only direct child elements of the root are checked, names matched ignoring case;
                // if several restrictable elements appear, the last one wins.
                for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
                    if (Node.ELEMENT_NODE == node.getNodeType()) {
                        final String name = node.getNodeName();
                        if (NODE_RESTRICTABLE.equalsIgnoreCase(name)) {
                            // Boolean.parseBoolean gives true only for true in any letter case
                            // after trimming, so text such as yes or 1 turns the restriction off.
                            boolean restriction = Boolean.parseBoolean(node.getTextContent().trim());
                            config.setRestrictable(restriction);
                        }
                    }
                }
            } catch (XmlParsingError | DOMException e) {
                Logging.logWarning("Failed to read configuration for " + ModuleUtil.getComponentIdentifier(component) + ": " + e,
                    ApplicationPluginConfiguration.class);
            }
        }
        return config;
    }

    public boolean isRestrictable() {
        return _restrictable;
    }

    private void setRestrictable(boolean restrictable) {
        _restrictable = restrictable;
    }
}
