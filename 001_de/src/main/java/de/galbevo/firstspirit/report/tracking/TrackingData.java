/*
 * Builds the tracking part of a report. Each get call flushes the tracking service, takes its
 * collected hits, serializes them to XML as a "hits" subsection, and wraps that in a "Tracking
 * data" section added to the inherited section list.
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
 * Tracking data part of report
 *
 */
public class TrackingData extends Data {

    public static final String TRACKING_DATA = "Tracking data";
    public static final String SECTION = "SECTION";
    public static final String HITS = "hits";
    private final TrackingService _trackingService;

    public TrackingData(final TrackingService trackingService) {
        super(null);
        // A proxy is unwrapped to its real service, so getHits reads the hits collected by the
        // service itself rather than the proxy's own buffer.
        _trackingService = trackingService instanceof TrackingServiceProxy ? ((TrackingServiceProxy) trackingService)._getRealService() : trackingService;
    }

    private void createData() {
        final List<ReportSection> subSections = new ArrayList<ReportSection>();
        final ReportSection entriesSection = new DefaultXmlReportSection(HITS, "TRACKING_HITS", false);
        subSections.add(entriesSection);

        // Flushing first moves buffered hits into what getHits returns, so the section includes
        // hits that were still buffered.
        _trackingService.flush();
        final Collection<Hit> hits = _trackingService.getHits();
        entriesSection.setContent(XmlSerializer.toXml(hits));

        final ReportSection reportSection = new DefaultXmlReportSection(TRACKING_DATA, subSections, SECTION, true, "TrackingEvents");
        _sections.add(reportSection);
    }

    /**
     * {@inheritDoc}
     */
    public List<ReportSection> get() {
        createData();
        return _sections;
    }
}
