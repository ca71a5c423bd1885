/*
 * Translates element ids in both directions between publisher and subscriber stores. The
 * constructor copies the one given map and builds its reverse, and ids that are not mapped
 * translate to null.
 */
package de.galbevo.firstspirit.access.packagepool;

import java.util.HashMap;
import java.util.Map;

public class IdTranslatorImpl implements IdTranslator {
  private final Map<Long, Long> _publisherSubscriberIdMap = new HashMap<Long, Long>();
  private final Map<Long, Long> _subscriberPublisherIdMap = new HashMap<Long, Long>();

  public IdTranslatorImpl(Map<Long, Long> publisherSubscriberIdMap) {
    for (Map.Entry<Long, Long> entry : publisherSubscriberIdMap.entrySet()) {
      Long publisher = entry.getKey();
      Long subscriber = entry.getValue();
      _publisherSubscriberIdMap.put(publisher, subscriber);
      // If two publisher ids map to one subscriber id, the later entry in iteration order wins in
      // the reverse map.
      _subscriberPublisherIdMap.put(subscriber, publisher);
    }
  }

  @Override
  public Long translateIdToSubscriber(final Long publisherId) {
    return _publisherSubscriberIdMap.get(publisherId);
  }

  @Override
  public Long translateIdToPublisher(final Long subscriberId) {
    return _subscriberPublisherIdMap.get(subscriberId);
  }
}
