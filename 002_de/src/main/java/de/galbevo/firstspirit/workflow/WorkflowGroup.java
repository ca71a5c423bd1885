/*
 * Describes a named group of store elements: display name plus element list.
 */
package de.galbevo.firstspirit.workflow;

import de.galbevo.firstspirit.access.store.IDProvider;

import java.util.List;

public interface WorkflowGroup
{
  String getDisplayName();

  List<IDProvider> getElements();
}
