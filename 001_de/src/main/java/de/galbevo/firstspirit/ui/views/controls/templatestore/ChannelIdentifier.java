/*
 * Identifies a view by a template set. Two identifiers match when their template sets have the
 * same UID, and the text form shows the UID followed by the presentation channel name when one is
 * set.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.access.project.TemplateSet;

public class ChannelIdentifier extends BasicIdentifier {

    private final TemplateSet _templateSet;

    public ChannelIdentifier(final TemplateSet templateSet) {
        _templateSet = templateSet;
    }

    public TemplateSet getTemplateSet() {
        return _templateSet;
    }

    @Override
    public int hashCode() {
        return 17 + (31 * _templateSet.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ChannelIdentifier) {
            // Equality compares UIDs only, so two different template set objects with the same UID
            // still match in identify.
            return _templateSet.getUid().equals(((ChannelIdentifier) obj)._templateSet.getUid());
        }
        return false;
    }

    @Override
    public String toString() {
        String name = _templateSet.getUid();
        final String presentationChannelName = _templateSet.getPresentationChannelName();
        if (!StringUtil.isEmpty(presentationChannelName)) {
            // For example, UID "html" with channel name "HTML" gives "html (HTML)", and an empty
            // channel name gives just "html".
            name += " (" + presentationChannelName + ')';
        }
        return name;
    }
}
