/*
 * Holds one node of a report section tree: a name, a tag, text content, a table-of-contents flag,
 * an optional id, a preformatted flag, an optional file path and a mutable list of child sections.
 * Every constructor funnels into the five-argument one, which copies the given child list.
 * Constructors that take content or a file then set those fields after delegating. isSubSection
 * returns false for every instance.
 */
package de.galbevo.firstspirit.report;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DefaultXmlReportSection implements ReportSection {

  private final String _name;
  private List<ReportSection> _subSections;
  private final String _tag;
  private String _content;
  private boolean _showInToc;
  private String _id;
  private boolean _preFormatted;
  private String _fileReference;

  public DefaultXmlReportSection(final String name, final List<ReportSection> subSections, final String tag, final boolean showInToc, final String id) {
    _name = name;
    // Copies the list so later changes to the caller's list do not reach this section, and so
    // addSubSection can append even when an immutable Collections.emptyList() was passed in.
    _subSections = new ArrayList<ReportSection>(subSections);
    _tag = tag;
    _showInToc = showInToc;
    _id = id;
  }

  public DefaultXmlReportSection(final String name, final List<ReportSection> subSections, final String tag, final boolean showInToc) {
    this(name, subSections, tag, showInToc, null);
  }

  public DefaultXmlReportSection(final String name, final String tag, final boolean showInToc) {
    // Delegates with "" as content, so sections built without content hold an empty string rather
    // than null.
    this(name, tag, "", showInToc);
  }

  public DefaultXmlReportSection(final String name, final String tag, final boolean showInToc, final String id) {
    this(name, tag, "", showInToc, id);
  }

  public DefaultXmlReportSection(final String name, final String tag, final String content, final boolean showInToc) {
    this(name, new ArrayList<ReportSection>(), tag, showInToc);
    _content = content;
  }

  public DefaultXmlReportSection(final String name, final String tag, final String content, final boolean showInToc, final String id) {
    this(name, Collections.<ReportSection>emptyList(), tag, showInToc, id);
    _content = content;
  }

  public DefaultXmlReportSection(final String name, final String tag, final String content, final boolean showInToc, final String id, final boolean preFormatted) {
    this(name, Collections.<ReportSection>emptyList(), tag, showInToc, id);
    _content = content;
    _preFormatted = preFormatted;
  }

  /**
   * Delegates with "" as content, then overwrites it with the absolute path; a null file leaves
   * both the file reference and the content null.
   */
  public DefaultXmlReportSection(final String name, final String tag, final File fileReference, final boolean showInToc, final String id, final boolean preFormatted) {
    this(name, tag, "", showInToc, id, preFormatted);
    _fileReference = fileReference != null ? fileReference.getAbsolutePath() : null;
    _content = _fileReference;
  }

  /**
   * Creates an empty section for displaying empty space
   */
  public static DefaultXmlReportSection createEmpty() {
    // A single space is used as content, "blank" serves as both tag and id, and the section stays
    // out of the table of contents.
    return new DefaultXmlReportSection("", "blank", " ", false, "blank");
  }

  @Override
  public String getFileReference() {
    return _fileReference;
  }

  @Override
  public String getTagName() {
    return _tag;
  }

  @Override
  public String getSectionName() {
    return _name;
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
    return _preFormatted;
  }

  @Override
  public boolean isSubSection() {
    return false;
  }

  @Override
  public boolean showInToc() {
    return _showInToc;
  }

  public void setShowInToc(final boolean show) {
    _showInToc = show;
  }

  @Override
  public String getId() {
    return _id;
  }

  public void setId(final String id) {
    _id = id;
  }

  @Override
  public List<ReportSection> getSubSections() {
    // Read-only view over the live list: subsections added later also appear in a view obtained
    // earlier, but callers cannot modify the list through it.
    return Collections.unmodifiableList(_subSections);
  }

  @Override
  public void setSubSections(final List<ReportSection> subsections) {
    // Stores a copy, so the passed list can be reused or be immutable without affecting later
    // addSubSection calls.
    _subSections = new ArrayList<ReportSection>(subsections);
  }

  @Override
  public void addSubSection(final ReportSection subSection) {
    _subSections.add(subSection);
  }
}
