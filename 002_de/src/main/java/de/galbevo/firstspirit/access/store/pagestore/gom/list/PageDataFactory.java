/*
 * Builds and maintains list entries that record which sections of a page are selected. It writes
 * them as ENTRY elements and reads them back from stored XML. Each entry is a SectionListFormData
 * holding a label, a section name used as uid, a selected flag and a numeric id; create, load and
 * copy take an id from computeId whenever none is kept. When the value is read for an owner,
 * loadPageSections climbs from a section through its body to the page and keeps only stored
 * selected entries whose uid still names one of that page's sections. PageDataConfiguration
 * supplies the list's fixed settings: single selection, no actions, a hidden identifier column and
 * three cell renderers.
 */
package de.galbevo.firstspirit.access.store.pagestore.gom.list;

import de.galbevo.common.StringUtil;
import de.galbevo.common.util.FactoryException;
import de.galbevo.common.util.Listable;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.FormDataProducer;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.editor.reference.AbstractReference;
import de.galbevo.firstspirit.access.search.AttributeMatch;
import de.galbevo.firstspirit.access.search.Match;
import de.galbevo.firstspirit.access.search.PatternClause;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomColumnList;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLayout;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomParser;
import de.galbevo.firstspirit.access.store.templatestore.gom.YesNo;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.AbstractConfiguration;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.AbstractListDataFactory;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.CommonConfiguration;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.DefaultActions;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomActionEntries;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomFsList;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ListDataFactory;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ViewportMode;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.access.editor.FormDataListImpl;
import de.galbevo.firstspirit.client.access.editor.SimpleFormField;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.common.number.PositiveInteger;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormDataList;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.FormValidator;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;
import de.galbevo.firstspirit.ui.gadgets.fslist.renderer.BooleanFormDataCellRenderer;
import de.galbevo.firstspirit.ui.gadgets.fslist.renderer.StringFormDataRenderer;
import de.galbevo.firstspirit.ui.gadgets.renderer.FormDataCellRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Factory for producing form data
 * for <code>de.galbevo.firstspirit.access.store.pagestore.Section</code> objects.
 */
@findbugs.SuppressWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
public class PageDataFactory extends AbstractListDataFactory<Section<?>, PageDataFactory.PageDataConfiguration> {
    /** Field 'name': Whether this element is selected or not. */
    public static final String SECTIONLIST_SELECTED = "selected";

    /** Field 'name': UID of the selected section. */
    public static final String SECTIONLIST_UID = "uid";

    /** Field 'name': Text (title) of the section entry. */
    public static final String SECTIONLIST_LABEL = "label";

    /** Field 'name': Display name of the section entry. */
    public static final String SECTIONLIST_DISPLAY_NAME = "displayName";



    /**
     * Hands the configuration and the expression map to AbstractListDataFactory unchanged; this
     * class declares no instance fields of its own.
     */
    public PageDataFactory(PageDataConfiguration configuration, Map<String, String> expressions) {
        super(configuration, expressions);
    }

    /**
     * A null seed gives a selected entry with empty label and uid, an IdProvidingFormData is
     * reused as is, and a Section gives a selected entry whose label and uid are both the section
     * name; any other type raises FactoryException. An id from computeId is added only when the
     * result has none and is IdModifiable, so a reused entry keeps the id it already had.
     */
    @Override
    public IdProvidingFormData create(Object seed, SpecialistsBroker broker) throws FactoryException {
        final IdProvidingFormData formData;
        if (seed == null) {
            formData = new SectionListFormData(broker, "", "", true);
        } else {
            if (seed instanceof IdProvidingFormData) {
                formData = (IdProvidingFormData)seed;
            } else {
                if (!(seed instanceof Section)) {
                    throw new FactoryException("Inappropriate argument type '" + seed.getClass() +
                        "' for this factory (" + this.getClass() + ") accepting arguments of type '" +
                        getDataType().getName() + "!");
                }
                Section<?> section = (Section<?>)seed;
                formData = new SectionListFormData(broker, section.getName(), section.getName(), true);
            }
        }
        if (formData.getId() == null && formData instanceof IdModifiable) {
            ((IdModifiable)formData).setId(computeId());
        }
        return formData;
    }

