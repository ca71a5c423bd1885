/*
 * Serializer consulted per field during XML export, for group, external group, user, template set
 * and presentation channel objects. It replaces selected id fields with ids of name gids from the
 * export context, keyed by a type label and the object's name or login name. Reference ids are
 * mapped to source ids. Any other field of these types keeps its value.
 */
package de.galbevo.firstspirit.store.access.nexport.xml;

import de.galbevo.firstspirit.server.projectmanagement.ExternalGroupDTO;
import de.galbevo.firstspirit.server.projectmanagement.GroupDTO;
import de.galbevo.firstspirit.server.templatemanagement.PresentationChannelImpl;
import de.galbevo.firstspirit.server.templatemanagement.TemplateSetDTO;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;
import de.galbevo.firstspirit.store.access.nexport.BaseExportContext;
import de.galbevo.firstspirit.store.access.nexport.sync.NameGid;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/**
 * Exports name gids instead of real gids where possible
 *
 */
public class NameGidSerializer implements XmlFieldSerializer {

    private final BaseExportContext _context;

    public NameGidSerializer(BaseExportContext context) {
        _context = context;
    }

    /**
     * Accepts every field of these five types; serialize decides per field whether to replace the
     * value.
     */
    @Override
    public boolean accept(final Object owner, final Field field) {
        return owner instanceof GroupDTO || owner instanceof ExternalGroupDTO || owner instanceof UserDTO ||
                owner instanceof TemplateSetDTO || owner instanceof PresentationChannelImpl;
    }

    @Override
    public Object serialize(final Object owner, final Field field, final Object fieldValue) {
        // Fields are matched by their Java field name, so renaming one of these fields stops its
        // value from being replaced.
        if (owner instanceof GroupDTO) {
            if ("m_ID".equals(field.getName())) {
                final NameGid gid = _context.getNameGid("Group", ((GroupDTO) owner).getName());
                return gid.getId();
            } else if ("m_projectID".equals(field.getName())) {
                // The group's project id is replaced by the gid of a fixed "Project" entry, not by
                // one for the group's own project.
                final NameGid projectGid = _context.getNameGid("Project", "_TARGET_PROJECT_");
                return projectGid.getId();
            } else if ("_userIds".equals(field.getName())) {
                final Set<Long> localUserIds = ((GroupDTO) owner).getUserIds();
                if (localUserIds != null) {
                    final Set<Long> exportUserIds = new HashSet<Long>();
                    // Each local user id is mapped to its source id; two ids mapping to the same
                    // source id end up as one set entry.
                    for (Long id : localUserIds) {
                        exportUserIds.add(_context.getSourceId(id));
                    }
                    return exportUserIds;
                }
                return null;
            }
        } else if (owner instanceof ExternalGroupDTO) {
            if ("_id".equals(field.getName())) {
                final NameGid gid = _context.getNameGid("ExternalGroup", ((ExternalGroupDTO) owner).getName());
                return gid.getId();
            }
        } else if (owner instanceof UserDTO) {
            if ("m_ID".equals(field.getName())) {
                final NameGid gid = _context.getNameGid("User", ((UserDTO) owner).getLoginName());
                return gid.getId();
            }
        } else if (owner instanceof TemplateSetDTO) {
            if ("m_ID".equals(field.getName())) {
                final NameGid gid = _context.getNameGid("TemplateSet", ((TemplateSetDTO) owner).getName());
                return gid.getId();
            } else if ("m_channel".equals(field.getName())) {
                // The presentation channel reference is mapped to a source id, not to a name gid.
                return _context.getSourceId(((TemplateSetDTO) owner).getPresentationChannelId());
            }
        } else if (owner instanceof PresentationChannelImpl) {
            if ("m_ID".equals(field.getName())) {
                final NameGid gid = _context.getNameGid("PresentationChannel", ((PresentationChannelImpl) owner).getName());
                return gid.getId();
            }
        }
        return fieldValue;
    }
}
