/*
 * Restricts users to a role and can also bound the restriction by a date range. The range is
 * created only when from or to is first called. Both setters return this so calls chain, as in new
 * RoleProperty(role).from(start).to(end).
 */
package de.galbevo.firstspirit.search.query.property;

import de.galbevo.firstspirit.search.query.Role;
import de.galbevo.firstspirit.search.query.constraint.DateConstraintImpl;

/**
 * A simple property that restricts the agent to a role.
 */
public class RoleProperty implements UserProperty, UserRoleProperty {
    private static final long serialVersionUID = 1L;

    private final Role _role;
    private DateConstraintImpl _dateRange;

    public RoleProperty(Role role) {
        _role = role;
    }

    private DateConstraintImpl provideDateRange() {
        if (_dateRange == null) {
            _dateRange = new DateConstraintImpl();
        }
        return _dateRange;
    }

    @Override
    public RoleProperty from(long start) {
        provideDateRange().from(start);
        return this;
    }

    @Override
    public RoleProperty to(long end) {
        provideDateRange().to(end);
        return this;
    }

    public Role getRole() {
        return _role;
    }

	/**
	 * Returns null until from or to has been called at least once.
	 */
	public DateConstraintImpl getDateRange() {
		return _dateRange;
	}

}
