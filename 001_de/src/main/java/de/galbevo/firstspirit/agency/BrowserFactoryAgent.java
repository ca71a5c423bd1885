package de.galbevo.firstspirit.agency;

import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.firstspirit.client.gui.applications.Browser;
import de.galbevo.firstspirit.client.gui.applications.browser.EngineType;

/**
 * The BrowserFactoryAgent is a specialist which features methods
 * to create a {@link de.galbevo.firstspirit.client.gui.applications.Browser}.
 *
 * <p>To obtain an instance, use
 * <pre>
 * myBrowserFactory = {@link de.galbevo.firstspirit.agency.SpecialistsBroker}.{@link de.galbevo.firstspirit.agency.SpecialistsBroker#requestSpecialist(SpecialistType) requestSpecialist}({@link #TYPE BrowserFactoryAgent.TYPE});
 * </pre>
 * </p>
 */
public interface BrowserFactoryAgent {
	/**
	 * Anonymous subclass so the type argument is kept and the constant can serve as the lookup key
	 * for requestSpecialist.
	 */
	SpecialistType<BrowserFactoryAgent> TYPE = new SpecialistType<BrowserFactoryAgent>(null){};

	/**
	 * Creates a {@link de.galbevo.firstspirit.client.gui.applications.Browser} instance.
	 *
	 * @return a new created browser or {@code null}
	 */
	Browser createBrowser();

	/**
	 * Indicates whether there is actually a browser available or not.
	 *
	 * @return <code>true</code> if a browser is available, <code>false</code> if not.
	 */
	boolean isAvailable();

	/**
	 * Promise-based creation of a {@link de.galbevo.firstspirit.client.gui.applications.Browser} instance.
	 *
	 * @param engineType engine type to create the browser with
	 * @param promise promise to fulfill with the browser instance
	 */
	void createBrowser(EngineType engineType, UnaryProcedure<Browser> promise);
}
