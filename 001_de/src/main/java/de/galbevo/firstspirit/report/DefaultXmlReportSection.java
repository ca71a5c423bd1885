package de.galbevo.firstspirit.report;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Default XML report section implementation.
 *
 */
public class DefaultXmlReportSection implements ReportSection {

	private final String			_name;
	private List<ReportSection>		_subSections;
	private final String			_tag;
	private String					_content;
	private boolean					_showInToc;
	private String					_id;
	private boolean					_preFormatted;
	private String					_fileReference;


	/**
	 * Creates an instance based on the given {@code name}, the given list of {@code subSections}, the given
	 * {@code tag} (can be empty) and the given value for the {@link #showInToc()} property, taking a custom
	 * {@code id} into account.
	 *
	 * @param name        the section name used for the table of contents and, if no tag is defined, as a
	 *                    default header for this section
	 * @param subSections the list of sub-sections to use, can be empty
	 * @param tag         an optional (may be empty) base for the formatting of the section and all contained
	 *                    sub-sections (tags will be different for each hierarchy level), can be  defined to
	 *                    use HTML headers here, if empty, this section will not use header elements
	 * @param showInToc   if this section should appear in the table of contents
	 * @param id          a unique ID for this section, for using section links and calling them from the main page
	 */
	public DefaultXmlReportSection(final String name, final List<ReportSection> subSections, final String tag, final boolean showInToc, final String id) {
		// The passed list is copied, so later changes to the caller's list do not affect this
		// section, and the reverse also holds.
		this._name = name;
		// The copy is always a mutable ArrayList, so addSubSection works even when callers pass
		// Collections.emptyList(), as several constructors here do.
		this._subSections = new ArrayList<ReportSection>(subSections);
		this._tag = tag;
		this._showInToc = showInToc;
		_id = id;
	}

	/**
	 * Creates an instance based on the given {@code name}, the given list of {@code subSections}, the given
	 * {@code tag} (can be empty) and the given value for the {@link #showInToc()} property.
	 *
	 * @param name        the section name used for the table of contents and, if no tag is defined, as a
	 *                    default header for this section
	 * @param subSections the list of sub-sections to use, can be empty
	 * @param tag         an optional (may be empty) base for the formatting of the section and all contained
	 *                    sub-sections (tags will be different for each hierarchy level), can be defined to
	 *                    use HTML headers here, if empty, this section will not use header elements
	 * @param showInToc   if this section should appear in the table of contents
	 */
	public DefaultXmlReportSection(final String name, final List<ReportSection> subSections, final String tag, final boolean showInToc) {
		this(name, subSections, tag, showInToc, null);
	}

	/**
	 * Creates an instance based on the given {@code name}, the given {@code tag} (can be empty) and the given value
	 * for the {@link #showInToc()} property.
	 *
	 * @param name      the section name used for the table of contents and, if no tag is defined, as a default
	 *                  header for this section
	 * @param tag       an optional (may be empty) base for the formatting of the section and all contained
	 *                  sub-sections (tags will be different for each hierarchy level), can be  defined to use
	 *                  HTML headers here, if empty, this section will not use header elements
	 * @param showInToc if this section should appear in the table of contents
	 */
	public DefaultXmlReportSection(final String name, final String tag, final boolean showInToc) {
		// The third argument is the content, set to an empty string. The id stays null because
		// this delegates to the four-argument constructor.
		this(name, tag, "", showInToc);
	}

	/**
	 * Creates an instance based on the given {@code name}, the given {@code tag} (can be empty) and the given value
	 * for the {@link #showInToc()} property taking a custom {@code id} into account.
	 *
	 * @param name      the section name used for the table of contents and, if no tag is defined, as a default
	 *                  header for this section
	 * @param tag       an optional (may be empty) base for the formatting of the section and all contained
	 *                  sub-sections (tags will be different for each hierarchy level), can be  defined to use
	 *                  HTML headers here, if empty, this section will not use header elements
	 * @param showInToc if this section should appear in the table of contents
	 * @param id        a unique ID for this section, for using section links and calling them from the main page
	 */
	public DefaultXmlReportSection(final String name, final String tag, final boolean showInToc, final String id) {
		this(name, tag, "", showInToc, id);
	}

	/**
	 * Creates an instance based on the given {@code name}, the given {@code tag} (can be empty), the given
	 * {@code content} and the given value for the {@link #showInToc()} property.
	 *
	 * @param name      the section name used for the table of contents and, if no tag is defined, as a default
	 *                  header for this section
	 * @param tag       an optional (may be empty) base for the formatting of the section and all contained
	 *                  sub-sections (tags will be different for each hierarchy level), can be  defined to use
	 *                  HTML headers here, if empty, this section will not use header elements
	 * @param content   the content of this section
	 * @param showInToc if this section should appear in the table of contents
	 */
	public DefaultXmlReportSection(final String name, final String tag, final String content, final boolean showInToc) {
		// Content is assigned after delegation because the list-based constructors leave it null.
		this(name, new ArrayList<ReportSection>(), tag, showInToc);
		this._content = content;
	}

