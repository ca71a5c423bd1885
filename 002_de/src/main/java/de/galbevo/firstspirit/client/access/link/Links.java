package de.galbevo.firstspirit.client.access.link;

import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.reference.ModelElementReference;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplates;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomCheckable;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomValidationError;
import de.galbevo.firstspirit.agency.FormValidationReport;
import de.galbevo.firstspirit.agency.MultiFormValidationReport;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.forms.rules.Rules;
import de.galbevo.firstspirit.ui.gadgets.ValueState;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Helps checking links.
 */
public class Links {
    /**
     * Utility method to validate against the given container type to get validation error messages for inline links.
     *
     * @param link          the link
     * @param containerType the container type used for the validation rules
     * @return map with error (key: errorstate, value: error report for attribute with detailed information)
     */
    public static Map<ValueState, FormValidationReport> validate(final Link link, final ContainerType containerType,
                                                                 final Language language, final IDProvider owner,
                                                                 final SpecialistsBroker broker) {
        // The link's form is validated twice for the single given language: save rules give
        // errors, release rules give warnings.
        final FormData formData = link.getFormData();
        final Set<Language> languages = Collections.singleton(language);
        // Each state maps to at most one report; an empty map means both rule scopes passed.
        final Map<ValueState, FormValidationReport> reports = new EnumMap<ValueState, FormValidationReport>(ValueState.class);
        MultiFormValidationReport report = Rules.validate(formData, containerType, owner, languages, Rule.Scope.SAVE, broker);
        if (!report.isValid()) {
            reports.put(ValueState.ERROR, report.getProblems(language));
        }
        report = Rules.validate(formData, containerType, owner, languages, Rule.Scope.RELEASE, broker);
        if (!report.isValid()) {
            reports.put(ValueState.WARN, report.getProblems(language));
        }
        return reports;
    }

    /**
     * Returns the code of the message to show regarding a validation with ValueState.
     *
     * @param state the validation reports severity
     * @return the message code
     */
    public static String getValidationMessageCode(final ValueState state) {
        // Only ERROR and WARN have a message; any other state is rejected, matching the two keys
        // validate can produce.
        switch (state) {
            case ERROR:
                return "fs-resource.fs.client.gadgets.swing.link_ValidatesToError";
            case WARN:
                return "fs-resource.fs.client.gadgets.swing.link_ValidatesToWarning";
            default:
                throw new IllegalStateException("Unhandled state: '" + state + "'!");
        }
    }

    /**
     * Validate a link template reference.
     *
     * @param context      GOM validation context
     * @param linkTemplateUids uids of link templates
     */
    public static void validateTemplates(final GomCheckable.Context context, final Set<String> linkTemplateUids, final GomElement form) {
        // Nothing to check for an empty set, so no store access happens.
        if (linkTemplateUids.isEmpty()) {
            return;
        }
        final TemplateStoreRoot store = context.getUserService().getTemplateStore();
        final LinkTemplates linkTemplates = store.getLinkTemplates();

        for (final String uid : linkTemplateUids) {
            final LinkTemplate template = linkTemplates.getTemplate(uid);
            if (template == null) {
                // A uid that is not a template is still accepted when it names a link template
                // folder.
                final IDProvider storeElement = store.getStoreElement(uid, LinkTemplateFolder.UID_TYPE);
                // For an unknown uid, the error lists the folder and generic link template uids
                // that are not hidden and not already referenced, sorted by the TreeSet.
                if (!(storeElement instanceof LinkTemplateFolder)) {
                    // UID not found at all
                    // we need to format the list of allowed link templates into the result message
                    final Set<String> result = new TreeSet<>();

                    final Listable<? extends LinkTemplateFolder> children = linkTemplates.getChildren(LinkTemplateFolder.class);
                    for (final LinkTemplateFolder linkTemplateFolder : children) {
                        if (!linkTemplateFolder.isHidden() && !linkTemplateUids.contains(linkTemplateFolder.getUid())) {
                            result.add(linkTemplateFolder.getUid());
                        }
                    }

                    final Listable<? extends Template> templates = linkTemplates.getChildren(LinkTemplate.class, true);
                    for (final Template child : templates) {
                        final LinkTemplate linkTemplate = (LinkTemplate) child;
                        if (!linkTemplate.isHidden() && !linkTemplateUids.contains(linkTemplate.getUid()) &&
                                "genericLink".equals(linkTemplate.getEditorName())) {
                            result.add(linkTemplate.getUid());
                        }
                    }

                    // Regular expression locating the faulty uid or name attribute in the form
                    // source; the uid is quoted so its characters match literally.
                    final String detail = "\\b(?:uid|name) *= *[\"'](" + Pattern.quote(uid) + ")[\"']";
                    final GomValidationError error = new GomValidationError("The referenced Link template '" + uid + "' does not exist.", form, detail);
                    error.setErrorCode("de.galbevo.firstspirit.access.store.templatestore.gom_TemplateReferenceNotFoundError");
                    error.putContext("uid", uid);
                    error.putContext("sourceType", "Link");
                    error.putContext("allowed", Arrays.toString(result.toArray()));
                    // Validation stops at the first unknown uid; later uids are not checked.
                    throw error;
                }
            }
        }
    }

