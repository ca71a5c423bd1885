/*
 * Holds the broker, form element, container and DOM value handed to a gadget as an immutable
 * ValueContext. Instances come only from the static with factory, and each getter returns the
 * stored reference unchanged.
 */
package de.galbevo.firstspirit.module;

import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import org.w3c.dom.Element;

/**
 * This is the actual implementation of the {@link de.galbevo.firstspirit.module.GadgetComponent.ValueContext}.
 *
 */
public class ValueContextImpl<G extends GomFormElement> implements GadgetComponent.ValueContext<G>
{
  private final SpecialistsBroker _broker;

  private final G _gom;

  private final DataValue _container;

  private final Element _value;


  /**
   * G is inferred from the gom argument, so callers need no explicit type argument. Arguments are
   * stored as given, with no null checks.
   */
  public static <G extends GomFormElement> ValueContextImpl<G> with(final SpecialistsBroker broker, final G gom, final DataValue container, final Element value)
  {
    return new ValueContextImpl<G>(broker, gom, container, value);
  }

  private ValueContextImpl(final SpecialistsBroker broker, final G gom, final DataValue container, final Element value)
  {
    _gom = gom;
    _container = container;
    _value = value;
    _broker = broker;
  }

  @Override
  public SpecialistsBroker getBroker()
  {
    return _broker;
  }

  @Override
  public G getGom()
  {
    return _gom;
  }

  @Override
  public DataValue getContainer()
  {
    return _container;
  }

  @Override
  public Element getValue()
  {
    return _value;
  }
}
