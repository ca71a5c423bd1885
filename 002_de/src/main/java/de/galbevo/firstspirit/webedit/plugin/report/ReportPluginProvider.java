package de.galbevo.firstspirit.webedit.plugin.report;

import java.util.List;

/**
 * Describes the backend part of an application which provides data cells for a report processor.
 */
@Deprecated
public
interface
	ReportPluginProvider<T>
{
	/**
	 * Starts to search for suitable entities to create report items of with a specified set of parameters.
	 * This function will be called once per instance.
	 *
	 *  @param  parameters  Parameter map to filter objects with. Clients must dispose the map right after.
	 */
	void
	start(
		final ParameterMap parameters
	);


	/**
	 * Fetches the next slice of found entities from the last start call to search for.
	 *
	 * @param  amount  The maximum amount of objects to retrieve with the next call.
	 *
	 * @return Found entities to create report items of.
	 */
    List<T>
	getNext(
		int amount
	);


	/**
	 * Retrieves whether the search of elements has been finished or not.
	 *
	 * @return  State of entity retrieval.
	 */
	boolean
	isRunning();


	/**
	 * Provides information about the total amount of found objects.
	 *
	 * @return  Total amount of found objects.
	 */
	int
	getTotal();


	/**
	 * Closes the provider and has to free its resources.
	 */
	void
	close();
}
