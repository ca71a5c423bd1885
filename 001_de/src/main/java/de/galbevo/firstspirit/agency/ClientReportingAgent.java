package de.galbevo.firstspirit.agency;

import java.awt.image.BufferedImage;

/**
 * This Agent is only available on the client side and extends the {@link ReportingAgent} with some client specific functionality.
 *
 *
 */
public interface ClientReportingAgent extends ReportingAgent {

	/**
	 * Takes the best screenshot possible to indicate the current state of FirstSpirit shown on the client UI.
	 * It is constructed in the following order:
	 * <ul>
	 *     <li>If it is possible to find a ReportingProvider for any modelview (child of the current "mdi"),
     *         the backend is asked for the screenshot. This is the case when a modelview is focused
     *         (even in background when a modal dialog is show).</li>
	 *     <li>When no modelview is visible, than always the client screenshot is taken.</li>
	 *     <li>If there was an error taking a screen shot on the backend, the error is silently ignored, and instead a client-side screenshot is taken.</li>
	 * </ul>
	 *
	 * When running headless, an empty 1x1 image is returned.
	 */
	BufferedImage takeBestScreenshot();

}
