/*
 * Builds the tracking report section: the service's hits are serialized to XML inside a "hits"
 * subsection, which is wrapped in a "Tracking data" section. Sections are built lazily on each
 * get() call.
 */
package de.galbevo.firstspirit.report.tracking;

import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.report.Data;
import de.galbevo.firstspirit.report.DefaultXmlReportSection;
import de.galbevo.firstspirit.report.ReportSection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Simple data class for collected tracking data.
 */
public class TrackingData extends Data {
  public static final String TRACKING_DATA = "Tracking data";
  public static final String SECTION = "SECTION";
  public static final String HITS = "hits";

  private final TrackingService _trackingService;

  /**
   * Creates tracking data for the given trackingService.
   *
   * @param trackingService  The tracking service used to generate this data.
   */
  public TrackingData(final TrackingService trackingService) {
    super(null);
    // A proxy is unwrapped to its real service, so the hits come from the service's getHits
    // instead of the proxy's pending client-side buffer.
    _trackingService = trackingService instanceof TrackingServiceProxy ? ((TrackingServiceProxy) trackingService)._getRealService() : trackingService;
  }

  private void createData() {
    final List<ReportSection> subSections = new ArrayList<ReportSection>();

    // create section
    final ReportSection entriesSection = new DefaultXmlReportSection(HITS, "TRACKING_HITS", false);
    subSections.add(entriesSection);
    // With the server implementation this returns a copy of the last flushed hits and clears them,
    // so a second get() without a new flush serializes no hits.
    final Collection<Hit> hits = _trackingService.getHits();
    entriesSection.setContent(XmlSerializer.toXml(hits));

    final ReportSection reportSection = new DefaultXmlReportSection(TRACKING_DATA, subSections, SECTION, true, "TrackingEvents");
    _sections.add(reportSection);
  }

  @Override
  public List<ReportSection> get() {
    // Each call builds and appends a new section to the inherited list before returning it.
    createData();
    return _sections;
  }
}
