/*
 * Indexes template records in two hash maps, one keyed by id and one by template id;
 * addTemplateInfo fills both, and each can be read by its own key. Adding a record whose id or
 * template id is already present replaces the entry under that key only. The two maps can
 * therefore hold different records, and getSize counts only the id map.
 */
package de.galbevo.firstspirit.server.export;

import java.util.HashMap;
import java.util.Map;

public class TemplateInfos {

    public final static String TEMPLATE_INFOS = "TEMPLATE_INFOS";

    private final Map<Long, TemplateInfo> _templateInfoById
            = new HashMap<Long, TemplateInfo>();

    private final Map<Long, TemplateInfo> _templateInfoByTemplateId
            = new HashMap<Long, TemplateInfo>();

    public void addTemplateInfo(final long id, final long templateId,
                                final String tagName) {

        TemplateInfo templateInfo = new TemplateInfo(id, templateId, tagName);
        _templateInfoById.put(id, templateInfo);
        _templateInfoByTemplateId.put(templateId, templateInfo);
    }

    public TemplateInfo getTemplateInfoById(final Long id) {
        // Returns null for an unknown or null id.
        return _templateInfoById.get(id);
    }

    public TemplateInfo getTemplateInfoByTemplateId(final Long templateId) {
        return _templateInfoByTemplateId.get(templateId);
    }

    public Iterable<TemplateInfo> getTemplateInfos() {
        // Values of the id-keyed map, as a live view with no defined order.
        return _templateInfoById.values();
    }

    public int getSize() {
        return _templateInfoById.size();
    }

    //
    // Inner Classes
    //

    public static class TemplateInfo {
        private final long _id;
        private final long _templateId;
        private final String _tagName;

        public TemplateInfo(final long id, final long templateId,
                            final String tagName) {
            _id = id;
            _templateId = templateId;
            _tagName = tagName;
        }

        public long getId() {
            return _id;
        }

        public long getTemplateId() {
            return _templateId;
        }

        public String getTagName() {
            return _tagName;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id into 32 bits, so id 5 gives 5. Equality below also uses only the
            // id, so the tag name and template id play no part.
            return (int) (_id ^ (_id >>> 32));
        }

        @Override
        public boolean equals(final Object obj) {
            return obj instanceof TemplateInfo && _id == ((TemplateInfo) obj).getId();
        }
    }
}
