package de.galbevo.firstspirit.access.schedule;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;

import java.util.Collection;
import java.util.List;

/**
 * Mit Hilfe dieser Aufgabe kann der FirstSpirit-Server geplant in den Wartungsmodus versetzt werden.
 */
public interface MaintenanceModeTask extends ScheduleTask
{

	/**
	 * Der Wartungsmodus durchlaeuft fest gelegte Stufen, welche mittels dieser Enumeration angesprochen werden koennen.
	 * Beginnend bei der <code>PREPARATION</code> werden einzelne Stufen schrittweise (nach jeweils dem vollstaendigen Verstreichen der aktuellen Stufe)
	 * bis zum abschliessenden Aktivieren des Wartungsmodus ({@link #MAINTENANCE_MODE_ACTIVE}) durchlaufen.
	 *
	 * @see MaintenanceModeTask#getDurationOfStage(de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.MaintenanceStage)
	 * @see MaintenanceModeTask#setDurationOfStage(long, de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.MaintenanceStage)
	 */
	enum MaintenanceStage
	{
		/**
		 * Stufe "Vorbereitung"
		 */
		PREPARATION,

		/**
		 * Stufe "Nachricht anzeigen"
		 */
		DISPLAY_MESSAGE,

		/**
		 * Stufe "Warnung bei offener Sitzung anzeigen"
		 */
		DISPLAY_SESSION_WARNING,

		/**
		 * Stufe "Neue Sitzungen ablehnen"
		 */
		REJECT_NEW_SESSIONS,

		/**
		 * Stufe "Wartungsmodus aktivieren"
		 */
		MAINTENANCE_MODE_ACTIVE
	}

	// ----------------------------------------------
	// Inner enum for configuration

	/**
	 * Beschreibt, welche Clients zur Projektanzeige berechtigt sind bzw. die Nachricht (sofern angezeigt) sehen duerfen, wenn sich der Wartungsmodus im Status {@link MaintenanceStage#DISPLAY_MESSAGE} befindet.
	 *
	 * @see MaintenanceModeTask#getMessageDisplayType()
	 * @see MaintenanceModeTask#setMessageDisplayType(de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.MessageDisplayType)
	 */
	enum MessageDisplayType
	{
		/**
		 * Erteilt auch oeffentlichen HTML-Clients Sicht auf die Nachricht.
		 */
		PUBLIC_HOMEPAGE_AND_CLIENTS,

		/**
		 * Erteilt nur Sitzungen des Java-Clients und nur administrativen HTML-Clients Zugriff bzw. Sicht auf die Nachricht.
		 */
		CLIENTS_ONLY
	}

	/**
	 * Beschreibt, wie die bestehenden Sitzungen der Clients bzw. Nutzer behandelt werden sollen, sobald der Wartungsmodus aktiviert wird.
	 *
	 * @see MaintenanceModeTask#getDisconnectMode()
	 * @see MaintenanceModeTask#setDisconnectMode(de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.DisconnectMode)
	 */
	enum DisconnectMode
	{
		/**
		 * Bestehende Sitzungen bleiben offen bzw. werden nicht geschlossen.
		 */
		KEEP_SESSIONS_ALIVE,

		/**
		 * Alle Sitzungen werden geschlossen, sobald sich die Wartungsaufgabe im Status {@link MaintenanceStage#MAINTENANCE_MODE_ACTIVE} befindet.
		 */
		DISCONNECT_SESSIONS
	}

	/**
	 * Beschreibt den gewuenschten Anwendungsbereich des Wartungsmodus. Bestimmte Funktionalitaeten sind jeweils nur in einem der beiden Bereiche verfuegbar.
	 *
	 * @see MaintenanceModeTask#getMaintenanceScope()
	 * @see MaintenanceModeTask#setMaintenanceScope(de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.MaintenanceScope)
	 */
	enum MaintenanceScope
	{
		/**
		 * Global: Alle Projekte des Servers werden vom Wartungsmodus erfasst. Eine Beschraenkung auf bestimmte Projekte ist nicht moeglich.
		 */
		GLOBAL,

