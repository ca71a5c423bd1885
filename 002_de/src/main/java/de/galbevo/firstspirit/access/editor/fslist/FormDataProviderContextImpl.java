/*
 * Gives a form data provider its configured parameters and access to specialists: it keeps a
 * parameter map and forwards every specialist request to the broker given at construction.
 */
package de.galbevo.firstspirit.access.editor.fslist;

import de.galbevo.firstspirit.agency.AbstractSpecialistsBroker;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.util.Map;

/**
 * Context for a {@link FormDataProvider} that delegates specialist requests to a broker.
 */
public class FormDataProviderContextImpl extends AbstractSpecialistsBroker implements FormDataProviderContext {

  private final SpecialistsBroker _specialistsBroker;
  private final Map<String,String> _params;

  public FormDataProviderContextImpl(final SpecialistsBroker specialistsBroker, final Map<String,String> params) {
    _specialistsBroker = specialistsBroker;
    _params = params;
  }

  @Override
  public Map<String, String> getParams() {
    return _params;
  }


  @Override
  public <S> S requestSpecialist(final SpecialistType<S> specialistType) {
    return _specialistsBroker.requestSpecialist(specialistType);
  }
}
