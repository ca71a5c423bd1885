/*
 * Supplies the project's template sets as include values, fetched through the broker's
 * ProjectAgent on each getValues call and keyed by each set's UID.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.util.List;

/**
 * Gives out template set values.
 */
final class TemplateSetValueProvider implements GomIncludeValueProvider<TemplateSet> {
  @Override
  public Class<TemplateSet> getType() {
    return TemplateSet.class;
  }

  @Override
  public List<TemplateSet> getValues(SpecialistsBroker broker) {
    // No caching here: every call asks the ProjectAgent for the current list.
    return broker.requireSpecialist(ProjectAgent.TYPE).getTemplateSets();
  }

  @Override
  public String getKey(TemplateSet value) {
    return value.getUid();
  }
}
