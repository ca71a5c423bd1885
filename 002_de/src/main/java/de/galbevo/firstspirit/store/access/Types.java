package de.galbevo.firstspirit.store.access;

import de.galbevo.common.function.UnaryFunction;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.storage.Type;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Sammlung aller bekannten Typ-Konstanten fuer {@link Type}
 *
 * @see Use
 */
public class Types {
    /**
     * Filled only by the static block after every constant, ordered by the natural order of Type,
     * and handed out as an unmodifiable list.
     */
    private static final List<Type> _allTypes;
    /**
     * Maps each numeric type id to the name of the field that holds it. getTypeName and the debug
     * toString read it. The static block fills it and rejects duplicate ids.
     */
    private static final SortedMap<Integer, String> _typeNames;

    /**
     * Definiert fuer welche Art von Knoten oder Datenelement ein bestimmter Typindikator verwendet werden kann.
     */
    public static enum Use {
        INTERNAL,
        LEGACY,
        SERVER,
        PROJECT,
        STORE,
        STORE_ELEMENT,
        REFERENCE,
        UI,
        REFERENCE_INCOMING,
    }

    /**
     * How a type may be accessed. Every type without an explicit mode is ENABLED; only the
     * NODE_XML types are PROTECTED and the NODE_CHILDS types are DISABLED.
     */
    private enum AccessMode {
        ENABLED,
        PROTECTED,
        DISABLED;

        private AccessMode() {
        }
    }

    /**
     * These four registries are declared above the Type constants so that static initialisation
     * creates them first. Every createType call below writes into them, and moving them below the
     * constants would leave them null while the constants are created.
     */
    private static final Map<Use, SortedSet<Type>> _uses = new EnumMap<Use, SortedSet<Type>>(Use.class);
    private static final Map<Store.Type, SortedSet<Type>> _storeCommonTypes = new EnumMap<Store.Type, SortedSet<Type>>(Store.Type.class);
    /**
     * Keyed by plain tag strings such as "TEMPLATE". A type listed under several tags sits in the
     * set of each one.
     */
    private static final Map<String, SortedSet<Type>> _tagTypes = new HashMap<String, SortedSet<Type>>();
    /**
     * Keyed by the exact Type instance that createType received. Lookups with an extended type
     * therefore find nothing here.
     */
    private static final Map<Type, AccessMode> _accessibleTypes = new HashMap<Type, AccessMode>();

    /**
     * Version/Tag-Daten
     */
    public static final Type REVISION = createType(Type.REVISION_TYPE, Use.INTERNAL);
    public static final Type REVISION_META = createType(Type.REVISION_META_TYPE, Use.INTERNAL);
    public static final Type TAG = createType(Type.TAG_TYPE, Use.INTERNAL);
    public static final Type TAG_COUNTER = createType(Type.TAG_COUNTER, Use.INTERNAL);
    public static final Type REVISION_TAGS = createType(Type.REVISION_TAGS, Use.INTERNAL);
    /**
     * Enthaelt Daten, die beim Erzeugen von Arbeitsauftraegen gebraucht werden.
     */
    public static final Type WORKFLOW_TASK_COUNTER = createType(Type.WORKFLOW_TASK_COUNTER, Use.INTERNAL);

    /*****************
     * Daten-Elemente
     *****************/

    // TemplateStore
    public static final Type TEMPLATE_GUI_XML = createType(101, Use.STORE_ELEMENT, Store.Type.TEMPLATESTORE,
            "LINKTEMPLATEFOLDER", "TEMPLATE", "TABLE", "LINKTEMPLATE");

    public static final Type TEMPLATE_PREVIEW_PICTURE = createType(102, Use.STORE_ELEMENT, Store.Type.TEMPLATESTORE,
            "STYLETEMPLATE", "TEMPLATE", "TABLE", "TABLEFORMATTEMPLATE");

    public static final Type TEMPLATE_SOURCE = createType(103, Use.STORE_ELEMENT, Store.Type.TEMPLATESTORE,
            "TEMPLATE", "TABLE");

    public static final Type TEMPLATE_RULESET_XML = createType(221, Use.STORE_ELEMENT, Store.Type.TEMPLATESTORE,
            "TEMPLATE", "TABLE", "LINKTEMPLATE");

    /**
     * Standardzuweisungen von Einstellungen fuer Eigenschaften, Namen, Beschreibungen und Zugriffsrechten.
     */
    public static final Type TEMPLATE_DEFAULTS_XML = createType(161, Use.STORE_ELEMENT, Store.Type.TEMPLATESTORE,
            "TEMPLATE", "TABLE", "LINKTEMPLATE");

    /**
     * Element mit Konfigurationen zur Wiederverwendung von Typ-Gruppen, Sichtbarkeiten, Plugins.
     */
    public static final Type TEMPLATE_SNIPPET_XML = createType(225, Use.STORE_ELEMENT, Store.Type.TEMPLATESTORE,
            "TEMPLATE", "TABLE", "LINKTEMPLATE", "WORKFLOW");

    /**
     * Daten fuer die Seitenvorschau (test-daten)
     */
    public static final Type TEMPLATE_PREVIEW_DATA_XML = createType(228, Use.STORE_ELEMENT, Store.Type.TEMPLATESTORE,
            "LINKTEMPLATE");

    public static final Type FORMATTEMPLATE_SOURCE = createType(188, Use.STORE_ELEMENT, Store.Type.TEMPLATESTORE,
            "FORMATTEMPLATE");

