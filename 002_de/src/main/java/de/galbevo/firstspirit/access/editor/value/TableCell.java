package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import org.w3c.dom.Element;

/**
 * Eine TableCell stellt eine Zelle in einer Table dar
 */
public interface TableCell extends DefaultDomNode {
	/**
	 * Index of the row this cell starts in.
	 */
	int getRow();

	int getColumn();

	/**
	 * Number of rows covered by this cell.
	 */
	int getRowSpan();

	void setRowSpan(int rowspan);

	int getColSpan();

	void setColSpan(int colspan);

	/**
	 * True when the given position lies within this cell, which may be through its spans.
	 */
	boolean isAt(int row, int col);

	/**
	 * Raw element; use the DefaultDomNode methods.
	 */
	@Deprecated
	@HideJavaDoc
	Element getElement();

	/**
	 * Use the SpecialistsBroker variant.
	 */
	@Deprecated
	String getShortContent(UserService service);

    /**
	 * Returns the short content of this table cell.
	 *
	 * @param broker The SpecialistsBroker required for accessing FS services.
	 *
	 * @return The short content string.
	 */
	public String getShortContent(final SpecialistsBroker broker);

	/**
	 * Returns the subsequent table cell in the row or the first table cell in
	 * the subsequent row.
	 *
	 * @return The subsequent table cell.
	 */
	public TableCell nextCell();

	/**
	 * Returns the subsequent table cell in the row.
	 *
	 * @return The subsequent table cell or <code>null</code> if there is no
	 * subsequent table cell of the same row
	 */
	@Override
	public TableCell getNextSibling();
}
