/*
 * Declares one boolean check that implementations apply to a string value.
 */
package de.galbevo.firstspirit.server.mediamanagement.mime;

public interface GsonFactory {
  boolean isJson(String jsonValue);
}
