package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.firstspirit.common.number.PositiveInteger;

/**
 * Element definition for Dom Table elements
 *
 */
@GomDoc(description = "Table of DOM fields.", since = "2.1")
public class GomDomTable extends AbstractGomDom {
	private static final long serialVersionUID = 1L;

	public static final String TAG = "CMS_INPUT_DOMTABLE";

	@Override
	protected String getDefaultTag() {
		return TAG;
	}

	private YesNo _columnChange;
	private YesNo _rowChange;
	private YesNo _combine;
	private YesNo _properties;
	private String _propertyConfig;
	private PositiveInteger _height;

	/**
	 * Configures if the number of columns can be changed.
	 *
	 */
	@GomDoc(description = "Allow the editor to change the number of columns.", since = "2.1")
	@Default("YES")
	public YesNo getColumnChange() {
		return _columnChange;
	}

	public void setColumnChange(final YesNo columnchange) {
		this._columnChange = columnchange;
	}

	/**
	 * Configures if cells can be merged.
	 *
	 */
	@GomDoc(description = "Allow the editor to merge cells.", since = "2.1")
	@Default("YES")
	public YesNo getCombine() {
		return _combine;
	}

	public void setCombine(final YesNo combine) {
		this._combine = combine;
	}

	/**
	 * Configures whether to show the import button. ( Default: no)
	 *
	 * @return YesNo
	 */
	@Override
	@GomDoc(description = "Enable button for importing table data.", since = "2.1")
	@Default("NO")
	public YesNo getImport() {
		return super.getImport();
	}

	@Override
	public void setImport(final YesNo value) {
		super.setImport(value);
	}

	/**
	 * Specificies whether to show the import button. ( Default: no)
	 *
	 * @return YesNo
	 */
	@Override
	@GomDoc(description = "Enable button for importing CF_HTML content.", since = "4.2")
	@Default("NO")
	public YesNo getEnableImport() {
		return super.getEnableImport();
	}


	@Override
	public void setEnableImport(final YesNo enableImport) {
		super.setEnableImport(enableImport);
	}

	/**
	 * Configures the import rule sets to be used.
	 *
	 */
	@Override
	@GomDoc(description = "List of the available CF_HTML to DOM import rule sets. an empty definition gets all in the module available rule sets.", since = "4.2")
	public String getImportRuleset() {
		return super.getImportRuleset();
	}

	@Override
	public void setImportRuleset(final String importRuleset) {
		super.setImportRuleset(importRuleset);
	}

	@Override
	public boolean showsImport() {
		return super.showsImport();
	}

	@Override
	public boolean showsEnableImport() {
		return super.showsEnableImport();
	}

	/**
	 * Configures the table height.
	 *
	 */
	@GomDoc(description = "Height of table in rows.", since = "2.1")
	@Default("6")
	public PositiveInteger getHeight() {
		return _height;
	}

	public void setHeight(final PositiveInteger height) {
		this._height = height;
	}

	/**
	 * Configures if properties can be changed.
	 *
	 */
	@GomDoc(description = "Allow the editor to change cell properties.", since = "2.1")
	@Default("YES")
	public YesNo getProperties() {
		return _properties;
	}

	public void setProperties(final YesNo properties) {
		_properties = properties;
	}

	/**
	 * Configures the parameter definitions the property dialog is extended with.
	 *
	 */
	@GomDoc(description = "Extends property dialog for the given parameter definitions.", since = "2.1")
	public String getPropertyConfig() {
		return _propertyConfig;
	}

	public void setPropertyConfig(final String propertyconfig) {
		_propertyConfig = propertyconfig;
	}

	/**
	 * Configures if the number of rows can be changed.
	 *
	 */
	@GomDoc(description = "Allow the editor to change the number of rows.", since = "2.1")
	@Default("YES")
	public YesNo getRowChange() {
		return _rowChange;
	}

	public void setRowChange(final YesNo rowchange) {
		_rowChange = rowchange;
	}

	public boolean showsRowChange() {
		// These checks use != NO, so a null attribute counts as YES, matching the declared
		// defaults.
		return getRowChange() != YesNo.NO;
	}

	public boolean showsColumnChange() {
		return getColumnChange() != YesNo.NO;
	}

	public boolean showsCombine() {
		return getCombine() != YesNo.NO;
	}

	public boolean showsProperties() {
		return getProperties() != YesNo.NO;
	}

	public int height() {
		// Null falls back to 6 rows, the declared default.
		return getHeight() == null ? 6 : getHeight().intValue();
	}

}