    /**
     * Sourcen im neuen Structured Image Format fuer das Styleguide-Tool
     */
    public static final Type STYLETEMPLATE_SOURCE = createType(217, Use.STORE_ELEMENT, Store.Type.TEMPLATESTORE,
            "STYLETEMPLATE");

    /**
     * XML mit Festlegung der Referenzen der Base64-Sourcen des Styleguides
     */
    public static final Type STYLETEMPLATE_GUI_XML = createType(215, Use.STORE_ELEMENT, Store.Type.TEMPLATESTORE,
            "STYLETEMPLATE");

    public static final Type STYLETEMPLATE_DEFAULTS_XML = createType(216, Use.STORE_ELEMENT, Store.Type.TEMPLATESTORE,
            "STYLETEMPLATE");

    public static final Type STYLETEMPLATE_RULESET_XML = createType(224, Use.STORE_ELEMENT, Store.Type.TEMPLATESTORE,
            "STYLETEMPLATE");

    public static final Type TABLEFORMATTEMPLATE_DEFAULTS_XML = createType(218, Use.STORE_ELEMENT,
            Store.Type.TEMPLATESTORE, "TABLEFORMATTEMPLATE");

    public static final Type LINKTEMPLATE_SOURCE = createType(106, Use.STORE_ELEMENT, Store.Type.TEMPLATESTORE,
            "LINKTEMPLATE");

    /**
     * Script-Sourcen
     */
    public static final Type SCRIPT_SOURCE = createType(107, Use.STORE_ELEMENT, Store.Type.TEMPLATESTORE, "SCRIPT");

    /**
     * Daten fuer den Modus 'Sourcen' im View-Script-Editor
     */
    public static final Type SCRIPT_VIEW_SOURCE = createType(194, Use.STORE_ELEMENT, Store.Type.TEMPLATESTORE, "SCRIPT");

    /**
     * Daten fuer das UI
     */
    public static final Type SCRIPT_GUI_XML = createType(108, Use.STORE_ELEMENT, Store.Type.TEMPLATESTORE, "SCRIPT");

    /**
     * Standardzuweisungen von Eigenschaftseinstellungen und Namen.
     * Zugriffsrechte werden nicht beruecksichtigt, sondern werden automatisch auf aktuellen Benutzer gesetzt.
     */
    public static final Type SCRIPT_DEFAULTS_XML = createType(187, Use.STORE_ELEMENT, Store.Type.TEMPLATESTORE,
            "SCRIPT");

    /**
     * Element mit Konfigurationen zur Wiederverwendung von Typ-Gruppen, Sichtbarkeiten, Plugins.
     */
    public static final Type SCRIPT_RULESET_XML = createType(222, Use.STORE_ELEMENT, Store.Type.TEMPLATESTORE, "SCRIPT");

    /**
     * Workflowmodelle
     */
    public static final Type WORKFLOW_MODEL = createType(163, Use.STORE_ELEMENT, Store.Type.TEMPLATESTORE, "WORKFLOW");

    /**
     * Workflowmodelle im XPD-Schema fuer den SourceMode
     */
    public static final Type WORKFLOW_VIEW_SOURCE = createType(210, Use.STORE_ELEMENT, Store.Type.TEMPLATESTORE,
            "WORKFLOW");

    /**
     * Hilfsinformationen zur graphischen Darstellung im View-Mode.
     *
     * <p>Mappings der awfid auf coordinaten in einer canvas sowie
     * das prozentuale scaling defaultsmaessig.</p>
     */
    public static final Type WORKFLOW_GUI_XML = createType(213, Use.STORE_ELEMENT, Store.Type.TEMPLATESTORE, "WORKFLOW");

    /**
     * Standardzuweisungen von Eigenschaftseinstellungen und Namen.
     * Zugriffsrechte werden nicht beruecksichtigt, sondern werden automatisch auf aktuellen Benutzer gesetzt.
     */
    public static final Type WORKFLOW_DEFAULTS_XML = createType(214, Use.STORE_ELEMENT, Store.Type.TEMPLATESTORE,
            "WORKFLOW");

    /**
     * Element mit Konfigurationen zur Wiederverwendung von Typ-Gruppen, Sichtbarkeiten, Plugins.
     */
    public static final Type WORKFLOW_RULESET_XML = createType(223, Use.STORE_ELEMENT, Store.Type.TEMPLATESTORE,
            "WORKFLOW");

    /**
     * Mappings von product-Attributen auf FS-Attribute
     */
    public static final Type TABLE_ATTRIBUTES_MAPPING = createType(162, Use.STORE_ELEMENT, Store.Type.TEMPLATESTORE,
            "TABLE");

    /**
     * Metadaten eines Arbeitsauftrages
     */
    public static final Type WORKFLOW_TASK = createType(196, Use.STORE);

    /**
     * Metadaten eines gerade laufenden Workflows
     */
    public static final Type WORKFLOW_OPEN_TASK = createType(220, Use.STORE);

    @Deprecated
    public static final Type BACKUP_NODES = createType(104, Use.LEGACY);
    @Deprecated
    public static final Type BACKUP_INFO = createType(105, Use.LEGACY);

    /**
     * One of the few types spread over several stores and tags. Because it has tags, it is
     * registered per tag only and never in _storeCommonTypes.
     */
    public static final Type DATA_XML = createType(109, Use.STORE_ELEMENT,
            new Store.Type[]{Store.Type.SITESTORE, Store.Type.GLOBALSTORE, Store.Type.TEMPLATESTORE},
            new String[]{"SITESTORE", "SITENODE", "PROJECTSETTINGS", "QUERY", "SCHEMA", "TEMPLATE", "TABLE"});

