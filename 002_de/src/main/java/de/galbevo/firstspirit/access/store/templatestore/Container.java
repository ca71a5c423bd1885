package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;

/**
 * A container of folders and elements, so that code can be written without distinguishing
 * between concrete kinds.
 *
 * @param <F> the type of a folder within this container
 * @param <E> the type of an element within this container
 */
@HideJavaDoc
public interface Container<F, E> extends IDProvider {
    /**
     * Creates a new folder in this container.
     *
     * @param name the name of the new folder
     * @return the new created folder
     * @throws de.galbevo.firstspirit.access.store.LockException           if the new folder could not be locked
     * @throws de.galbevo.firstspirit.access.store.ElementDeletedException if the receiver is deleted
     */
    @HideJavaDoc
    F createFolder(String name) throws LockException, ElementDeletedException;

    /**
     * Creates and returns a new element with given name.
     *
     * @param name the name of the new element
     * @return the new created element
     * @throws LockException                   if the new element could not be locked
     * @throws ElementDeletedException         if the receiver is deleted
     */
    @HideJavaDoc
    E createElement(String name) throws LockException, ElementDeletedException;
}
