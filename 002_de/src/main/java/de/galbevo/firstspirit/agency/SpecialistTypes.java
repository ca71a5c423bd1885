/*
 * Splits the known specialist types into those a broker can serve without a project and those that
 * need one, using two read-only sets filled once when the class is initialized. BrokerAgent and
 * OperationAgent appear in both sets, so being in one set does not rule out the other.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.ModuleAgent;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.editor.value.imagemap.ImageMapAgent;
import de.galbevo.firstspirit.common.GidAgent;
import de.galbevo.firstspirit.feature.FeatureAgent;
import de.galbevo.firstspirit.feature.FeatureInstallAgent;
import de.galbevo.firstspirit.io.FileSystemsAgent;
import de.galbevo.firstspirit.workflow.WorkflowAgent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

class SpecialistTypes
{
  /**
   * All specialist types of {@link de.galbevo.firstspirit.agency.SpecialistsBroker}s that are not project-related.
   */
  static final Set<SpecialistType<?>> NON_PROJECT_RELATED_TYPES;

  /**
   * All specialist types of {@link de.galbevo.firstspirit.agency.SpecialistsBroker}s that need a project.
   */
  static final Set<SpecialistType<?>> PROJECT_RELATED_TYPES;

  /**
   * Reading each TYPE constant here initializes its interface, which runs the SpecialistType
   * constructor check. A TYPE declared outside its own interface would throw an
   * IllegalStateException, and initialization of this class would fail.
   */
  static
  {
    
    // The sets are built as mutable HashSets and published only after they are wrapped, so the
    // static fields never expose a modifiable view.
    Set<SpecialistType<?>> nonProjectRelatedTypes = new HashSet<SpecialistType<?>>();

    // not project related specialists
    nonProjectRelatedTypes.add(ServicesBroker.TYPE);
    nonProjectRelatedTypes.add(ServerConfigurationAgent.TYPE);
    nonProjectRelatedTypes.add(ServerInformationAgent.TYPE);
    nonProjectRelatedTypes.add(RunLevelAgent.TYPE);
    nonProjectRelatedTypes.add(BrokerAgent.TYPE);
    nonProjectRelatedTypes.add(ClientUrlAgent.TYPE);
    nonProjectRelatedTypes.add(LegacyModuleAgent.TYPE);
    nonProjectRelatedTypes.add(ModuleAgent.TYPE);
    nonProjectRelatedTypes.add(ProcessAgent.TYPE);
    nonProjectRelatedTypes.add(UserAgent.TYPE);
    nonProjectRelatedTypes.add(UserStatisticsAgent.TYPE);
    nonProjectRelatedTypes.add(OperationAgent.TYPE);
    nonProjectRelatedTypes.add(ModuleAdminAgent.TYPE);
    nonProjectRelatedTypes.add(FileSystemsAgent.TYPE);
    nonProjectRelatedTypes.add(MaintenanceModeAgent.TYPE);
    nonProjectRelatedTypes.add(ImageAgent.TYPE);
    nonProjectRelatedTypes.add(PasswordAgent.TYPE);
    nonProjectRelatedTypes.add(ApplicationAgent.TYPE);

    // Because the set is wrapped, any add or remove call on the published set throws
    // UnsupportedOperationException.
    NON_PROJECT_RELATED_TYPES = Collections.unmodifiableSet(nonProjectRelatedTypes);

    Set<SpecialistType<?>> projectRelatedTypes = new HashSet<SpecialistType<?>>();

    // project related specialists
    projectRelatedTypes.add(BrokerAgent.TYPE);
    projectRelatedTypes.add(OperationAgent.TYPE);
    projectRelatedTypes.add(FeatureAgent.TYPE);
    projectRelatedTypes.add(FeatureInstallAgent.TYPE);
    projectRelatedTypes.add(FormsAgent.TYPE);
    projectRelatedTypes.add(GroupsAgent.TYPE);
    projectRelatedTypes.add(LanguageAgent.TYPE);
    projectRelatedTypes.add(ProjectAgent.TYPE);
    projectRelatedTypes.add(ProjectReferencesAgent.TYPE);
    projectRelatedTypes.add(QueryAgent.TYPE);
    projectRelatedTypes.add(ResolutionAgent.TYPE);
    projectRelatedTypes.add(StoreAgent.TYPE);
    projectRelatedTypes.add(StoreElementAgent.TYPE);
    projectRelatedTypes.add(WorkflowAgent.TYPE);
    projectRelatedTypes.add(ValidationAgent.TYPE);
    projectRelatedTypes.add(GidAgent.TYPE);
    projectRelatedTypes.add(MPPViewportAgent.TYPE);
    // SearchIndexAgent belongs here because its implementation is built around a Project and reads
    // and writes that project's properties.
    projectRelatedTypes.add(SearchIndexAgent.TYPE);
    projectRelatedTypes.add(ImageMapAgent.TYPE);
    projectRelatedTypes.add(UrlAgent.TYPE);
    projectRelatedTypes.add(SnippetAgent.TYPE);


    // PROJECT_RELATED_TYPES is assigned only after the second set is complete, so readers of
    // either field see the full membership.
    PROJECT_RELATED_TYPES = Collections.unmodifiableSet(projectRelatedTypes);
  }
}
