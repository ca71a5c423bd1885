package de.galbevo.firstspirit.base;

/**
 * Interface for producing URLs for multiple purposes inside FirstSpirit.
 */
public interface UrlProducer {

	/**
	 * Returns the absolute link URL, i.e. an URL that does not depend on the server location.<br>
	 * FirstSpirit server may replace parts of the URL at runtime to point to the correct server location.<br>
	 * The returned URL does not include any session, login or preview related parameters.
	 * 
	 * @return The absolute URL.
	 */
	String getExternalUrl();
	
	/**
	 * Returns a URL that allows reference to this preview locator.
	 * @return a reference URL
	 */
	String toUrl();
}
