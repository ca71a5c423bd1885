package de.galbevo.firstspirit.client.gui.applications.browser;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.client.gui.applications.ApplicationType;
import de.galbevo.firstspirit.client.gui.applications.BrowserNodeHandlerBuilder;
import de.galbevo.firstspirit.client.gui.applications.Location;
import de.galbevo.firstspirit.io.ProgressListener;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;

/**
 * Interface of an embedded browser tab; TYPE is the key by which this application kind and its
 * configuration are looked up.
 */
public interface BrowserApplication {
	/**
	 * The empty anonymous subclass is needed so the generic arguments are kept at runtime and can
	 * be read from the type token.
	 */
	ApplicationType<BrowserApplication, BrowserApplicationConfiguration> TYPE = new ApplicationType<BrowserApplication, BrowserApplicationConfiguration>(){};

	/**
	 * Get the current used engine version.
	 *
	 * @return the current used engine version as String
	 */
	String getEngineVersion();

	/**
	 * Get the currently used engine type of this browser application.
	 * This method can only return the configured engine type although the actual used engine may be the default type
	 * if the runtime environment does not support the configured engine type.
	 * As a consequence this method should be used for informative reasons only.
	 * Use {@link #getEngineVersion()} to get the current used engine instead.
	 *
	 * @return current used {@link EngineType}
	 */
	EngineType getEngineType();

	/**
	 * Open the specified URL.
	 *
	 * @param url URL to open
	 */
	void openUrl( String url );

	/**
	 * Open the specified Location.
	 *
	 * @param url URL to open
	 */
	@HideJavaDoc
	void openUrl( Location url );

	/**
	 * Return the currently opened URL.
	 *
	 * @return Current URL
	 */
	String getUrl();

	/**
	 * Listeners registered here receive onLocationChange and onDocumentComplete for navigation in
	 * this browser.
	 */
	void addBrowserListener( BrowserListener l );

	/**
	 * Pass the same instance that was added, since the listener is removed by that reference.
	 */
	void removeBrowserListener( BrowserListener l );

	/**
	 * Writes the content at url into targetFile and reports progress to listener; I/O failures
	 * surface as IOException.
	 */
	void saveTo( String url, File targetFile, ProgressListener listener ) throws IOException;

	/**
	 * Bring the url field of the browser to focus.
	 */
	void focus();

	/**
	 * Shows the given HTML string as the page content instead of loading a URL.
	 */
	void setHtmlContent( final String htmlString );

	/**
	 * Return the currently open document.
	 *
	 * @return Document object
	 */
	Document getCurrentDocument();

	/**
	 *
	 * @return The current title.
	 */
	@HideJavaDoc
	String getCurrentTitle();

	//----------------------------------------------------------------------------------------------
	// Script inject
	//----------------------------------------------------------------------------------------------

	/**
	 * Execute specified JavaScript.
	 *
	 * @param script JavaScript to execute
	 */
	void executeScript( String script );

	/**
	 * Invoke specified JavaScript-method. Arguments are available by default variables "arg1",..."argn"
	 * @param script method name
	 * @param args Method arguments
	 */
	void executeScriptMethod( String script, Object ... args );

	/**
	 * Evaluate specified JavaScript.
	 *
	 * @param script JavaScript to evaluate
	 * @return resulting element, usually one of {@link String, Integer, Float, Double, Boolean}
	 */
	Object evaluateScript( String script );

	/**
	 * Invoke specified JavaScript-method. Arguments are available by default variables "arg1",..."argn"
	 * @param script method name
	 * @param args Method arguments
	 * @return resulting element, usually one of {@link String, Integer, Float, Double, Boolean}
	 */
	Object evaluateScriptMethod( String script, Object ... args );

	/**
	 * Converts Java-Objects to scripting engine readable string values.
	 * @param javaObject Originating Java object
	 * @return valid script engine representation of the Java object
	 */

	String convertToScript( Object javaObject );

	/**
	 * Inject a Java object into the JavaScript execution. Arguments are available by default variable "arg1",...,"argn"
	 *
	 * @param arguments Java object
	 * @param script JavaScript to execute
	 */
	void inject( Object arguments, String script );

	/**
	 * Inject CSS content into the html dom.
	 * @param cssContentToInject Valid CSS content.
	 */
	@HideJavaDoc
	void injectCSS( String cssContentToInject );

	/**
	 * Returns a new {@link BrowserNodeHandlerBuilder}, with which it is possible to inject
	 * Javascript in the embedded browser.
	 * If this application uses a new browser version, a {@link BrowserNodeHandlerBuilder} is returned as well,
	 * but no injection can happen.
	 *
	 * @return a browser node handler builder.
	 */
	<T> BrowserNodeHandlerBuilder<T> createNodeHandlerBuilder();
}
