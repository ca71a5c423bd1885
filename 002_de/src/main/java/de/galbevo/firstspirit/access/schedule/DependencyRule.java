package de.galbevo.firstspirit.access.schedule;

/**
 * Weitere Regeln fuer Abhaengigkeitschecks
 */
public enum DependencyRule {

	/**
	 * Bei Seitendeployment werden Seiten mit inkrementellem Deploy erkannt, die auf die deployten Seiten verweisen.
	 */
	PROPAGATE_PAGE_CHANGES,

	/**
	 * Bei Seitendeployment mit inkrementellem Deploy und PROPAGATE_PAGE_CHANGES werden auch Seitenmodifikationen an Sektionen erkannt.
	 * (z.B. Aenderung einer CMS_LINK in einer SET geaenderten Fundstelle)
	 */
	PROPAGATE_SECTION_CHANGES,

	/**
	 * Wird fuer jeden Eintrag des Stores Object#isNewer() aufgerufen und bei true wird eine Seite deployt,
	 * ihr Name lautet dabei der Ident-Wert des Records.
	 */
	PROPAGATE_MEDIA_CHANGES_TO_PAGESTORE,

	/**
	 * Bei veraenderten/neuen Medien (siehe {@link #CHANGED_MEDIA}) werden alle Seiten
	 * deployt, die entweder CMS_LINK auf dieses Medium haben, oder CMS_INCLUDE_COMPONENT auf eine Seitenvorlage,
	 * die innerhalb von CMS_INCLUDE_COMPONENT ein Medium direkt anspricht.
	 */
	PROPAGATE_MEDIA_CHANGES_TO_SITESTORE,

	/**
	 * Wird fuer jede Vorlage aufgerufen und bei true ist die Vorlage "out-of-date"
	 * und wird deployt.
	 */
	PROPAGATE_TEMPLATE_CHANGES,

	/**
	 * Bei veraenderten/neuen Medien werden von Vorlagen, die das Medium ueber Skriptlet ("CMS_MEDIA(" oder "CMS_MEDIATHUMB(")
	 * direkt ansprechen, deployt.
	 */
	PROPAGATE_MEDIA_CHANGES_TO_TEMPLATESTORE,

	/**
	 * Beim globalen inkrementellen Deploy auf ein Verzeichnis, wird die Zeit (und ggf. gefundene Fehler) der letzten
	 * Checks der globalen Cross-Abhaengigkeiten beruecksichtigt.
	 */
	PROPAGATE_GCA_CHANGES,

	/**
	 * Auch bei nur geaenderter Beschreibung oder Name wird das Medium neu deployt.
	 */
	CHANGED_MEDIA,
	
	/**
	 * Wenn ein Content Creator verschoben wird, wird jede Eintragung dieses CCs ueber alle Projekte hinweg deployt,
	 * nicht nur die direkt enthaltene Seite, sondern alle Seiten der Struktur.
	 */
	PROPAGATE_CONTENT_PRODUCER_MOVE,
	
	/**
	 * Bei inkrementeller Synchronisierung werden die übergeordneten Seiten (und deren übergeordneten Seiten) ebenfalls synchronisiert
	 */
	PROPAGATE_PAGE_CHANGES_CASCADING,

	/**
	 * Enables updates of pagerefs when only the entity has a newer modification date but not the pageref. 
	 */
	UPDATE_PAGEREF_WHEN_ENTITY_HAS_CHANGED
}
