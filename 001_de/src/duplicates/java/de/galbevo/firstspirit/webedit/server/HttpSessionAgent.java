package de.galbevo.firstspirit.webedit.server;

import de.galbevo.firstspirit.agency.SpecialistType;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * Object implementing this interface are able to return associated HttpSession
 */
public interface HttpSessionAgent {

	/**
	 * Specialist key for looking up an HttpSessionAgent.
	 */
	SpecialistType<HttpSessionAgent> TYPE = new SpecialistType<HttpSessionAgent>(null) {};

	HttpSession getHttpSession();

	ServletContext getContext();

}
