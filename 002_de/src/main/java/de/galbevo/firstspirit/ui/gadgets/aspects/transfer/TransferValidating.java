package de.galbevo.firstspirit.ui.gadgets.aspects.transfer;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Jene Gadgets, welche diesen Aspekt umsetzen, registrieren in
 * {@link TransferValidating#registerValidator(ValidatorHost)} einen {@link ValidatorHost.Validator}, welcher bestimmt, welche Daten-Container im Gadget verarbeitet
 * werden.
 *
 * <p>
 * Dieser Aspekt ist so gedacht, dass sich Gadgets via Drag&Drop Inhalte bereitstellen können um
 * dann die "Ablageziele" zu entsprechenden Reaktionen zu veranlassen.
 * </p>
 */
public interface TransferValidating
{

	/**
	 * Key for gadgets that decide up front which containers they accept.
	 */
	public static final AspectType<TransferValidating> TYPE = new AspectType<TransferValidating>()
	{};

	/**
	 * Registriere einen Validator, welcher einen Daten-Container akzeptiert
	 */
	void registerValidator(ValidatorHost handler);
}