    /**
     * Find all link templates referenced by the given links.
     *
     * @param linkTemplateUids uids of all the link templates referenced by the link
     * @param storeAgent       an agent instance so we can get the right kind of template store from it
     * @param release          flag for obtaining the right data from the data repository
     * @return the list of references
     */
    public static LinkedList<Reference> collectTemplateReferences(final Set<String> linkTemplateUids, final StoreAgent storeAgent, final boolean release) {
        final TemplateStoreRoot templateStore = (TemplateStoreRoot) storeAgent.getStore(Store.Type.TEMPLATESTORE, release);
        final LinkTemplates linkTemplates = templateStore.getLinkTemplates();
        final LinkedList<Reference> references = new LinkedList<Reference>();

        for (final String name : linkTemplateUids) {
            // Blank or whitespace-only names are skipped and produce no reference.
            if (StringUtil.isEmpty(name.trim())) {
                continue;
            }
            // Lookup order is template first, then folder; a name matching neither still yields a
            // reference, with no element set on it.
            IDProvider referencedElement = linkTemplates.getTemplate(name);
            final IDProvider.UidType uidType;
            if (referencedElement == null) {
                referencedElement = templateStore.getStoreElement(name, LinkTemplateFolder.UID_TYPE);
                if (referencedElement == null) {
                    // element not found: the reference still needs a UID type, so use the link template UID type
                    uidType = LinkTemplate.UID_TYPE;
                } else {
                    uidType = referencedElement.getUidType();
                }
            } else {
                uidType = referencedElement.getUidType();
            }
            // create a reference between link and element
            final ModelElementReference reference = new ModelElementReference(name, uidType, "linktemplate", storeAgent);
            reference.setElement(referencedElement);
            references.add(reference);
        }
        return references;
    }

    /**
     * Extracts the link's {@link de.galbevo.firstspirit.forms.FormData} making sure
     * there is a non-null associated {@link de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider},
     * otherwise throws a {@link MissingFormException}.
     *
     * @param link the {@link de.galbevo.firstspirit.access.link.Link} to get the
     *             {@link de.galbevo.firstspirit.forms.FormData} for
     * @throws MissingFormException if the link's form data has no form set.
     * @return a non-null {@link de.galbevo.firstspirit.forms.FormData} instance
     *         for the given link
     */
    public static FormData getFormDataEnsuringForm(final Link link) throws MissingFormException {
        // The form data is returned only if it has a form; a link without a form makes the caller
        // handle MissingFormException.
        FormData formData = link.getFormData();

        final GomEditorProvider form = formData.getForm();
        if (form == null) {
            final LinkTemplate template = link.getTemplate();
            // A link without template is reported as "(no template)" instead of failing on a null
            // template.
            final String templateUid = template == null ? "(no template)" : template.getUid();
            throw new MissingFormException("Link without form: " + link.getText() + " ("+ templateUid + ").");
        }

        return formData;
    }

    public static class MissingFormException extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * Package-private constructor, so only code in this package creates this exception.
         */
        MissingFormException(final String message) {
            super(message);
        }
    }
}