    /**
     * Daten eines Listenelements
     */
    public static final Type PAGE_DATA_XML = createType(110, Use.STORE_ELEMENT,
            new Store.Type[]{Store.Type.PAGESTORE, Store.Type.GLOBALSTORE},
            new String[]{"PAGE", "GCA_PAGE"});

    /**
     * Daten eines Abschnittselements
     */
    public static final Type SECTION_DATA_XML = createType(111, Use.STORE_ELEMENT,
            new Store.Type[]{Store.Type.PAGESTORE, Store.Type.GLOBALSTORE},
            new String[]{"SECTION", "GCA_SECTION"});

    /**
     * Metadaten (Attribute) fuer alle Knoten in jedem Store.
     */
    public static final Type META_XML = createType(112, Use.STORE_ELEMENT);

    /***************
     * Page Store
     ***************/

    public static final Type PAGE_STORE_VERSION = createType(169, Use.STORE, Store.Type.PAGESTORE);
    public static final Type PAGE_STORE_ROOT_NODE = createType(113, Use.STORE, Store.Type.PAGESTORE);
    /**
     * PROTECTED marks the node XML as reachable only through a dedicated API (see isProtected).
     * The same pattern repeats for every store.
     */
    public static final Type PAGE_STORE_NODE_XML = createType(114, Use.STORE_ELEMENT, AccessMode.PROTECTED,
            Store.Type.PAGESTORE);
    public static final Type PAGE_STORE_NODE_PARENT = createType(153, Use.STORE_ELEMENT, Store.Type.PAGESTORE);

    /**
     * Eltern-Abbildung fuer freigegebene Elemente.
     */
    public static final Type PAGE_STORE_NODE_RELEASE_PARENT = createType(197, Use.STORE_ELEMENT, Store.Type.PAGESTORE);

    /**
     * DISABLED: the child list of a node cannot be accessed as a data type at all (see
     * isDisabled). The same holds for every NODE_CHILDS and NODE_RELEASE_CHILDS type.
     */
    public static final Type PAGE_STORE_NODE_CHILDS = createType(115, Use.STORE_ELEMENT, AccessMode.DISABLED,
            Store.Type.PAGESTORE);

    /**
     * Freigegebene Kind-Elemente.
     */
    public static final Type PAGE_STORE_NODE_RELEASE_CHILDS = createType(198, Use.STORE_ELEMENT, AccessMode.DISABLED,
            Store.Type.PAGESTORE);

    public static final Type PAGE_STORE_UI = createType(181, Use.UI, Store.Type.PAGESTORE);

    /****************
     * Media Store
     ****************/

    public static final Type MEDIA_STORE_VERSION = createType(170, Use.STORE, Store.Type.MEDIASTORE);
    public static final Type MEDIA_STORE_ROOT_NODE = createType(116, Use.STORE, Store.Type.MEDIASTORE);
    public static final Type MEDIA_STORE_NODE_XML = createType(117, Use.STORE_ELEMENT, AccessMode.PROTECTED,
            Store.Type.MEDIASTORE);
    public static final Type MEDIA_STORE_NODE_PARENT = createType(154, Use.STORE_ELEMENT, Store.Type.MEDIASTORE);

    /**
     * Eltern-Abbildung fuer freigegebene Elemente.
     */
    public static final Type MEDIA_STORE_NODE_RELEASE_PARENT = createType(199, Use.STORE_ELEMENT, Store.Type.MEDIASTORE);

    public static final Type MEDIA_STORE_NODE_CHILDS = createType(118, Use.STORE_ELEMENT, AccessMode.DISABLED,
            Store.Type.MEDIASTORE);

    /**
     * Freigegebene Kind-Elemente.
     */
    public static final Type MEDIA_STORE_NODE_RELEASE_CHILDS = createType(200, Use.STORE_ELEMENT, AccessMode.DISABLED,
            Store.Type.MEDIASTORE);

    public static final Type MEDIA_STORE_LEAF_UI = createType(164, Use.UI, Store.Type.MEDIASTORE);
    public static final Type MEDIA_STORE_FOLDER_UI = createType(165, Use.UI, Store.Type.MEDIASTORE);

    /*******************
     * Content Store
     *******************/

    public static final Type CONTENT_STORE_VERSION = createType(171, Use.STORE, Store.Type.CONTENTSTORE);
    public static final Type CONTENT_STORE_ROOT_NODE = createType(119, Use.STORE, Store.Type.CONTENTSTORE);
    public static final Type CONTENT_STORE_NODE_XML = createType(120, Use.STORE_ELEMENT, AccessMode.PROTECTED,
            Store.Type.CONTENTSTORE);
    public static final Type CONTENT_STORE_NODE_PARENT = createType(155, Use.STORE_ELEMENT, Store.Type.CONTENTSTORE);

    /**
     * Eltern-Abbildung fuer freigegebene Elemente.
     */
    public static final Type CONTENT_STORE_NODE_RELEASE_PARENT = createType(201, Use.STORE_ELEMENT,
            Store.Type.CONTENTSTORE);

    public static final Type CONTENT_STORE_NODE_CHILDS = createType(121, Use.STORE_ELEMENT, AccessMode.DISABLED,
            Store.Type.CONTENTSTORE);

    /**
     * Freigegebene Kind-Elemente.
     */
    public static final Type CONTENT_STORE_NODE_RELEASE_CHILDS = createType(202, Use.STORE_ELEMENT, AccessMode.DISABLED,
            Store.Type.CONTENTSTORE);

