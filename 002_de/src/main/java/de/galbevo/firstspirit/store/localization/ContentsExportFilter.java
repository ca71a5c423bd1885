package de.galbevo.firstspirit.store.localization;

import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreVariableFormData;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationExportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationHelper;
import de.galbevo.firstspirit.forms.FormField;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides filter logic to decide whether to export an element or not.
 */
public class ContentsExportFilter {
    /**
     * Do not allow instantiation of this class.
     */
    private ContentsExportFilter() {
        // prevent instantiation!
    }

    /**
     * Checks whether to export this element or not.
     *
     * @param element   The element to be inspected.
     * @param context   The export context.
     * @return          {@code true} if the element shall be exported, {@code false} otherwise.
     */
    public static boolean accept(final IDProvider element, final ExportContext<TranslationExportConfiguration> context) {
        // Pages are checked before the store type, so a page never reaches the site store folder
        // branch.
        if (element instanceof Page) {
            return accept((Page) element, context);
        } else if (element.getStore().getType() == Store.Type.SITESTORE) {
            // use the element itself if it is a folder, otherwise its parent folder
            final SiteStoreFolder folder = element.isFolder() ? (SiteStoreFolder) element : (SiteStoreFolder) element.getParent();

            // check if element will be filtered or not
            final boolean accepted = folder != null && accept(folder, context);

            // log that element was excluded
            if (!accepted) {
                context.logInfo("Element " + TranslationHelper.getLogString(element) + " excluded due to sitestore variables definition, skipping export");
            }

            return accepted;
        } else if (element instanceof MasterTemplate) {
            return accept((MasterTemplate) element, context);
        } else if (element instanceof FormatTemplate) {
            return accept((FormatTemplate) element, context);
        }

        // accept by default
        return true;
    }

    /**
     * Checks whether to export this page or not.
     *
     * @param page      The page to be inspected.
     * @param context   The export context.
     * @return          {@code true} if the page shall be exported, {@code false} otherwise.
     */
    private static boolean accept(final Page page, final ExportContext<TranslationExportConfiguration> context) {
        // exclude pages that are not referenced
        if (!page.hasIncomingReferences()) {
            // A page with no incoming references is excluded only when the configuration asks for
            // referenced pages only. Otherwise it is exported.
            if (context.getConfiguration().exportOnlyReferencedPages()) {
                context.logInfo("Page '" + page.getUid() + "' (ID:" + page.getId() + "). page has no incoming references, skipping export");
                return false;
            }
            return true;
        }

        boolean foundPageRefFolders = false;
        boolean accepted = false;

        // Broken and remote references are ignored. The page is exported if at least one page
        // reference sits in an accepted folder, and the loop stops at the first one found.
        for (ReferenceEntry each : page.getIncomingReferences()) {
            if (!each.isBroken() && !each.isRemote()) {
                final IDProvider ref = each.getReferencedElement();
                if (ref instanceof PageRef) {
                    final IDProvider folder = ref.getParent();
                    if (folder != null) {
                        foundPageRefFolders = true;
                        if (accept(folder, context)) {
                            accepted = true;
                            break;
                        }
                    }
                }
            }
        }

        // A page whose only references are remote, broken or not page references still counts as
        // accepted.
        if (foundPageRefFolders && !accepted) {
            context.logInfo("Page " + TranslationHelper.getLogString(page) + ". Pageref folder uses ignored sitestore variables, skipping export");
            return false;
        }

        return true;
    }

    /**
     * Checks whether to export this folder/page or not.
     *
     * @param folder    The folder to be inspected.
     * @param context   The export context.
     * @return          {@code true} if the folder shall be exported, {@code false} otherwise.
     */
    private static boolean accept(final SiteStoreFolder folder, final ExportContext<TranslationExportConfiguration> context) {
        // An element is excluded only when every ignored variable is present with an equal value.
        // For example, with ignored {a=1, b=2} and folder values {a=1, b=3}, the folder is
        // exported.
        final Map<String, Object> ignoredVariables = context.getConfiguration().getIgnoredSSVariables();
        if (!ignoredVariables.isEmpty()) {
            final HashMap<String, String> variableMap = new HashMap<String, String>();

            // collect variable values of this folder and all parent folders
            IDProvider pageRefFolder = folder;
            // The walk starts at the folder and moves up. Since nearer values are stored first, a
            // folder's own value hides an ancestor's value for the same name.
            while (pageRefFolder != null) {
                if (pageRefFolder instanceof SiteStoreFolder) {
                    // get variables of this coherent sitestore folder/page structure
                    setPageRefFolderVariables(((SiteStoreFolder) pageRefFolder).getFormData(), variableMap, context);
                }

                pageRefFolder = pageRefFolder.getParent();
            }

            // check, whether to filter here
            for (Map.Entry<String, Object> entry : ignoredVariables.entrySet()) {
                final String name = entry.getKey();
                // The cast assumes every ignored value is a String. Any other type throws
                // ClassCastException.
                final String value = (String) entry.getValue();

                // fail, if current variable values matches ignored variable
                if (variableMap.containsKey(name)) {
                    if (!variableMap.get(name).equals(value)) {
                        // export, if we have no match here
                        return true;
                    }
                } else {
                    // export, if there is no variable at this place
                    return true;
                }
            }

            // all ignored variables match, skip export
            return false;
        }

        return true;
    }

    private static boolean accept(MasterTemplate template, ExportContext<TranslationExportConfiguration> context) {
        return !context.getConfiguration().getIgnoredTemplates().contains(template);
    }

    private static boolean accept(FormatTemplate template, ExportContext<TranslationExportConfiguration> context) {
        return !context.getConfiguration().getIgnoredFormatTemplates().contains(template);
    }

    /**
     * Collects all variables of the coherent sitestore structure of the id provider (page, pageref, or pagereffolder).
     * Since there might be unused fields at the resulting map, the resulting variable map never contains {@code null} entries of variables.
     *
     * @param formData  The sitestore variable form data the variables are collected from.
     * @param vars      The assembled vars map that will be filled with the variables values that can be found.
     * @param context   The context containing the source language to use for value retrieval.
     */
    private static void setPageRefFolderVariables(final SiteStoreVariableFormData formData, final Map<String, String> vars,
            final ExportContext<TranslationExportConfiguration> context) {
        final GomEditorProvider form = formData.getForm();

        for (GomFormElement each : form.forms()) {
            final String fieldName = each.name();
            // Skips names already set by a deeper folder, so the nearest folder's value wins.
            if (vars.containsKey(fieldName)) {
                continue;
            }

            final FormField<String> formField = formData.get(context.getSourceLanguage(), fieldName);
            // Unset fields are left out, so the map never holds null values. The equals call in
            // the filter depends on that.
            if (formField.isSet()) {
                vars.put(fieldName, formField.get());
            }
        }
    }
}
