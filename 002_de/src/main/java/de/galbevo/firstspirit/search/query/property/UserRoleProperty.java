/*
 * A user property whose date bounds are set by chainable from and to calls.
 */
package de.galbevo.firstspirit.search.query.property;

public interface UserRoleProperty extends UserProperty {

    UserRoleProperty from(long start);

    UserRoleProperty to(long end);

}
