package de.galbevo.firstspirit.access.schedule;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.scheduling.ScheduleTaskControl;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * <p>This class implements a delta generation for FirstSpirit. It is used to generate only updates, e.g. page changes
 * investigating the number of the revision using a {@link GenerateTask}.
 *
 * <p>Many different changes are able to influence the generation of a page:
 * <ul>
 *   <li>page data (format)</li>
 *   <li>changing navigation (child page add or remove)</li>
 *   <li>section changes</li>
 *   <li>used images changes</li>
 *   <li>changes in used PageRefs</li>
 * </ul>
 *
 * <p>For further information see {@link DependencyRule}.
 *
 *
 * @see #DEFAULT_DEPENDENCY_RULES
 * @see de.galbevo.firstspirit.scheduling.ScheduleTaskControl
 */
public interface DeltaGeneration
{
  /**
   * <p>Name identifying the revision of the last
   * delta generation, measured in the revision id of last execution, <tt>null</tt> if no previous execution.</p>
   *
   * <p>There is no need to modify this value, it is updated when the delta generation is created.</p>
   */
  String DELTA_GENERATION_LAST_EXECUTION = "#deltaGeneration.last_execution";

  /**
   * The default dependency rule set Which performs:
   * <ol>
   *   <li>{@link DependencyRule#PROPAGATE_PAGE_CHANGES}</li>
   *   <li>{@link DependencyRule#PROPAGATE_SECTION_CHANGES}</li>
   *   <li>{@link DependencyRule#PROPAGATE_MEDIA_CHANGES_TO_PAGESTORE}</li>
   *   <li>{@link DependencyRule#PROPAGATE_MEDIA_CHANGES_TO_SITESTORE}</li>
   *   <li>{@link DependencyRule#UPDATE_PAGEREF_WHEN_ENTITY_HAS_CHANGED}</li>
   * </ol>
   */
  Set<DependencyRule> DEFAULT_DEPENDENCY_RULES = Collections.unmodifiableSet(EnumSet.of(DependencyRule.PROPAGATE_PAGE_CHANGES,
      DependencyRule.PROPAGATE_SECTION_CHANGES,
      DependencyRule.PROPAGATE_MEDIA_CHANGES_TO_PAGESTORE,
      DependencyRule.PROPAGATE_MEDIA_CHANGES_TO_SITESTORE,
      DependencyRule.UPDATE_PAGEREF_WHEN_ENTITY_HAS_CHANGED));

  /** New rule set to define how changes are affecting pages.
   *
   * @param dependencyRules custom rule set
   * @return this instance
   */
  DeltaGeneration dependencyRules(EnumSet<DependencyRule> dependencyRules);

  /**
   * <p>Entities will only propagate up to level's below a defined navigation level range.</p>
   *
   * <p>Example: When configured with <code>levelRule(1, 2)</code>, an entity located at level
   * three will propagate to its parent at level two only, but not further up.</p>
   *
   * <p>Only use this option when cyclic generation is not configured in navigation.
   * Note, all levels between min and max must be a level in the navigation. Level counting starts with 1.</p>
   *
   * @param navLevelMin lowest changed page in target level (first outside borders of min: <code>navLevelMin - 1</code>)
   * @param navLevelMax highest changed page in target level
   * @return this instance
   */
  DeltaGeneration levelRule(int navLevelMin, int navLevelMax);

  /**
   * Returns the new level changes, which are measured with {@link #levelRule(int, int)}.
   *
   * @param level current level to test
   * @return target level if it matches, otherwise -1
   */
  int getLevelRule(int level);

  /**
   * Calculates the set of changes used for delta generation.
   * Changes are determined by comparing the revision stored in
   * {@link #DELTA_GENERATION_LAST_EXECUTION} with the revision
   * of the current schedule execution.
   *
   * @return obtained changesets, never <code>null</code>
   */
  ChangeSet calculateChangeSet();

