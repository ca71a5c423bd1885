package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.firstspirit.common.number.PositiveInteger;
import de.galbevo.or.query.Select;

/**
 * The tag &lt;CMS_INPUT_CONTENTLIST&gt; identifies a form element that may display
 * and manage content store entries.
 */
@GomDoc(description = "List of content store entries.", since = "3.0")
@Deprecated
public class GomContentList extends AbstractGomTableTemplateElement {
	private static final long serialVersionUID = 1L;
	public final static String TAG = "CMS_INPUT_CONTENTLIST";

	@Override
	protected String getDefaultTag() {
		return TAG;
	}

	private YesNo _allowNew;
	private YesNo _allowEdit;
	private PositiveInteger _maxEntries;
	private PositiveInteger _width;
	private PositiveInteger _rows;
	private GomEmbeddedQuery _query;
	private GomTableViews _tableViews;
	private GomMediaModeInfos _mediaMode;
	private String _indexAttribute;

	@GomDoc(description = "Allow to add new entries.", since = "3.0")
	@Default("NO")
	public YesNo getAllowNew() {
		return _allowNew;
	}

	/**
	 * Sets whether to allow to add new entries.
	 *
	 * @param allowNew <code>true</code> if new entries may be added.
	 */
	public void setAllowNew(YesNo allowNew) {
		_allowNew = allowNew;
	}

	@GomDoc(description = "Allow to edit entries.", since = "3.0")
	@Default("NO")
	public YesNo getAllowEdit() {
		return _allowEdit;
	}

	/**
	 * Sets whether to allow to edit new or existing entries.
	 *
	 * @param allowEdit <code>true</code> if entries may be edited.
	 */
	public void setAllowEdit(YesNo allowEdit) {
		_allowEdit = allowEdit;
	}

	@GomDoc(description = "Maximum number of selected entries.", since = "3.0")
	public PositiveInteger getMaxEntries() {
		return _maxEntries;
	}

	/**
	 * Sets the maximum number of entries that may be selected.
	 *
	 * @param maxEntries the maximum number.
	 */
	public void setMaxEntries(PositiveInteger maxEntries) {
		_maxEntries = maxEntries;
	}

	@GomDoc(description = "Height of the form are in number of table rows", since = "3.0")
	@Default("10")
	public PositiveInteger getRows() {
		return _rows;
	}

	/**
	 * Sets the height of the form area.
	 *
	 * @param rows the form area height in number of table rows
	 */
	public void setRows(PositiveInteger rows) {
		_rows = rows;
	}

	@GomDoc(description = "Width of the content list form area in pixels.", since = "3.0")
	@Default("480")
	public PositiveInteger getWidth() {
		return _width;
	}

	/**
	 * Sets the width of the form area.
	 *
	 * @param width the form area width in pixels.
	 */
	public void setWidth(PositiveInteger width) {
		_width = width;
	}

	@GomDoc(description = "Define a query that determines the content.", since = "3.0")
	public GomEmbeddedQuery getQuery() {
		return _query;
	}

	/**
	 * Defines the query statement to determine the entries.
	 *
	 * @param query the query statement
	 */
	public void setQuery(GomEmbeddedQuery query) {
		_query = query;
	}

	@GomDoc(description = "Define media mode informations for content list.", since = "4.1")
	public GomMediaModeInfos getMediaMode() {
		return _mediaMode;
	}

	/**
	 * Sets media mode informations.
	 */
	public void setMediaMode(GomMediaModeInfos mediaModeInfos) {
		_mediaMode = mediaModeInfos;
	}

	@GomDoc(description = "Specify index attribute to persist ordering of entities in a database relation.", since = "4.1")
	public String getIndexAttribute() {
		return _indexAttribute;
	}

	/**
	 * Used to set the index attribute in the database.
	 *
	 * @param indexAttribute Attribute name to persist ordering
	 */
	public void setIndexAttribute(String indexAttribute) {
		_indexAttribute = indexAttribute;
	}

	@GomDoc(description = "Define relations to views.", since = "4.0")
	public GomTableViews getTableViews() {
		// Created on first access so that updateTableView can test it for emptiness and add to it.
		if (_tableViews == null) {
			_tableViews = new GomTableViews();
		}

		return _tableViews;
	}

	// nongom methods

	public boolean allowsNew() {
		// Only an explicit YES allows it; null counts as NO, matching the annotated default.
		return getAllowNew() == YesNo.YES;
	}

	public boolean allowsEdit() {
		return getAllowEdit() == YesNo.YES;
	}

	public int maxEntries(int fallback) {
		if (getMaxEntries() == null) {
			return fallback;
		}

		return getMaxEntries().intValue();
	}

	public int rows(int fallback) {
		if (getRows() == null) {
			return fallback;
		}

		return getRows().intValue();
	}

	/**
	 * Falls back to 480 itself, the same value as the annotated default, unlike rows and
	 * maxEntries which take a caller fallback.
	 */
	public int width() {
		if (getWidth() == null) {
			return 480;
		}

		return getWidth().intValue();
	}

	/**
	 * Null when no query element was given; callers must handle a missing select.
	 */
	public Select query() {
		if (getQuery() == null) {
			return null;
		}
		return getQuery().selectStatement();
	}

	@GomDoc(description = "Set related table view.", since = "3.1")
	public String getTableView() {
		return null;
	}

	public void setTableView(String name) {
		updateTableView(name, null);
	}

	@GomDoc(description = "Set foreign key for related table view.", since = "3.1")
	public String getTableViewFK() {
		return null;
	}

	public void setTableViewFK(String key) {
		updateTableView(null, key);
	}

	private String _tableView;
	private String _tableViewFK;

	/**
	 * The legacy attributes TABLEVIEW and TABLEVIEWFK may arrive in either order, so each call
	 * passes null for the other one. The first non-null value wins and later ones are ignored. A
	 * single GomTableView is added only once both are known and no table views exist yet, so
	 * explicit table views are never joined by the legacy pair.
	 */
	private void updateTableView(String name, String key) {
		if (_tableView == null) {
			_tableView = name;
		}

		if (_tableViewFK == null) {
			_tableViewFK = key;
		}

		if (_tableView != null && _tableViewFK != null && getTableViews().isEmpty()) {
			getTableViews().add(new GomTableView(_tableView, _tableViewFK));
		}
	}
}
