package de.galbevo.firstspirit.report;

import java.util.List;

/**
 * defines the data of a xml System Report.
 */
public interface XmlReportData {

	/**
	 * getter of all report sections.
	 *
	 * @return a List of {@link ReportSection}s.
	 */
	List<ReportSection> getSections();

	/**
	 * is server data.
	 *
	 * @return true if the data is reported in server side.
	 */
	boolean isServerData();
}