    /**
     * Format, in dem die Daten als XML-Typ gespeichert werden.
     */
    public static final Type CONTENT_STORE_DATA_UI = createType(183, Use.UI, Store.Type.CONTENTSTORE);
    /**
     * Knotentyp und Formatterdef-Referenzen fuer Knoten und Listenelemente.
     */
    public static final Type CONTENT_STORE_UI = createType(185, Use.UI, Store.Type.CONTENTSTORE);

    /*****************
     * Site Store
     *****************/

    public static final Type SITE_STORE_VERSION = createType(172, Use.STORE, Store.Type.SITESTORE);
    public static final Type SITE_STORE_ROOT_NODE = createType(122, Use.STORE, Store.Type.SITESTORE);
    public static final Type SITE_STORE_NODE_XML = createType(123, Use.STORE_ELEMENT, AccessMode.PROTECTED,
            Store.Type.SITESTORE);
    public static final Type SITE_STORE_NODE_PARENT = createType(156, Use.STORE_ELEMENT, Store.Type.SITESTORE);

    /**
     * Eltern-Abbildung fuer freigegebene Elemente.
     */
    public static final Type SITE_STORE_NODE_RELEASE_PARENT = createType(203, Use.STORE_ELEMENT, Store.Type.SITESTORE);

    public static final Type SITE_STORE_NODE_CHILDS = createType(124, Use.STORE_ELEMENT, AccessMode.DISABLED,
            Store.Type.SITESTORE);

    /**
     * Freigegebene Kind-Elemente.
     */
    public static final Type SITE_STORE_NODE_RELEASE_CHILDS = createType(204, Use.STORE_ELEMENT, AccessMode.DISABLED,
            Store.Type.SITESTORE);

    public static final Type SITE_STORE_LEAF_UI = createType(166, Use.UI, Store.Type.SITESTORE);
    public static final Type SITE_STORE_FOLDER_UI = createType(167, Use.UI, Store.Type.SITESTORE);

    /*************************
     * Template Store
     *************************/

    public static final Type TEMPLATE_STORE_VERSION = createType(173, Use.STORE, Store.Type.TEMPLATESTORE);
    public static final Type TEMPLATE_STORE_ROOT_NODE = createType(125, Use.STORE, Store.Type.TEMPLATESTORE);
    public static final Type TEMPLATE_STORE_NODE_XML = createType(126, Use.STORE_ELEMENT, AccessMode.PROTECTED,
            Store.Type.TEMPLATESTORE);
    public static final Type TEMPLATE_STORE_NODE_PARENT = createType(157, Use.STORE_ELEMENT, Store.Type.TEMPLATESTORE);

    /**
     * Eltern-Abbildung fuer freigegebene Elemente.
     */
    public static final Type TEMPLATE_STORE_NODE_RELEASE_PARENT = createType(205, Use.STORE_ELEMENT,
            Store.Type.TEMPLATESTORE);

    public static final Type TEMPLATE_STORE_NODE_CHILDS = createType(127, Use.STORE_ELEMENT, AccessMode.DISABLED,
            Store.Type.TEMPLATESTORE);

    /**
     * Freigegebene Kind-Elemente.
     */
    public static final Type TEMPLATE_STORE_NODE_RELEASE_CHILDS = createType(206, Use.STORE_ELEMENT,
            AccessMode.DISABLED, Store.Type.TEMPLATESTORE);

    public static final Type TEMPLATE_STORE_UI = createType(168, Use.UI, Store.Type.TEMPLATESTORE);
    /**
     * The tag restricts this UI type to the one node kind. Because of the tag it does not appear
     * in the TEMPLATESTORE store set, unlike TEMPLATE_STORE_UI.
     */
    public static final Type SCHEMA_UI = createType(191, Use.UI, Store.Type.TEMPLATESTORE, "SCHEMA");
    public static final Type LINKTEMPLATE_UI = createType(192, Use.UI, Store.Type.TEMPLATESTORE, "LINKTEMPLATE");
    public static final Type FORMATTEMPLATE_UI = createType(193, Use.UI, Store.Type.TEMPLATESTORE, "FORMATTEMPLATE");
    public static final Type TABLEFORMATTEMPLATE_UI = createType(211, Use.UI, Store.Type.TEMPLATESTORE,
            "TABLEFORMATTEMPLATE");
    public static final Type STYLETEMPLATE_UI = createType(212, Use.UI, Store.Type.TEMPLATESTORE, "STYLETEMPLATE");

    /**************
     * Allgemeine Dokumente
     **************/

    public static final Type GLOBAL_STORE_VERSION = createType(174, Use.STORE, Store.Type.GLOBALSTORE);
    public static final Type GLOBAL_STORE_ROOT_NODE = createType(128, Use.STORE, Store.Type.GLOBALSTORE);

    public static final Type GLOBAL_STORE_NODE_XML = createType(129, Use.STORE_ELEMENT, AccessMode.PROTECTED,
            Store.Type.GLOBALSTORE);
    public static final Type GLOBAL_STORE_NODE_PARENT = createType(158, Use.STORE_ELEMENT, Store.Type.GLOBALSTORE);

    /**
     * Eltern-Abbildung fuer freigegebene Elemente.
     */
    public static final Type GLOBAL_STORE_NODE_RELEASE_PARENT = createType(207, Use.STORE_ELEMENT,
            Store.Type.GLOBALSTORE);

