/*
 * Holds one maintenance window as absolute millisecond timestamps for its stages (warning, session
 * warning, session refusal, start, estimated end), plus its project scope, the users and groups
 * let through, and behaviour flags. update fills the window from a MaintenanceModeTask by chaining
 * the stage durations into timestamps through convertRelativeTimes, then runs the setters in stage
 * order so that each ordering check sees its predecessor. The is... predicates test a given time
 * against these stamps, and getEvents moves _lastEvent forward to report stage transitions. equals
 * and hashCode use only the id, while ordering uses start time, then end time.
 */
package de.galbevo.firstspirit.server.sessionmanagement;

import de.galbevo.firstspirit.access.schedule.MaintenanceModeTask;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.server.event.MaintenanceEvent;
import de.galbevo.firstspirit.server.projectmanagement.GroupDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;
import de.galbevo.firstspirit.server.usermanagement.UserImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MaintenanceInfo implements Serializable, Comparable<MaintenanceInfo>
{
  private static final long serialVersionUID = 1L;

  /**
   * Durations in milliseconds, used for the default schedule and the obsolete cutoff; all fit in
   * int arithmetic, with one day being 86,400,000.
   */
  private static final long FIVE_MINUTES = 1000 * 60 * 5;
  private static final long FIFTEEN_MINUTES = 1000 * 60 * 15;
  private static final long THIRTY_MINUTES = 1000 * 60 * 30;

  private static final long ONE_HOUR = 1000 * 60 * 60;
  private static final long ONE_DAY = 1000 * 60 * 60 * 24;

  /**
   * Identity of the window; equals and hashCode depend on this field alone.
   */
  private final long _id;

  private final long _initiatorUserId;
  
  private final List<Long> _allowedUserIds;
  private final List<String> _allowedGroupNames;

  private String _name;

  private String _message;
  
  /**
   * Project scope; an empty list means the window applies to every project, see isProject.
   */
  private List<Long> _projectIds;

  private boolean _endSessions;
  private boolean _refuseTasks;
  private boolean _showPublicMessage;
  
  /**
   * Last stage reported by getEvents; null until the first stage is crossed.
   */
  private MaintenanceEvent.Operation _lastEvent;
  
  /**
   * Id of the schedule entry that update copied from the task; -1 until then.
   */
  private long _scheduleEntryId;
  
  private long _initialTime;

  /**
   * Absolute stage times in epoch milliseconds; for warning, session warning and session refusal,
   * 0 means that stage is disabled and its checks are skipped.
   */
  private long _warningTime;
  private long _sessionWarningTime;
  private long _refuseSessionTime;
  private long _startTime;
  private long _estimatedEndTime;
  
  /**
   * Leaves the id at -1, the allowed lists empty and immutable, and every stage time at 0; only
   * the creation time is set.
   */
  public MaintenanceInfo()
  {
    _id = -1;
    _initiatorUserId = -1;
    _allowedUserIds = Collections.emptyList();
    _allowedGroupNames = Collections.emptyList();
    _projectIds = new ArrayList<Long>();
    _initialTime = System.currentTimeMillis();
  }
  
  /**
   * Builds a default schedule from now: with creation time T, warning at T+30min, session warning
   * and session refusal both at T+55min, start at T+60min and estimated end at T+75min.
   */
  public MaintenanceInfo( long id, long initiatorUserId )
  {
    _id = id;
    _initiatorUserId = initiatorUserId;
    _allowedUserIds = new ArrayList<Long>();
    _allowedGroupNames = new ArrayList<String>();
    _name = "";
    _projectIds = new ArrayList<Long>();
    _message = "";
    _endSessions = false;
    _refuseTasks = false;

    _initialTime = System.currentTimeMillis();
    
    _startTime = _initialTime + ONE_HOUR;
    _estimatedEndTime = _startTime + FIFTEEN_MINUTES;

    _warningTime = _initialTime + THIRTY_MINUTES;
    _sessionWarningTime = _startTime - FIVE_MINUTES;
    _refuseSessionTime = _sessionWarningTime;
    
    _lastEvent = null;
    _scheduleEntryId = -1;
  }
  
  public long getId()
  {
    return _id;
  }
  
  long getInitiatorUserId()
  {
    return _initiatorUserId;
  }

  public void setName( String name )
  {
    _name = name;
  }

  /**
   * Requires a positive end no earlier than the current start, so when both change the start must
   * be set first.
   */
  void setEstimatedEndTime( long estimatedEndTime )
  {
    if( estimatedEndTime <= 0 )
    {
      throw new IllegalArgumentException( "Illegal end time: " + estimatedEndTime );
    }
    if( estimatedEndTime < _startTime )
    {
      throw new IllegalArgumentException( "End time less than start time. (" + estimatedEndTime + " < " + _startTime + ')' );
    }

    _estimatedEndTime = estimatedEndTime;
  }

  /**
   * Requires a positive start no earlier than the current session-refusal time; unlike the stage
   * setters below, 0 is rejected here.
   */
  public void setStartTime( long startTime )
  {
    if( startTime <= 0 )
    {
      throw new IllegalArgumentException( "Illegal start time: " + startTime );
    }
    if( startTime < _refuseSessionTime )
    {
      throw new IllegalArgumentException( "Start time less than refuse session time. (" + startTime + " < " + _refuseSessionTime + ')' );
    }

    _startTime = startTime;
  }

  public String getName()
  {
    return _name;
  }

  public List<Long> getProjectIds()
  {
    return _projectIds;
  }

  /**
   * Copies into a fresh list, so later changes to the caller's list do not reach this window; null
   * yields an empty list, which isProject reads as all projects.
   */
  void setProjectIds( List<Long> projectIds )
  {
    _projectIds = new ArrayList<Long>();
    if( projectIds != null )
    {
      _projectIds.addAll( projectIds );
    }
  }

  /**
   * Varargs form; no arguments or null likewise give an empty list, meaning all projects.
   */
  void setProjectIds( long... projectIds )
  {
    _projectIds = new ArrayList<Long>();
    if( projectIds != null )
    {
      for( long id : projectIds )
      {
        _projectIds.add( id );
      }
    }
  }

  MaintenanceEvent.Operation getLastEvent()
  {
    return _lastEvent;
  }

  void setLastEvent( MaintenanceEvent.Operation lastEvent )
  {
    _lastEvent = lastEvent;
  }

  public long getScheduleEntryId()
  {
    return _scheduleEntryId;
  }

  public void setScheduleEntryId( long scheduleEntryId )
  {
    _scheduleEntryId = scheduleEntryId;
  }

  /**
   * Read-only view over the live list, so it reflects later calls to setAllowedGroupNames.
   */
  List<String> getAllowedGroupNames()
  {
    return Collections.unmodifiableList( _allowedGroupNames );
  }

  /**
   * Replaces the contents rather than the list, so views already handed out by the getter see the
   * new names.
   */
  void setAllowedGroupNames( Collection<String> groupNames )
  {
    _allowedGroupNames.clear();
    _allowedGroupNames.addAll( groupNames );
  }

  List<Long> getAllowedUserIds()
  {
    return Collections.unmodifiableList( _allowedUserIds );
  }

  void setAllowedUserIds( Collection<Long> userIds )
  {
    _allowedUserIds.clear();
    _allowedUserIds.addAll( userIds );
  }

  public long getSessionWarningTime()
  {
    return _sessionWarningTime;
  }
  
  /**
   * 0 disables the stage; any other value must be at least the current warning time, so the
   * warning time has to be set first.
   */
  void setSessionWarningTime( long sessionWarningTime )
  {
    if( sessionWarningTime < 0 )
    {
      throw new IllegalArgumentException( "Illegal session warning time: " + sessionWarningTime );
    }
    if( sessionWarningTime > 0 && sessionWarningTime < _warningTime )
    {
      throw new IllegalArgumentException( "Session warning time less than warning time. (" + sessionWarningTime + " < " + _warningTime + ')' );
    }

    _sessionWarningTime = sessionWarningTime;
  }

  public long getRefuseSessionTime()
  {
    return _refuseSessionTime;
  }

  /**
   * 0 disables the stage; any other value must be at least the current session warning time, which
   * is why update sets that time first.
   */
  void setRefuseSessionTime( long refuseSessionTime )
  {
    if( refuseSessionTime < 0 )
    {
      throw new IllegalArgumentException( "Illegal refuse session time: " + refuseSessionTime );
    }
    if( refuseSessionTime > 0 && refuseSessionTime < _sessionWarningTime )
    {
      throw new IllegalArgumentException( "Refuse session time less than session warning time. (" + refuseSessionTime + " < " + _sessionWarningTime + ')' );
    }

    _refuseSessionTime = refuseSessionTime;
  }

  boolean getRefuseTasks()
  {
    return _refuseTasks;
  }

  void setRefuseTasks( boolean refuseTasks )
  {
    _refuseTasks = refuseTasks;
  }
  
  public boolean getEndSessions()
  {
    return _endSessions;
  }
  
  void setEndSessions( boolean endSessions )
  {
    _endSessions = endSessions;
  }

  public String getMessage()
  {
    return _message;
  }

  public void setMessage( String message )
  {
    _message = message;
  }
  
  boolean getShowPublicMessage()
  {
    return _showPublicMessage;
  }
  
  void setShowPublicMessage( boolean showPublicMessage )
  {
    _showPublicMessage = showPublicMessage;
  }

  public long getInitialTime()
  {
    return _initialTime;
  }
  
  void setInitialTime( long initialTime )
  {
    if( initialTime < 0 )
    {
      throw new IllegalArgumentException( "Illegal initial time: " + initialTime );
    }
    _initialTime = initialTime;
  }

  public long getEstimatedEndTime()
  {
    return _estimatedEndTime;
  }

  public long getWarningTime()
  {
    return _warningTime;
  }
  
  void setWarningTime( long warningTime )
  {
    if( warningTime < 0 )
    {
      throw new IllegalArgumentException( "Illegal warning time: " + warningTime );
    }
    _warningTime = warningTime;
  }

  public long getStartTime()
  {
    return _startTime;
  }

  /**
   * Rebuilds the whole window from a task, chaining its stage durations from baseTime. Because
   * setStartTime and setEstimatedEndTime reject 0, a task whose REJECT_NEW_SESSIONS or
   * MAINTENANCE_MODE_ACTIVE duration is 0 makes that setter throw.
   */
  public void update( MaintenanceModeTask task, long baseTime )
  {
    // Each result is the moment one stage ends: the warning begins after PREPARATION, the session
    // warning after DISPLAY_MESSAGE, and so on; a zero duration leaves 0 in its slot, which
    // disables that stage.
    final long[] times = convertRelativeTimes( baseTime, 
      task.getDurationOfStage( MaintenanceModeTask.MaintenanceStage.PREPARATION ),
      task.getDurationOfStage( MaintenanceModeTask.MaintenanceStage.DISPLAY_MESSAGE ),
      task.getDurationOfStage( MaintenanceModeTask.MaintenanceStage.DISPLAY_SESSION_WARNING ),
      task.getDurationOfStage( MaintenanceModeTask.MaintenanceStage.REJECT_NEW_SESSIONS ),
      task.getDurationOfStage( MaintenanceModeTask.MaintenanceStage.MAINTENANCE_MODE_ACTIVE ) );

    // Assigned directly, so the negative check in setInitialTime is not applied.
    _initialTime = baseTime;
    setWarningTime( times[0] );
    setSessionWarningTime( times[1] );
    setRefuseSessionTime( times[2] );
    
    setStartTime( times[3] );
    setEstimatedEndTime( times[4] );
    
    setName( task.getMaintenanceName() );
    setMessage( task.getMessage() );
    setAllowedGroupNames( task.getAllowedGroupNames() );
    setAllowedUserIds( task.getAllowedUserIds() );
    // Global scope stores an empty project list, which isProject reads as every project.
    if( task.getMaintenanceScope() == MaintenanceModeTask.MaintenanceScope.GLOBAL )
    {
      setProjectIds( new ArrayList<Long>() );
    }
    else
    {
      setProjectIds( task.getMaintenanceProjectIds() );
    }
    setShowPublicMessage( task.getMessageDisplayType() == MaintenanceModeTask.MessageDisplayType.PUBLIC_HOMEPAGE_AND_CLIENTS );
    setEndSessions( task.getDisconnectMode() == MaintenanceModeTask.DisconnectMode.DISCONNECT_SESSIONS );

    setRefuseTasks( task.getConcurrentTaskHandling() == MaintenanceModeTask.ConcurrentTaskHandling.REFUSE_OTHER_TASKS );

    setScheduleEntryId( task.getScheduleEntry().getId() );
  }
  
  /**
   * True from the warning time through the estimated end, both inclusive, and never while the
   * stage is disabled (0).
   */
  public boolean isWarningMessageActive( long time )
  {
    return _warningTime > 0 && time >= _warningTime && time <= _estimatedEndTime;
  }

  public boolean isSessionWarningMessageActive( long time )
  {
    return _sessionWarningTime > 0 && time >= _sessionWarningTime && time <= _estimatedEndTime;
  }

  /**
   * There is no zero test here, and both the start and the end instant count; at exactly the end
   * time, isMaintenanceEnded is also true.
   */
  public boolean isMaintenanceActive( long time )
  {
    return time >= _startTime && time <= _estimatedEndTime;
  }

  public boolean isMaintenanceEnded( long time )
  {
    return time >= _estimatedEndTime;
  }

  public boolean isSessionCreationInactive( long time )
  {
    return _refuseSessionTime > 0 && time >= _refuseSessionTime && time <= _estimatedEndTime;
  }
  
  /**
   * Tasks are refused only while maintenance itself is active, not during the earlier warning
   * stages.
   */
  boolean isTaskCreationInactive( long time )
  {
    return _refuseTasks && isMaintenanceActive( time );
  }

  boolean isProject( long projectId )
  {
    return _projectIds.isEmpty() || _projectIds.contains( projectId );
  }

  boolean isObsolete( long time )
  {
    // The window stays relevant for one day past its estimated end; with end E it is obsolete from
    // E + 86,400,000 ms.
    return time >= _estimatedEndTime + ONE_DAY;
  }

  /**
   * Checks in order: server admins when allowAdmin is set, then listed user ids, then membership
   * in a project group whose name is listed. The project is looked up only when group names exist,
   * and an unknown project id denies access.
   */
  boolean isUserAllowed( UserDTO user, final long projectId, final ProjectManager projectManager, final boolean allowAdmin )
  {
    if( allowAdmin && user.isServerAdmin() )
    {
      return true;
    }

    if( _allowedUserIds.contains( user.getId() ) )
    {
      return true;
    }    
    
    if( !_allowedGroupNames.isEmpty() )
    {
      final ProjectDTO project = projectManager.getProject( projectId );
      if( project != null )
      {
        for( final GroupDTO group : project.getGroups() )
        {
          for( final String groupName : _allowedGroupNames )
          {
            if( group.getName().equals( groupName ) && group.isMember( user ) )
            {
              return true;
            }
          }
        }        
      }
    }
    return false;
  }

  public boolean isUserAllowed( ServerConnection connection, final long projectId )
  {
    final ProjectManager projectManager = connection.getManager( ProjectManager.class );
    // The connection's user must be a UserImpl, or the cast throws ClassCastException; this
    // overload always lets server admins through.
    UserDTO user = ((UserImpl)connection.getUser()).getDTO();
    return isUserAllowed( user, projectId, projectManager, true );    
  }
  
  /**
   * Advances the stage state and returns each stage crossed since the last call, in order, so one
   * late call can return several events. A stage whose time is 0 is skipped, and each later check
   * accepts any earlier stage as _lastEvent. The end event fires once.
   */
  List<MaintenanceEvent.Operation> getEvents( long time )
  {
    final List<MaintenanceEvent.Operation> events = new ArrayList<MaintenanceEvent.Operation>( 1 );

    // From the estimated end on, only the end event is produced; stages that were never reported
    // are not replayed.
    if( time < _estimatedEndTime )
    {
      // Example: with all stages enabled, _lastEvent null and time past the session-refusal time
      // but before the start, this call adds WARNING, SESSION_WARNING and REFUSE_SESSIONS in turn.
      if( _warningTime > 0 && _lastEvent == null && time >= _warningTime )
      {
        _lastEvent = MaintenanceEvent.Operation.MAINTENANCE_WARNING;
        events.add( _lastEvent );
      }

      if( _sessionWarningTime > 0 && ( _lastEvent == null || _lastEvent == MaintenanceEvent.Operation.MAINTENANCE_WARNING ) && time >= _sessionWarningTime )
      {
        _lastEvent = MaintenanceEvent.Operation.MAINTENANCE_SESSION_WARNING;
        events.add( _lastEvent );
      }

      if( _refuseSessionTime > 0 && ( _lastEvent == null || _lastEvent == MaintenanceEvent.Operation.MAINTENANCE_WARNING || _lastEvent == MaintenanceEvent.Operation.MAINTENANCE_SESSION_WARNING ) && time >= _refuseSessionTime )
      {
        _lastEvent = MaintenanceEvent.Operation.MAINTENANCE_REFUSE_SESSIONS;
        events.add( _lastEvent );
      }

      // Start has no zero check, so it fires once time reaches _startTime, provided that start or
      // end has not already been reported.
      if( ( _lastEvent == null || _lastEvent == MaintenanceEvent.Operation.MAINTENANCE_WARNING || _lastEvent == MaintenanceEvent.Operation.MAINTENANCE_SESSION_WARNING || _lastEvent == MaintenanceEvent.Operation.MAINTENANCE_REFUSE_SESSIONS ) && time >= _startTime )
      {
        _lastEvent = MaintenanceEvent.Operation.MAINTENANCE_STARTED;
        events.add( _lastEvent );
      }
    }
    else
    {
      if( _lastEvent != MaintenanceEvent.Operation.MAINTENANCE_ENDED )
      {
        _lastEvent = MaintenanceEvent.Operation.MAINTENANCE_ENDED;
        events.add( _lastEvent );
      }
    }

    return events;
  }

  @Override
  public int compareTo( MaintenanceInfo info )
  {
    // The long difference is reduced to its sign below instead of being cast to int, which could
    // overflow and reverse the order.
    long div = _startTime - info.getStartTime();

    // Ties on start time are broken by estimated end; windows with different ids can still compare
    // as 0, so a sorted set would keep only one of them.
    if( div == 0 )
    {
      div = _estimatedEndTime - info.getEstimatedEndTime();
    }

    return div < 0 ? -1 : ( div == 0 ? 0 : 1 );
  }

  @Override
  public boolean equals( Object obj )
  {
    if( obj instanceof MaintenanceInfo )
    {
      return _id == ( (MaintenanceInfo)obj ).getId();
    }

    return false;
  }

  @Override
  public int hashCode()
  {
    // Folds the high and low 32 bits of the id together, the same mixing Long.hashCode uses, which
    // keeps it consistent with equals.
    return (int)( _id ^ ( _id >>> 32 ) );
  }

  @Override
  public String toString()
  {
    return getClass().getName() + '#' + _id + "(startTime=" + _startTime + ",estimatedEndTime=" + _estimatedEndTime + ')';
  }
  
  /**
   * Turns successive durations into absolute times as a running sum from baseTime; a zero duration
   * leaves 0 in its slot and does not advance the sum. Example: base 1000 with durations 0, 600,
   * 0, 300, 900 gives 0, 1600, 0, 1900, 2800.
   */
  public static long[] convertRelativeTimes( long baseTime, long... times )
  {
    final long[] result = new long[ times.length ];
    
    long time = baseTime;
    for( int i = 0; i < times.length; i++ )
    {
      if( times[i] != 0 )
      {
        time += times[i];
        result[i] = time;
      }
    }

    return result;
  }

}
