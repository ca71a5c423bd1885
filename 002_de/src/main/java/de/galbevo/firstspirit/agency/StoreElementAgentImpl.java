/*
 * Loads store elements by UID and turns prefixed reference strings into elements. It gets stores
 * through the StoreAgent and project details through the ProjectAgent, both taken from the broker.
 * References it cannot handle are logged and yield null.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.ReferenceType;
import de.galbevo.firstspirit.access.store.Referenceable;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
import de.galbevo.firstspirit.store.access.AccessDeniedException;

public class StoreElementAgentImpl implements StoreElementAgent
{
  private final SpecialistsBroker _broker;
  
  /**
   * The class object serves as the logging category for every log call in this class.
   */
  private static final Class<StoreElementAgentImpl> LOGGER = StoreElementAgentImpl.class;
  
  /**
   * Constructor
   * 
   * @param broker the specialist broker
   */
  public StoreElementAgentImpl(SpecialistsBroker broker)
  {
    _broker = broker;
  }
  
  @Override
  public IDProvider loadStoreElement(final String uid, final IDProvider.UidType uidType, final boolean release)
  {
    // The UID type decides which store is opened. requireSpecialist throws IllegalStateException
    // if the broker has no StoreAgent.
    final Store store = _broker.requireSpecialist(StoreAgent.TYPE)
      .getStore(uidType.getStoreType(), release);
    try
    {
      return store.getStoreElement(uid, uidType);
    }
    catch (final AccessSecurityException e)
    {
      // describe the denied element in the exception message
      final StringBuilder reference = new StringBuilder(uid);
      // The message takes the form uid(uidType), or uid(uidType, remote:name (symbolicName)) for a
      // remote project. For example, uid "home" in a local project gives "home(" + uidType + ")".
      reference.append('(').append(uidType);

      // test for remote
      final ProjectAgent project = _broker.requireSpecialist(ProjectAgent.TYPE);
      if (project.isRemote())
      {
        reference.append(", remote:").append(project.getName()).append(" (").append(project.getSymbolicName()).append(')');
      }
      // end test for remote
      reference.append(')');

      throw new AccessDeniedException(reference.toString(), e);
    }
  }

  @Override
  public Referenceable loadReference(String reference, final boolean release)
  {
    final ReferenceType referenceType = ReferenceType.typeOf(reference);
    if (referenceType == null)
    {
      Logging.logError("reference has invalid type: " + reference + '!', LOGGER);
      // An unrecognized prefix is logged as an error and yields null instead of an exception.
      return null;
    }

    final StoreAgent storeAgent = _broker.requireSpecialist(StoreAgent.TYPE);
    final Referenceable result;
    switch (referenceType)
    {
      case MEDIA:
        // Only media references go through loadStoreElement, so only they turn an
        // AccessSecurityException into an AccessDeniedException with the descriptive message.
        result = (Referenceable)loadStoreElement(
            referenceType.strip(reference), IDProvider.UidType.MEDIASTORE_LEAF, release);
        break;

      case MEDIAFOLDER:
        final MediaStoreRoot mediaStore =
            (MediaStoreRoot)storeAgent.getStore(Store.Type.MEDIASTORE, release);
        result = (Referenceable)mediaStore.getStoreElement(referenceType.strip(reference),
            MediaFolder.UID_TYPE);
        break;

      case PAGEREF:
      // Page references and document groups share the same site store lookup with the leaf UID
      // type.
      case DOCUMENTGROUP:
        final SiteStoreRoot siteStore =
            (SiteStoreRoot)storeAgent.getStore(Store.Type.SITESTORE, release);
        result = (Referenceable)siteStore.getStoreElement(referenceType.strip(reference),
            IDProvider.UidType.SITESTORE_LEAF);
        break;

      case MASTERTEMPLATE:
        final Store templateStore = storeAgent.getStore(Store.Type.TEMPLATESTORE, release);
        // The template UID type comes from the reference type itself rather than from a fixed
        // constant.
        result = (Referenceable)templateStore.getStoreElement(referenceType.strip(reference),
            referenceType.getUidType());
        break;

      default:
        if (Logging.isDebugEnabled(LOGGER)) {
          Logging.logDebug("invalid reference: '" + reference + '\'', LOGGER);
        }
        // Reference types that have no case here are logged at debug level only and yield null.
        return null;
    }
    if (result == null && Logging.isDebugEnabled(LOGGER)) {
      Logging.logDebug("reference not found '" + reference + '\'', LOGGER);
    }
    return result;
  }
  

}