    public static final Type GLOBAL_STORE_NODE_CHILDS = createType(130, Use.STORE_ELEMENT, AccessMode.DISABLED,
            Store.Type.GLOBALSTORE);

    /**
     * Freigegebene Kind-Elemente.
     */
    public static final Type GLOBAL_STORE_NODE_RELEASE_CHILDS = createType(208, Use.STORE_ELEMENT, AccessMode.DISABLED,
            Store.Type.GLOBALSTORE);

    public static final Type GLOBAL_STORE_UI = createType(131, Use.UI, Store.Type.GLOBALSTORE);

   /**************************************
    * Client-Systemdaten (global, projekt, lokal)
    **************************************/

    /**
     * @deprecated
     */
    @Deprecated
    public static final Type GLOBAL_SYSSTORE_VERSION = createType(175, Use.LEGACY);
    /**
     * @deprecated
     */
    @Deprecated
    public static final Type GLOBAL_SYSSTORE_ROOT_NODE = createType(134, Use.LEGACY);
    /**
     * @deprecated
     */
    @Deprecated
    public static final Type GLOBAL_SYSSTORE_NODE_XML = createType(135, Use.LEGACY);

    /**
     * @deprecated
     */
    @Deprecated
    public static final Type GLOBAL_SYSSTORE_NODE_PARENT = createType(159, Use.LEGACY);

    /**
     * @deprecated
     */
    @Deprecated
    public static final Type GLOBAL_SYSSTORE_NODE_CHILDS = createType(136, Use.LEGACY);
   /**************************************
    * Client-Systemdaten (nur cms-projekt)
    **************************************/

    /**
     * @deprecated
     */
    @Deprecated
    public static final Type STORE_VERSION = createType(176, Use.LEGACY);
    /**
     * @deprecated
     */
    @Deprecated
    public static final Type STORE_ROOT_NODE = createType(137, Use.LEGACY);
    /**
     * @deprecated
     */
    @Deprecated
    public static final Type STORE_NODE_XML = createType(138, Use.LEGACY);

    /**
     * @deprecated
     */
    @Deprecated
    public static final Type STORE_NODE_PARENT = createType(160, Use.LEGACY);

    /**
     * @deprecated
     */
    @Deprecated
    public static final Type STORE_NODE_CHILDS = createType(139, Use.LEGACY);

    /************************
     * Allgemeine Dokumente
     ************************/

    public static final Type DELETED_NODE = createType(140, Use.STORE);

    /***********************************
     * Typen fuer Medien-Metadaten
     ***********************************/

    public static final Type MEDIA_STORE_PICTURE = createType(148, Use.STORE_ELEMENT, Store.Type.MEDIASTORE, "MEDIUM");
    public static final Type MEDIA_STORE_FILE = createType(149, Use.STORE_ELEMENT, Store.Type.MEDIASTORE, "MEDIUM");
    public static final Type MEDIA_STORE_CACHED_PREVIEW = createType(150, Use.STORE_ELEMENT, Store.Type.MEDIASTORE,
            "MEDIUM");
    public static final Type MEDIA_STORE_CACHED_PICTURE = createType(151, Use.STORE_ELEMENT, Store.Type.MEDIASTORE,
            "MEDIUM");
    public static final Type MEDIA_STORE_CACHED_PICTURE_META = createType(152, Use.STORE_ELEMENT, Store.Type.MEDIASTORE,
            "MEDIUM");

    /*************************************
     * Referenzen zwischen Knoten
     *************************************/

    public static final Type REFS_INCOMING_BY_ID = createType(177, Use.REFERENCE_INCOMING);
    public static final Type REFS_INCOMING_BY_NAME = createType(178, Use.REFERENCE_INCOMING);

    public static final Type REFS_OUTGOING_BY_ID = createType(179, Use.REFERENCE);
    public static final Type REFS_OUTGOING_BY_NAME = createType(182, Use.REFERENCE);

    public static final Type REFS_BROKEN_NAMES = createType(184, Use.REFERENCE);

    public static final Type REFS_TARGET_REFS = createType(190, Use.REFERENCE);

    public static final Type REFS_EXTERNAL_REFS = createType(209, Use.REFERENCE);

    /**
     * Gruppe aller typen bei denen es sich um Referenzen auf andere Elemente und Programm-Teile handelt.
     */
    public static final Set<Type> REF_TYPES = Collections.unmodifiableSet(new HashSet<Type>(Arrays.asList(
            REFS_BROKEN_NAMES,
            REFS_INCOMING_BY_ID,
            REFS_EXTERNAL_REFS,
            REFS_INCOMING_BY_NAME,
            REFS_OUTGOING_BY_ID,
            REFS_OUTGOING_BY_NAME,
            REFS_TARGET_REFS
    )));

    /*************************************
     * Properties auf Projektebene
     *************************************/

    public static final Type PROJECT_CUSTOM_PROPERTIES = createType(186, Use.PROJECT);

    /**
     * @deprecated Elementselektion auf Projektebene, z.B. ausgewaehlte Zielgruppe
     */
    @Deprecated
    public static final Type PROJECT_STORE_ELEMENT_SELECTION = createType(189, Use.PROJECT);

    /***************************************************
     * Auftragsundefinierbare Daten von Datenelementen
     **************************************************/

    public static final Type NODE_CREATION_INFO = createType(219, Use.STORE_ELEMENT);

    /***************************************************
     * Konfigurationsoptionen eines Projektes
     **************************************************/

    public static final Type FEATURE_PARAMETERS = createType(226, Use.PROJECT);

