/*
 * Single factory method that supplies DefaultActions for form views.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom.fslist;

public interface SubFormViewActionFactory {
    DefaultActions createFormViewActions();
}
