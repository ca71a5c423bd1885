/*
 * Configures a DOM text input element with a character limit, a table-creation button and CF_HTML
 * import options inherited from AbstractGomDom. The import getters and setters only delegate to
 * the superclass so that this class can attach its own documentation and default annotations.
 * maxCharacters and showsTable turn unset settings into no limit and no table button.
 * getTransferTypes declares the single transfer type the field accepts.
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

/**
 * This element configures a DOM option.
 *
 */
@GomDoc(description = "DOM input definition.", since = "2.0")
public class GomDom extends AbstractGomDom implements GomTransferHandling {
	private static final long serialVersionUID = 1L;

	public static final String TAG = "CMS_INPUT_DOM";

	@Override
	protected String getDefaultTag() {
		return TAG;
	}

	private YesNo _table;	
	private PositiveInteger _maxCharacters;
		
	/**
	 * Configures the maximum amount of characters.
	 *
	 */
	@GomDoc(description = "Maximum number of characters allowed for input.", since = "3.0")
	public PositiveInteger getMaxCharacters() {
		return _maxCharacters;
	}

	public void setMaxCharacters(final PositiveInteger maxCharacters) {
		_maxCharacters = maxCharacters;
	}

	/**
	 * Configures whether to show the button for creating tables.
	 *
	 */
	@GomDoc(description = "Enable button for creating tables.", since = "4.0.120")
	@Default("NO")
	public YesNo getTable() {
		return _table;
	}

	public void setTable(final YesNo table) {
		_table = table;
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
		// Overridden only to carry this element's documentation and its NO default.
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
	public List<TransferType<?>> getTransferTypes(final SpecialistsBroker broker) {
		// Only one type is offered: the all-texts type of the broker's TransferAgent, wrapped in
		// an immutable single-element list.
		final TransferAgent transferAgent = broker.requireSpecialist(TransferAgent.TYPE);
		final TransferType<String> allTextsType = transferAgent.getAllTextsType();
		return Collections.<TransferType<?>>singletonList(allTextsType);
	}

	
	public int maxCharacters() {
		// Returns -1 to signal no limit when unset; a configured value such as 500 is returned as
		// 500.
		return getMaxCharacters() == null ? -1 : getMaxCharacters().intValue();
	}	
	@Override
	public boolean showsEnableImport() {				
		return super.showsEnableImport();
	}	

	public boolean showsTable() {
		// Null counts as NO, matching the declared default, so the table button shows only for an
		// explicit YES.
		return getTable() == YesNo.YES;
	}		

}
