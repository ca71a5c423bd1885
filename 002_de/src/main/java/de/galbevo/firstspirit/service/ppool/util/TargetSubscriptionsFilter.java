/*
 * Accepts the subscriptions that an add-node run should update automatically: they must belong to
 * one of the given publish groups and to the given package.
 */
package de.galbevo.firstspirit.service.ppool.util;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.packagepool.PublishGroup;
import de.galbevo.firstspirit.access.packagepool.Subscription;

import java.util.Set;

/**
 * Implementation of a {@link Filter} for Subscriptions and its target groups used by the add-node process.
 *
 */
public class TargetSubscriptionsFilter implements Filter<Subscription>
{
  private final static long serialVersionUID = 0L;
  private final Set<Long> _groupIds;
  private final long _packToPublishId;

  public TargetSubscriptionsFilter(final Set<Long> groupIds, final long packToPublishId)
  {
    _groupIds = groupIds;
    _packToPublishId = packToPublishId;
  }

  @Override
  public boolean accept(final Subscription sub)
  {
      final PublishGroup pubGroup = sub.getPublishGroup();
      // All four conditions must hold: the publish group id is in the set, the subscription is
      // active, its update mode is automatic, and its package id matches; a missing publish group
      // throws NullPointerException.
      return _groupIds.contains(pubGroup.getId()) && sub.isActive() && sub.getUpdateMode() == Subscription.MODE_AUTOMATIC && sub.getPackage().getId() == _packToPublishId;
  }
}
