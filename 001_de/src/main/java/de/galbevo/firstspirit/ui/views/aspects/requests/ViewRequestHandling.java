package de.galbevo.firstspirit.ui.views.aspects.requests;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Aspect that processes filed requests.
 */
public interface ViewRequestHandling
{
	/**
	 * the aspect type
	 */
	AspectType<ViewRequestHandling> TYPE = new AspectType<ViewRequestHandling>() {};

	/**
	 * The actual reference type of the {@link ViewRequestFiling.Clerk#fileAndWait fileAndWait()}
	 * parameter is undefined; cast to the expected result type!
	 */
	@SuppressWarnings("javadoc")
	public boolean handle(ViewRequest<?> request);
}
