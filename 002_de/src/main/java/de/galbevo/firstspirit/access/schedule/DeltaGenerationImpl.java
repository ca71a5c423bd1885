/*
 * Decides how much to generate from the revision id stored by the previous schedule run.
 * create(ScheduleContext) returns a full generation when no previous id exists, an empty one when
 * the revision is unchanged, and otherwise a DeltaGenerationImpl covering the revisions after the
 * last run up to the current one, built through RangeReceiver. Each variant gets the schedule
 * context before it is returned, which calculateChangeSet needs. The range instance also keeps
 * dependency rules and a table mapping navigation levels to the level to generate.
 */
package de.galbevo.firstspirit.access.schedule;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.storage.Revision;

import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

final class DeltaGenerationImpl extends AbstractDeltaGeneration
{

  private final UserService _userService;
  private Revision _revisionLow;
  private Revision _revisionHigh;
  private Set<DependencyRule> _dependencyRules;
  /**
   * Indexed by navigation level; each slot holds the level to generate, or -1 when unset.
   */
  private int[] _levelRules;

  static RangeReceiver create(UserService userService)
  {
    return new RangeReceiver(userService);
  }

  static DeltaGeneration create(ScheduleContext scheduleContext)
  {
    final Project project = scheduleContext.getProject();
    if (project == null)
    {
      throw new IllegalStateException("context should be bound to a project");
    }

    // check revision of last run
    final Date startTime;
    // The feature flag decides whether the current revision is taken at the schedule's start time
    // or at the moment of this call.
    if (TsFeatures.TS_212522.isEnabled())
    {
      startTime = scheduleContext.getStartTime();
    }
    else
    {
      startTime = new Date();
    }
    final Revision currentRevision = project.getRevision(startTime);
    // The previous value must be read and copied into the properties before the variable is
    // overwritten with the current revision id, or the start of this run's range would be lost.
    final Long revisionIdOfLastExecution = (Long) scheduleContext.getVariable(DeltaGeneration.DELTA_GENERATION_LAST_EXECUTION);
    // keep the former value in the properties
    scheduleContext.setProperty(DeltaGeneration.DELTA_GENERATION_LAST_EXECUTION, revisionIdOfLastExecution);
    // track new value in variables for further delta generation executions
    scheduleContext.setVariable(DeltaGeneration.DELTA_GENERATION_LAST_EXECUTION, currentRevision.getId());

    final AbstractDeltaGeneration result;
    if (revisionIdOfLastExecution == null)
    {
      Logging.logInfo("time of last delta generation is unknown, fallback to full generate", DeltaGenerationImpl.class);
      result = new FullGeneration();
    }
    else if (currentRevision.getId() == revisionIdOfLastExecution)
    {
      Logging.logInfo("no changes since last delta generation " + currentRevision, DeltaGenerationImpl.class);
      result = new EmptyGeneration();
    }
    else
    {
      // The last run already covered its own revision, so the range starts one later: with last id
      // 41 and current id 50, the range is 42 to 50.
      final Revision startRevision = project.getRevision(revisionIdOfLastExecution + 1);
      Logging.logInfo("start of current delta generation is " + startRevision + ", current revision is " + currentRevision, DeltaGenerationImpl.class);
      result = create(scheduleContext.getUserService()).revisionRange(startRevision, currentRevision);
    }
    result.setScheduleContext(scheduleContext);
    return result;
  }

  DeltaGenerationImpl(UserService userService)
  {
    // The user service must be non-null, belong to a project that uses release and carry a
    // revision; otherwise construction fails.
    _userService = Objects.requireNonNull(userService);

    if (!_userService.getProject().useRelease())
    {
      throw new UnsupportedOperationException("operation not supported for projects where 'useRelease()' is false");
    }

    if (_userService.getRevision() == null)
    {
      throw new IllegalStateException("provided user service has no revision");
    }
    _dependencyRules = DeltaGeneration.DEFAULT_DEPENDENCY_RULES;
    _levelRules = de.galbevo.common.util.Objects.EMPTY_INT_ARRAY;
  }

  void setRevisionRange(Revision first, Revision second)
  {
    // Orders the pair by id so low never exceeds high: ids 50 and 42 give low 42 and high 50; with
    // equal ids, first becomes low.
    if (first.getId() <= second.getId())
    {
      _revisionLow = first;
      _revisionHigh = second;
    }
    else
    {
      _revisionLow = second;
      _revisionHigh = first;
    }
  }

  @Override
  public DeltaGeneration dependencyRules(EnumSet<DependencyRule> dependencyRules)
  {
    // Copied so later changes to the caller's set do not alter these rules; a null set throws
    // NullPointerException.
    _dependencyRules = EnumSet.copyOf(dependencyRules);
    return this;
  }

  Set<DependencyRule> getDependencyRules()
  {
    return EnumSet.copyOf(_dependencyRules);
  }

