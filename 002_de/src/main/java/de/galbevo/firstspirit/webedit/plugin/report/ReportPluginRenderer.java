package de.galbevo.firstspirit.webedit.plugin.report;

/**
 * Provides the client-side template part to transfer computing views report details.
 */
@Deprecated
public
interface ReportPluginRenderer<T>
{
	/**
	 * This is called on the clientside to provide a thumbnail image (preview) for the passed report item.
	 *
	 * @return  Thumbnail resource url of passed T item.
	 */
	String
	getThumbnail(
		T item
	);


	/**
	 * This is called on the clientside to provide a title text for the passed report item.
	 *
	 * @return  Title of report item.
	 */
	String
	getTitle(
		T item
	);


	/**
	 * This is called on the clientside to provide a description text for the passed report item.
	 *
	 * @return  Description of report item.
	 */
	String
	getDescription(
		T item
	);


	/**
	 * This is called on the clientside to provide a transfer string for drag/drop (preferably in json format).
	 *
	 * @return  Item transfer information.
	 */
	String
	getTransferData(
		T item
	);
}
