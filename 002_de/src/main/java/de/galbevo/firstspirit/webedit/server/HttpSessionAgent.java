package de.galbevo.firstspirit.webedit.server;

import de.galbevo.firstspirit.agency.SpecialistType;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * Agent to access the HttpSession.
 */
public interface HttpSessionAgent {

  /**
   * Type of this {@code HttpSessionAgent}.
   */
  SpecialistType<HttpSessionAgent> TYPE = new SpecialistType<HttpSessionAgent>(){};


  /**
   * The servlet session this agent gives access to. getContext is a shorthand for its
   * ServletContext.
   */
  HttpSession getHttpSession();

  /**
   * Convenient getter for the session's ServletContext.
   *
   * @return session's ServletContext
   */
  ServletContext getContext();

}
