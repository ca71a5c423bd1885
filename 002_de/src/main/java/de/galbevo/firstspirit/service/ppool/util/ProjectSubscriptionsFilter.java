/*
 * Accepts only those subscriptions whose subscriber project has the id given at construction.
 */
package de.galbevo.firstspirit.service.ppool.util;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.packagepool.Subscription;
import de.galbevo.firstspirit.access.project.Project;

/**
 * Filter for subscriptions of a specific target project ID.
 *
 *
 */
public class ProjectSubscriptionsFilter implements Filter<Subscription>
{
  private final static long serialVersionUID = 0L;

  private final long _projectId;

  public ProjectSubscriptionsFilter(final long projectId)
  {
    _projectId = projectId;
  }

  @Override
  public boolean accept(final Subscription subscription)
  {
    final Project subscriber = subscription.getSubscriber();
    // Subscriptions without a subscriber are rejected instead of causing a NullPointerException.
    return subscriber != null && subscriber.getId() == _projectId;
  }
}
