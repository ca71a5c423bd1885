/*
 * Holds the shared settings of a comparison dialog operation: the broker that subclasses reach
 * through getBroker, plus a dialog title and the original and modified headers, which callers set
 * through final setters and subclasses read back.
 */
package de.galbevo.firstspirit.ui.operations;

import de.galbevo.firstspirit.agency.SpecialistsBroker;

public abstract class AbstractComparisionDialogOperation {


	private final SpecialistsBroker _broker;
	/**
	 * Null until setDialogTitle is called; nothing here supplies a default value.
	 */
	private String _dialogTitle;
	private String _originalHeader;
	private String _modifiedHeader;

	public AbstractComparisionDialogOperation(final SpecialistsBroker broker) {

		_broker = broker;

	}


	protected final SpecialistsBroker getBroker() {

		return _broker;

	}


	public final void setDialogTitle(final String title) {

		_dialogTitle = title;

	}


	protected String getDialogTitle() {

		return _dialogTitle;

	}


	protected String getOriginalHeader() {

		return _originalHeader;

	}


	public final void setOriginalHeader(final String originalHeader) {

		_originalHeader = originalHeader;

	}


	protected String getModifiedHeader() {

		return _modifiedHeader;

	}


	public final void setModifiedHeader(final String modifiedHeader) {

		_modifiedHeader = modifiedHeader;

	}

}
