package de.galbevo.firstspirit.server.search.indexer;

import de.galbevo.firstspirit.server.search.IndexException;

import org.apache.lucene.document.Document;

/**
 * Indexes one store element type. getElementClass tells which elements a given implementation
 * handles.
 */
public interface ElementIndexer<T> {

    /**
     * @return the class type for the store element to update.
     */
    Class<T> getElementClass();

    /**
     * Updates the given document representing the old and updated state of the
     * given element.
     *
     * @param element the element to index.
     * @param oldDoc the version of document prior to the update.
     * @param newDoc the current version of document to update.
     * @throws IndexException if indexing fails
     */
    void index(T element, Document oldDoc, Document newDoc) throws IndexException;

}
