package de.galbevo.firstspirit.access.schedule;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.generate.UrlCreatorSpecification;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Konfiguration für die generierung einer Site
 */
public interface GenerateTask extends ScheduleTask
{
	/**
	 * Kennzeichen zum generieren.
	 */
	enum Type
	{
		/**
		 * Generiert die gesamte Site
		 */
		Full,

		/**
		 * Generiert nur mit den &T-Platzhaltern.
		 */
		Partial
	}

	/**
	 * Condition for a successful Generation
	 */
	enum SuccessCondition
	{
		/**
		 * Meets the specified error threshold
		 */
		MEET_THRESHOLD,

		/**
		 * No Errors occur
		 */
		NO_ERRORS
	}

	/**
	 * Option to generate the site with data of the current project or from a release.
	 */
	enum GenerationSource
	{

		/**
		 * Use data from the current project
		 */
		CURRENT,

		/**
		 * Use data from a release
		 */
		RELEASE
	}

	/**
	 * Entity for start nodes depending on a project in the same store.
	 */
	interface EntityEntry extends Comparable<EntityEntry>
	{
		/**
		 * <p>Returns the entity id.</p>
		 *
		 * @return the entity id.
		 */
		public long getEntityId();

		/**
		 * <p>Returns the pageref id.</p>
		 *
		 * @return the pageref id.
		 */
		public long getPageRefId();
	}

	/**
	 * The type of the generation.
	 * @return the type.
	 */
	Type getType();

	/**
	 * Sets the type of the generation.
	 * @param newType new type
	 */
	void setType( Type newType );

	/**
	 * Returns the variables the Generator will set on the application.
	 * @return the variables
	 */
	List<Map.Entry<String, String>> getVariables();


	/**
	 * Sets a single variable and its value.
	 * @param variable the variable name to set
	 * @param value    the variable value
	 */
	void setVariable( String variable, String value );


	/**
	 * Removes the specified variable. The library variables may not removed.
	 * @param variable the variable to remove
	 */
	void removeVariable( String variable );


	/**
	 * Gets a boolean indicating if the startnodes can be defined by the user.
	 * Note: If this returns false, the task will always generate the site beginning at the root page.
	 * @return true, if the user can change the startnodes.
	 */
	boolean getStartnodesDefinableByUser();

	/**
	 * If the startnodes of this generate configuration are editable in the gui and configured.
	 * @param newValue the new value
	 */
	void setStartnodesDefinableByUser( boolean newValue );


	/**
	 * Returns true if the user is able to define start nodes and the current start nodes are out of scope.
	 *
	 * @return true if start nodes are unavailable.
	 */
	@HideJavaDoc // internal use only
	boolean hasUnavailableStartNodes();


	/**
	 * Gets a list of startnodes, which are pageRefs or StegNodes.
	 * If the startnodesDefinableByUser is false, then only the first startnode in the list will be used.
	 * @return the list of startnodes
	 */
	List<IDProvider> getStartNodes();

	/**
	 * Return whether Media is created when generating.
	 * If this returns false the input-jar (or mediaInput dir of the project) has to
	 * contain the Media files.
	 * @return if media files are created ( otherwise only referenced )
	 */
	boolean getCreateMediaFiles();


	/**
	 * Set flag wether to create Media or not.
	 * @param enabled if media should be created.
	 */
	void setCreateMediaFiles( boolean enabled );

	/**
	 * Gibt den vollstaendigen Namen des Java-Klasse zurueck die deployt wird.
	 *
	 * @return the class name of the url creator
	 * @deprecated Replaced with getUrlCreatorSpecification
	 */
	@Deprecated
	String getUrlCreatorClassName();


	/**
	 * Setzt den vollstaendigen Namen der Java-Source die bei der Generierung der URLs genutzt wird.
	 * Dieser Urlcreator kann sich am FS-Projekt orientieren und die Platzhalter zum erzeugen
	 * von Leerzeichen, Kommentaren und von Parallelprojekten respektieren.
	 *
	 * @param className
	 * @deprecated replaced by setUrlCreatorSpecification
	 */
	@Deprecated
	void setUrlCreatorClassName( String className );