    /**
     * Accepts only Data seeds, wrapping each in a DataWrappingFormData that always receives a
     * fresh id from computeId. A null seed fails the instanceof test and appears as null in the
     * FactoryException message.
     */
    @Override
    public IdProvidingFormData create(Object seed, Template template) throws FactoryException {
        if (seed instanceof Data) {
            final Data dataElem = (Data)seed;
            final DataWrappingFormData formData = new DataWrappingFormData(dataElem);
            formData.setId(computeId());
            return formData;
        }
        throw new FactoryException("Inappropriate argument type '" + seed + "' for this factory (" +
            this.getClass() + ") accepting arguments of type '" +
            getDataType().getName() + "!");
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<Section<?>> getDataType() {
        // A class literal cannot carry the wildcard type argument, so the raw Class is cast to
        // Class<Section<?>> under the unchecked suppression.
        return (Class)Section.class;
    }

    @Override
    @findbugs.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
    public FormDataProducer getProducer(SpecialistsBroker broker, GomFsList form) {
        // Each call returns a new anonymous producer that declares no members of its own.
        return new FormDataProducer() {
        };
    }


    /**
     * Writes one ENTRY element for a selected entry and an empty string for an unselected one, so
     * only selected sections reach the stored XML. The uid is read in EditorValue.SOLE_LANGUAGE
     * while the label is read in the given language; both go through String.valueOf, so a null
     * value is written as the text null. Example: id 7, uid intro and label Intro give <ENTRY
     * id="7"  uid="intro" label="Intro"/>.
     */
    @Override
    @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
    public CharSequence save(FormData data,
        int iteration,
        GomFsList form,
        Language language,
        SpecialistsBroker broker) {
        final FormField<?> field = data.get(language, SECTIONLIST_SELECTED);
        if (Boolean.TRUE.equals(field.get())) {
            final StringBuilder builder = new StringBuilder();
            builder.append("<ENTRY");

            builder.append(' ');
            builder.append("id");
            builder.append("=\"");
            // The cast assumes the entry is an IdProvidingFormData; any other FormData throws
            // ClassCastException here.
            final Long longId = ((IdProvidingFormData)data).getId();

            // Stops with IllegalStateException rather than writing an ENTRY without an id; create,
            // load and copy are where ids get assigned.
            if (longId == null) {
                throw new IllegalStateException("Expected FS_LIST FormData having an unique id for this Gom-Form.");
            }

            builder.append(longId);
            builder.append("\" ");

            // normalizeAttribute is applied to each value before it is placed between the double
            // quotes of its attribute.
            final String uid =
                XmlUtilities.normalizeAttribute(String.valueOf(data.get(EditorValue.SOLE_LANGUAGE, SECTIONLIST_UID).get()));
            builder.append(" uid=\"").append(uid).append('\"');
            final String label =
                XmlUtilities.normalizeAttribute(String.valueOf(data.get(language, SECTIONLIST_LABEL).get()));
            builder.append(" label=\"").append(label).append('\"');
            builder.append("/>");

            return builder.toString();
        }
        return "";
    }

    @Override
    public void refresh(SpecialistsBroker broker, IdProvidingFormData formData, boolean isRelease) {

    }

    /**
     * Rebuilds one entry from a stored element and always marks it selected, which matches save
     * writing only selected entries. The id comes from parseId and falls back to computeId when
     * none is found there.
     */
    @Override
    public IdProvidingFormData load(Element from,
        Language language,
        GomFsList form,
        SpecialistsBroker broker,
        boolean isRelease,
        boolean uidWDT,
        boolean uid) {
        final SectionListFormData formData = new SectionListFormData(broker, null, null, true);

        Long longId = parseId(from);
        if (longId == null) {
            longId = computeId();
        }
        formData.setId(longId);

        // Two element forms are read: a SELECTED element without a uid attribute takes its label
        // from text and its uid from name, while any other element uses the label and uid
        // attributes. DOM getAttribute returns an empty string for a missing attribute, so a
        // non-SELECTED element without uid ends up with an empty uid, not null.
        final String uidString = from.getAttribute(SECTIONLIST_UID);
        if ("".equals(uidString) && "SELECTED".equals(from.getNodeName())) {
            formData.get(language, SECTIONLIST_SELECTED);
            formData.setLabel(from.getAttribute("text"));
            formData.setUid(from.getAttribute("name"));
        } else {
            formData.setLabel(from.getAttribute(SECTIONLIST_LABEL));
            formData.setUid(uidString);
        }

        return formData;
    }

    /**
     * Copies each entry with copyId true, so the destination entries keep the source ids; they are
     * added to dest in source order.
     */
    @Override
    public void deepCopy(SpecialistsBroker broker, List<Language> langs, FormDataList from, FormDataList dest) {
        for (IdProvidingFormData fData : from) {
            IdProvidingFormData formData = fData;
            dest.add(copy(broker, langs, formData, true));
        }
    }


    /**
     * A SectionListFormData is copied through its getters; any other entry is read field by field
     * in EditorValue.SOLE_LANGUAGE, where a null selected value becomes false. The cached form
     * module is not carried over, so the copy parses its own on its first getForm call.
     */
    @Override
    @SuppressWarnings("unchecked")
    public IdProvidingFormData copy(SpecialistsBroker broker, List<Language> langs, IdProvidingFormData formData, boolean copyId) {
        final SectionListFormData copy;

        if (formData instanceof SectionListFormData) {
            final SectionListFormData sFormData = (SectionListFormData)formData;
            copy = new SectionListFormData(broker, sFormData.getText(), sFormData.getSectionName(), sFormData.isSelected());
        } else {
            final String uid = (String)formData.get(EditorValue.SOLE_LANGUAGE, SECTIONLIST_UID).get();
            final String label = (String)formData.get(EditorValue.SOLE_LANGUAGE, SECTIONLIST_LABEL).get();
            final Boolean selected = (Boolean)formData.get(EditorValue.SOLE_LANGUAGE, SECTIONLIST_SELECTED).get();

            copy = new SectionListFormData(broker, label, uid, Boolean.TRUE.equals(selected));
        }

        // set unique identifier
        copy.setId(copyId?formData.getId():computeId());

        return copy;
    }

    /**
     * Adds each entry's label under the attribute name and its uid under text, read in the given
     * language; both values are cast to String, so a value of another type throws
     * ClassCastException.
     */
    @Override
    public void appendIndexData(ValueIndexer indexer,
        Language language,
        FormDataList formDatas,
        boolean recursive,
        String path,
        SpecialistsBroker broker) {
        for (IdProvidingFormData formData : formDatas) {
            indexer.append("name", (String)formData.get(language, SECTIONLIST_LABEL).get());
            indexer.append("text", (String)formData.get(language, SECTIONLIST_UID).get());
        }
    }


    /**
     * Joins the uids of all entries, selected or not, with single spaces, each passed through
     * StringUtil.quoteIfNecessary. For uids intro and footer this gives intro footer when neither
     * needs quoting; an empty list gives an empty string.
     */
    @Override
    public String getQuerySegment(FormDataList formDatas, Language language) {
        final StringBuilder builder = new StringBuilder();
        for (IdProvidingFormData formData : formDatas) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(StringUtil.quoteIfNecessary((String)formData.get(language, SECTIONLIST_UID).get()));
        }
        return builder.toString();
    }


