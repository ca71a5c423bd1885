package de.galbevo.firstspirit.webedit.plugin.status;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * Context passed to WebeditStatusNotePlugin.getStatusNotes. Each createNote call hands out a fresh
 * builder.
 */
public interface WebeditStatusNoteContext extends BaseContext {
  /**
   * The element whose status is involved in this context.
   *
   * @return the element for which the status note plugin is invoked
   */
  IDProvider getElement();

  /**
   * The language whose status notes are being collected.
   */
  Language getLanguage();

  /**
   * Creates a new {@link WebeditStatusNoteBuilder status note builder}.
   *
   * @return a fresh {@link WebeditStatusNoteBuilder}
   */
  WebeditStatusNoteBuilder createNote();
}
