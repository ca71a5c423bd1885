/*
 * JMX operations of the tracking services for inspecting and flushing their hit buffer; both
 * tracking service classes register themselves under it.
 */
package de.galbevo.firstspirit.report.tracking;

import de.galbevo.common.ApiDoc;

public interface TrackingManagerMBean {

  @ApiDoc(comment = "Returns the size of the current hit buffer", since = "5.2.511")
  int getHitBufferSize();

  @ApiDoc(comment = "Flush the hit buffer to send hits to reporting manager.", since = "5.2.511")
  void flushHits();

  @ApiDoc(comment = "Delivers list of currently buffered hits", since = "5.2.511")
  String[] getHitInfos();
}