    /**
     * Runs each request clause whose variable is null or equals the form name against every
     * entry's label, recorded as name, and uid, recorded as text, collecting one AttributeMatch
     * per full match. Under an AND junction, a clause that matches no entry ends the search with
     * an empty list and drops the matches found for earlier clauses; under any other junction such
     * a clause is just passed over. A null or empty entry list gives no matches.
     */
    @Override
    public List<? extends Match> getMatches(List<IdProvidingFormData> formDatas,
        GomFsList form,
        Language language,
        Request request) {
        final List<AttributeMatch> matches = new ArrayList<AttributeMatch>();
        if (formDatas != null && !formDatas.isEmpty()) {
            for (PatternClause clause : request.getClauses()) {
                final String variable = clause.getVariable();
                // A clause bound to another variable refers to a different form and is skipped.
                if (variable != null && !variable.equals(form.name())) {
                    continue;
                }
                final Pattern pattern = request.toPattern(clause);
                boolean clauseMatched = false;
                for (FormData formData : formDatas) {
                    if (addMatch(pattern, clause, (CharSequence)formData.get(language, SECTIONLIST_LABEL).get(),
                        "name", matches)) {
                        clauseMatched = true;
                    }
                    // The uid is matched under "text", the same attribute appendIndexData uses
                    // for it.
                    if (addMatch(pattern, clause, (CharSequence)formData.get(language, SECTIONLIST_UID).get(),
                        "text", matches)) {
                        clauseMatched = true;
                    }
                }

                if (!clauseMatched && request.getJunction() == Request.Junction.AND) {
                    return Collections.emptyList();
                }
            }
        }
        return matches;
    }

