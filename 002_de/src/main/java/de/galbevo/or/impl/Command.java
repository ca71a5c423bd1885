package de.galbevo.or.impl;

import de.galbevo.or.ORException;

import java.io.Serializable;

public interface Command extends Serializable, Comparable<Command>
{
	// it is sorted by this order
	int SORT_ORDER_UPDATE                   = 10;
	int SORT_ORDER_SYSTEM_UPDATE            = 20;
	int SORT_ORDER_CREATE                   = 30;
	int SORT_ORDER_REMOVE_RELATION          = 40;
	int SORT_ORDER_DELETE                   = 50;
	int SORT_ORDER_CREATE_RELATION          = 60;
	int SORT_ORDER_CREATE_N_TO_M_RELATION   = 70;
	int SORT_ORDER_RELEASE                  = 80;
	int SORT_ORDER_RELEASE_N_TO_M_RELATION  = 90;

	/**
	 * Accepts a command processor and sends it a message to process this command.
	 *
	 * @param commandHandler the dispatcher which handles this command
	 */
	void accept(CommandHandler commandHandler) throws ORException;

	/**
	 * For sorting the commands. E.g. inserts must be performed before deletes.
	 * @return the sort order for this command
	 */
	int getSortOrder();
}
