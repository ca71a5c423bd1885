/*
 * Cleans the "channel" elements of an exported format template against the project's template
 * sets. It removes channels without a conversion or without a matching template set. A channel
 * found by name gets its templateSetId rewritten to that set's source id.
 */
package de.galbevo.firstspirit.store.access.nexport.xml;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;

import java.util.List;

import org.w3c.dom.Element;

/**
 * xml-handler for a format template.
 */
public class FormatTemplateHandler extends AbstractXmlHandler<FormatTemplate> {
    @Override
    public Class<FormatTemplate> getTargetClass() {
        return FormatTemplate.class;
    }

    @Override
    public Element exportXml(final ExportContext context, final FormatTemplate template, final Element xml) {
        final List<TemplateSet> templateSets = context.getProject().getTemplateSets();
        // The helper returns an array, so removing elements inside the loop does not disturb the
        // iteration.
        for (final Element elem : getElementsByTagName(xml, "channel")) {
            final String conversion = elem.getAttribute("conversion");
            if (conversion == null || conversion.isEmpty()) {
                removeElement(elem);
                continue;
            }
            boolean found = false;
            final String templateSetId = elem.getAttribute("templateSetId");
            if (!StringUtil.isEmpty(templateSetId)) {
                // A non-numeric templateSetId makes Long.parseLong throw NumberFormatException.
                final long id = Long.parseLong(templateSetId);
                for (final TemplateSet set : templateSets) {
                    // The id in the XML is compared with each set's id after mapping it through
                    // context.getSourceId, not with the local id.
                    if (id == context.getSourceId(set.getId())) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                // Fallback when the id is missing or unmatched: the name attribute is compared
                // with each template set's uid.
                final String templateSetName = elem.getAttribute("name");
                if (!StringUtil.isEmpty(templateSetName)) {
                    for (final TemplateSet set : templateSets) {
                        if (templateSetName.equals(set.getUid())) {
                            elem.setAttribute("templateSetId", Long.toString(context.getSourceId(set.getId())));
                            found = true;
                            break;
                        }
                    }
                }
            }
            if (!found) {
                removeElement(elem);
            }
        }
        return xml;
    }
}