	/**
	 * Get the chosen url creator.
	 *
	 * @return The chosen url creator.
	 */
	UrlCreatorSpecification getUrlCreatorSpecification();

	/**
	 * Set the url creator which will be used to create the requested urls.
	 *
	 * @param urlCreatorSpecification the url creator which will be used to create the requested urls.
	 */
	void setUrlCreatorSpecification( UrlCreatorSpecification urlCreatorSpecification );

	/**
	 * Get all available UrlCreators.
	 * This includes EmbeddedUrlCreators as well as ExternalUrlCreators.
	 * However external UrlCreators that are not found at compile time will not be listed!
	 * Files need to exist at compile time to create ExternalCompiledUrlCreator instances for them.
	 *
	 * @return A list of all available url creators.
	 */
	List<UrlCreatorSpecification> getAvailableUrlCreatorSpecifications();

	/**
	 * Löscht das Generatoren Verzeichnis ( nicht vorhandene dateien werden ignoriert )
	 * bevor neu generiert wird.
	 * @see #setDeleteDirectory
	 * @return delSrc true, wenn vorher geloescht wird.
	 */
	boolean getDeleteDirectory();


	/**
	 * Setzt ob das Generatoren Verzeichnis vor dem Deployment geloescht wird.
	 * Dieses Flag kann ignoriert werden, wenn spezielle Verhandlungsrule dies ausschliessen.
	 * @see #getDeleteDirectory
	 * @param delSrc true, um vorher zu loeschen.
	 */
	void setDeleteDirectory( boolean delSrc );


	/**
	 * Per default cancels the Schedule if no files are generated.
	 * If cancelScheduleWhenNoChanges is set to false, the Generation is performed without check if other
	 * generation is running at the same time.
	 * Note: If its possible to run more than 1 generation at the same time using the same target directory,
	 * the generation result is not defined.
	 * @see #getCancelScheduleWhenNoChanges
	 * @param cancelScheduleWhenNoChanges true, cancel generation for same target
	 */
	void setCancelScheduleWhenNoChanges( boolean cancelScheduleWhenNoChanges );


	/**
	 * Getter - cancelScheduleWhenNoChanges
	 * @see #setCancelScheduleWhenNoChanges
	 * @return true to cancel, returns false if generation is disabled for same target
	 */
	boolean getCancelScheduleWhenNoChanges();


	/**
	 * Gibt den URL-Prefix zurueck, der zur Generierung benutzt wird.
	 * @return the URL-Prefix
	 */
	String getUrlPrefix();


	/**
	 * Setzt den URLPrefix, der zu jeder URL in der GenerierungssitemMap geschrieben wird.
	 * @param urlPrefix der URL-Prefix, mit dem der Generator in URLs uch schreiben kann
	 * @see #getUrlPrefix
	 */
	void setUrlPrefix( String urlPrefix );


	/**
	 * Gibt die Bedingung fuer ein erfolgreich durchgefuehrtes Generate zurueck
	 *
	 * @return sucessCondition die zu pruefende Bedingung/Bedingungen fuer ein erfolgreiches Generate
	 */
	SuccessCondition getSuccessCondition();


	/**
	 * Legt die erforderliche Bedingung fuer ein erfolgreiches Generate fest
	 *
	 * @param sucessCondition erfolgreiche Bedingung
	 */
	void setSuccessCondition( SuccessCondition sucessCondition );


	/**
	 * Gibt die Grenze zurueck, an der ein Generieren nicht mehr erfolgreich sein darf
	 *
	 * @return Grenze an der ein Generieren in einem Fehlerzustand als erfolgreich gehandhabt wird
	 */
	long getErrorThreshold();


	/**
	 * Setzt die Grenze an der ein Generieren nicht mehr als erfolgreich betrachtet werden kann.
	 *
	 * @param threshold
	 *            Grenze an der ein Generieren in einem Fehlerzustand erfolgreich ist
	 */
	void setErrorThreshold( long threshold );


	/**
	 * Gibt die Grenze zur Warnungsanzeigge zurueck.
	 *
	 * @return wieviele Fehler/Visible Reference-Probleme schon akzeptiert werden
	 */
	long getWarningThreshold();