    /**
     * Leaves the order untouched; getValue already returns entries in the order the page lists its
     * sections.
     */
    @Override
    public void sort(FormDataList formDatas, Language language, SpecialistsBroker broker) {

    }


    /**
     * Uses Matcher.matches, so the pattern must cover the whole value rather than a part of it,
     * and the recorded range therefore runs from 0 to the value's length. A null value records
     * nothing and returns false.
     */
    private static boolean addMatch(Pattern pattern,
        PatternClause clause,
        CharSequence seq,
        String attribute,
        Collection<? super AttributeMatch> matches) {
        if (seq != null) {
            final Matcher matcher = pattern.matcher(seq);
            final boolean matched = matcher.matches();
            if (matched) {
                matches.add(new AttributeMatch(clause, matcher.start(), matcher.end(), attribute));
                return true;
            }
        }
        return false;
    }

    @Override
    public void changeReference(AbstractReference ref, Object newInstance) {

    }


    @Override
    public void validateForms(FormValidator validator,
        Language language,
        FormDataList currentValue) {

    }

    /**
     * The stored value is not returned as it is but re-derived from the owner's current sections.
     */
    @Override
    public FormDataList getValue(IDProvider owner,
        SpecialistsBroker broker,
        GomFsList gomFsList,
        FormDataList value) {
        return loadPageSections(owner, broker, gomFsList, value);
    }

    /**
     * Treats the value as empty when no selected entry has a uid, or when none of those uids names
     * a section of the page found by getOwner. Example: selected uids intro and old against a page
     * with sections intro and text give false; against a page holding only text they give true. A
     * contextual element that does not resolve to a Page always counts as empty.
     */
    @Override
    public boolean isEmpty(FormDataList value, StoreElement contextualElement) {
        final Set<String> sectionNames = new HashSet<String>();
        for (IdProvidingFormData formData : value) {
            final Boolean isSelected = (Boolean)formData.get(EditorValue.SOLE_LANGUAGE, SECTIONLIST_SELECTED).get();
            if (Boolean.TRUE.equals(isSelected)) {
                final Object uid = formData.get(EditorValue.SOLE_LANGUAGE, SECTIONLIST_UID).get();
                if (uid != null) {
                    sectionNames.add((String)uid);
                }
            }
        }

        return sectionNames.isEmpty() || !hasValidEntry(sectionNames, getOwner(contextualElement));
    }

    /**
     * Returns true at the first page section whose name is among the selected uids; a non-Page
     * element gives false without looking at children.
     */
    private boolean hasValidEntry(final Set<String> sectionNames, final StoreElement contextualElement) {
        if (contextualElement instanceof Page) {
            final Listable<Section> sections = contextualElement.getChildren(Section.class, true);

            for (Section section : sections) {
                if (sectionNames.contains(section.getName())) {
                    return true;
                }
            }
        }

        return false;
    }

    //=============================================================== privates

    private FormDataList loadPageSections(StoreElement owner,
        SpecialistsBroker broker,
        GomFsList gomFsList,
        FormDataList currentValue) {
        // Resolving a section or its body to the page lets getValue work the same for the page and
        // for any of its sections; for an owner that does not end at a Page the current value is
        // returned unchanged.
        owner = getOwner(owner);

        if (owner instanceof Page) {
            final FormDataList sectionFormDataList =
                new FormDataListImpl(broker, gomFsList);

            // Indexes only the selected stored entries by uid, a null uid under the key <null>;
            // when two stored entries share a uid the later one wins.
            final Map<String, FormData> uid2storedData = new HashMap<String, FormData>();
            for (FormData formData : currentValue) {
                final Object uidValue = formData.get(EditorValue.SOLE_LANGUAGE, SECTIONLIST_UID).get();
                final String uid = uidValue == null ? "<null>" : uidValue.toString();
                if (Boolean.TRUE.equals(formData.get(EditorValue.SOLE_LANGUAGE, SECTIONLIST_SELECTED).get())) {
                    uid2storedData.put(uid, formData);
                }
            }

            // uid2data makes a section name that appears twice in the page reuse the same new
            // entry instead of creating another.
            final Map<String, FormData> uid2data = new HashMap<String, FormData>();
            final Listable<Section> children = owner.getChildren(Section.class, true);

            for (Section<?> section : children) {
                final String uid = section.getName();
                FormData formData = uid2data.get(uid);
                if (formData == null) {
                    // create gives a new selected entry with the section name as label and uid and
                    // a fresh id from computeId, so ids of stored entries are not carried over.
                    formData = create(section, broker);
                    uid2data.put(uid, formData);
                }

                // Only sections selected in the stored value enter the result, with the stored
                // label replacing the section name and a stored null label becoming the text
                // <null>. Example: stored selected uids intro and gone with a page holding intro
                // and text give one entry, intro, because gone is no longer on the page and text
                // was never selected.
                final FormData storedFormData = uid2storedData.get(uid);
                if (storedFormData != null) {
                    formData.get(EditorValue.SOLE_LANGUAGE, SECTIONLIST_SELECTED).set(Boolean.TRUE);
                    final Object labelObject = storedFormData.get(EditorValue.SOLE_LANGUAGE, SECTIONLIST_LABEL).get();
                    final String label = labelObject == null ? "<null>" : labelObject.toString();
                    ((SectionListFormData)formData).setLabel(label);
                    sectionFormDataList.add((IdProvidingFormData)formData);
                }
            }
            return sectionFormDataList;
        }
        return currentValue;
    }


