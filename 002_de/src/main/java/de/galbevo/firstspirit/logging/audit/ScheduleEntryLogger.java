/*
 * Audit logger for a set of schedule entries, described as "schedule entries"; its complete diffs
 * go to a private trace logger class that can be enabled separately.
 */
package de.galbevo.firstspirit.logging.audit;

import de.galbevo.firstspirit.server.scheduler.ScheduleEntryDTO;

import java.util.Set;

/**
 * AuditLogger for schedule entries
 */
class ScheduleEntryLogger extends AuditLogger<Set<ScheduleEntryDTO>> {

  private static final long serialVersionUID = 1L;

  private static class CompleteDiff {}

  @Override
  protected Class<?> getDiffLoggerClass() {
    return CompleteDiff.class;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getShortDescription() {
    return "schedule entries";
  }
}
