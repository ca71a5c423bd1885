package de.galbevo.firstspirit.service.value;

import de.galbevo.firstspirit.agency.SpecialistType;

/**
 * Specialist that resolves ValueService implementations by name. Each call may return a fresh
 * instance, so callers should not rely on shared state between lookups.
 */
public interface ValueServiceBroker {

  /**
   * The {@link SpecialistType} of this {@link Specialist}.
   */
  SpecialistType<ValueServiceBroker> TYPE = new SpecialistType<ValueServiceBroker>() {};

  /**
   * Returns the value service with the given {@code serviceName}.
   * 
   * @param serviceName
   *          the name of the value service
   *          
   * @return the value service with the given {@code serviceName}
   * 
   * @throws IllegalArgumentException
   *           if {@code serviceName} is not an extension of {@link ValueService}
   * @throws IllegalStateException
   *           if {@code serviceName} is an extension of {@link ValueService} but it cannot be instantiated
   */
  ValueService getValueService(String serviceName) throws IllegalArgumentException, IllegalStateException;
}
