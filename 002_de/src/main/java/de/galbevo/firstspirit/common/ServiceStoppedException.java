package de.galbevo.firstspirit.common;

/**
 * Should be thrown, if a service was stopped.
 */
public class ServiceStoppedException extends CMSException {

  public ServiceStoppedException(final String s) {
    super(s);
  }

}
