/*
 * Exposes a revision's id, comment, editor, state, times, metadata and tags.
 */
package de.galbevo.firstspirit.storage;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * Represents a revision.
 */
public interface Revision extends Serializable, Comparable<Revision> {

    long getId();

    String getComment();

    String getEditor();

    long getEditorId();

    /**
     * Fully qualified because this interface's own name hides the other Revision type.
     */
    de.galbevo.storage.Revision.State getState();

    long getCreationTime();

    long getCommitOrCreationTime();

    RevisionMetaData getMetaData() throws IOException;

    List<Tag> getTags() throws IOException;
}
