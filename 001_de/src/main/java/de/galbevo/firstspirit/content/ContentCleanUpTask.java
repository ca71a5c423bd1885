/*
 * Runs the content cleanup by handing its ContentTaskParameters and the cleanup context to the
 * server content manager, which does the actual work and builds the result.
 */
package de.galbevo.firstspirit.content;

import de.galbevo.firstspirit.storage.cleanup.CleanUpContext;
import de.galbevo.firstspirit.storage.cleanup.CleanUpTask;
import de.galbevo.firstspirit.storage.cleanup.CleanUpTaskResult;

/**
 * Cleanup task for the content.
 */
public class ContentCleanUpTask extends CleanUpTask<ContentTaskParameters> {

  public static final String ENTRY_PREFIX = "database/";

  public ContentCleanUpTask(ContentTaskParameters dto) {
    super(dto);
  }

  @Override
  public CleanUpTaskResult cleanUp(CleanUpContext cleanUpContext) {
    final ContentTaskParameters taskDto = getTaskParameters();
    // The manager must be a ServerContentManager, or the assignment throws ClassCastException.
    final ServerContentManager contentManager = cleanUpContext.getManagerProvider().getManager(ServerContentManager.class);
    // The manager's result is returned as is, and this task adds no handling of its own.
    return contentManager.cleanUp(cleanUpContext, taskDto);
  }
}
