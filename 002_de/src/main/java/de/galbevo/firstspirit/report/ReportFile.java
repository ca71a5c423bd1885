/*
 * Describes a stored report: date, type, host and name, its file and deletion, plus stack-trace
 * and CRC-to-timestamp maps behind hasHits and CRC-based duplicate compaction.
 */
package de.galbevo.firstspirit.report;

import de.galbevo.firstspirit.manager.ReportingManager;

import java.io.File;
import java.util.Map;

public interface ReportFile {

  long getReportDate();

  ReportingManager.ReportType getReportType();

  String getSimpleName();

  String getFilename();

  String getHost();

  boolean delete();

  Map<Long, String> getStackTraces();

  Map<Long, Long> getCrcTimestampMapping();

  /**
   * @return whether the report holds any exceptional event
   */
  boolean hasHits();

  void compactDuplicate(Long crc);

  File getFile();
}
