/*
 * Declares a management view of per-store object counts for a project, plus three parameterless
 * operations that reset or recompute them and a string status of the counting. Under the standard
 * MBean naming pattern, each no-argument getter becomes a read-only attribute named by dropping
 * the get prefix, and each void method becomes an operation. The ApiDoc annotations carry each
 * member's description and first version.
 */
package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.common.ApiDoc;

@ApiDoc(comment = "Statistic values, based on search index", since = "4.0.")
public interface ProjectStoresStatisticsMBean {

    /**
     * This method and the next two take no arguments and return nothing, so they are operations
     * rather than attributes: clients invoke them instead of reading them.
     */
    @ApiDoc(comment = "Reset project stores.", since = "5.0.")
    void resetProjectStores();

    @ApiDoc(comment = "Reset counters.", since = "5.0.")
    void resetCounters();

    @ApiDoc(comment = "Calculate counters.", since = "5.0.")
    void calculateCounters();

    /**
     * The underscore stays in the derived attribute name, which is therefore _Status. Renaming the
     * method renames the attribute that clients look up.
     */
    @ApiDoc(comment = "Status of counting.", since = "5.0")
    String get_Status();

    /**
     * Every counter is a long with a get prefix and no parameters, so each is exposed as an
     * attribute. Adding a parameter or a void return would stop that.
     */
    @ApiDoc(comment = "Total count of objects in project.", since = "5.0")
    long getAll();

    /**
     * Store totals keep their underscore too, which gives attribute names such as All_PageStore,
     * All_ContentStore and All_GlobalStore.
     */
    @ApiDoc(comment = "Total count of objects in the project's page store.", since = "5.0")
    long getAll_PageStore();

    /**
     * Per-type counters for a store follow its total. The page store has six of them, from folders
     * through content sections.
     */
    @ApiDoc(comment = "Number of page folders in the project's page store.", since = "4.0")
    long getPageStoreFolders();

    @ApiDoc(comment = "Number of pages in the project's page store.", since = "4.0")
    long getPageStorePages();

    @ApiDoc(comment = "Number of body nodes in the project's page store.", since = "5.0")
    long getPageStoreBodyNodes();

    @ApiDoc(comment = "Number of sections in the project's page store.", since = "4.0")
    long getPageStoreSections();

    @ApiDoc(comment = "Number of section references in the project's page store.", since = "5.2.15")
    long getPageStoreSectionReferences();

    @ApiDoc(comment = "Number of content sections in the project's page store.", since = "5.2.15")
    long getPageStoreContentSections();

    /**
     * Content-store group: a total plus two per-type counters, folders and definitions.
     */
    @ApiDoc(comment = "Total count of objects in the project's content store.", since = "5.0")
    long getAll_ContentStore();

    @ApiDoc(comment = "Number of folders in the project's content store.", since = "4.0")
    long getContentStoreFolders();

    @ApiDoc(comment = "Number of content definitions in the project's content store.", since = "4.0")
    long getContentStoreDefinitions();

    /**
     * Site-store group: a total plus three per-type counters, for folders, page references and
     * document groups.
     */
    @ApiDoc(comment = "Total count of objects in the project's site store.", since = "5.0")
    long getAll_SiteStore();

    @ApiDoc(comment = "Number of folders in the project's site store.", since = "4.0")
    long getSiteStoreFolders();

    @ApiDoc(comment = "Number of page references in the project's site store.", since = "4.0")
    long getSiteStorePageReferences();

    @ApiDoc(comment = "Number of document groups in the project's site store.", since = "4.0")
    long getSiteStoreDocumentGroups();

    /**
     * Media-store group: a total plus two per-type counters, folders and media.
     */
    @ApiDoc(comment = "Total count of objects in the project's media store.", since = "5.0")
    long getAll_MediaStore();

    @ApiDoc(comment = "Number of folders in the project's media store.", since = "4.0")
    long getMediaStoreFolders();

    @ApiDoc(comment = "Number of media in the project's media store.", since = "4.0")
    long getMediaStoreMedia();

    /**
     * Global-store group: a total plus five per-type counters, from body nodes to global content
     * areas.
     */
    @ApiDoc(comment = "Total count of objects in the project's global store.", since = "5.2.15")
    long getAll_GlobalStore();

    @ApiDoc(comment = "Number of body nodes in the project's global store.", since = "5.2.15")
    long getGlobalStoreBodyNodes();

    @ApiDoc(comment = "Number of folder nodes in the project's global store.", since = "5.2.15")
    long getGlobalStoreFolders();

    @ApiDoc(comment = "Number of page nodes in the project's global store.", since = "5.2.15")
    long getGlobalStorePages();

    @ApiDoc(comment = "Number of section nodes in the project's global store.", since = "5.2.15")
    long getGlobalStoreSections();

    @ApiDoc(comment = "Number of global content area nodes in the project's global store.", since = "5.2.15")
    long getGlobalStoreGlobalContentArea();

    /**
     * Template-store group, the largest: a total plus ten per-type counters, from format templates
     * to table format templates.
     */
    @ApiDoc(comment = "Total count of objects in the project's template store.", since = "5.0")
    long getAll_TemplateStore();

    @ApiDoc(comment = "Number of format templates in the project's template store.", since = "4.0")
    long getTemplateStoreFormatTemplates();

    @ApiDoc(comment = "Number of page and section templates in the project's template store.", since = "4.0")
    long getTemplateStorePageTemplates();

    @ApiDoc(comment = "Number of link templates in the project's template store.", since = "4.0")
    long getTemplateStoreLinkTemplates();

    @ApiDoc(comment = "Number of table templates in the project's template store.", since = "4.0")
    long getTemplateStoreTableTemplates();

    @ApiDoc(comment = "Number of workflows in the project's template store.", since = "4.0")
    long getTemplateStoreWorkflows();

    @ApiDoc(comment = "Number of schema nodes in the project's template store.", since = "5.2.15")
    long getTemplateStoreSchemes();

    @ApiDoc(comment = "Number of query nodes in the project's template store.", since = "5.2.15")
    long getTemplateStoreQueries();

    @ApiDoc(comment = "Number of script nodes in the project's template store.", since = "5.2.15")
    long getTemplateStoreScripts();

    @ApiDoc(comment = "Number of style template nodes in the project's template store.", since = "5.2.15")
    long getTemplateStoreStyleTemplates();

    @ApiDoc(comment = "Number of table format template nodes in the project's template store.", since = "5.2.15")
    long getTemplateStoreTableFormatTemplates();
}