    /**
     * Climbs from a Section to its parent and, when that parent is a Body, one level further; any
     * other element, including null, is returned as given.
     */
    private StoreElement getOwner(StoreElement owner) {
        if (owner instanceof Section) {
            owner = owner.getParent();
            if (owner instanceof Body) {
                owner = owner.getParent();
            }
        }
        return owner;
    }


    // ================================ Inner classes ===========================

    /** Simple form data for a section entry. */
    @SuppressWarnings("UnusedParameters")
    public static class SectionListFormData implements IdProvidingFormData, IdModifiable {

        /**
         * Used only by getForm, to parse the form module.
         */
        private final SpecialistsBroker _broker;
        // field 'selected'
        private final boolean _selected;
        // field 'label'
        private String _label;
        // field 'uid'
        private String _uid;
        // unique identifier
        private Long _longId;

        // gom module
        private GomModule _gomModule;

        /**
         * Label, uid and selected come from the caller; the id stays null until setId is called,
         * and save refuses an entry whose id is still null.
         */
        public SectionListFormData(SpecialistsBroker broker, String label, String uid, boolean selected) {
            _broker = broker;
            _label = label;
            _uid = uid;
            _selected = selected;
        }
        /**
         * Label and uid can change after construction, as load and loadPageSections do, but
         * selected is final and fixed by the constructor.
         */
        public void setUid(final String value) {
            _uid = value;
        }
        public void setLabel(final String value) {
            _label = value;
        }
        /**
         * Parses a fixed module with a selected toggle and label and uid text inputs once per
         * instance and caches it; synchronized so that concurrent first calls do not both parse
         * it.
         */
        @Override
        public synchronized GomEditorProvider getForm() {
            if (_gomModule == null) {
                _gomModule = GomParser.on(_broker).parseModule(
                    "<CMS_MODULE><CMS_INPUT_TOGGLE name='selected'><LANGINFOS><LANGINFO lang='*' label='selected'/></LANGINFOS></CMS_INPUT_TOGGLE><CMS_INPUT_TEXT name='label'><LANGINFOS><LANGINFO lang='*' label='label'/></LANGINFOS></CMS_INPUT_TEXT><CMS_INPUT_TEXT name='uid'><LANGINFOS><LANGINFO lang='*' label='uid'/></LANGINFOS></CMS_INPUT_TEXT></CMS_MODULE>");
            }
            return _gomModule;
        }
        /**
         * Builds a new SimpleFormField from the current field value on each call; any name other
         * than selected, label and uid throws NoSuchFormFieldException.
         */
        @Override
        public FormField<?> get(final Language language, final String field) throws NoSuchFormFieldException {
            if (SECTIONLIST_SELECTED.equals(field)) {
                return new SimpleFormField<Boolean>(field, Boolean.class, _selected);
            }
            if (SECTIONLIST_LABEL.equals(field)) {
                return new SimpleFormField<String>(field, String.class, _label);
            }
            if (SECTIONLIST_UID.equals(field)) {
                return new SimpleFormField<String>(field, String.class, _uid);
            }
            throw new NoSuchFormFieldException(field);
        }
        public String getSectionName() {
            return _uid;
        }
        /**
         * Derived from the uid through FilenameCleaner.makeFilename.
         */
        public String getAnchorName() {
            return FilenameCleaner.makeFilename(_uid);
        }
        public String getText() {
            return _label;
        }
        public boolean isSelected() {
            return _selected;
        }
        @Override
        public Long getId() {
            return _longId;
        }
        @Override
        public void setId(final Long longId) {
            this._longId = longId;
        }

