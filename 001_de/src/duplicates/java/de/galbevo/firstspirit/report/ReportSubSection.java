/*
 * Holds one named report section with content, a tag, an optional id and an ordered list of child
 * sections that callers build up with addSubSection or replace with setSubSections. It always
 * reports itself as a sub-section, never pre-formatted and without a file reference. It is shown
 * in the table of contents unless setShowInToc(false) is called.
 */
package de.galbevo.firstspirit.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ReportSubSection implements ReportSection {

    private final String _sectionName;
    private String _content;
    private List<ReportSection> _subSections;
    private String _tag;
    private boolean _showInToc;
    private String  _id;
    private boolean _insertBlankLineAfter;
    private boolean _insertBlankLineBefore;

    /**
     * The tag argument is stored and returned by getTagName.
     */
    public ReportSubSection(final String sectionName, final String content, final String tag) {
        _sectionName = sectionName;
        _content = content;
        _tag = tag;
        _showInToc = true;
        // Each instance gets its own list, so sections never share children until setSubSections
        // swaps in its own copy.
        _subSections = new LinkedList<ReportSection>();
    }

    @Override
    public String getTagName() {
        return _tag;
    }

    @Override
    public String getSectionName() {
        return _sectionName;
    }

    @Override
    public void setContent(final String content) {
        _content = content;
    }

    @Override
    public String getContent() {
        return _content;
    }

    @Override
    public boolean isPreFormatted() {
        return false;
    }

    @Override
    public void addSubSection(final ReportSection section) {
        _subSections.add(section);
    }

    @Override
    public boolean isSubSection() {
        return true;
    }

    @Override
    public boolean showInToc() {
        return _showInToc;
    }

    public void setShowInToc(final boolean showInToc) {
        _showInToc = showInToc;
    }

    @Override
    public String getId() {
        return _id;
    }

    @Override
    public String getFileReference() {
        return null;
    }

    public void setId(final String id) {
        _id = id;
    }

    public boolean insertBlankLineBefore() {
        return _insertBlankLineBefore;
    }

    public boolean insertBlankLineAfter() {
        return _insertBlankLineAfter;
    }

    @Override
    public List<ReportSection> getSubSections() {
        // The view is read-only but live: sections added later through addSubSection show up in
        // it.
        return Collections.unmodifiableList(_subSections);
    }

    public void setSubSections(final List<ReportSection> subsections) {
        // Copies the argument, so later changes to the caller's list do not reach this section.
        _subSections = new ArrayList<ReportSection>(subsections);
    }
}
