package de.galbevo.firstspirit.access.store;

/**
 * A ProjectRoot contains the first level of project-branches within each store.
 */
public interface ProjectRoot extends IDProvider {
}
