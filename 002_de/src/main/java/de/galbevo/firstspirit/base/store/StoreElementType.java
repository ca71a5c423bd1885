package de.galbevo.firstspirit.base.store;

import com.google.common.annotations.GwtCompatible;

import de.galbevo.common.HideJavaDoc;

import java.io.Serializable;

/**
 * Diese Aufzählung beschreibt die Typen aller Store-Elemente
 * zusammen mit dem Store, zu dem sie gehören. Die Ordnertypen beinhalten
 * technisch alle nur StoreElements und wurden nur zur leichteren Identifikation
 * als eigene Typen eingeführt.
 */
@GwtCompatible
public enum StoreElementType implements Serializable {

	/** Pagestore Root */
	PS_ROOT( StoreType.PAGE,  true ),

	/** Pagestore-Ordner (XINS1 ceFolder, XINS2 ceFolder) */
	PS_FOLDER( StoreType.PAGE,  true ),

	/** Pagestore-Seite (XINS1 ceLanding, XINS2 ceLanding) */
	PS_PAGE( StoreType.PAGE,  false ),

	/** Body (XINS1 ceBody, XINS2 ceBody) */
	PS_BODY( StoreType.PAGE,  false ),

	/** Bereich (XINS1 ceSubBody, XINS2 ceSection) */
	PS_SECTION( StoreType.PAGE,  false ),

	/** Inhalt (XINS1 ceCE, XINS2 (ceType)Elem) */
	PS_CONTENT( StoreType.PAGE,  false ),

	/** FirstSpirit-Referenz (XINS1 ceElem, XINS2 ceElem) nicht Instanziierbar */
	PS_REFERENCE( StoreType.PAGE,  false ),

	/** FirstSpirit-Referenzierbares Element (XINS1 PsReferenceable) nicht Instanziierbar */
	PS_REFERENCEABLE( StoreType.PAGE,  false ),

	/** Pagestore-Link (XINS1 ceLink, XINS2 ceLink) */
	PS_LINK( StoreType.PAGE,  false ),

	/** ContentStore Root */
	CS_ROOT( StoreType.CONTENT,  true ),

	/** Contentstore-Ordner */
	CS_FOLDER( StoreType.CONTENT,  true ),

	/** Contentstore-Element */
	CS_CONTENT( StoreType.CONTENT,  false ),

	/** Contentstore-Datensatz (XINS1 XDataset)*/
	CS_DATASET( StoreType.CONTENT,  false ),

	/** MediastoreRoot oder Sprache */
	MS_ROOT( StoreType.MEDIA,  true ),

	/** Mediastore-Ordner */
	MS_FOLDER( StoreType.MEDIA,  true ),

	/** Mediastore-Medium */
	MS_MEDIA( StoreType.MEDIA,  false ),

	/** Sitestore Root */
	SS_ROOT( StoreType.SITE,  true ),

	/** Sitestore Ordner */
	SS_FOLDER( StoreType.SITE,  true ),

	/** Seite im Sitestore */
	SS_PAGE( StoreType.SITE,  false ),

	/** Gruppe von Seiten im Sitestore */
	SS_GROUP( StoreType.SITE,  false ),

	/** Mischform von Gruppen und Seiten (Document) */
	SS_DOCUMENTGROUP( StoreType.SITE,  false ),

	/** Templatestore Root */
	TS_ROOT( StoreType.TEMPLATE,  true ),

	/** Templatestore Ordner */
	TS_FOLDER( StoreType.TEMPLATE,  true ),

	/** Template */
	TS_TEMPLATE( StoreType.TEMPLATE,  false ),

	/** Seitengruppe im Template */
	TS_PAGES( StoreType.TEMPLATE,  true ),

	/** Seite im Template */
	TS_PAGE( StoreType.TEMPLATE,  false ),

	/** Bereichsgruppe im Template */
	TS_SECTIONS( StoreType.TEMPLATE,  true ),

	/** Bereich im Template */
	TS_SECTION( StoreType.TEMPLATE,  false ),

	/** Vorgabedefinition im Template */
	TS_ALLOWED( StoreType.TEMPLATE,  false ),

	/** Deprecated: Mapping-Gruppe im Template */
	@Deprecated
	TS_MAPPINGS( StoreType.TEMPLATE,  false ),

