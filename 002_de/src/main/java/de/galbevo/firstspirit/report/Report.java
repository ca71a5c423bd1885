/*
 * Describes a report that renders itself to HTML and XML, carries a table of contents and
 * exception sections with CRC values, and exposes metadata such as title, creator, comment,
 * timestamp and thread dump. ReportExporter reads the filename, XML, created file, table of
 * contents and CRC map to build its archive.
 */
package de.galbevo.firstspirit.report;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface Report {

  /**
   * The report tag name
   */
  String ROOT_TAG = "REPORT";

  String getTag();

  String getLogo();

  String getDocTitle();

  String getFormattedDocTitle();

  List<ReportSection> getTableOfContents();

  List<ReportSection> getExceptionsSection();

  Map<Long, Long> getExceptionsCrc();

  String getAbstract();

  String getComment();

  void setComment(final String comment);

  String getCreator();

  void setCreator(final String creator);

  String getTimeStamp();

  void setTimeStamp(long timeStamp);

  String getFooter();

  boolean canPrint();

  boolean canMail();

  boolean canSave();

  String getCssFilename();

  String toHtml();

  String getXml();

  String getFilename();

  void setFilename(String filename);

  String getFileExtension();

  void setThreadDump(String threadDump);

  String getThreadDump();

  String getName();

  File create();

  File toFile();

}
