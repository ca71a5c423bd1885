/*
 * Chooses a constraint's target: one element by store type and ID, nothing, or anything.
 */
package de.galbevo.firstspirit.search.query.constraint;

import de.galbevo.firstspirit.base.store.StoreType;

public interface StoreElementConstraint extends CommonStoreConstraint {

	CommonStoreConstraint on(StoreType type, long id);

	CommonStoreConstraint onNothing();

	CommonStoreConstraint onAnything();
}