        /**
         * These entries carry no template, so null is returned.
         */
        @Override
        public Template getTemplate() {
            return null;
        }
    }

    /** Configuration class for instances of <code>PageDataFactory</code>. */
    public static class PageDataConfiguration extends AbstractConfiguration<PageDataConfiguration> {
        private static final long serialVersionUID = 0L;

        /**
         * Default tag for this configuration, handed out by getDefaultTag.
         */
        private static final String TAG = "SECTIONS";

        /**
         * Layout and actions are both filled on first access and the same instances are returned
         * afterwards.
         */
        private GomLayout _layout;
        private GomActionEntries _actions;

        @Override
        protected String getDefaultTag() {
            return TAG;
        }

        public void validate() throws IllegalStateException {

        }

        /**
         * Empty unless at least one entry is selected, so an empty list is empty; unlike the
         * factory's isEmpty, it does not check the uids against a page.
         */
        @Override
        public boolean isEmptyValue(List<IdProvidingFormData> value) {

            for (IdProvidingFormData formData : value) {
                final FormField<?> field = formData.get(EditorValue.SOLE_LANGUAGE, SECTIONLIST_SELECTED);
                if (Boolean.TRUE.equals(field.get())) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public Class<PageDataConfiguration> getConfigurationClass() {
            return PageDataConfiguration.class;
        }

        @Override
        public IDProvider.UidType getTemplateUidType() {
            return PageTemplate.UID_TYPE;
        }

        /** {@inheritDoc} */
        @Override
        public DefaultActions getProvidedActions() {
            // Delegates to createActions, so both return CommonConfiguration.EMPTY_ACTIONS.
            return createActions();
        }

        /** {@inheritDoc} */
        @Override
        public DefaultActions createActions() {
            return CommonConfiguration.EMPTY_ACTIONS;
        }

        /** {@inheritDoc} */
        @Override
        public GomActionEntries getActions() {
            if (_actions == null) {
                _actions = new GomActionEntries();
            }
            return _actions;
        }

        /** {@inheritDoc} */
        @Override
        public GomLayout getLayout() {
            if (_layout == null) {
                _layout = super.getLayout();
            }
            return _layout;
        }

        /** {@inheritDoc} */
        @Override
        protected void populateColumnsWithDefaults(final GomColumnList columns) {
            // Adds a single hidden column named #identifier and no other default columns.
            final GomColumnList.GomColumnEntry uid = new GomColumnList.GomColumnEntry();
            uid.setName("#identifier");
            uid.setShow(YesNo.NO);
            columns.add(uid);
        }

        /** {@inheritDoc} */
        @Override
        public CommonConfiguration.SelectionMode getSelectionMode() {
            return CommonConfiguration.SelectionMode.SINGLE_SELECTION;
        }

        /** {@inheritDoc} */
        @Override
        public ViewportMode getViewportMode() {
            return ViewportMode.NONE;
        }

        /** {@inheritDoc} */
        @Override
        public boolean supportsDefaults() {
            return false;
        }

        /** {@inheritDoc} */
        @Override
        public PositiveInteger getMaxEntries() {
            // Supplies no PositiveInteger limit for the number of entries.
            return null;
        }

        /** {@inheritDoc} */
        @Override
        public YesNo getUseLanguages() {
            return YesNo.YES;
        }

        /** {@inheritDoc} */
        @Override
        public List<FormDataCellRenderer<?>> createFormDataRenderer(final GadgetActionEvent.GadgetUIContext context,
            final ListDataFactory<?, ?> listDataFactory) {
            // Renderers come in column order: the selected toggle, the display name, then the
            // label. The list is wrapped as unmodifiable so callers cannot change it.
            final List<FormDataCellRenderer<?>> renderers = new LinkedList<FormDataCellRenderer<?>>();
            renderers.add(new BooleanFormDataCellRenderer(SECTIONLIST_SELECTED, true));
            renderers.add(new StringFormDataRenderer(SECTIONLIST_DISPLAY_NAME, false, false));
            renderers.add(new StringFormDataRenderer(SECTIONLIST_LABEL, true, false, true));
            return Collections.unmodifiableList(renderers);
        }

        /** {@inheritDoc} */
        @Override
        public String getColumnName(final int columnIndex, final GadgetActionEvent.GadgetUIContext context) {
            return null;
        }
    }


}
