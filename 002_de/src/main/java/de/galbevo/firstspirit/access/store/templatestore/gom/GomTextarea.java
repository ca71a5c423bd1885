/*
 * Models the multi-line textarea form field, written as CMS_INPUT_TEXTAREA. It holds an optional
 * row and column count as PositiveInteger, null when not set. The int helpers substitute a
 * fallback for null. An HTML-mode attribute is still accepted for reading but always reports NO.
 * Like the text field, it offers only the "all texts" transfer type.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.common.number.PositiveInteger;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.util.Collections;
import java.util.List;

@GomDoc(description = "Textarea form field.", since = "2.0")
@SuppressWarnings("UnusedDeclaration")
public class GomTextarea
    extends AbstractGomTextualFormElement
    implements GomTransferHandling {

    private static final long serialVersionUID = 1L;

    public static final String TAG = "CMS_INPUT_TEXTAREA";

    private PositiveInteger _rows;
    private PositiveInteger _columns;

  @Override
  protected String getDefaultTag()
    {
        return TAG;
    }

    @GomDoc(description = "Number of columns.", since = "2.0")
    @Default("20")
    public PositiveInteger getColumns() {
        return _columns;
    }

    public void setColumns(PositiveInteger columns) {
        _columns = columns;
    }

    @GomDoc(description = "Number of rows", since = "2.0")
    @Default("4")
    public PositiveInteger getRows() {
        return _rows;
    }

    public void setRows(PositiveInteger rows) {
        _rows = rows;
    }

    /**
     * Always returns NO whatever was set, and the setter below discards its argument, so the
     * attribute is effectively read-only.
     */
    @SuppressWarnings("UnusedDeclaration")
	@GomDoc(description = "Switch to HTML mode, when using Webedit.", since = "3.1")
    @Default("NO")
    @Deprecated
    public YesNo getHtmlMode()
    {
        return YesNo.NO;
    }

    public void setHtmlMode(YesNo htmlMode)
    {
      // empty
    }

	@Override
	public List<TransferType<?>> getTransferTypes(final SpecialistsBroker pBroker)
	{
		final TransferAgent transferAgent = pBroker.requireSpecialist( TransferAgent.TYPE );
		TransferType<String> allTextsType = transferAgent.getAllTextsType();
		return Collections.<TransferType<?>>singletonList( allTextsType );
	}

	/**
	 * Returns the caller's fallback when no row count is stored. Otherwise it returns the stored
	 * positive value, for example 10 for rows="10".
	 */
	public int rows(int pDefaultRows)
    {
        if ( getRows() == null )
        {
            return pDefaultRows;
        }
        return getRows().intValue();
    }

    public int rows()
    {
        return rows( 4 );
    }

    public int columns(int pDefaultColumns) {
        if ( getColumns() == null )
        {
            return pDefaultColumns;
        }
        return getColumns().intValue();
    }

    @Deprecated
	public boolean htmlMode()
    {
        return false;
    }

}