	/**
	 * Creates an instance based on the given {@code name}, the given {@code tag} (can be empty), the given
	 * {@code content} and the given value for the {@link #showInToc()} property taking a custom
	 * {@code id} into account.
	 *
	 * @param name      the section name used for the table of contents and, if no tag is defined, as a default
	 *                  header for this section
	 * @param tag       an optional (may be empty) base for the formatting of the section and all contained
	 *                  sub-sections (tags will be different for each hierarchy level), can be  defined to use
	 *                  HTML headers here, if empty, this section will not use header elements
	 * @param content   the content of this section
	 * @param showInToc if this section should appear in the table of contents
	 * @param id        a unique ID for this section, for using section links and calling them from the main page
	 */
	public DefaultXmlReportSection(final String name, final String tag, final String content, final boolean showInToc, final String id) {
		// An immutable empty list is acceptable here since the delegated constructor copies it
		// into an ArrayList.
		this(name, Collections.<ReportSection>emptyList(), tag, showInToc, id);
		this._content = content;
	}

	/**
	 * Creates an instance based on the given {@code name}, the given {@code tag} (can be empty), the given
	 * {@code content} and the given value for the {@link #showInToc()} property taking a custom
	 * {@code id} into account.
	 *
	 * @param name         the section name used for the table of contents and, if no tag is defined, as a default
	 *                     header for this section
	 * @param tag          an optional (may be empty) base for the formatting of the section and all contained
	 *                     sub-sections (tags will be different for each hierarchy level), can be  defined to use
	 *                     HTML headers here, if empty, this section will not use header elements
	 * @param content      the content of this section
	 * @param showInToc    if this section should appear in the table of contents
	 * @param id           a unique ID for this section, for using section links and calling them from the main page
	 * @param preFormatted if this section contains already rendered content
	 */
	public DefaultXmlReportSection(final String name, final String tag, final String content, final boolean showInToc,
								   final String id, final boolean preFormatted) {
		this(name, Collections.<ReportSection>emptyList(), tag, showInToc, id);
		_content = content;
		_preFormatted = preFormatted;
	}

	/**
	 * Creates an instance based on the given {@code name}, the given {@code tag} (can be empty) and the given
	 * value for the {@link #showInToc()} property taking a custom {@code id} into account. Additionally provides
	 * a file reference to use html-import.
	 *
	 * @param name         the section name used for the table of contents and, if no tag is defined, as a default
	 *                     header for this section
	 * @param tag          an optional (may be empty) base for the formatting of the section and all contained
	 *                     sub-sections (tags will be different for each hierarchy level), can be defined to use
	 *                     HTML headers here, if empty, this section will not use header elements
	 * @param fileReference reference to the pre formatted section in a file
	 * @param showInToc    if this section should appear in the table of contents
	 * @param id           a unique ID for this section, for using section links and calling them from the main page
	 * @param preFormatted if this section contains already rendered content
	 */
	public DefaultXmlReportSection(final String name, final String tag, final File fileReference, final boolean showInToc,
								   final String id, final boolean preFormatted) {
		// Delegates with empty content, which is then replaced by the file's absolute path. A null
		// file leaves both the file reference and the content null.
		this(name, tag, "", showInToc, id, preFormatted);
		_fileReference = fileReference != null ? fileReference.getAbsolutePath() : null;
		// For file-based sections the content and the file reference hold the same absolute path
		// string.
		_content = _fileReference;
	}

	/**
	 * Creates an empty section with a whitespace as content, an empty name and "blank" as tag and id
	 *
	 * @return a created {@link DefaultXmlReportSection} an empty section
	 */
	public static DefaultXmlReportSection createEmpty() {
		// Uses a single space as content, an empty name, "blank" as both tag and id, and keeps the
		// section out of the table of contents.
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

	/**
	 * Replaces the content independently of the file reference, so the two can diverge after
	 * construction.
	 */
	@Override
	public void setContent(final String msg) {
		_content = msg;
	}

	@Override
	public String getContent() {
		return _content;
	}

	@Override
	public boolean isPreFormatted() {
		return _preFormatted;
	}

	/**
	 * Always false for this class, whatever sub-sections it holds or is contained in.
	 */
	@Override
	public boolean isSubSection() {
		return false;
	}

	@Override
	public boolean showInToc() {
		return _showInToc;
	}

	/**
	 * Sets if this section's TOC entry should be rendered.
	 *
	 * @param showInToc if this section should appear in the table of contents
	 */
	public void setShowInToc(final boolean showInToc) {
		_showInToc = showInToc;
	}

	@Override
	public String getId() {
		return _id;
	}

	/**
	 * Sets the ID for this section. This should be a unique ID.
	 *
	 * @param id the new ID of this section
	 */
	public void setId(final String id) {
		_id = id;
	}

	/**
	 * Returns a read-only view, not a copy. Later addSubSection calls show through it, and
	 * setSubSections does not, because it replaces the backing list.
	 */
	@Override
	public List<ReportSection> getSubSections() {
		return Collections.unmodifiableList(_subSections);
	}

	/**
	 * Sets the given list as this section's sub-sections.
	 *
	 * @param subsections the list of sub-sections to use
	 */
	public void setSubSections(final List<ReportSection> subsections) {
		// The list is copied, matching the constructor, so the caller keeps ownership of the
		// passed list.
		this._subSections = new ArrayList<ReportSection>(subsections);
	}

	/**
	 * Adds a new sub-section to this section.
	 *
	 * @param subSection the new sub-section
	 */
	@Override
	public void addSubSection(final ReportSection subSection) {
		// Adds directly to the internal list. Duplicates and null are not rejected here.
		this._subSections.add(subSection);
	}

}