		/**
		 * Projektlokal: Ausschliesslich die im Wartungsmodus konfigurierten Projekte werden vom Wartungsmodus erfasst.
		 * Folglich kann nur Zugriff auf diese Projekte eingeschraenkt werden, d.h. es wird ausschliesslich in diesen Projekten keine neue Uebertragungs-, Generierungs- oder Remote-Ansicht-Sitzung geoeffnet.
		 */
		PROJECT_LOCAL
	}

	/**
	 * Beschreibt, wie der Server generell mit neu eingehenden Aufgaben waehrend einer aktiven Wartung umgehen soll.
	 *
	 * @see MaintenanceModeTask#getConcurrentTaskHandling()
	 * @see MaintenanceModeTask#setConcurrentTaskHandling(de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.ConcurrentTaskHandling)
	 */
	enum ConcurrentTaskHandling
	{
		/**
		 * Es werden weitere Aufgaben - mit alleiniger Ausnahme der Beendigungsaufgaben des Wartungsmodus ({@link EndMaintenanceModeTask}) - zur Ausfuerung akzeptiert.
		 */
		ALLOW_OTHER_TASKS,

		/**
		 * Alle weiteren Aufgaben werden waehrend der Wartung zurueckgewiesen.
		 * Lediglich Aufgaben, die vom Wartungsmodus gestartet bzw. ausgefuehrt werden (z.B. das erneute Aktivieren des Wartungsmodus), sowie Aufgaben zum Beenden des Wartungsmodus werden akzeptiert.
		 */
		REFUSE_OTHER_TASKS
	}


	// ----------------------------------------------
	// Actual task configuration

	/**
	 * Returns the name of the maintenance job for display reasons.
	 *
	 * @return the maintenance job name
	 */
	String getMaintenanceName();


	/**
	 * Sets the name of the maintenance job necessary for display reasons.
	 *
	 * @param name the maintenance job name
	 * @throws IllegalArgumentException If the given argument is null, an empty string or contains only whitespaces.
	 */
	void setMaintenanceName( String name );

	/**
	 * Returns the maintenance message in plain text format.
	 *
	 * @return the maintenance message
	 */
	String getMessage();


	/**
	 * Sets the maintenance message in plain text format.
	 *
	 * @param message the maintenance message
	 */
	void setMessage( String message );


	/**
	 * Returns the MessageDisplayType configured for this task.
	 *
	 * @return the type the message should be displayed with
	 * @see de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.MessageDisplayType
	 */
	MessageDisplayType getMessageDisplayType();


	/**
	 * Sets the MessageDisplayType configured for this task.
	 *
	 * @param type the type the message should be displayed with
	 * @see de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.MessageDisplayType
	 */
	void setMessageDisplayType( MessageDisplayType type );


	/**
	 * <p>Returns the duration of a specific stage in millis.</p>
	 *
	 * @param stage a {@link de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.MaintenanceStage} object.
	 * @return the duration in millis
	 * @see de.galbevo.firstspirit.access.schedule.MaintenanceModeTask#setDurationOfStage(long, de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.MaintenanceStage)
	 */
	long getDurationOfStage( MaintenanceStage stage );


	/**
	 * Sets the duration of a specific stage.
	 *
	 * @param millis the new duration in millis, must be greater than 0
	 * @param stage  the stage for which the duration should be set
	 * @throws java.lang.IllegalArgumentException if the <code>stage</code> is {@link de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.MaintenanceStage#MAINTENANCE_MODE_ACTIVE}
	 * @see de.galbevo.firstspirit.access.schedule.MaintenanceModeTask#getDurationOfStage(de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.MaintenanceStage)
	 */
	void setDurationOfStage( long millis, MaintenanceStage stage );

