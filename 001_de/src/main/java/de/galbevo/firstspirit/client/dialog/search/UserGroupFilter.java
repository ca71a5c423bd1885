/*
 * Filter for one search role whose value is a pair of lists, users as key and groups as value,
 * starting with both lists empty; the role is fixed at construction, and visit passes the filter
 * to the visitor's matching overload.
 */
package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.search.query.Role;

import java.util.Collections;
import java.util.List;

/**
 * Search filter holding the selected users and groups for a role.
 */
public class UserGroupFilter extends AbstractSearchFilter<Pair<List<User>,List<Group>>> {
    private Role _role;
    
    public UserGroupFilter(Role role, String name) {
        super(name);
        _role = role;
        set(Pair.create(Collections.<User>emptyList(), Collections.<Group>emptyList()));
    }

    public Role getRole() {
        return _role;
    }

    @Override
    public void visit(SearchFilterVisitor visitor) {
        visitor.visit(this);
    }    
}
