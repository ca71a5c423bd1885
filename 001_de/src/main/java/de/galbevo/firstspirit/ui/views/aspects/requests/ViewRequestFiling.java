package de.galbevo.firstspirit.ui.views.aspects.requests;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Aspect through which a view receives the clerk it uses to submit requests.
 */
public interface ViewRequestFiling
{
	/**
	 * the aspect type
	 */
	AspectType<ViewRequestFiling> TYPE = new AspectType<ViewRequestFiling>() {};

	/**
	 * Sets the clerk.
	 * 
	 * @param clerk clerk
	 */
	void setClerk(Clerk clerk);

	// //////////////////////////////////////////////////////////////////////////////////////// //
	// | NEST                                                                               | //
	// //////////////////////////////////////////////////////////////////////////////////////// //

	/**
	 * The clerk is responsible for procesing a submitted request. 
	 */
	public static interface Clerk
	{
		/**
		 * Filing a request and waiting for the response.
		 * 
		 * <p>
		 * The request will be dispatched to an aspect of the {@link ViewRequestHandling ViewRequestHandling} type.
		 * </p>
		 * 
		 * @param request the request
		 */
		void fileAndWait(ViewRequest<?> request);

		/**
		 * Filing a request.
		 * 
		 * <p>
		 * The request will be dispatched to an aspect of the {@link ViewRequestHandling ViewRequestHandling} type. Although
		 * this type of request filing is asnychronous, it will {@link ViewRequest#onSuccess} respectively {@link ViewRequest#onFailure},
		 * {@link ViewRequest#onReject}, the related callback methods, according to the handling result.
		 * 
		 * <p>
		 * Use this method <b>only</b> if a report about the fate of the submitted request is necessary; otherwise, use the {@link #fileAndWait}
		 * in foreground threads.
		 * </p>
		 * 
		 * @param request the request to file
		 */
		void fileLater(ViewRequest<?> request);
	}
}
