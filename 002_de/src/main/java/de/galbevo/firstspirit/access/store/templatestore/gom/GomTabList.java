/*
 * Configures a deprecated CMS_INPUT_TABLIST form element that shows content store entries as tabs,
 * with a tab label attribute, a sort order and a delete flag. Tab labels come from a
 * ContentOptionFactory built on the referenced table, and getLabelFactory wraps it in a
 * CollectionLabelFactory. The getters return the raw attribute values, which may be null, while
 * allowsNew, sortOrder and deletes resolve them to effective values.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.common.StringUtil;
import de.galbevo.common.util.SortOrder;
import de.galbevo.firstspirit.access.editor.value.Label;
import de.galbevo.firstspirit.access.editor.value.LabelFactory;
import de.galbevo.firstspirit.access.editor.value.LabelFactoryProvider;
import de.galbevo.firstspirit.client.access.editor.CollectionLabelFactory;
import de.galbevo.firstspirit.store.access.contentstore.ContentOptionFactory;

import java.util.Map;

/**
 * A tab-based list form element for CMS_INPUT_TABLIST entries.
 *
 * @since 3.0
 */
@GomDoc(description = "Tab-based input of content store based entries.", since = "3.0")
@Deprecated
public class GomTabList extends AbstractGomContentReferenceElement implements LabelFactoryProvider {

	private static final long serialVersionUID = 1L;

	public static final String TAG = "CMS_INPUT_TABLIST";

	private String _tabAttribute;
	private SortOrder _sortOrder;
	private YesNo _delete;

	@Override
	protected String getDefaultTag() {
		return TAG;
	}

	@GomDoc(description = "Allow to create new data entries. If not set explicitely, will default to the opposite of allowChoose!",
		    since = "4.0")
	@Default("NO")
	@Override
    public YesNo getAllowNew() {
		return super.getAllowNew();
	}
	
	@GomDoc(description = "Assign a table attribute to be used as tab label.",
	        since = "3.0")
    public String getTabAttribute() {
        return _tabAttribute;
    }

    public void setTabAttribute(final String tabAttribute) {
        this._tabAttribute = tabAttribute;
    }

	@GomDoc(description = "Display tabs in the specified order.",
			since = "4.0.56")
	@Default("KEEP_ORDER")
	public SortOrder getSortOrder() {
		return _sortOrder;
	}

	public void setSortOrder(final SortOrder sortOrder) {
		this._sortOrder = sortOrder;
	}


	public LabelFactory<? extends Label> getTabLabelFactory() {
		// When no expressions are configured but a tab attribute is, a catch-all "*" expression
		// reading that attribute from the row is added; e.g. tabAttribute "title" gives
		// "#row.title". Explicit expressions take precedence, and the tab attribute is then
		// ignored.
		final Map<String, String> expressions = expressions();
		if (expressions.isEmpty() && !StringUtil.isEmpty(getTabAttribute())) {
			expressions.put("*", "#row." + getTabAttribute());
		}
        // The factory is keyed by the referenced table's name, so a table reference must be set
        // before labels are requested, and it is switched to legacy mode before use.
        final ContentOptionFactory contentOptionFactory = new ContentOptionFactory(getTable().getName(), null, expressions);
        contentOptionFactory.setLegacyMode();
        return contentOptionFactory;
    }

    @Override
    public LabelFactory<? extends Label> getLabelFactory() {
		return new CollectionLabelFactory(getTabLabelFactory());
    }

	@GomDoc(description = "Enable deleting entries to delete all depending database entries following foreign key relations.",
			since = "3.0")
	@Default("NO")
	public YesNo getDelete() {
        return _delete;
	}

    public void setDelete(final YesNo delete) {
        this._delete = delete;
    }

    @Override
    public boolean allowsNew() {
		// When allowNew is unset, creating is allowed exactly when choosing is not; e.g. choosing
		// enabled with no explicit allowNew gives false. An explicit value always wins.
		if (getAllowNew() == null) {
			return !allowsChoosing();
		}
		return getAllowNew() == YesNo.YES;
	}

	public SortOrder sortOrder() {
		// An unset sort order resolves to KEEP_ORDER, the same value the @Default annotation
		// declares.
		return getSortOrder() == null ? SortOrder.KEEP_ORDER : getSortOrder();
	}

	public boolean deletes() {
		// Only an explicit YES enables cascading deletes; null and NO both give false.
		return getDelete() == YesNo.YES;
	}

}
