/*
 * Chooses how IDs resolve: recursively, exactly, or to a given list of IDs.
 */
package de.galbevo.firstspirit.search.query.factory;

import de.galbevo.firstspirit.search.query.constraint.IdProperty;

public interface ResolvingFactory {

	IdProperty recursively();

	IdProperty exactly();

	IdProperty specifically(long... ids);
}
