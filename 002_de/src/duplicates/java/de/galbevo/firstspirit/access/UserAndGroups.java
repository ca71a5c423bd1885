package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.agency.ProjectMembersAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserAgent;

import java.util.Collection;
import java.util.Collections;

/** After {@link UserAgent} is requested and a {@link User} is given, all {@link Group#getMembers() transitive group memberships}
 * should be checked lazily. This class lets check, if {@link ProjectMembersAgent} is available (=> server connection), and
 * finds the necessary {@link Collection} of groups in a null-safe way. */
public class UserAndGroups {

    /**
     * Null when no UserAgent is available.
     */
    public final User user;

    /**
     * Null when there is no user agent or no members agent (no server connection). Callers must
     * tell this apart from an empty collection. When present it is a read-only view.
     */
    public final Collection<Group> groups;

    private UserAndGroups(final User user, final Collection<Group> groups) {
        this.user = user;
        this.groups = groups == null ? null : Collections.unmodifiableCollection(groups);
    }

    public static UserAndGroups from(final SpecialistsBroker broker) {
        final User user;
        final Collection<Group> groups;

        // requestSpecialist may return null when the agent is not available. That is why a missing
        // agent leads to null fields instead of an exception.
        final UserAgent userAgent = broker.requestSpecialist(UserAgent.TYPE);
        if (userAgent == null) {
            user = null;
            groups = null;
        } else {
            user = userAgent.getUser();
            final ProjectMembersAgent projectMembersAgent =
                    broker.requestSpecialist(ProjectMembersAgent.TYPE);

            if (projectMembersAgent == null) {
                groups = null;
            } else {
                groups = projectMembersAgent.getUserGroups(user);
            }
        }

        return new UserAndGroups(user, groups);
    }
}
