/*
 * Specialist type for a UI lock that can be queried and requested.
 */
package de.galbevo.firstspirit.agency;

public interface UILockAgent {

  SpecialistType<UILockAgent> TYPE = new SpecialistType<UILockAgent>(null) {};

  boolean isLocked();
  boolean lock();

}
