package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.SpecialistType;

/**
 * The interface for creating value containers for specific references.
 */
public interface ReferenceConstructionAgent {

  /**
   * Type for {@link de.galbevo.firstspirit.agency.SpecialistsBroker#requireSpecialist(SpecialistType)}.
   */
  public static final SpecialistType<ReferenceConstructionAgent> TYPE =
    new SpecialistType<ReferenceConstructionAgent>() {};

  /**
   * Creates a new reference container according to the element passed.
   *
   * @param element the target element
   * @param remote the name of the remote configuration if the element is from a remote project, {@code null} if it is
   *               from the local one
   * @return the reference container entry
   * @throws IllegalArgumentException if the element is remote and no remote configuration name is passed
   */
  IDProviderReferenceHolder create(IDProvider element, String remote) throws IllegalArgumentException;

  /**
   * Creates a new reference container for external resources.
   *
   * @param name          the name of the reference
   * @param resourceType  the resource type of the reference
   * @return the new instance
   */
  ExternalReferenceHolder create(String name, String resourceType);

}