  /**
   * Result of a delta generation calculation.
   *
   * @see #calculateChangeSet()
   */
  interface ChangeSet
  {
    /**
     * Configures the <code>task</code> on which <code>task</code>
     * is used for reporting (pre-process and post-process) and
     * which {@link GenerateTask.Type} is to be used
     * depending on  the calculated ChangeSet.
     *
     * @param task the {@link GenerateTask} to configure
     */
    void configureGenerateTask(GenerateTask task);

    /**
     * Configures the generation of the <code>task</code>. The given <code>task</code>
     * is configured using the {@link #configureGenerateTask(GenerateTask) normal interface}.
     *
     * @param taskControl the {@link GenerateTask} controller to be configured
     */
    void configureGenerateTask(ScheduleTaskControl taskControl);

    /**
     * Configures the generation of a new {@link GenerateTask}.
     */
    void configureGenerateTask();

    /**
     * Returns whether the calculation of the ChangeSet has forced a full regeneration of the content.
     *
     * @return <code>true</code> if the delta has forced a full regeneration, <code>false</code> if the result is a partial result.
     */
    boolean isFullGenerate();

    /**
     * Possible of reference or source for deleted pages.
     *
     * @return the information of deleted pages
     */
    Iterable<DeltaGeneration.DeletedPageInfo> getDeletedPageInfos();

    /**
     * Possible of reference or source for deleted medias.
     *
     * @return the information of deleted medias
     */
    @HideJavaDoc
    Iterable<DeltaGeneration.DeletedMediumInfo> getDeletedMediaInfos();

    /**
     * Possible of reference or source for deleted pagerefs.
     *
     * @return the information of deleted pagerefs
     */
    @HideJavaDoc
    Iterable<DeltaGeneration.DeletedPageRefInfo> getDeletedPageRefInfos();

    /**
     * Possible of reference or source for deleted entities.
     *
     * @return the information of deleted entities
     */
    @HideJavaDoc
    Iterable<DeltaGeneration.DeletedEntityInfo> getDeletedEntitiesInfos();
  }

  /**
   * Container for a reference of deleted entities.
   */
  @HideJavaDoc
  interface DeletedEntityInfo {
    /**
     * The internal id of the entity.
     *
     * @return entity id
     */
    long getId();

    /**
     * Optional (can be <code>null</code>) the entity type name if specified by the FS managed entity (only valid for managed entities).
     *
     * @return the entity type name
     */
    String getEntityTypeName();

    /**
     * The schema uid stored in the entity, can be <code>null</code>.
     *
     * @return the schema uid, null if none specified
     */
    String getSchemaUid();
  }

  /**
   * Container for the information of a deleted {@link de.galbevo.firstspirit.access.store.globalstore.GlobalMedium GlobalMedium}.
   *
   * @see DeltaGeneration.ChangeSet#getDeletedMediaInfos()
   */
  @HideJavaDoc
  interface DeletedMediumInfo
  {
    /**
     * The Uid (as in context of the Media) of the medium which has been deleted.
     *
     * @return a String containing the Uid
     */
    String getUid();
  }

  /**
   * Container for the information of a deleted page to be passed to the
   * default {@link GenerateTask} which should ensure the related file
   * artifacts will be removed during the next generation.
   *
   * @see DeltaGeneration.ChangeSet#getDeletedPageInfos()
   */
  interface DeletedPageInfo
  {
    /**
     * Id of the deleted page to be removed from generate output.
     *
     * @return the id of the deleted page
     */
    long getNodeId();

    /**
     * Path of the deleted page calculated for the time of deletion.
     *
     * @return the path of the deleted page
     */
    String getPath();

    /**
     * Language of the deleted page
     *
     * @return the language of the deleted page
     */
    Language getLanguage();

    /**
     * TemplateSet used in the deleted page for generation.
     *
     * @return the template set in use of deleted page
     */
    TemplateSet getTemplateSet();
  }

  /**
   * Container for the information of a deleted {@link de.galbevo.firstspirit.access.store.templatestore.PageRef PageRef}.
   *
   * @see DeltaGeneration.ChangeSet#getDeletedPageRefInfos()
   */
  @HideJavaDoc
  interface DeletedPageRefInfo
  {
    /**
     * The Uid of the PageRef which has been deleted.
     *
     * @return a String containing the Uid
     */
    String getUid();
  }

}