	/** Deprecated siehe TS_MAPPINGS */
	@Deprecated
	TS_MAPPING( StoreType.TEMPLATE,  false ),

	/** Formatgruppe im Template */
	TS_FORMATS( StoreType.TEMPLATE,  true ),

	/** Format im Template */
	TS_FORMAT( StoreType.TEMPLATE,  false ),

	/** Tabellenformat im Template */
	TS_TABLE_FORMAT( StoreType.TEMPLATE,  false ),

	/** Style im Template */
	TS_STYLE( StoreType.TEMPLATE,  false ),

	/** Formatfolder im Template */
	TS_FORMAT_FOLDER( StoreType.TEMPLATE,  true ),

	/** Link Gruppe im Template */
	TS_LINKS( StoreType.TEMPLATE,  true ),

	/** Link im Template */
	TS_LINK( StoreType.TEMPLATE,  false ),

	/** Linkordner im Template, veraltet */
	@Deprecated
	TS_LINK_FOLDER( StoreType.TEMPLATE,  true ),

	/** Skriptechain Gruppe im Template */
	TS_SCRIPTS( StoreType.TEMPLATE,  true ),

	/** Skriptechain im Template */
	TS_SCRIPT( StoreType.TEMPLATE,  false ),

	/** Skriptechain Ordner im Template */
	TS_SCRIPT_FOLDER( StoreType.TEMPLATE,  true ),

	/** Schema Gruppe im Template */
	TS_SCHEMES( StoreType.TEMPLATE,  true ),

	/** Schema im Template */
	TS_SCHEMA( StoreType.TEMPLATE,  true ),

	/** Tabellenfolder */
	TS_SCHEMA_FOLDER( StoreType.TEMPLATE,  true ),

	/** Tabelendefinition */
	TS_TABLE( StoreType.TEMPLATE,  false ),

	/** Abfragedefinition */
	TS_QUERY( StoreType.TEMPLATE,  false ),

	/** Workflow Gruppe im Templatestore Root */
	TS_WORKFLOWS( StoreType.TEMPLATE,  true ),

	/** Workflowdefinition im Templatestore Root */
	TS_WORKFLOW( StoreType.TEMPLATE,  false ),

	/** Ordner für Workflows im Templatestore Root */
	TS_WORKFLOW_FOLDER( StoreType.TEMPLATE,  true ),

	/** Globalstore Root */
	GS_ROOT( StoreType.GLOBAL,  true ),

	/** Startbereich im Globalstore Root */
	GS_CONTENT_AREA( StoreType.GLOBAL,  true ),

	/** Ordner im Globalstore */
	GS_FOLDER( StoreType.GLOBAL,  true ),

	/** Globale Seite */
	GS_PAGE( StoreType.GLOBAL,  false ),

	/** Body im Globalstore */
	GS_BODY( StoreType.GLOBAL,  false ),

	/** Bereich im Globalstore */
	GS_SECTION( StoreType.GLOBAL,  false ),

	/** Property Doc im Globalstore */
	GS_PROJECT_PROPERTIES( StoreType.GLOBAL,  false ),

	/** Userproperties im Globalstore */
	GS_USER_PROPERTIES( StoreType.GLOBAL,  false );

	/**
	 * Each constant fixes its store and whether it counts as a folder. The flag only labels the
	 * type; every element is still a plain StoreElement. Constants are grouped by store, so a new
	 * one belongs next to its store's other constants; inserting it shifts the ordinals of all
	 * later constants.
	 */
	@HideJavaDoc
	StoreElementType( StoreType type, boolean folder )
	{
		_type = type;
		_folder = folder;
	}

	/**
	 * Liefert den Store-Typ, zu dem dieser Elementtyp gehört.
	 */
	public StoreType getStoreType()
	{
		// Never null, because every constant passes a StoreType constant.
		return _type;
	}

	/**
	 * The folder flag is set per constant and never derived from the name. Roots, folders and
	 * group types such as TS_PAGES or TS_FORMATS are true, and so are TS_SCHEMA and
	 * GS_CONTENT_AREA. The deprecated group TS_MAPPINGS is false.
	 */
	@HideJavaDoc
	public boolean isFolder() {
		return _folder;
	}

	/**
	 * Both fields are final and set once by the constructor, so a constant's store and folder flag
	 * never change at runtime.
	 */
	private final StoreType _type;
	private final boolean _folder;
}
