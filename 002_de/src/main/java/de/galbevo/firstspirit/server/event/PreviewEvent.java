package de.galbevo.firstspirit.server.event;

import de.galbevo.firstspirit.access.store.Store;

/**
 * A super class for events thrown on a preview.
 * <p/>
 * The most important method to consider is {@link #getSessionId()} which returns the id of the session for which this
 * event was thrown.
 * <p/>
 * Note, that every preview event is thrown with a sessionId so the user may register to specific events and filter them
 * out due to their session id.
 */
public interface PreviewEvent extends Event {

  /**
   * Key for the current {@link PreviewEvent}.
   */
  String KEY = "PreviewEvent";

  /**
   * Return the session id from the session for which this event was thrown. This is the key that allows to filter by
   * several filtering methods.
   *
   * @return the session id
   */
  long getSessionId();

  /**
   * Returns the preview id.
   *
   * @return the id of the preview.
   */
  long getPreviewId();

  /**
   * Returns the type of the preview
   *
   * @return the type of the preview
   */
  Store.Type getPreviewStore();

  /**
   * Returns the language abbreviation for the language displayed in the preview.
   *
   * @return the language.
   */
  String getLanguageAbbreviation();

  /**
   * Returns the id of the entity that was changed in the preview.
   *
   * @return the id of the changed entity
   */
  long getEntityId();

}
