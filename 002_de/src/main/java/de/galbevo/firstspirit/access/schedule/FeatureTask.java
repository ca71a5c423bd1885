package de.galbevo.firstspirit.access.schedule;

import de.galbevo.firstspirit.feature.FeatureStorageIdentifier;

import java.util.UUID;

/**
 * Besitzt alle möglichen Einstellungen, die u.a. dazu fuehren, in welchen Umfang ein Feature angelegt wird.
 */
public interface FeatureTask extends ScheduleTask
{
	/**
	 * WelcheiArt von Aufgabe auszuführen ist
	 */
	enum FeatureTaskType
	{
		/**
		 * Features erstellen
		 */
		FEATURE_CREATE,

		/**
		 * Features installieren
		 */
		FEATURE_INSTALL
	}

	/**
	 * Setzt den Aufgabentyp
	 * @param type der zu setzende Aufgabentyp
	 */
	void setTaskType( FeatureTaskType type );

	/**
	 * Liefert den Aufgabentyp
	 * @return der Aufgabentyp oder  null, sollte kein Aufgabentype vorhaben sein.
	 */
	FeatureTaskType getTaskType();

	/**
	 * Setzt die GlobalId des zu erstellenden/installierenden Features
	 * @param gid die global uniqueId des Features
	 */
	void setGid( UUID gid );


	/**
	 * Liefert die globale Id des Features
	 * @return die globale Id des Features
	 */
	UUID getGid();

	/**
	 * Repraesentiert den Storage in dem das Feature abgefragt bzw. installliert werden soll
	 * @param storage Idenfikator der den Storage spezifiziert
	 */
	void setStorage( FeatureStorageIdentifier storage );


	/**
	 * Liefert eine Identifikation fuer den, mit dem Projekt verknuepften, FeatureStorage
	 * @return Identifikation für den Projektspezifischen FeatureStorage
	 */
	FeatureStorageIdentifier getStorage();

	/**
	 * Verweis ob es sich bei dem Feature, welches Installiert werden soll,
	 * nur um eine Analyse handhelt
	 * @param analyseOnly
	 */
	void setAnalyseOnly( boolean analyseOnly );


	/**
	 * Liefert zureuck ob das zu installierende Feature nur ein Test sein soll.
	 * @return ob analyseOnly gesetzt ist.
	 */
	boolean isAnalyseOnly();

	/**
	 * Legt fest wie mit fehlenden Referenzen umgegangen wird.
	 * null bedeutet, dass das Anlegen bei fehlenden Referenzen abgebrochen wird.
	 * Stattdessen muss eine Strategy mitgegeben werden, welche beschreibt,
	 * ob und wie mit fehlenden Referenzen projektintern umgegangen werden soll
	 * @param strategy
	 */
	void setMissingRefsStrategy( MissingRefsStrategy strategy );

	/**
	 * Liefert die Strategy, mit welcher mit gelöschten Elementen umgegangen wird.
	 * @return die zu verwendene Strategy
	 */
	MissingRefsStrategy getMissingRefsStrategy();

}