	/**
	 * Returns the state, that specifies if the server should take over the existing sessions or not.
	 *
	 * @return server should take over existing sessions
	 * @see de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.DisconnectMode
	 */
	DisconnectMode getDisconnectMode();


	/**
	 * Sets the mode that specifies if the server should take over the existing sessions or not.
	 *
	 * @param disconnectMode new take over sessions state
	 * @see de.galbevo.firstspirit.access.schedule.MaintenanceModeTask.DisconnectMode
	 */
	void setDisconnectMode( DisconnectMode disconnectMode );

	/**
	 * Returns the {@link MaintenanceScope} of this maintenance task.
	 * @return the scope that this maintenance task will be run at
	 * @see MaintenanceModeTask.MaintenanceScope
	 */
	MaintenanceScope getMaintenanceScope();


	/**
	 * Sets the {@link MaintenanceScope} of this maintenance task.
	 * @param maintenanceScope the scope that this maintenance task will be run at
	 * @see MaintenanceModeTask.MaintenanceScope
	 */
	void setMaintenanceScope( MaintenanceScope maintenanceScope );

	/**
	 * Returns the {@link ConcurrentTaskHandling} of this maintenance task.
	 * This property determines whether other tasks are accepted or not while the server is running in maintenance mode.
	 * @return the mode how to handle concurrent tasks
	 * @see MaintenanceModeTask.ConcurrentTaskHandling
	 */
	ConcurrentTaskHandling getConcurrentTaskHandling();


	/**
	 * Sets the {@link ConcurrentTaskHandling} of this maintenance task.
	 * @param concurrentTaskHandling the mode how to handle concurrent tasks
	 * @see MaintenanceModeTask.ConcurrentTaskHandling
	 */
	void setConcurrentTaskHandling( ConcurrentTaskHandling concurrentTaskHandling );

	/**
	 * Returns the list of projects, that are affected by this maintenance task. May be relevant based on the maintenance scope.
	 * @return the list of maintenance projects
	 * @see MaintenanceModeTask#getMaintenanceScope()
	 */
	List<Project> getMaintenanceProjects();

	/**
	 * Returns the list of ids of the projects, that are affected by this maintenance task. May be relevant based on the maintenance scope.
	 * @return the list of ids of the maintenance projects
	 * @see MaintenanceModeTask#getMaintenanceScope()
	 */
	@HideJavaDoc // internal use only
	List<Long> getMaintenanceProjectIds();


	/**
	 * Configures the projects that are affected by this maintenance task. May be relevant based on the maintenance scope.
	 *
	 * @param maintenanceProjects a {@link java.util.Collection} object.
	 * @see MaintenanceModeTask#getMaintenanceScope()
	 */
	void setMaintenanceProjects( Collection<Project> maintenanceProjects );

	/**
	 * Returns the list of {@link User}s, that are allowed to perform any action during a maintenance job.
	 *
	 * @return the list of allowed users, which is generally unmodifiable
	 */
	List<User> getAllowedUsers();

	/**
	 * Returns the list of {@link User} ids, that are allowed to perform any action during a maintenance job.
	 *
	 * @return the list of allowed users, which is generally unmodifiable
	 */
	@HideJavaDoc // internal use only
	List<Long> getAllowedUserIds();


	/**
	 * Configures the {@link User}s, that are allowed to perform any action during a maintenance job.
	 * @param allowedUsers list of users that should be allowed, overrides existing allowed users
	 */
	void setAllowedUsers( Collection<User> allowedUsers );


	/**
	 * Returns the list of {@link User} group names, that are allowed to perform any action during a maintenance job.
	 * @return list of group names which is generally unmodifiable
	 */
	List<String> getAllowedGroupNames();

	/**
	 * Configures the list of {@link User} group names, that are allowed to perform any action during a maintenance job.
	 * @param allowedGroupNames list of group names that should be allowed, overrides existing group names
	 */
	void setAllowedGroupNames( Collection<String> allowedGroupNames );
}
