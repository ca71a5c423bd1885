package de.galbevo.firstspirit.module;

/**
 * Exception thrown, if a web-server could not be found
 */
public class WebServerNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 0L;

	/**
	 * Constructor that uses a predefined error message.
	 */
	public WebServerNotFoundException(String name) {
		// The name is placed in the message as given, so null shows as 'null'.
		super("The web server '" + name + "' could not be found.");
	}
}