	/**
	 * Setzt die Grenze fuer eine Warnungsanzeige in der GUI.
	 *
	 * @param threshold
	 *            wieviele Fehler/Visible Reference-Probleme das Generieren geben darf, ohne eine Warnung zu zeigen
	 */
	void setWarningThreshold( long threshold );


	/**
	 * Wahlrecht, ob eine Sprach-/TemplateSet Kombination beruecksichtigt wird.
	 * @param language  eine Sprache
	 * @param tempSet   ein Templateset
	 * @param selection Wahlrecht
	 */
	void setGenerateFlag( Language language, TemplateSet tempSet, boolean selection );


	/**
	 * Gibt die Auswahl fuer eine Sprach-/TemplateSet Kombination zurueck.
	 * @param language eine Sprache
	 * @param templateSet ein Templateset
	 * @return true=benutzt, oder false
	 */
	boolean getGenerateFlag( Language language, TemplateSet templateSet );


	/**
	 * Gibt die Liste aller Kombinationen aus Sprache/Templateset aus, die zur
	 * Generierung genutzt werden, sofern getGenerateFlag selektiert ist.
	 * @return a {@link java.util.List} object.
	 */
	List<Pair<Language, TemplateSet>> getGenerateList();

	/**
	 * Liefert den aktuellen Wert des useAclDb-Flags
	 * @return der Wert des Flags
	 */
	boolean useAclDb();


	/**
	 * Diese Option setzt das ACL Modul UND local-content-access voraus.<br>
	 * Mit Hilfe der ACL Datenbank koennen Rechte fuer Nutzer auf die Generierung von Seiten vergeben
	 * werden. Hierbei ist es moeglich, Nutzergruppen zu erlauben bzw. zu verbieten.
	 * Da dies nicht mit der Common-Api moeglich ist, muessen die GCA-Rules von Hand eingepflegt werden.<br>
	 * Die noetigen Scriptlets duerfen dabei keine Zeitstempel benutzen!<br>
	 * HINWEIS: Es muss beachtet werden, das Rollen die Benutzer zugeordnet sind nicht geloescht werden duerfen,
	 * solange diese Regeln das Bestimmen.
	 * @param useAclDb the use of the acl db for group usage.
	 */
	void setUseAclDb( boolean useAclDb );


	/**
	 * Setzt, ob am Ausgabeverzeichnis eine Kennzeichnung mit den Regelvariablen des Generate-Jobs
	 * abgelegt werden soll.<br>
	 * Diese Option setzt voraus, dass beim Deploy ueber FTP & SFTP nur true uebergeben wird, wenn FTP und STFP
	 * das Anlegen von Dateien beim anlegen von Verzeichnissen zulassen.
	 *
	 * @param createGenerateTag
	 *
	 * @see #getCreateGenerateTag()
	 */
	void setCreateGenerateTag( boolean createGenerateTag );

	/**
	 * Liefert, ob am Ausgabeverzeichnis eine Kennzeichnung mit den Regelvariablen des Generate-Jobs
	 * abgelegt werden soll.
	 * @return ob eine Kennzeichenungsdatei angelegt werden soll
	 *
	 * @see #setCreateGenerateTag(boolean)
	 */
	boolean getCreateGenerateTag();

	/**
	 * Creates & returns an {@link EntityEntry} for the given startNode. If the referenced
	 * pageRef does not exist, null is returned.
	 * @param entityId unique id of the project
	 * @param pageRefId id of the page reference located in the project
	 * @return the created EntityEntry if the pageRef is valid, otherwise null.
	 */
	EntityEntry createEntityEntry(long entityId, long pageRefId);

	/**
	 * Returns a list of startnodes of StegNode type.
	 * @return startNodes of type StegNode
	 */
	Collection<EntityEntry> getEntityStartNodes();

	/**
	 * Gives the selected option to generate the site.
	 *
	 * @return the selected option.
	 */
	GenerationSource getGenerationSource();

	/**
	 * Selects the option to be used.
	 *
	 * @param source The option.
	 */
	void setGenerationSource( GenerationSource source );
}
