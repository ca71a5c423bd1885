/*
 * Models a list of template references restricted to one template type, section or link, whose
 * entries are parsed from TEMPLATE child tags. The type is mandatory: verify rejects a missing
 * type, and getUidType maps the type to the uid namespace used to resolve entries. validate looks
 * up each uid in the template store taken from the context's StoreAgent. It fails on the first
 * unknown uid and attaches the visible templates of that type as context. The nested TemplateType
 * enum carries each type's uid type, template class and visibility rule.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom.lists;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomList;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomCheckable;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomUidTypeProviding;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomValidationError;
import de.galbevo.firstspirit.agency.StoreAgent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

@GomDoc(
        description = "List of templates restricted by type.",
        since = "5.2"
)
public final class GomTypeRestrictedTemplates extends AbstractGomList<GomUidEntry> implements GomCheckable, GomUidTypeProviding {
    private static final long serialVersionUID = 1L;
    public static final String TAG = "TEMPLATES";
    public static final String ENTRY_TAG = "TEMPLATE";
    /**
     * Null until setType is called; validate dereferences it for any non-empty list, so it must be
     * set by then.
     */
    private TemplateType _type;

    @Override
    protected String getDefaultTag() {
        return TAG;
    }

    @Override
    public Map<String, Class<? extends GomElement>> getGomElementMappings() {
        // Adds TEMPLATE to the mappings from the parent, so those child tags are read as
        // GomUidEntry items.
        final Map<String, Class<? extends GomElement>> mappings = super.getGomElementMappings();
        mappings.put(ENTRY_TAG, GomUidEntry.class);
        return mappings;
    }

    @GomDoc(
            description = "Type of templates allowed as source.",
            since = "5.2"
    )
    @Mandatory
    public TemplateType getType() {
        return _type;
    }

    @Override
    public IDProvider.UidType getUidType() {
        // Returns null when no type is set; for the two defined constants it gives the same value
        // as the enum's getUidType.
        final TemplateType type = getType();
        if (type == TemplateType.SECTION) {
            return SectionTemplate.UID_TYPE;
        }
        if (type == TemplateType.LINK) {
            return LinkTemplate.UID_TYPE;
        }
        return null;
    }

    public void setType(final TemplateType type) {
        _type = type;
    }

    public Set<String> asNameSet() {
        // Duplicates collapse and order is not kept; for example, entries a, b, a give the set {a,
        // b}.
        final Set<String> set = new HashSet<String>();
        for (final GomUidEntry entry : this) {
            set.add(entry.getUid());
        }
        return set;
    }

    @Override
    public void verify() throws IllegalStateException {
        // The parent's checks run before the type check.
        super.verify();
        if (_type == null) {
            // Thrown as IllegalStateException, as the method declares.
            throw new IllegalStateException("Must define the type of templates.");
        }
    }

    @Override
    public void validate(Context context) throws GomValidationError {
        // An empty list skips the store lookup and passes even when no type is set.
        if (isEmpty()) {
            return;
        }
        // Needs a StoreAgent specialist in the context and casts the template store to
        // TemplateStoreRoot.
        final TemplateStoreRoot templateStore = (TemplateStoreRoot) context.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE);
        final IDProvider.UidType uidType = _type.getUidType();
        for (final GomUidEntry uidEntry : this) {
            final String uid = uidEntry.getUid();
            // Stops at the first uid not found under the type's uid type; later entries are not
            // checked.
            if (templateStore.getStoreElement(uid, uidType) == null) {
                // Matches an assignment such as uid = "x" with the uid taken literally; capture
                // group 1 is the uid.
                final String detail = "\\b(?:uid) *= *[\"'](" + Pattern.quote(uid) + ")[\"']";
                final GomValidationError error = new GomValidationError("The referenced " + _type.name() + " '" + uid + "' does not exist.", uidEntry, detail);
                error.setErrorCode("de.galbevo.firstspirit.access.store.templatestore.gom_TemplateReferenceNotFoundError");
                error.putContext("uid", uid);
                error.putContext("sourceType", _type.name());
                // The allowed list is built only on failure, since building it lists templates
                // from the store.
                error.putContext("allowed", getAllowedTemplates(templateStore));
                throw error;
            }
        }
    }

    private String[] getAllowedTemplates(final TemplateStoreRoot templateStore) {
        final ArrayList<String> allowedTemplates = new ArrayList<String>();
        final Listable<? extends Template> availableTemplates;
        // Any type other than LINK reads the section templates; SECTION is the only other
        // constant.
        switch (_type) {
            case LINK:
                availableTemplates = templateStore.getLinkTemplates().getChildren(_type.getObjectType(), true);
                break;
            default: // SECTION
                availableTemplates = templateStore.getSectionTemplates().getChildren(_type.getObjectType(), true);
        }
        for (Template t : availableTemplates) {
            if (_type.isVisible(t)) {
                // Each uid is prefixed with a newline, so concatenated entries read one per line.
                allowedTemplates.add('\n' + t.getUid());
            }
        }
        return allowedTemplates.toArray(new String[allowedTemplates.size()]);
    }

    @Override
    public String toString() {
        return "GomTypeRestrictedTemplates{" +
                "_type=" + _type +
                '}';
    }

    @GomDoc(
            description = "Supported template types.",
            since = "5.2"
    )
    public enum TemplateType {
        @GomDoc(
                description = "Templates are of type Section",
                since = "5.2"
        )
        SECTION(SectionTemplate.UID_TYPE, SectionTemplate.class) {
            // A section template is offered unless it is hidden.
            @Override
            public boolean isVisible(Template template) {
                return !template.isHidden();
            }
        },
        @GomDoc(
                description = "Templates are of type Link",
                since = "5.2"
        )
        LINK(LinkTemplate.UID_TYPE, LinkTemplate.class) {
            // A link template is offered only when it is not hidden and its editor name is exactly
            // genericLink.
            @Override
            public boolean isVisible(Template template) {
                return !template.isHidden() && "genericLink".equals(((LinkTemplate) template).getEditorName());
            }
        };

        /**
         * Uid namespace used to look up entries of this type in the template store.
         */
        private final IDProvider.UidType _uidType;
        /**
         * Template class passed to getChildren to filter the store listing.
         */
        private final Class<? extends Template> _objectType;

        private TemplateType(IDProvider.UidType uidType, Class<? extends Template> objectType) {
            _uidType = uidType;
            _objectType = objectType;
        }

        public IDProvider.UidType getUidType() {
            return _uidType;
        }

        public Class<? extends Template> getObjectType() {
            return _objectType;
        }

        /**
         * Decides whether a template of this type appears in the allowed list of a validation
         * error.
         */
        public abstract boolean isVisible(Template template);
    }
}
