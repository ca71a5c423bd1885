package de.galbevo.firstspirit.service.value;

import de.galbevo.firstspirit.access.Public;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.util.Map;

/**
 * A pluggable computation looked up by name through ValueServiceBroker; implementations are
 * created reflectively, so they need an accessible no-argument constructor.
 */
public interface ValueService extends Public {

  /**
   * Calculates and creates a custom Object.
   *
   * @param broker
   *          specialists broker which a {@link ValueService} can rely on (within its {@link #getValue(SpecialistsBroker, Map)} method) in order to ensure the full read-access to server-side data
   * @param params
   *          user-defined parameters which a {@link ValueService} can rely on (within its {@link #getValue(SpecialistsBroker, Map)} method) in order to properly and flexibly handle the given input and to properly and flexibly react accordingly
   */
  Object getValue(SpecialistsBroker broker, Map<String, ?> params);

}
