package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

/**
 * (Optional) Aspect for saving actions for a {@link DataAccessSession}.
 * With obtaining a commit mode, the session provides an indication about the kind of comments expected for commit operations.
 *
 * <p>
 * If no 'ValueCommiting' is supported, nothing will happen on editing.
 * </p>
 *
 * @param <D> type of data object
 */
public interface ValueCommitting<D> {
  /**
   * Session aspect type reference to be used with {@link DataAccessSession#getAspect(SessionAspectType)}.
   */
  SessionAspectType<ValueCommitting> TYPE = SessionAspectType.create(ValueCommitting.class);
  
  /**
   * Enum to determine how the commit/rollback actions should handle the comments
   */
  enum CommentMode {
    /**
     * The commit must carry a comment; the UI or commitAll has to supply one before committing.
     */
    REQUIRE,        // Comment on commit is required
    /**
     * The user should be asked for a comment, but a commit without one is still accepted.
     */
    REQUEST,        // Comment on commit should be requested
    /**
     * Commits go ahead without prompting, so the comment passed in may be null or empty.
     */
    NONE            // No need to comment the commit
  }

  /**
   * Return the CommentMode of the session and the default object types.
   * <p>
   * The CommentMode must determine that the element should get a comment. To
   * realize this, either the {@link #commitAll(String)} will process the comment (comment will be set) , or the UI itself will decide, that a comment
   * is/must be needed, then the UI will get the comment of the user and pass this comment.
   * </p>
   * @return The CommentMode for commiting elements
   */
  CommentMode getCommentMode();

  /**
   * Commit all elements of the session with the specified comment
   *
   * @param comment the commit comment (may be null or empty)
   * @see DataAccessSession#commitAll(String)
   */
  void commitAll(String comment);

  /**
   * Rollback all uncommitted changes
   *
   * @see DataAccessSession#rollbackAll()
   */
  void rollbackAll();

  /**
   * Commit one value (commit comment is allowed to be null)
   *
   * @param value  value to commit
   * @param comment commit comment
   * @see DataAccessSession#commit(Object, String)
   */
  void commit(D value, String comment);

  /**
   * Rollback one value
   *
   * @param value  value to roll-back
   * @see DataAccessSession#rollback(Object)
   */
  void rollback(D value);
}
