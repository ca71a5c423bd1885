/*
 * String constants for store tag names, compared as exact, case-sensitive strings. Most values
 * equal their constant names.
 */
package de.galbevo.firstspirit.store.access;

/**
 * Tag name constants for the known tags in the FirstSpirit store.
 */
public class TagNames {

    public static final String BODY = "BODY";
    /**
     * The constant name has an underscore but the value does not, unlike MEDIANODE and SITENODE,
     * whose names match their values.
     */
    public static final String PAGE_NODE = "PAGENODE";
    public static final String PAGE = "PAGE";
    public static final String PAGESTORE = "PAGESTORE";
    public static final String SECTION = "SECTION";
    public static final String MEDIANODE = "MEDIANODE";
    public static final String MEDIUM = "MEDIUM";
    public static final String PICTURE = "PICTURE";
    /**
     * The digit is part of the tag, so "CONTENT" alone would not match.
     */
    public static final String CONTENT2 = "CONTENT2";
    public static final String CONTENTFOLDER = "CONTENTFOLDER";
    public static final String CONTENTSTORE = "CONTENTSTORE";
    public static final String DOCGROUP = "DOCGROUP";
    public static final String SITENODE = "SITENODE";
    public static final String PAGEREF = "PAGEREF";
    public static final String SITESTORE = "SITESTORE";
    /**
     * In the GCA_ tags, the underscore is part of the value.
     */
    public static final String GCA_BODY = "GCA_BODY";
    public static final String GLOBALCONTENTNODE = "GLOBALCONTENTNODE";
    public static final String GCA_PAGE = "GCA_PAGE";
    public static final String GCA_SECTION = "GCA_SECTION";
    public static final String GLOBALCONTENT = "GLOBALCONTENT";
    public static final String GLOBALSTORE = "GLOBALSTORE";
    public static final String PROJECTSETTINGS = "PROJECTSETTINGS";
    public static final String USERSETTINGS = "USERSETTINGS";
    public static final String URLSETTINGS = "URLSETTINGS";
    /**
     * Folder, single and plural tags differ only by suffix, e.g. FORMATTEMPLATE and
     * FORMATTEMPLATES, so lookups must use the exact constant rather than a prefix.
     */
    public static final String FORMATTEMPLATEFOLDER = "FORMATTEMPLATEFOLDER";
    public static final String FORMATTEMPLATE = "FORMATTEMPLATE";
    public static final String FORMATTEMPLATES = "FORMATTEMPLATES";
    public static final String LINKTEMPLATEFOLDER = "LINKTEMPLATEFOLDER";
    public static final String LINKTEMPLATE = "LINKTEMPLATE";
    public static final String LINKTEMPLATES = "LINKTEMPLATES";
    public static final String PAGETEMPLATES = "PAGETEMPLATES";
    public static final String QUERY = "QUERY";
    public static final String SCHEMAFOLDER = "SCHEMAFOLDER";
    public static final String SCHEMA = "SCHEMA";
    /**
     * The plural is SCHEMES, not SCHEMA plus a suffix as with the other plurals.
     */
    public static final String SCHEMES = "SCHEMES";
    public static final String SCRIPTFOLDER = "SCRIPTFOLDER";
    public static final String SCRIPT = "SCRIPT";
    public static final String SCRIPTS = "SCRIPTS";
    public static final String SECTIONTEMPLATES = "SECTIONTEMPLATES";
    public static final String STYLETEMPLATE = "STYLETEMPLATE";
    public static final String TABLEFORMATTEMPLATE = "TABLEFORMATTEMPLATE";
    public static final String TABLE = "TABLE";
    /**
     * TEMPLATEFOLDER and TEMPLATE also appear as substrings of other tags here, so substring
     * matching would confuse them.
     */
    public static final String TEMPLATEFOLDER = "TEMPLATEFOLDER";
    public static final String TEMPLATE = "TEMPLATE";
    public static final String TEMPLATESTORE = "TEMPLATESTORE";
    public static final String WORKFLOWFOLDER = "WORKFLOWFOLDER";
    public static final String WORKFLOW = "WORKFLOW";
    public static final String WORKFLOWS = "WORKFLOWS";
    public static final String ARCHIVE = "ARCHIVE";
    public static final String RESOLUTION = "RESOLUTION";
    public static final String FILE = "FILE";
    public static final String MEDIASTORE = "MEDIASTORE";
}