    /*************************************
     * Konfigurationen des Betriebskerns
     *************************************/

    /**
     * Nutzerbasierte Statistikdaten
     */
    public static final Type USER_STATISTIC = createType(195, Use.SERVER);

    public static final Type APP_PASSWORDS = createType(227, Use.SERVER);

    /*************************************
     * statically layouted descriptors
     *************************************/

    static {

        // Collects every static field of type Type by reflection, so a new constant is picked up
        // without being listed by hand. Fields of other types, such as REF_TYPES, are skipped by
        // the type check.
        List<Type> list = new ArrayList<Type>();
        SortedMap<Integer, String> m = new TreeMap<Integer, String>();
        Field[] fields = Types.class.getDeclaredFields();

        for (Field f : fields) {
            // Static fields of type Type are only those declared in this class. Nested enums and
            // their constants are not fields of Types.
            if (Modifier.isStatic(f.getModifiers()) && f.getType().equals(Type.class)) {
                Type t;
                try {
                    // Reading a static field needs no instance, so null is passed. The fields are
                    // already set because this block runs after all constant initialisers.
                    t = (Type) f.get(null);
                    // Two constants with the same numeric id would stop the class from loading.
                    // The message names the id and the second field, for example "Duplicate type
                    // id: 110 X" if X reused PAGE_DATA_XML's id.
                    if (m.containsKey(t.getType())) {
                        throw new IllegalStateException("Duplicate type id: " + t.getType() + ' ' + f.getName());
                    }
                    list.add(t);
                    m.put(t.getType(), f.getName());
                } catch (IllegalAccessException e) {
                    // A failed reflective read is turned into an unchecked error, which also makes
                    // class initialisation fail.
                    throw new IllegalStateException(e);
                }
            }
        }

        // Sorting uses the natural order of Type, so getAllTypes does not depend on the
        // declaration order that getDeclaredFields returns.
        Collections.sort(list);

        _allTypes = Collections.unmodifiableList(list);
        _typeNames = Collections.unmodifiableSortedMap(m);

        // Installs a global formatter on Type that prints the field name instead of the raw id.
        // Every Type's debug output depends on this class having been loaded.
        Type.setDebugToStringFunction(new UnaryFunction<String, Type>() {
            @Override
            public String invoke(final de.galbevo.storage.Type t) {
                // For an id not declared here, name is null. Without extensions this returns null,
                // and with extensions the text starts with "null".
                String name = _typeNames.get(t.getType());
                if (!t.hasExtensions()) {
                    return name;
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append(name);
                    sb.append(" (");
                    // The length is read as 4 for the base id plus 8 per long extension. For
                    // example, length 12 means one long and 20 means two, and these print as "NAME
                    // (5, 7)". Other lengths, and every type whose name ends in _UI, are printed
                    // as a string extension.
                    if (!name.endsWith("_UI") && (t.getLength() - 4) % 8 == 0) {
                        long[] extensions = t.getExtensions();
                        for (int i = 0 ; i < extensions.length ; i++) {
                            if (i > 0) {
                                sb.append(", ");
                            }
                            sb.append(extensions[i]);
                        }
                    } else {
                        sb.append(t.getStringExtension());
                    }
                    sb.append(')');
                    return sb.toString();
                }
            }
        });
    }

    /**
     * Holds only static registries and constants, so it is never instantiated.
     */
    private Types() {
    }

    /**
     * Passes every store type but no tags, so the type lands in the common set of every store.
     * getStoreType then cannot pick a single store for it.
     */
    private static Type createType(Type type, Use use) {
        return createType(type, use, AccessMode.ENABLED, Store.Type.values(), null);
    }

    /**
     * Same as above for a plain numeric id. Used for INTERNAL, LEGACY, SERVER, PROJECT and
     * REFERENCE types and for store-wide STORE_ELEMENT types like META_XML.
     */
    private static Type createType(int type, Use use) {
        return createType(Type.createType(type), use, AccessMode.ENABLED, Store.Type.values(), null);
    }

    /**
     * Single-store variant with ENABLED access. If tags are given, the store argument is ignored
     * for registration (see the central overload).
     */
    private static Type createType(int type, Use use, Store.Type storeType, String... tags) {
        return createType(Type.createType(type), use, AccessMode.ENABLED, new Store.Type[]{storeType}, tags);
    }

    /**
     * Single-store variant with an explicit access mode. The node XML and child types use it.
     */
    private static Type createType(int type, Use use, AccessMode accessMode, Store.Type storeType, String... tags) {
        return createType(Type.createType(type), use, accessMode, new Store.Type[]{storeType}, tags);
    }

    /**
     * Multi-store variant for types shared by several stores, such as DATA_XML.
     */
    private static Type createType(int type, Use use, Store.Type[] storeTypes, String[] tags) {
        return createType(Type.createType(type), use, AccessMode.ENABLED, storeTypes, tags);
    }
    
