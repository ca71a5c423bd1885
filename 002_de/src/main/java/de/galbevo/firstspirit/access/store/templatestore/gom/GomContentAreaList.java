package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.firstspirit.common.number.PositiveInteger;

import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This element defines html form element where the user can generate and edit paragraphs,
 * i.e. rich text passages with predefined layout.
 */
@GomDoc(description = "List of template-based paragraphs.", since = "3.0")
@Deprecated
public class GomContentAreaList extends AbstractGomFormElement {
	private static final long serialVersionUID = 1L;
	public final static String TAG = "CMS_INPUT_CONTENTAREALIST";

	@Override
	protected String getDefaultTag() {
		return TAG;
	}


	private GomTemplateReferenceList _sources;
	private GomVariableList _variables;
	private PositiveInteger _rows;
	private PositiveInteger _maxEntries;

	/**
	 * @return the height in rows of the form element.
	 */
	@GomDoc(description = "Height of form element area in rows.", since = "3.0")
	@Default("5")
	public PositiveInteger getRows() {
		return _rows;
	}

	/**
	 * @param rows the new height in rows.
	 */
	public void setRows(PositiveInteger rows) {
		_rows = rows;
	}

	@GomDoc(description = "Section templates to choose from.", since = "4.0")
	public GomTemplateReferenceList getSources() {
		// Created on first access, so this getter never returns null and the legacy setTemplates
		// can append to the same list.
		if (_sources == null) {
			_sources = new GomTemplateReferenceList();
		}

		return _sources;
	}

	@GomDoc(description = "Variables from inserted sections to be displayed in the list.", since = "4.0")
	public GomVariableList getVariables() {
		// Created lazily like the sources list, so setDisplay and variables() always have a list
		// to work on.
		if (_variables == null) {
			_variables = new GomVariableList();
		}

		return _variables;
	}

	/**
	 * Sets the {@link #getUseLanguages()} to NO, as CMS_INPUT_CONTENTAREALIST does not
	 * support it.
	 */
	@Override
	@GomDoc(description = "Always returns NO for content area lists.", since = "2.0")
	@Default("NO")
	@Deprecated
	public YesNo getUseLanguages() {
		// Fixed at NO whatever the parsed markup says; there is no field behind it and no setter
		// here.
		return YesNo.NO;
	}

	@Override
	public ConvertEntity getConvertEntities() {
		return ConvertEntity.NONE;
	}

	/**
	 * Sets the {@link #getNoBreak()} to NO, as CMS_INPUT_CONTENTAREALIST does not support it.
	 */
	@Override
	public YesNo getNoBreak() {
		return YesNo.NO;
	}

	/**
	 * @return the maximum number of entries that may be contained.
	 */
	@GomDoc(description = "Maximum number of sections.", since = "4.0.58")
	public PositiveInteger getMaxEntries() {
		return _maxEntries;
	}

	/**
	 * @param maxEntries the maximum number of entries.
	 */
	public void setMaxEntries(PositiveInteger maxEntries) {
		_maxEntries = maxEntries;
	}

	// non-gom

	public int rows(int defaultRows) {
		// A missing rows attribute yields the caller's default rather than the annotated 5; the
		// caller decides.
		if (getRows() == null) {
			return defaultRows;
		}
		return getRows().intValue();
	}

	public Set<String> sources() {
		return getSources().asNameSet();
	}

	/**
	 * Null means no limit was configured, and the caller's fallback is returned unchanged.
	 */
	public int maxEntries(int fallback) {
		if (getMaxEntries() == null) {
			return fallback;
		}
		return getMaxEntries().intValue();
	}

	public List<String> variables() {
		return getVariables().asList();
	}

	@GomDoc(description = "Define templates as comma-separated values.", since = "3.0")
	@Deprecated
	public String getTemplates() {
		return null;
	}

	@Deprecated
	public void setTemplates(String csv) {
		// Splits on commas only; empty tokens are skipped by StringTokenizer, and each name is
		// trimmed, so "a, b,," adds two entries, "a" and "b". A null csv throws. Entries are
		// appended, so calling twice adds duplicates.
		StringTokenizer tokenizer = new StringTokenizer(csv, ",");
		while (tokenizer.hasMoreElements()) {
			final String name = (String) tokenizer.nextElement();
			final GomTemplateReferenceEntry gomTemplateReferenceEntry = new GomTemplateReferenceEntry(name.trim());
			// Tagged TEMPLATE so the entry matches the element form used in the newer sources
			// list.
			gomTemplateReferenceEntry.setGomElementTag("TEMPLATE");
			getSources().add(gomTemplateReferenceEntry);
		}
	}

	@GomDoc(description = "Define display variables as comma-separated values.", since = "3.0")
	@Deprecated
	public String getDisplay() {
		return null;
	}

	@Deprecated
	public void setDisplay(String csv) {
		// Same parsing as setTemplates: "x, y" adds the variables "x" and "y" after trimming,
		// appended to any that already exist.
		StringTokenizer tokenizer = new StringTokenizer(csv, ",");
		while (tokenizer.hasMoreElements()) {
			final String variable = (String) tokenizer.nextElement();
			getVariables().add(new GomNamedEntry("VARIABLE", variable.trim()));
		}
	}
}
