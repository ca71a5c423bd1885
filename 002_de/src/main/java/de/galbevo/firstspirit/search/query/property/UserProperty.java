package de.galbevo.firstspirit.search.query.property;

import java.io.Serializable;

/**
 * A property that restricts the access rights of users.
 */
public interface UserProperty extends Serializable {
    // just a support interface
}
