package de.galbevo.firstspirit.access.editor;

/**
 * Value of a site store variable used on a server side web template. This value object contains all needed information to query the SiteStoreFormElement
 * with the right search conditions. Via the method {@link EditorValue#get(Object)} you obtain always the right value depending on
 * the settings of the search conditions.
 *
 * @see de.galbevo.firstspirit.access.store.sitestore.SiteStore.SearchContext
 */
public interface SiteStoreVariableValue extends EditorValue<String> {

}
