package de.galbevo.firstspirit.ui.operations;

import java.util.EventObject;

/**
 * The Java client specific configurator used by {@link OpenElementMetaFormOperation#getConfigurator(Class)}.
 */
public interface JavaClientOpenElementMetaFormConfigurator extends OpenElementMetaFormOperation.ClientSpecificConfigurator {

  /**
   * Configures this operation and this configurator according to the specified event. Usually,
   * the specified event is an action event which is received by an {@code AbstractGadget}. Thus, this
   * method enables the ability to configure the context menu the same way as it is implemented for an
   * {@code AbstractGadget}.
   *
   * @param event The event to configure from. <strong>Do never use {@code null}</strong>.
   */
  void configureFrom(EventObject event);

}
