/*
 * Builds the reference holders used by editor values. A Dataset target gets a content store holder
 * built from the dataset itself. Any other store element is reduced to its UID and UID type.
 * External resources get a holder keyed by name and resource type. The broker, language and
 * release flag given to the constructor are passed on to the holders it creates.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.store.access.StoreElements;

/**
 * The implementation of the reference construction agent.
 */
public class ReferenceConstructionAgentImpl implements ReferenceConstructionAgent {

  /**
   * Shared by every holder this agent creates; the external holder only receives the language.
   */
  private final SpecialistsBroker _broker;
  private final Language _language;
  private final boolean _release;

  /**
   * Agent implementation.
   *
   * @param broker to retrieve broker specialists from
   * @param language the language context for the editor value
   * @param release whether release elements are referenced
   */
  public ReferenceConstructionAgentImpl(final SpecialistsBroker broker, final Language language, boolean release) {
    _broker = broker;
    _language = language;
    _release = release;
  }

  @Override
  public IDProviderReferenceHolder create(final IDProvider clientReference, final String remoteConfiguration)
          throws IllegalArgumentException {
    // The check runs before the type dispatch, so it also covers datasets; local elements may pass
    // null as the configuration.
    if (StoreElements.isRemote(clientReference) && remoteConfiguration == null) {
      throw new IllegalArgumentException("Remote element without remote configuration!");
    }
    if (clientReference instanceof Dataset) {
      return ContentStoreElementReferenceHolder.on(
              (Dataset) clientReference, remoteConfiguration, _broker, _language, _release);
    } else {
      // Only UID and UID type are kept from the element, so the holder does not carry the element
      // instance itself.
      return new StoreElementReferenceHolderImpl(
              clientReference.getUid(), clientReference.getUidType(), remoteConfiguration, _broker, _language, _release);
    }
  }

  @Override
  public ExternalReferenceHolder create(final String baseTarget, final String resourceType) {
    return new ExternalReferenceHolderImpl(baseTarget, resourceType, _language);
  }

}