    /**
     * The central registration every constant goes through. It must run during static
     * initialisation only, because the registries are plain HashMap, EnumMap and TreeSet instances
     * without synchronisation. It returns the same instance it got, so the registries hold the
     * very objects assigned to the constants.
     */
    private static Type createType(Type type, Use use, AccessMode accessMode, Store.Type[] storeTypes, String[] tags) {
        // A null use skips the use index. isInternal and similar checks then never match the type.
        if (use != null) {
            SortedSet<Type> set = _uses.get(use);
            if (set == null) {
                set = new TreeSet<Type>();
                _uses.put(use, set);
            }
            set.add(type);
        }
        // tagged types are registered per tag only, untagged ones per store
        if (tags != null && tags.length > 0) {
            for (String tag : tags) {
                SortedSet<Type> set = _tagTypes.get(tag);
                if (set == null) {
                    set = new TreeSet<Type>();
                    _tagTypes.put(tag, set);
                }
                set.add(type);
            }
        } else if (storeTypes != null) {
            for (Store.Type st : storeTypes) {
                SortedSet<Type> set = _storeCommonTypes.get(st);
                if (set == null) {
                    set = new TreeSet<Type>();
                    _storeCommonTypes.put(st, set);
                }
                set.add(type);
            }
        }
        // Re-registering the same type would overwrite its access mode. The static block rejects
        // duplicate ids before that can go unnoticed at lookup time.
        _accessibleTypes.put(type, accessMode);
        return type;
    }

    /**
     * Ermittelt, ob das indizierte Element zum internen Gebrauch vorgesehen ist.
     *
     * @param type Indikator
     * @return <code>true</code>, wenn der Indikator ein internes Element indiziert, sonst <code>false</code>
     */
    public static boolean isInternal(Type type) {
        // Compares the base type, so a type created with extensions from an internal id still
        // counts as internal. This needs every Use value to have at least one registered type,
        // because _uses.get returns null for a use nobody registered.
        return _uses.get(Use.INTERNAL).contains(type.getBaseType());
    }

    /**
     * Ermittelt, ob der Indikator einen Typen, der direkt oder indirekt Referenzen um Ausdruck bringt
     *
     * @param type Indikator
     * @return <code>true</code>, wenn der Indikator eine spezielle Bezugssemantik hat, sonst <code>false</code>
     */
    public static boolean isReference(Type type) {
        // Reduced to its base so that extended reference types match the registered constants.
        Type baseType = type.getBaseType();
        return _uses.get(Use.REFERENCE).contains(baseType) || _uses.get(Use.REFERENCE_INCOMING).contains(baseType);
    }

    /**
     * Ermittelt, ob der Indikator auf eine eingehende Referenz zeigt.
     *
     * @param type Indikator
     * @return <code>true</code>, wenn der Indikator eine eingehende Referenz indiziert, sonst <code>false</code>
     */
    public static boolean isIncomingReference(Type type) {
        return _uses.get(Use.REFERENCE_INCOMING).contains(type.getBaseType());
    }

    /**
     * Ermittelt, ob der Indikator auf eine ausgehende Referenz zeigt.
     *
     * @param type Indikator
     * @return <code>true</code>, wenn der Indikator eine ausgehende Referenz indiziert, sonst <code>false</code>
     */
    public static boolean isOutgoingReference(Type type) {
        // TARGET_REFS counts as outgoing, while BROKEN_NAMES and EXTERNAL_REFS are references but
        // neither incoming nor outgoing by this method.
        Type baseType = type.getBaseType();
        return     baseType.equals(REFS_OUTGOING_BY_ID)
                || baseType.equals(REFS_OUTGOING_BY_NAME)
                || baseType.equals(REFS_TARGET_REFS);
    }

    /**
     * Ermittelt, ob der Indikator ein Oberflaechenelement indiziert.
     *
     * @param type Indikator
     * @return <code>true</code>, wenn der Indikator ein Oberflaechenelement ist, sonst <code>false</code>
     */
    public static boolean isUi(Type type) {
        // Base-type match, so extended UI types, such as those printed with a string extension in
        // the debug output, are still recognised.
        return _uses.get(Use.UI).contains(type.getBaseType());
    }

    /**
     * indicates wether a type contains some javax-xml content
     */
    public static boolean isXmlType(Type type) {
        // Uses exact equality, not the base type. A type carrying extensions is not reported as
        // XML even if its base is one of these.
        return type.equals(DATA_XML)
            || type.equals(META_XML)
            || type.equals(PAGE_STORE_NODE_XML)
            || type.equals(SITE_STORE_NODE_XML)
            || type.equals(MEDIA_STORE_NODE_XML)
            || type.equals(CONTENT_STORE_NODE_XML)
            || type.equals(TEMPLATE_STORE_NODE_XML)
            || type.equals(GLOBAL_STORE_NODE_XML);
    }

    /**
     * Liefert eine Liste aller bekannten Indikatoren (mit Bedeutung), die im System verwendet werden.
     *
     * @return Liste der Typen
     */
    public static List<Type> getAllTypes() {
        // Already unmodifiable, so the shared instance is returned directly.
        return _allTypes;
    }

    /**
     * Liefert den zum Indikator gehoerigen Namen.
     *
     * @param typeId Indikator
     * @return Name des Typen oder <code>null</code>, wenn unbekannt
     */
    public static String getTypeName(int typeId) {
        // Returns null for ids not declared as a constant here. Extended types share the name of
        // their base id.
        return _typeNames.get(typeId);
    }

    /**
     * Returns the single store whose common set holds the base type. It returns null if no store
     * does, which is the case for every tagged type, or if several do, which is the case for types
     * registered for all stores and for DATA_XML.
     */
    public static Store.Type getStoreType(Type type) {
        Type baseType = type.getBaseType();
        Store.Type storeType = null;
        for (Map.Entry<Store.Type, SortedSet<Type>> entry : _storeCommonTypes.entrySet()) {
            if (entry.getValue().contains(baseType)) {
                // The first matching store is kept. A second, different match ends the search with
                // null.
                if (storeType == null || storeType == entry.getKey()) {
                    storeType = entry.getKey();
                } else {
                    return null;
                }
            }
        }
        return storeType;
    }

