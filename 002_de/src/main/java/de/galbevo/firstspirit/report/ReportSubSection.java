/*
 * Mutable nested report section that stores its name, content, tag and id and keeps its child
 * sections in a list.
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
    /**
     * Null until setId is called.
     */
    private String _id;
    private boolean _insertBlankLineAfter;
    private boolean _insertBlankLineBefore;

    /**
     * The tag argument is stored and returned by getTagName; showInToc defaults to true.
     */
    public ReportSubSection(String sectionName, String content, String tag) {
        _sectionName = sectionName;
        _content = content;
        _tag = tag;
        _showInToc = true;
        // Starts empty, so addSubSection works without a prior setSubSections.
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
    public void setContent(String content) {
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
        // Always reports itself as a subsection; isPreFormatted is always false and
        // getFileReference is always null.
        return true;
    }

    @Override
    public boolean showInToc() {
        return _showInToc;
    }

    public void setShowInToc(boolean showInToc) {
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

    public void setId(String id) {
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
        // Returns a read-only view, not a copy: sections added later through addSubSection appear
        // in it, but callers cannot add through it.
        return Collections.unmodifiableList(_subSections);
    }

    @Override
    public void setSubSections(final List<ReportSection> subsections) {
        // Copies the given list into a new ArrayList, so later changes to the caller's list do not
        // reach this section; a null argument throws.
        _subSections = new ArrayList<ReportSection>(subsections);
    }
}
