package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.access.editor.value.SectionListEntry;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.common.StringUtil;

import org.w3c.dom.Element;

/**
 * One entry in a SectionListValue.
 */
public class SectionListEntryImpl implements SectionListEntry {

	/**
 	 * The name of the section.
 	 */
	private String sectionName = null;

	/**
 	 * The anchor of the section.
 	 */
	private String anchorName = null;

	/**
 	 * The label of the section.
 	 */
	private String text = null;

	private String _label;

	/**
	 * Creates a section list entry by a given other.
	 *
	 * @param entry A section list entry.
	 */
	public static SectionListEntry from(final SectionListEntry entry) {
		// The copy takes only name and text, so the anchor is derived again from the name.
		final SectionListEntryImpl clone = new SectionListEntryImpl(entry.getSectionName(), entry.getText());

		// A label is carried over only from this implementation, because the interface has no
		// label.
		if (entry instanceof SectionListEntryImpl) {
			clone.setLabel(((SectionListEntryImpl) entry).getLabel());
		}

		return clone;
	}

	/**
	 * Creates a section entry by the given name and text.
	 *
	 * @param sectionName Name of the section.
	 * @param text        Label.
	 */
	public SectionListEntryImpl(final String sectionName, final String text) {
		this.sectionName = sectionName;
		// The anchor always follows the section name; setSectionName keeps the two in step.
		this.anchorName = FilenameCleaner.makeFilename(sectionName);
		this.text = text;
	}

	/**
	 * Creates a section entry by a given DOM element. Tag name is 'SELECTED'.
	 */
	public SectionListEntryImpl(final Element sectionElement) {
		this(sectionElement.getAttribute("name"), sectionElement.getAttribute("text"));
	}

	/**
	 * Returns the section name.
	 *
	 * @return The name of the section, or null.
	 */
	public String getSectionName() {
		return sectionName;
	}

	/**
	 * Returns the anchor name of this section.
	 *
	 * @return Anchor.
	 */
	public String getAnchorName() {
		return anchorName;
	}

	/**
	 * Sets the name of the section.
	 *
	 * @param sectionName Name of the section.
	 */
	public void setSectionName(final String sectionName) {
		this.sectionName = sectionName;
		this.anchorName = FilenameCleaner.makeFilename(sectionName);
	}

	/**
	 * Returns the text.
	 *
	 * @return Text
	 */
	public String getText() {
		return this.text;
	}

	/**
	 * Sets the text for the name of the section.
	 *
	 * @param text Text
	 */
	public void setText(final String text) {
		this.text = text;
	}

	public String getLabel() {
		// Falls back to the text when no label has been set.
		return _label == null ? getText() : _label;
	}

	public void setLabel(final String label) {
		_label = label;
	}

	/**
	 * Returns the XML for this section.
	 *
	 * @return XML
	 */
	public String toXml() {
		// The attribute names match what the element constructor reads, so an entry read back from
		// this XML keeps its name and text.
		return "<SELECTED name=\"" +
				StringUtil.normalize(sectionName) +
				"\" text=\"" +
				StringUtil.normalize(text) +
				"\"/>";
	}

	/**
	 * Equality and hash code use only the section name, so entries with the same name but
	 * different text are equal.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;

		if (obj instanceof SectionListEntry) {
			final SectionListEntry entry = (SectionListEntry) obj;
			if (sectionName == null) return entry.getSectionName() == null;
			return getSectionName().equals(entry.getSectionName());
		}

		return false;
	}

	@Override
	public int hashCode() {
		final HashCodeBuilder builder = new HashCodeBuilder(19);
		builder.append(getSectionName());
		return builder.toHashCode();
	}
}
