package de.galbevo.firstspirit.content;

import de.galbevo.firstspirit.manager.ContentManager;
import de.galbevo.firstspirit.storage.cleanup.CleanUpContext;
import de.galbevo.firstspirit.storage.cleanup.CleanUpTaskResult;

/**
 * The hidden part of the {@link ContentManager}.
 */
public interface ServerContentManager extends ContentManager {

    /**
     * Cleanup all content represented by the passed {@link ContentTaskParameters}.
     * 
     * @param cleanUpContext
     *          {@link CleanUpContext} for the current running {@link CleanUpTask}
     * @param taskDto
     *          {@link ContentTaskParameters} of the current running {@link CleanUpTask}
     * @return {@link CleanUpTaskResult} for the passed {@link ContentTaskParameters}
     */
    CleanUpTaskResult cleanUp(CleanUpContext cleanUpContext, ContentTaskParameters taskDto);
}
