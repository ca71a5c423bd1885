package de.galbevo.firstspirit.module;

/**
 * Interface for web environments.
 */
public interface WebEnvironment extends ProjectEnvironment {

	/**
	 * Describes a deployment web-scope
	 */
	enum WebScope {
		/**
		 * Preview mode.
		 */
		PREVIEW,
		/**
		 * Staging mode.
		 */
		STAGING,
		/**
		 * Live mode.
		 */
		LIVE,
		/**
		 * Web-edit mode.
		 */
		WEBEDIT,
		
		/**
		 * This environment is not special for any mode. <br>
		 * The environment vendor must make sure that no mode dependent code is invoked. 
		 */
		GLOBAL;
	}

	/**
	 * Returns the web-scope of the environment.
	 * @return The web-scope.
	 */
	WebScope getWebScope();

	/**
	 * Checks whether the current web.xml was altered or not.
	 * @return {@code true} if the web.xml was altered, {@code false} otherwise
	 */
	boolean hasCustomWebXml();

	/**
	 * Sets whether the web.xml counts as altered; see hasCustomWebXml().
	 */
	void setCustomWebXml(boolean customMode);

	/**
	 * Returns the current web.xml content.
	 */
	String getWebXml();

	/**
	 * Replaces the web.xml content; implementations may also mark it as custom.
	 */
	void setWebXml(String webXml);

}
