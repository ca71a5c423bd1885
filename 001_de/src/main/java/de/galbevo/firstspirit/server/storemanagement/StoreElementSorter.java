/*
 * Orders the elements of one store type for deletion by grouping them by element interface. The
 * public method dispatches on the store type to one method per store; each method repeatedly
 * filters the remaining elements with instanceof, appends the matches to the result and removes
 * them from the input, so an element matching several interfaces lands only in the first group
 * that matches it. Elements matching no listed type go at the end, except in the template store,
 * where they come first. The caller's collection is changed: it must support removeAll and
 * afterwards holds only the unmatched elements.
 */
package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.ContentFolder;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.PageFolder;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.pagestore.SectionReference;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.SchemaFolder;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateFolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class StoreElementSorter {

    /**
     * Page and global stores share the page store order; any other store type throws
     * IllegalArgumentException, and a null type throws NullPointerException from the switch.
     */
    public static List<IDProvider> sortStoreElementsForDeletion(de.galbevo.firstspirit.access.store.Store.Type type, Collection<IDProvider> storeElements) {
        switch (type) {
            case PAGESTORE:
            case GLOBALSTORE:
                return sortPageStore(storeElements);
            case SITESTORE:
                return sortSiteStore(storeElements);
            case CONTENTSTORE:
                return sortContentStore(storeElements);
            case TEMPLATESTORE:
                return sortTemplateStore(storeElements);
            case MEDIASTORE:
                return sortMediaStore(storeElements);
            default:
                throw new IllegalArgumentException(type + "is not supportet");

        }
    }

    private static List<IDProvider> sortSiteStore(Collection<IDProvider> storeElements) {
        // Order: document groups, page references, page reference folders, then the rest; for
        // example a folder F, a reference R and a group G come out as G, R, F. Within a group,
        // elements keep the input's iteration order.
        List<IDProvider> resultList = storeElements.stream().filter(e -> e instanceof DocumentGroup).collect(Collectors.toList());
        storeElements.removeAll(resultList);
        List<IDProvider> allPageRefs = storeElements.stream().filter(e -> e instanceof PageRef).collect(Collectors.toList());
        resultList.addAll(allPageRefs);
        // Each removeAll shrinks the input, so later filters only scan elements not yet placed.
        storeElements.removeAll(allPageRefs);
        List<IDProvider> allPageRefFolder = storeElements.stream().filter(e -> e instanceof PageRefFolder).collect(Collectors.toList());
        resultList.addAll(allPageRefFolder);
        storeElements.removeAll(allPageRefFolder);
        resultList.addAll(storeElements);

        return resultList;

    }

    private static List<IDProvider> sortContentStore(Collection<IDProvider> storeElements) {
        // Order: datasets, Content2 elements, content folders, then the rest.
        List<IDProvider> resultList = storeElements.stream().filter(e -> e instanceof Dataset).collect(Collectors.toList());
        storeElements.removeAll(resultList);
        List<IDProvider> allContent2 = storeElements.stream().filter(e -> e instanceof Content2).collect(Collectors.toList());
        resultList.addAll(allContent2);
        storeElements.removeAll(allContent2);
        List<IDProvider> allContentFolder = storeElements.stream().filter(e -> e instanceof ContentFolder).collect(Collectors.toList());
        resultList.addAll(allContentFolder);
        storeElements.removeAll(allContentFolder);
        resultList.addAll(storeElements);


        return resultList;
    }


    private static List<IDProvider> sortTemplateStore(Collection<IDProvider> storeElements) {
        // The typed groups are collected first and the result built last: leftover unmatched
        // elements lead, followed by table templates, schemas, schema folders, section templates,
        // page templates and template folders.
        List<IDProvider> allRelevantForSorting = storeElements.stream().filter(e -> e instanceof TableTemplate).collect(Collectors.toList());
        storeElements.removeAll(allRelevantForSorting);
        List<IDProvider> allSchema = storeElements.stream().filter(e -> e instanceof Schema).collect(Collectors.toList());
        allRelevantForSorting.addAll(allSchema);
        storeElements.removeAll(allSchema);
        List<IDProvider> allSchemaFolder = storeElements.stream().filter(e -> e instanceof SchemaFolder).collect(Collectors.toList());
        allRelevantForSorting.addAll(allSchemaFolder);
        storeElements.removeAll(allSchemaFolder);
        List<IDProvider> allSectionTemplates = storeElements.stream().filter(e -> e instanceof SectionTemplate).collect(Collectors.toList());
        allRelevantForSorting.addAll(allSectionTemplates);
        storeElements.removeAll(allSectionTemplates);
        List<IDProvider> allPageTemplates = storeElements.stream().filter(e -> e instanceof PageTemplate).collect(Collectors.toList());
        allRelevantForSorting.addAll(allPageTemplates);
        storeElements.removeAll(allPageTemplates);
        List<IDProvider> allTemplateFolder = storeElements.stream().filter(e -> e instanceof TemplateFolder).collect(Collectors.toList());
        allRelevantForSorting.addAll(allTemplateFolder);
        storeElements.removeAll(allTemplateFolder);
        // The copy is taken after all removals, so it holds exactly the elements no filter
        // matched.
        List<IDProvider> resultList = new ArrayList<>(storeElements);
        resultList.addAll(allRelevantForSorting);
        return resultList;
    }

    private static List<IDProvider> sortPageStore(Collection<IDProvider> storeElements) {
        // Order: section references, sections, pages, page folders, then the rest; for example
        // PageFolder A, Page B and Section C come out as C, B, A.
        List<IDProvider> resultList = storeElements.stream().filter(e -> e instanceof SectionReference).collect(Collectors.toList());
        storeElements.removeAll(resultList);
        List<IDProvider> allSections = storeElements.stream().filter(e -> e instanceof Section).collect(Collectors.toList());
        resultList.addAll(allSections);
        storeElements.removeAll(allSections);
        List<IDProvider> allPages = storeElements.stream().filter(e -> e instanceof Page).collect(Collectors.toList());
        resultList.addAll(allPages);
        storeElements.removeAll(allPages);
        List<IDProvider> allPageFolder = storeElements.stream().filter(e -> e instanceof PageFolder).collect(Collectors.toList());
        resultList.addAll(allPageFolder);
        storeElements.removeAll(allPageFolder);
        resultList.addAll(storeElements);

        return resultList;
    }

    private static List<IDProvider> sortMediaStore(Collection<IDProvider> storeElements) {
        // Order: media, media folders, then the rest.
        List<IDProvider> resultList = storeElements.stream().filter(e -> e instanceof Media).collect(Collectors.toList());
        storeElements.removeAll(resultList);
        List<IDProvider> allMediaFolder = storeElements.stream().filter(e -> e instanceof MediaFolder).collect(Collectors.toList());
        resultList.addAll(allMediaFolder);
        storeElements.removeAll(allMediaFolder);
        resultList.addAll(storeElements);

        return resultList;
    }
}
