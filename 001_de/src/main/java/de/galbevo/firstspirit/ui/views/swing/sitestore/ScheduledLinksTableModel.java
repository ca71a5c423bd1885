/*
 * Keeps an in-memory list of page and date pairs and shows it as a two-column Swing table. load
 * fills the list from a PageLangSpec's scheduled page refs, and store writes it back by clearing
 * those refs and creating one per entry. add and remove change only the list and fire row events,
 * so nothing reaches the spec until store runs. createRowSorter sorts rows by date and re-sorts
 * them after each update. Column names and page display names are looked up through the broker on
 * every call.
 */
package de.galbevo.firstspirit.ui.views.swing.sitestore;

import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.sitestore.AltPageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageLangSpec;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

class ScheduledLinksTableModel extends AbstractTableModel {
	// all column indexes
	private static final int COLUMN_PAGE     = 0;
	private static final int COLUMN_TIME     = 1;

	// general vars
	private final SpecialistsBroker _broker;
	/**
	 * Rows in model order: the row index passed to getValueAt and remove is the list index, not a
	 * sorted view index.
	 */
	private final List<Entry> _entries;

	ScheduledLinksTableModel(SpecialistsBroker broker) {
		_broker = broker;
		_entries      = new ArrayList<Entry>();
	}


	/*
	 * Row sorter
	 */
	TableRowSorter<ScheduledLinksTableModel> createRowSorter() {
		TableRowSorter<ScheduledLinksTableModel> rowSorter = new TableRowSorter<ScheduledLinksTableModel>(this);
		// With this set, a row appended by add is moved to its date position at once instead of
		// staying at the bottom.
		rowSorter.setSortsOnUpdates(true);

		// initialize sorting
		rowSorter.setSortable(COLUMN_PAGE, false);
		// One toggle on an unsorted column gives ascending order, so the earliest valid-from date
		// is listed first.
		rowSorter.toggleSortOrder(COLUMN_TIME);

		return rowSorter;
	}


	/*
	 * Model
	 */
	@Override
	public int getRowCount() {
		return _entries.size();
	}

	@Override
	public int getColumnCount() {
		return 2;
	}


	/*
	 * Columns
	 */
	@Override
	public String getColumnName(int column) {
		switch (column) {
			case COLUMN_PAGE:
				return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("de.galbevo.firstspirit.client_PageRefView.AlternativePageName");
			case COLUMN_TIME:
				return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("de.galbevo.firstspirit.client_PageRefView.AlternativePageDate");
			default:
				return super.getColumnName(column);
		}
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// Declaring Date lets the sorter compare by the dates themselves rather than by their
		// text.
		if (columnIndex == COLUMN_TIME) {
			return Date.class;
		}

		return super.getColumnClass(columnIndex);
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Entry entry = _entries.get(rowIndex);
		switch (columnIndex) {
			case COLUMN_PAGE:
				// The display name is fetched from the UI agent on each call and is not cached in
				// the entry.
				return _broker.requireSpecialist(UIAgent.TYPE).getDisplayName(entry.getPage());
			case COLUMN_TIME:
				return entry.getValidFrom();
			default:
				return null;
		}
	}


	/*
	 * Data handling
	 */
	public void load(PageLangSpec pageLangSpec) {
		_entries.clear();

		// load all scheduled links
		for (AltPageRef altPageRef : pageLangSpec.getScheduledPageRefs()) {
			Entry entry = Entry.create(altPageRef);
			// Refs without a page are skipped, and since store rebuilds the spec only from these
			// entries, such refs are not written back.
			if (entry != null) {
				_entries.add(entry);
			}
		}

		fireTableDataChanged();
	}

	public void store(PageLangSpec pageLangSpec) {
		// Replaces rather than merges, so the spec ends up with one scheduled ref per entry,
		// created in list order, not in sorted view order.
		pageLangSpec.getScheduledPageRefs().clear();

		for (Entry entry : _entries) {
			pageLangSpec.createScheduledPageRef(entry.getPage(), entry.getValidFrom());
		}
	}

	public void add(Page page, Date date) {
		Entry entry = Entry.create(page, date);

		_entries.add(entry);
		// The new entry is the last element: with 3 entries before the call, size becomes 4 and
		// row 3 is announced.
		int row = _entries.size() - 1;
		fireTableRowsInserted(row, row);
	}

	/**
	 * Expects a model row index; a caller working from a sorted table must convert the view row
	 * first.
	 */
	public void remove(int row) {
		_entries.remove(row);
		fireTableRowsDeleted(row, row);
	}


	/*
	 * Entry class
	 */
	private static class Entry {
		private final Page _page;
		private final Date _validFrom;

		Entry(Page page, Date validFrom) {
			_page = page;
			_validFrom = validFrom;
		}

		/**
		 * Returns null when the ref has no page; load relies on this to drop such refs.
		 */
		static Entry create(AltPageRef altPageRef) {
			Page page = altPageRef.getPage();
			if (page != null) {
				return new Entry(page, altPageRef.getValidFrom());
			}

			return null;
		}

		/**
		 * No null check here, unlike the ref-based factory, so add stores whatever page and date
		 * it gets.
		 */
		static Entry create(Page page, Date date) {
			return new Entry(page, date);
		}

		public Page getPage() {
			return _page;
		}

		public Date getValidFrom() {
			return _validFrom;
		}
	}
}
