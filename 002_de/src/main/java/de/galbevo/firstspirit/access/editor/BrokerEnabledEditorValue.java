package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import org.w3c.dom.Element;

/**
 * Used to initialize the wrapper with needed data
 *
 * @param <T> the value type
 *
 */
public interface BrokerEnabledEditorValue<T> extends EditorValue<T>
{
  /**
   * Same role as EditorValue.initialize, but takes a broker in place of a user service.
   */
  void initialize(SpecialistsBroker broker, DataValue container, Element valueNode, GomFormElement element);
}