    /**
     * Sucht nach Indikatoren des Stores <code>storeType</code> und des Tags <code>tag</code>.
     * Ist <code>use</code> nicht <code>null</code>, werden nur Indikatoren mit dieser Verwendung geliefert.
     *
     * @param use       Verwendungselement
     * @param storeType Speicherformat
     * @param tag       Verwendungsscope
     * @return passende Indikatoren
     */
    public static SortedSet<Type> getTypes(Use use, Store.Type storeType, String tag) {
        // Fast path: only a use is given, so the whole use set is returned as a read-only view. It
        // throws if that use has no registered types.
        if (use != null && storeType == null && tag == null) {
            return Collections.unmodifiableSortedSet(_uses.get(use));
        }
        // Otherwise the result is the union of the store's untagged types and the tag's types,
        // filtered by use. With store and tag both null, the result is always empty, even if a use
        // is given.
        SortedSet<Type> result = new TreeSet<Type>();
        // An unknown store or tag adds nothing instead of failing.
        if (storeType != null && _storeCommonTypes.containsKey(storeType)) {
            result.addAll(_storeCommonTypes.get(storeType));
        }
        if (tag != null && _tagTypes.containsKey(tag)) {
            result.addAll(_tagTypes.get(tag));
        }
        if (use != null) {
            // retainAll would throw on a null argument, so this also relies on every Use value
            // having registered types.
            result.retainAll(_uses.get(use));
        }
        return Collections.unmodifiableSortedSet(result);
    }

    /**
     * Ermittelt, ob der Zugriff auf diesen Datentyp immer nur ueber eine speziellen API erfolgen
     * darf. Wird in der Regel nicht benoetigt und ist nur fuer die oberen Verwaltungsebenen
     * des Content-Management-Systems von Interesse.
     *
     * @param type Indikator
     * @return <code>true</code>, wenn der Indikator protected ist, sonst <code>false</code>
     */
    public static boolean isProtected(Type type) {
        // Looks up the exact instance key. Types with extensions, and types not created here, get
        // null from the map and therefore report false.
        return _accessibleTypes.get(type) == AccessMode.PROTECTED;
    }

    /**
     * Ermittelt, ob der Zugriff auf diesen Datentyp gesperrt ist.
     *
     * @param type Indikator
     * @return <code>true</code>, wenn der Indikator disabled ist, sonst <code>false</code>
     */
    public static boolean isDisabled(Type type) {
        // Same exact-key lookup as isProtected, so only the registered constants can be DISABLED.
        return _accessibleTypes.get(type) == AccessMode.DISABLED;
    }


    /*
     *
     * Folgend wird eine Auswahl von Typen zur Repraesentation von Dokumenten im Mediastore bereitgestellt.
     *
     */
    /**
     * Berechnet einen Dokumenttypen fuer einen Mediastore-Knoten.
     *
     * @param normName      wird nur fuer Bild-Typen verwendet.
     * @param langShortName Falls ungleich <code>null</code>, wird ein sprachspezifischer Typ berechnet.
     * @return Type fuer das gewuenschte Dokument.
     */
    public static Type createMediaStorePictureType(String normName, String langShortName) {
        // normName must not be null, because hashCode is called on it unconditionally. Different
        // names with equal hash codes produce the same type.
        int code = normName.hashCode();
        if (langShortName == null) {
            // One extension, the name hash. Since the base is MEDIA_STORE_PICTURE, isProtected and
            // isXmlType give false for the result, but base-type checks still match.
            return Type.createType(MEDIA_STORE_PICTURE.getType(), code);
        } else {
            int langCode = langShortName.hashCode();
            // Two long extensions in the order name hash, language hash. The int hashes are
            // widened to long, so negative hashes stay negative. In the debug output this prints
            // as "MEDIA_STORE_PICTURE (a, b)".
            return Type.createType(MEDIA_STORE_PICTURE.getType(), new long[]{code, langCode});
        }
    }

    /**
     * Berechnet einen Dokumenttypen fuer einen Mediastore-Knoten.
     *
     * @param langShortName Falls ungleich <code>null</code>, wird ein sprachspezifischer Typ berechnet.
     * @return Type fuer das gewuenschte Dokument.
     */
    public static Type createMediaStoreFileType(String langShortName) {
        // Without a language the plain file type without extensions is created. It has the same id
        // as MEDIA_STORE_FILE but is built by Type.createType rather than being the registered
        // constant.
        if (langShortName != null) {
            int langCode = langShortName.hashCode();
            // One extension holding the language hash, so each language gets its own file type
            // under the same base id.
            return Type.createType(MEDIA_STORE_FILE.getType(), langCode);
        } else {
            return Type.createType(MEDIA_STORE_FILE.getType());
        }
    }

    /**
     * Berechnet einen Dokumenttypen fuer einen PreviewSource mit Vorschaudaten.
     *
     * @param lang  Sprache entsprechend kodiert
     * @return Type fuer die Vorschaudaten
     *
     */
    public static Type createMediaStorePreviewType(String lang) {
        Type type;
        if (lang != null) {
            // The extension is the hash of the encoded language string. Two languages whose
            // strings hash equally share one preview type.
            type = Type.createType(Types.MEDIA_STORE_CACHED_PREVIEW, lang.hashCode());
        } else {
            // Without a language, the registered constant itself is returned, not a new instance.
            type = Types.MEDIA_STORE_CACHED_PREVIEW;
        }
        return type;
    }

}
