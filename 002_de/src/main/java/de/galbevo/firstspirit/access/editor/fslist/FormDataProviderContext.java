package de.galbevo.firstspirit.access.editor.fslist;

import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.util.Map;

/**
 * Gives a FormDataProvider its configured parameters and access to specialists.
 */
public interface FormDataProviderContext extends SpecialistsBroker {

  /**
   * Returns the {@link java.util.Map} with all params that were defined for a {@link FormDataProvider}
   * inside this {@link FormDataProviderContext}.
   *
   * @return Map of parameters
   */
  Map<String,String> getParams();

}
