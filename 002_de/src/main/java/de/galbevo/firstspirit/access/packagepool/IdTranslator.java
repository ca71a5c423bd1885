package de.galbevo.firstspirit.access.packagepool;

/**
 * Maps element ids between the publisher store and a subscriber store in both directions; a null
 * result means the id is not part of the package.
 */
public interface IdTranslator {

  /**
   * Translate the id of an element in the publisher store to the corresponding id in the subscribers store.
   *
   *  @param publisherId The id of an element in the publisher store that belongs to the published resp. subscribed <code>Package</code>
   *  @return The id of the specified element in the subscribers store or null, if the element is not part of the corresponding <code>Package</code>
   */
  Long translateIdToSubscriber(Long publisherId);

  /**
   * Translate the id of an element in the subscribers store to the corresponding id in the publishers store.
   *
   *  @param subscriberId The id of an element in the subscribers store that belongs to the published resp. subscribed <code>Package</code>
   *  @return The id of the specified element in the publisher store or null, if the element is not part of the corresponding <code>Package</code>
   */
  Long translateIdToPublisher(Long subscriberId);
}
