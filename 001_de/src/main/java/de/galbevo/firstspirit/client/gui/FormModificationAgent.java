package de.galbevo.firstspirit.client.gui;

import de.galbevo.firstspirit.agency.SpecialistType;

/**
 * A specialist that indicates and manages form modifications in forms.
 */
public interface FormModificationAgent {
  /**
   * Specialist type key used to look up this agent.
   */
  final SpecialistType<FormModificationAgent> TYPE = new SpecialistType<FormModificationAgent>(null) {};

  /**
   * Add a listener to the underlying agent receiving modification related notifications.
   *
   * @param listener A listener to register
   */
  void addModificationListener(FormFieldModificationListener listener);

  /**
   * Remove a listener from the underlying agent.
   *
   * @param listener A listener to remove
   */
  void removeModificationListener(FormFieldModificationListener listener);
}
