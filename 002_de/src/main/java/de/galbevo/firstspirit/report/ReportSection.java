/*
 * Contract for one node in a report's section tree: tag and section name, text content, child
 * sections, table-of-contents visibility, id and an optional file reference.
 */
package de.galbevo.firstspirit.report;

import java.util.List;

public interface ReportSection {

    /**
     * @return the name of the SECTION tag as read.
     */
    String getTagName();

    String getSectionName();

    void setContent(String content);

    String getContent();

    boolean isPreFormatted();

    List<ReportSection> getSubSections();

    void addSubSection(ReportSection section);

    void setSubSections(List<ReportSection> subSections);

    boolean isSubSection();

    boolean showInToc();

    String getId();

    String getFileReference();

}
