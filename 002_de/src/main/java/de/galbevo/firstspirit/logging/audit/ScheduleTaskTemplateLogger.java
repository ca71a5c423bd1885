/*
 * Audit logger for a set of schedule task templates, described as "schedule task templates"; its
 * complete diffs go to a private trace logger class that can be enabled on its own.
 */
package de.galbevo.firstspirit.logging.audit;

import de.galbevo.firstspirit.server.scheduler.ScheduleTaskTemplateDTO;

import java.util.Set;

/**
 * AuditLogger for schedule task templates
 */
class ScheduleTaskTemplateLogger extends AuditLogger<Set<ScheduleTaskTemplateDTO>> {

  private static final long serialVersionUID = 1L;

  private static class CompleteDiff {

  }

  @Override
  protected Class<?> getDiffLoggerClass() {
    return CompleteDiff.class;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getShortDescription() {

    return "schedule task templates";
  }
}