  @Override
  public DeltaGeneration levelRule(int navLevelMin, int navLevelMax)
  {
    assureNotBelowZero(navLevelMin);
    assureNotBelowZero(navLevelMax);
    if (navLevelMin > navLevelMax)
    {
      throw new IllegalStateException(navLevelMin + " > " + navLevelMax);
    }
    // Every level from min to max maps to min: levelRule(1, 2) stores 1 for levels 1 and 2, and
    // getLevelRule(3) then returns -1. Setting a level that already has a rule throws
    // IllegalStateException.
    for (int i = navLevelMin; i <= navLevelMax; i++)
    {
      setLevelRule(i, navLevelMin);
    }
    return this;
  }

  private void setLevelRule(int level, int levelToGenerate)
  {
    // Grows by at least five slots: with a zero-length table and level 2, the new length is max(5,
    // 3) = 5, with slots 0 to 4 set to -1.
    if (level >= _levelRules.length)
    {
      // grow the table, new slots are marked as unset with -1
      int[] copy = new int[Math.max(_levelRules.length + 5, level + 1)];
      System.arraycopy(_levelRules, 0, copy, 0, _levelRules.length);
      for (int i = _levelRules.length; i < copy.length; i++)
      {
        copy[i] = -1;
      }
      _levelRules = copy;
    }
    if (_levelRules[level] != -1)
    {
      throw new IllegalStateException("duplicate level rule for level " + levelToGenerate);
    }
    _levelRules[level] = levelToGenerate;
  }

  @Override
  public int getLevelRule(int level)
  {
    return level < _levelRules.length ? _levelRules[level] : -1;
  }

  boolean hasLevelRules()
  {
    return _levelRules.length > 0;
  }

  private void assureNotBelowZero(int navLevelMin)
  {
    if (navLevelMin < 0)
    {
      throw new IllegalArgumentException("level should not be less than 0, provided " + navLevelMin);
    }
  }

  @Override
  public DeltaGeneration.ChangeSet calculateChangeSet()
  {
    final ChangeSetCalculator changeSetCalculator = new ChangeSetCalculator(this);
    // A fresh calculator per call reads this instance's range and rules; it needs the context set
    // by create, else getScheduleContext throws.
    return changeSetCalculator.calculateChangeSet(getScheduleContext());
  }

  UserService getUserService()
  {
    return _userService;
  }

  Revision getRevisionHigh()
  {
    return _revisionHigh;
  }

  Revision getRevisionLow()
  {
    return _revisionLow;
  }

  static final class RangeReceiver
  {
    private final UserService _userService;

    RangeReceiver(UserService userService)
    {
      _userService = userService;
    }

    DeltaGenerationImpl revisionRange(Revision first, Revision second)
    {
      // The new instance uses the project's user service for the second argument's revision,
      // whichever of the two is higher, and the constructor's checks apply to that service.
      final DeltaGenerationImpl result = new DeltaGenerationImpl(_userService.getProject().getUserService(second));
      result.setRevisionRange(first, second);
      return result;
    }
  }

  /**
   * Used when no earlier run is recorded: rule settings are ignored, every level maps to itself
   * and the change set requests a full generation.
   */
  private static class FullGeneration extends AbstractDeltaGeneration
  {
    @Override
    public DeltaGeneration dependencyRules(EnumSet<DependencyRule> dependencyRules)
    {
      return this;
    }

    @Override
    public DeltaGeneration levelRule(int navLevelMin, int navLevelMax)
    {
      return this;
    }

    @Override
    public DeltaGeneration.ChangeSet calculateChangeSet()
    {
      return new ChangeSetCalculator.FullGenerateChangeSet(getScheduleContext());
    }

    @Override
    public int getLevelRule(int level)
    {
      // All levels have to be regenerated
      return level;
    }
  }

  /**
   * Used when the revision is unchanged: the change set sets the task to partial generation and
   * reports no deleted pages, media, page refs or entities.
   */
  private static class EmptyGeneration extends AbstractDeltaGeneration
  {
    @Override
    public DeltaGeneration dependencyRules(EnumSet<DependencyRule> dependencyRules)
    {
      return this;
    }

    @Override
    public DeltaGeneration levelRule(int navLevelMin, int navLevelMax)
    {
      return this;
    }

    @Override
    public int getLevelRule(int level)
    {
      return level;
    }


    @Override
    public DeltaGeneration.ChangeSet calculateChangeSet()
    {
      return new ChangeSetCalculator.AbstractChangeSet(getScheduleContext())
      {
        @Override
        public void configureGenerateTask(GenerateTask task)
        {
          task.setType(GenerateTask.Type.Partial);
        }

        @Override
        public boolean isFullGenerate()
        {
          return false;
        }

        @Override
        public Iterable<DeltaGeneration.DeletedPageInfo> getDeletedPageInfos()
        {
          return Collections.emptySet();
        }

        @Override
        public Iterable<DeltaGeneration.DeletedMediumInfo> getDeletedMediaInfos()
        {
          return Collections.emptySet();
        }

        @Override
        public Iterable<DeltaGeneration.DeletedPageRefInfo> getDeletedPageRefInfos()
        {
          return Collections.emptySet();
        }

        @Override
        public Iterable<DeltaGeneration.DeletedEntityInfo> getDeletedEntitiesInfos()
        {
          return Collections.emptySet();
        }
      };
    }
  }
}
