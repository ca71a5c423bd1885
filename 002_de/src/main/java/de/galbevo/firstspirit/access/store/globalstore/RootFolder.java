package de.galbevo.firstspirit.access.store.globalstore;

/**
 * Stellt das Root-Element im globalen Bereich dar und beinhaltet sowohl {@link GCAPage} als
 * auch {@link GCAFolder}-Elemente.
 *
 */
public interface RootFolder {

}
