/*
 * Table model over the project's languages: every read asks _project.getLanguages() afresh and
 * every column index maps through Column to its header, class and editability. An edit changes the
 * chosen Language, writes a copy of the language list back with setLanguages and refreshes the
 * whole table. The VALIDATE column shows and takes the negation of ignoreValidation.
 */
package de.galbevo.firstspirit.admin.gui.projectpanels.language;

import de.galbevo.common.base.Logging;
import eu.medsea.util.EncodingGuesser;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class LanguageTableModel extends AbstractTableModel {


	private static final long serialVersionUID = 1L;

	private final Project _project;
	@SuppressWarnings("squid:S1948")
	private final Class<ProjectLanguagePanel> _LOGGER;
	private final transient ExtendedResourceBundle _resourceBundle;

	LanguageTableModel(final Project project, final Class<ProjectLanguagePanel> logger, final ExtendedResourceBundle resourceBundle) {
		_project = project;
		_LOGGER = logger;
		_resourceBundle = resourceBundle;
	}

	@SuppressWarnings("squid:S3776")
	@Override
	public void setValueAt(final Object value, final int row, final int col) {
		// The copy holds the same Language objects, so changing lang also changes what the list
		// written back contains.
		final List<Language> langs = new ArrayList<Language>(_project.getLanguages());
		final Language lang = langs.get(row);
		final Column column = Column.get(col);

		switch (column) {
			case GENERATE:
				lang.setGenerate((Boolean)value);
				break;
			case VALIDATE:
				final Boolean shouldValidate = (Boolean)value;
				lang.setIgnoreValidation(!shouldValidate);
				break;
			case MASTER:
				final boolean masterLang = (Boolean)value;

				// Edits on the current master row are ignored, so the master can only move by
				// checking another row, which then clears the flag on all other rows; e.g.
				// checking row 2 sets it and clears rows 0, 1 and 3 onwards.
				if (lang.isMasterLanguage()) {
					return;
				}

				lang.setMasterLanguage(masterLang);

				if (masterLang) {
					for (int i = 0; i < getRowCount(); i++) {
						final Language l = _project.getLanguages().get(i);
						if (i != row) {
							l.setMasterLanguage(false);
						}
					}
				}
				break;
			case HTML_ENCODING:
				final String enc = value.toString();
				// An encoding not in EncodingGuesser's supported list is dropped; the list is
				// still written back and the table redrawn with the old value.
				if (EncodingGuesser.getSupportedEncodings().contains(enc)) {
					lang.setHTMLEncoding(enc);
				}
				break;
			default:
				// Intentionally empty
		}

		// A failure here is only logged, and the table is refreshed regardless.
		try {
			_project.setLanguages(langs);
		} catch (Exception e) {
			Logging.logError("error setting project languages", e, _LOGGER);
		}
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return _project.getLanguages().size();
	}

	@Override
	public String getColumnName(final int col) {
		final Column column = Column.get(col);

		switch (column) {
			case GENERATE:
				return _resourceBundle.getString("de.galbevo.firstspirit.admin_GenLangMsg");
			case VALIDATE:
				return _resourceBundle.getString("de.galbevo.firstspirit.admin_ValidateMsg");
			case MASTER:
				return _resourceBundle.getString("de.galbevo.firstspirit.admin_MasterLangMsg");
			case HTML_ENCODING:
				return _resourceBundle.getString("fs.admin.ProjectDialog_LanguageHTMLEncoding");
			case NAME:
				return _resourceBundle.getString("global_Name");
			case LANG:
				return _resourceBundle.getString("de.galbevo.firstspirit.admin_AbbrevMsg");
			default:
				return "???";
		}
	}

	@Override
	public int getColumnCount() {
		return Column.count();
	}

	@Override
	public Class<?> getColumnClass(final int col) {
		return Column.get(col).getType();
	}

	@Override
	public boolean isCellEditable(final int row, final int col) {
		return Column.get(col).isEditable();
	}

	@Override
	public Object getValueAt(final int row, final int col) {
		final Language lang = _project.getLanguages().get(row);
		final Column column = Column.get(col);

		switch (column) {
			case GENERATE:
				return lang.shouldGenerate();
			case VALIDATE:
				return !lang.ignoreValidation();
			case MASTER:
				return lang.isMasterLanguage();
			case HTML_ENCODING:
				return lang.getHTMLEncoding();
			case NAME:
				return lang.getName();
			case LANG:
				return lang.getAbbreviation();
			default:
				return "???";
		}
	}
}
