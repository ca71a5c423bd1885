/*
 * Converts content-store entities into list entries (EntityFormData) and back again. Entries come
 * from existing entities or, when empty, from mock entities; each is saved as an ENTRY XML element
 * carrying either the entity's GID or its key values, and is reloaded by resolving that element in
 * the table template's schema session. The factory also indexes, searches, sorts, copies and
 * collects references over a list of entries. The nested ContentDataConfiguration holds the table
 * template reference and view settings, caches the loaded template and mappings, picks actions and
 * cell renderers by view mode, and stores entries by applying their data and committing the entity
 * session. Thread-local state stops deepCopy and getMatches from recursing forever through cyclic
 * entity references.
 */
package de.galbevo.firstspirit.access.store.contentstore.gom.list;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.ArrayUtil;
import de.galbevo.common.util.CollectionUtil;
import de.galbevo.common.util.FactoryException;
import de.galbevo.common.util.IllegalValueArgumentException;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.SortOrder;
import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.database.EntityTypeNotFoundException;
import de.galbevo.firstspirit.access.editor.DataAppender;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.EntityAssociate;
import de.galbevo.firstspirit.access.editor.FormDataProducer;
import de.galbevo.firstspirit.access.editor.FsListEditorValue;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.editor.fslist.DummyFormData;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.editor.reference.AbstractReference;
import de.galbevo.firstspirit.access.editor.reference.ContentReference;
import de.galbevo.firstspirit.access.editor.reference.ModelElementReference;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.value.FsListDataModel;
import de.galbevo.firstspirit.access.search.Match;
import de.galbevo.firstspirit.access.search.PatternClause;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.ElementNotFoundRuntimeException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.IllegalStateRuntimeException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.contentstore.QueryParams;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomTableTemplateElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomCheckable;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomColumnList;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDom;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDomTable;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomInnerText;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLayout;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLink;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomMediaModeInfos;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomNumber;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomPicture;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomQuery;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomReference;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTableTemplateProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTableViews;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTextarea;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomToggle;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomValidationError;
import de.galbevo.firstspirit.access.store.templatestore.gom.TableTemplateReference;
import de.galbevo.firstspirit.access.store.templatestore.gom.YesNo;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.AbstractConfiguration;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.AbstractListDataFactory;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ActionDescriptor;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.AutonomousFormDataHandler;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.CommonConfiguration;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.DefaultActions;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.FsListSelectionChangeListener;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomActionEntries;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomFsList;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomTableInnerText;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.LabelGenerator;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ListDataFactory;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ViewportMode;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.access.editor.AbstractTemplateEditorValue;
import de.galbevo.firstspirit.client.access.editor.FormDataImpl;
import de.galbevo.firstspirit.client.access.editor.FsListEditorValueImpl;
import de.galbevo.firstspirit.client.access.editor.ReferenceChangeSupport;
import de.galbevo.firstspirit.client.editorcomponent.EditorWrapper;
import de.galbevo.firstspirit.client.gui.link.LinkEditorWrapper;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.MockEntity;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.AutonomousFormRequest;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.ScrollToVisible;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.SubFormRequest;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.ValueChanged;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormDataList;
import de.galbevo.firstspirit.forms.FormValidator;
import de.galbevo.firstspirit.forms.IdentifiedFormData;
import de.galbevo.firstspirit.parser.EndlessLoopException;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.DataUtil;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectUiType;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.StorageException;
import de.galbevo.firstspirit.ui.gadgets.fslist.renderer.FormDataValueRenderer;
import de.galbevo.firstspirit.ui.gadgets.fslist.renderer.GomDateFormDataRenderer;
import de.galbevo.firstspirit.ui.gadgets.fslist.renderer.GomDomFormDataRenderer;
import de.galbevo.firstspirit.ui.gadgets.fslist.renderer.GomLinkFormDataRenderer;
import de.galbevo.firstspirit.ui.gadgets.fslist.renderer.GomPictureFormDataRenderer;
import de.galbevo.firstspirit.ui.gadgets.fslist.renderer.GomReferenceFormDataRenderer;
import de.galbevo.firstspirit.ui.gadgets.fslist.renderer.GomToggleFormDataRenderer;
import de.galbevo.firstspirit.ui.gadgets.fslist.renderer.PersistentListFormDataRenderer;
import de.galbevo.firstspirit.ui.gadgets.fslist.renderer.ReleaseStateRenderer;
import de.galbevo.firstspirit.ui.gadgets.fslist.renderer.StringFormDataRenderer;
import de.galbevo.firstspirit.ui.gadgets.fslist.renderer.mapper.DateMapper;
import de.galbevo.firstspirit.ui.gadgets.fslist.renderer.mapper.DefaultValueMapper;
import de.galbevo.firstspirit.ui.gadgets.fslist.renderer.mapper.DoubleMapper;
import de.galbevo.firstspirit.ui.gadgets.renderer.FormDataCellRenderer;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.ContentModeHelper;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.FsListUtil;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms.SubFormModelOperation;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms.SubFormOperation;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.or.ConcurrentChangeException;
import de.galbevo.or.Session;
import de.galbevo.or.impl.PersistentList;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.KeyValue;
import de.galbevo.or.schema.SimpleAttribute;

import java.sql.Time;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * List data factory for FS_LIST entries backed by {@code Entity} objects of the ContentStore.
 * <p>
 * It creates, loads, saves and stores the entries of a FS_LIST GOM form. In media mode a
 * media forms producer is used, otherwise a content forms producer.
 *
 * @see FsListEditorValue
 */
@findbugs.SuppressWarnings({"NM_METHOD_NAMING_CONVENTION", "SE_TRANSIENT_FIELD_NOT_RESTORED"})
public class ContentDataFactory
    extends AbstractListDataFactory<Entity, ContentDataFactory.ContentDataConfiguration> {

    // Passed to the logging calls as the source class. The nested configuration class declares its
    // own LOGGER, which shadows this one inside it.
    private static final Class<?> LOGGER = ContentDataFactory.class;

    // save writes one element with this tag per key component, but only when the entity has no
    // GID. Each element records the key value's Java class name in a class attribute, so
    // parseEntityByKeyValue can convert the text back to that type.
    private static final String KEY_VALUE_TAG = "KEY_VALUE";
    // save writes the entity's UUID under this tag when one exists. parseEntry looks it up first
    // and falls back to the key-value elements only when exactly one such element is not present
    // or the UUID finds no entity.
    private static final String GID_TAG = "GID";

    // Counter behind computeId. It starts at 0 and is only ever decremented, so the ids handed out
    // are -1, -2, -3 and so on. It is per factory instance, so two factories can hand out the same
    // negative id. AtomicLong keeps the values distinct when entries are created from several
    // threads.
    private final AtomicLong _mockIds = new AtomicLong();

    /**
     * Constructs a new ContentDataFactory.
     */
    public ContentDataFactory(final ContentDataConfiguration configuration,
                              final Map<String, String> refExpressions) {
        super(configuration, refExpressions);
    }

    /**
     * {@inheritDoc}
     *
     * @throws de.galbevo.common.util.FactoryException
     *          if this factory doesn't support the creation of FormData objects for the given argument
     */
    @Override
    public EntityFormData create(final Object arg, final SpecialistsBroker broker) throws FactoryException {
        // A null argument yields null rather than an exception. An argument that is already an
        // EntityFormData is passed through unchanged, without any permission check in this
        // overload. Unlike the overload that takes a Template, no id is assigned here.
        if (arg == null) {
            return null;
        }
        if (arg instanceof EntityFormData) {
            return (EntityFormData) arg;
        }
        if (arg instanceof Entity) {
            final Entity dataset = (Entity) arg;
            // The table template is looked up by the configured uid text on every call. This
            // overload does not use the configuration's cached template, so a template renamed in
            // between is found again or reported as missing.
            final TableTemplate template = ContentModeHelper.loadTableTemplate(
                getConfiguration().getTable().getText(), TableTemplate.UID_TYPE, broker);
            if (template == null) {
                throw new IllegalStateRuntimeException("template " + getConfiguration().getTable().getText()
                        + " not found");
            }
            // A template the caller may not see raises AccessSecurityException even though the
            // dataset itself was already supplied.
            if (!template.getPermission().canSee()) {
                throw new AccessSecurityException("You do not have the required permission to access this element '"
                        + template.getUid() + "'.", template, 1);
            }
            // The entry keeps whatever id EntityFormData derives for itself. If the caller needs a
            // list id, it must use one of the overloads that call computeId.
            return new EntityFormData(dataset, template);
        }
        // Any other argument type is rejected. The message names getDataType(), which is always
        // Entity here.
        throw new FactoryException("Inappropriate argument type '" + arg.getClass()
                + "' for this factory (" + this.getClass() + ") accepting arguments of type '"
                + getDataType().getName() + '!');
    }

    // Delegates to create(arg, template), then narrows the entry to the single given language. It
    // does so only when a language is given, it is not EditorValue.SOLE_LANGUAGE, and the form
    // uses languages; otherwise the entry keeps the languages it was created with. Because of the
    // short-circuit order, form is dereferenced only after the language checks pass.
    @Override
    public IdProvidingFormData create(final Object arg,
                                      final Template template,
                                      final GomFsList form,
                                      final Language language) throws FactoryException {
        EntityFormData entry = create(arg, template);
        if (entry != null && language != null && !EditorValue.SOLE_LANGUAGE.equals(language) && form.usesLanguages()) {
            entry.setLanguages(Collections.singletonList(language));
        }
        return entry;
    }

    // The check order matters. A null argument returns null before the permission test. The
    // permission test comes before the pass-through of an existing EntityFormData, so even an
    // existing entry needs a visible template here. An Entity then needs a TableTemplate, and any
    // other template type or argument type raises FactoryException.
    @Override
    public EntityFormData create(final Object arg, final Template template) throws FactoryException {
        if (arg == null) {
            return null;
        }
        if (!template.getPermission().canSee()) {
            throw new AccessSecurityException("You do not have the required permission to access this element '"
                    + template.getUid() + "'.", template, 1);

        }
        if (arg instanceof EntityFormData) {
            return (EntityFormData) arg;
        }
        // getDataType() is Entity, so this accepts Entity and any subtype, including the
        // MockEntity used for empty entries.
        if (getDataType().isAssignableFrom(arg.getClass())) {
            if (template instanceof TableTemplate) {
                // createFormData checks visibility again and already assigns a fresh negative id
                // when the entry has none.
                EntityFormData formData = createFormData((Entity) arg, (TableTemplate) template);
                if (formData.getId() == null) {
                    formData.setId(computeId());
                }
                return formData;
            }
            // The entity is accepted, but only a TableTemplate can describe its columns, so any
            // other template type is rejected here.
            throw new FactoryException("Inappropriate argument type template='" + template.getClass()
                    + "' for this factory (" + this.getClass()
                    + ") accepting argument 'template' of type 'TableTempalte'.");
        }
        throw new FactoryException("Inappropriate argument type '" + arg.getClass()
                + "' for this factory (" + this.getClass() + ") accepting arguments of type '"
                + getDataType().getName() + '!');
    }

    // Shared by create and load. It checks visibility, wraps the entity, and gives the entry an id
    // from computeId when EntityFormData supplies none. On a fresh factory the first such entry
    // gets -1, the next -2.
    EntityFormData createFormData(final Entity dataset, final TableTemplate template) {
        if (!template.getPermission().canSee()) {
            throw new AccessSecurityException("You do not have the required permission to access this element '"
                    + template.getUid() + "'.", template, 1);

        }
        EntityFormData entityFormData = new EntityFormData(dataset, template);
        if (entityFormData.getId() == null) {
            entityFormData.setId(computeId());
        }
        return entityFormData;
    }

    // Returns null when the configuration cannot resolve its table template. That includes calls
    // with a null broker while nothing is cached yet, because getTableTemplate(broker, gom) then
    // returns null. Otherwise the new entry wraps an unsaved MockEntity of the template's entity
    // type.
    @Override
    public IdProvidingFormData createEmpty(final SpecialistsBroker broker,
                                           final GomFsList gom,
                                           final boolean isRelease) throws FactoryException {
        final TableTemplate template = getConfiguration().getTableTemplate(broker, gom);
        if (template != null) {
            if (!template.getPermission().canSee()) {
                throw new AccessSecurityException("You do not have the required permission to access this element '"
                        + template.getUid() + "'.", template, 1);

            }
            // The mock entity is bound to the session obtained with release set to false. This is
            // the same flag parseEntry passes for non-release loads. store later commits this
            // session and swaps the negative list id for the real one.
            Entity emptyDataset = new MockEntity(template.getSchema().getSession(false),
                template.getEntityType());
            // The entry always gets an id before it is returned, so save, which requires an id,
            // can be called on an empty entry straight away.
            EntityFormData entityFormData = new EntityFormData(emptyDataset, template);
            if (entityFormData.getId() == null) {
                entityFormData.setId(computeId());
            }
            return entityFormData;
        }
        return null;
    }

    // create and create(arg, template) use this to decide whether an argument is acceptable, and
    // error messages include it.
    @Override
    public Class<Entity> getDataType() {
        return Entity.class;
    }

    @Override
    public FormDataProducer getProducer( final SpecialistsBroker broker, final GomFsList form ) {
        // Any configured media mode element, even an empty one, switches to the media producer.
        // Each call builds a new producer bound to this factory, broker and form.
        final boolean mediaMode = (getConfiguration().getMediaMode() != null);
        if (mediaMode) {
            return new MediaFormsProducerImpl( this, broker, form );
        } else {
            return new ContentFormsProducerImpl( this, broker, form );
        }
    }

    // DummyFormData placeholders are judged by the base class. Every other entry is cast to
    // EntityFormData, so entries from another factory raise ClassCastException. An entry is valid
    // when it has no entity or its entity still exists. An entity in state NOT_EXISTS, for example
    // one deleted elsewhere, makes the entry invalid.
    @Override
    @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
    public boolean isValid( final FormData formData ) {
        if (formData instanceof DummyFormData) {
            return super.isValid( formData );
        }
        final EntityFormData realISL = (EntityFormData) formData;
        final Entity entity = realISL.getEntity();
        return (entity == null) || (Entity.PersistentState.NOT_EXISTS != entity.getState());
    }

    @Override
    public void validateForms( final FormValidator validator, final Language language, final FormDataList formDatas ) {
        // nothing to do
    }

    // The table template is loaded on each call. When it cannot be found, nothing at all is
    // indexed for this list.
    @Override
    public void appendIndexData( final ValueIndexer indexer,
                                 final Language language,
                                 final FormDataList formDatas,
                                 final boolean recursive,
                                 final String name,
                                 final SpecialistsBroker broker ) {

        final TableTemplate template = ContentModeHelper.loadTableTemplate(
                getConfiguration().getTable().getText(), TableTemplate.UID_TYPE, broker );
        if (template == null) {
            return;
        }

        // In recursive mode each entity is indexed as an associate together with its entry, and
        // the recursion flag is set. The template uid is recorded only for entities the indexer
        // accepted. No collective "value" text is produced in this branch.
        if (recursive) {
            for (IdProvidingFormData otherData : formDatas) {
                EntityFormData formData = (EntityFormData) otherData;
                final Entity dataset = formData.getEntity();
                if (dataset != null) {
                    if ( indexer.appendAssociate(
                        EntityAssociate.on( dataset, formData ), language, true ) ) {
                        indexer.append( "template", formData.getTemplateUid() );
                    }
                }
            }
        } else {
            // In flat mode the data of every accepted entity is gathered into one buffer, and at
            // most one "value" entry is appended after the loop. Entries with a null entity, or
            // that the indexer refuses to associate, contribute nothing.
            final StringBuilder builder = new StringBuilder();
            for (IdProvidingFormData otherData : formDatas) {
                EntityFormData formData = (EntityFormData) otherData;
                final Entity dataset = formData.getEntity();
                if (dataset != null) {
                    if (indexer.associate(dataset)) {
                        indexer.append("template", formData.getTemplateUid());
                        DataAppender.append(builder, language, formData.getData());
                    }
                }
            }
            // An empty buffer means no entity was accepted or none had text, so no empty "value"
            // field is written.
            if (builder.length() > 0)
            {
                indexer.append("value", builder.toString());
            }
        }
    }

    // Builds a conjunction with one associate term per entry, in list order. Two entries with
    // terms a and b give "fs.associates = a and fs.associates = b", and each term is quoted by
    // StringUtil.quoteIfNecessary when needed. An empty list gives an empty string.
    @Override
    public String getQuerySegment(final FormDataList formDatas, final Language language) {
        final StringBuilder builder = new StringBuilder();
        for (IdProvidingFormData otherData : formDatas) {
            // The separator is added before every term except the first, so the result never
            // starts or ends with " and ".
            if (builder.length() > 0) {
                builder.append(" and ");
            }
            final EntityFormData formData = (EntityFormData) otherData;
            final Entity dataset = formData.getEntity();
            final String term = ContentUtil.getIndexTerm(dataset);
            builder.append("fs.associates = ").append(StringUtil.quoteIfNecessary(term));
        }
        return builder.toString();
    }

    // Searches each entry's editors with an OR subrequest built from the request clauses that
    // apply to this list. Each entry with at least one hit yields a HierarchicalMatch holding its
    // list index, the clauses it matched and the hits per data value name. A null list gives an
    // empty result for both junction types.
    @Override
    public List<? extends Match> getMatches( final List<IdProvidingFormData> formDatas,
                                             final GomFsList gom,
                                             final Language language,
                                             final Request request ) {
        final List<FsListEditorValueImpl.HierarchicalMatch> result = new ArrayList<FsListEditorValueImpl.HierarchicalMatch>();

        if ( formDatas != null ) {
            // The subrequest is OR-joined so that each editor reports every clause it satisfies.
            // The original junction is applied only at the end, over the whole list.
            final Request subRequest = new Request();
            subRequest.setJunction( Request.Junction.OR );
            subRequest.setCaseSensitive( request.isCaseSensitive() );
            for ( final PatternClause pattern : request.getClauses() ) {
                final String group = pattern.getVariable();
                // Clauses without a variable apply everywhere. Clauses with a variable apply only
                // when it equals this list's GOM name, so a clause for another field never reaches
                // these entries.
                if ( (group == null) || group.equals( gom.name() ) ) {
                    subRequest.addClause( new PatternClause( pattern.getPattern(), pattern.getModifier() ) );
                }
            }
            // Clauses not yet matched by any entry. For example, with AND clauses a and b, if one
            // entry matches a and no entry matches b, then b remains here and the method returns
            // an empty list.
            final Collection<PatternClause> globalPatterns = new HashSet<PatternClause>( subRequest.getClauses() );
            // An index loop is used because the position i is stored in each HierarchicalMatch to
            // identify the entry.
            for ( int i = 0; i < formDatas.size(); i++ ) {
                final EntityFormData formData = (EntityFormData) formDatas.get( i );
                final Dataset fsise = formData.getDataset();
                // Entities whose GID is null are skipped, and so are entities already being
                // searched further up this thread's call chain. This stops an entity whose nested
                // lists lead back to itself from recursing without end. removeHandle is reached
                // only when handle succeeded, so a skipped entity never releases an outer caller's
                // mark.
                if ( !handle( fsise ) ) {
                    continue;
                }
                // The finally block releases the mark even when an editor's search throws.
                // Otherwise the entity would stay marked for the rest of the thread's life and be
                // skipped in later searches.
                try {
                    final Map<String, List<? extends Match>> matches = new HashMap<String, List<? extends Match>>();
                    // Starts empty so that every hierarchical match carries only the clauses
                    // that matched.
                    final Set<PatternClause> patterns = new HashSet<PatternClause>();

                    final Data data = formData.getData();
                    // Every data value with an editor is searched. Values without an editor
                    // contribute no hits.
                    for ( final DataValue dataValue : data ) {
                        final EditorValue<?> editorValue = dataValue.getEditor();
                        if ( editorValue != null ) {
                            final List<? extends Match> hits = editorValue.getMatches( language, subRequest );
                            if ( !hits.isEmpty() ) {
                                matches.put( dataValue.getName(), hits );
                                for ( final Match match : hits ) {
                                    // One hit can carry several clauses. They leave the global
                                    // unmatched set and join this entry's own set, which started
                                    // empty, so each match lists only the clauses it actually
                                    // matched.
                                    globalPatterns.removeAll( match.getClauses() );
                                    patterns.addAll( match.getClauses() );
                                }
                            }
                        }
                    }
                    // Entries without any hit produce no match object, so the result can be
                    // shorter than the list.
                    if ( !matches.isEmpty() ) {
                        result.add( new FsListEditorValueImpl.HierarchicalMatch( i, patterns, matches ) );
                    }
                } finally {
                    removeHandle( fsise );
                }
            }

            // With an AND request, every clause has to match somewhere; if any clause
            // of the OR subrequest matched nowhere, the whole request cannot match.
            if ( !globalPatterns.isEmpty() && (request.getJunction() == Request.Junction.AND) ) {
                return Collections.emptyList();
            }
        }
        return result;
    }

    // Writes the entry as a small XML fragment. Entry -3 with template uid t and GID g gives
    // `<ENTRY id="-3" template="t"><GID>g</GID></ENTRY>`. The returned StringBuilder is handed out
    // as a CharSequence, so callers receive the builder itself.
    @Override
    public CharSequence save( final FormData formData,
                              final int index,
                              final GomFsList form,
                              final Language language,
                              final SpecialistsBroker broker ) {
        final EntityFormData data = (EntityFormData) formData;

        // A missing template or a missing id is reported as IllegalStateException before anything
        // is written, so a caller never receives a half-built element.
        Template template = data.getTemplate();
        if ( template == null ) {
            throw new IllegalStateException( "template is null" );
        }
        final Entity entity = data.getEntity();

        StringBuilder buffer = new StringBuilder();
        buffer.append( '<' ).append( "ENTRY" );
        buffer.append( ' ' ).append( "id" );
        buffer.append( "=\"" );

        // Entries made by this factory carry ids from computeId, so ids written here may be
        // negative. load reads them back and reuses them unchanged.
        Long id = ((IdentifiedFormData) formData).getId();
        if (id == null) {
            throw new IllegalStateException( "Expected FS_LIST FormData having an unique id." );
        }

        buffer.append( id );
        buffer.append( "\" " );
        buffer.append( "template" );
        buffer.append( "=\"" ).append( template.getUid() ).append( "\">" );

        // The GID takes precedence. Key values are written only for entities without one, and an
        // entity with neither produces an ENTRY with only its id and template attributes.
        UUID uuid = entity.getGid();
        if ( uuid != null ) {
            buffer.append( '<' ).append( GID_TAG ).append( '>' );
            buffer.append( uuid );
            buffer.append( "</" ).append( GID_TAG ).append( '>' );
        } else {
            // A null key value is treated as an empty key, so no KEY_VALUE element is written.
            KeyValue keyValue = entity.getKeyValue();
            List<Object> keyValues = Collections.emptyList();
            if ( keyValue != null ) {
                keyValues = keyValue.getValues();
            }
            // One element per key component, in getValues order, which parseEntityByKeyValue keeps
            // when it rebuilds the key. The key 42L becomes `<KEY_VALUE
            // class="java.lang.Long">42</KEY_VALUE>`.
            for ( Object key : keyValues ) {
                buffer.append( '<' ).append( KEY_VALUE_TAG ).append( " class=\"" )
                       .append( key.getClass().getName() ).append( "\">" );
                buffer.append( key.toString() );
                buffer.append( "</" ).append( KEY_VALUE_TAG ).append( '>' );
            }
        }

        buffer.append( "</" ).append( "ENTRY" ).append( '>' );
        return buffer;
    }

    // Yields -1, -2, -3 and so on from this factory's counter. Every id assigned by this class
    // outside load and copy comes from here.
    @Override
    protected long computeId() {
        return _mockIds.decrementAndGet();
    }

    // Passes force as false, so an entry with unsaved modifications is left untouched. The flag
    // named kind is forwarded as the release flag that chooses how the sub-form reloads.
    @Override
    public void refresh( final SpecialistsBroker broker, final IdProvidingFormData pFormData, final boolean kind ) {
        ContentDataConfiguration.refresh( broker, pFormData, kind, false );
    }

    // The modified flag is cleared first, so the entry counts as unmodified even when releasing
    // the lock fails.
    @Override
    public void stopEditing( final SpecialistsBroker broker, final IdProvidingFormData pFormData ) {
        final EntityFormData formData = (EntityFormData) pFormData;
        formData.setModified( false );
        final Dataset dataset = formData.getDataset();
        // Only a lock that is currently held is released. A LockException on release is swallowed,
        // and a deleted element is only logged at debug level.
        if ( dataset.isLocked() ) {
            try {
                dataset.setLock( false );
            } catch ( LockException e ) {
                // ignored
            } catch ( ElementDeletedException e ) {
                Logging.logDebug( "Should not happen on Dataset.", e, ContentDataFactory.class );
            }
        }
    }

    /**
     * Commit a single ContentFormData object.
     *
     * @param form The FsList context in which we're committing.
     * @param broker The broker used for storing.
     * @param formData The formData to commit.
     * @return The stored FormData.
     * @throws IllegalStateException
     *          If storing fails.
     */
    private EntityFormData commitEntity(final GomFsList form,
                                        final SpecialistsBroker broker,
                                        final EntityFormData formData) {
        // Any StorageException from the configuration, such as an unresolvable table template, is
        // rethrown as IllegalStateException, so callers deal only with unchecked exceptions.
        try {
            return getConfiguration().store(broker, form, formData);
        } catch (StorageException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public IdProvidingFormData load(final Element entry,
                                    final Language language,
                                    final GomFsList form,
                                    final SpecialistsBroker broker,
                                    final boolean release,
                                    final boolean fromRecovery,
                                    final boolean draft ) {
        // Before the entry is parsed, template information from its parent is copied onto the
        // ENTRY element itself. FsListUtil.loadTemplateByUid then only needs to read the entry's
        // own "template" attribute.
        if (entry != null) {
            // The parent is cast to Element, so an entry element must sit inside another element
            // rather than directly under the document.
            Element parent = (Element) entry.getParentNode();
            // Under a LIST parent, the parent's table and template attributes are copied when
            // present and overwrite the entry's own values.
            if (parent.getNodeName().equals("LIST")) {
                if (parent.hasAttribute("table")) {
                    String table = parent.getAttribute("table");
                    entry.setAttribute("table", table);
                }
                if (parent.hasAttribute("template")) {
                    String template = parent.getAttribute("template");
                    entry.setAttribute("template", template);
                }
            } else if ("SEL".equals(parent.getNodeName())) {
                // Under a SEL parent there is no template attribute to inherit, so the configured
                // table uid is written onto the entry instead.
                String template = getConfiguration().getTable().getText();
                entry.setAttribute("template", template);
            }
        }
        // The id is parsed before the entity is resolved so that the saved list id can be
        // reattached to the new entry.
        final Long id = parseId( entry );
        // Checked only when assertions are enabled. The form is needed both for loading the
        // template and for the usesLanguages check further down.
        assert form != null;
        final TableTemplate template = (TableTemplate) FsListUtil.loadTemplateByUid( entry, "template", broker, form );
        // The release flag chooses which schema session the entity is looked up in. parseEntry
        // returns null for a missing template, schema, session or entity.
        final Entity entity = parseEntry( entry, template, release );
        try {
            // Old column indices are converted on every load, after the entity has been resolved.
            // A validation error is logged as a localized warning and the entry is dropped by
            // returning null, even though its entity was found.
            getConfiguration().convertOldColumnIndices(broker);
        } catch (GomValidationError gomValidationError) {
            String message = broker.requireSpecialist(LocalizationAgent.TYPE)
                                   .getLocalizedMessage(gomValidationError);

            Logging.logWarning(message, gomValidationError, AbstractConfiguration.class);
            return null;
        }
        if (entity == null) {
            return null;
        }
        final EntityFormData formData = createFormData( entity, template );
        // The saved id always wins. An element with id="-3" gives an entry with id -3. Without an
        // id attribute, the id createFormData already assigned is kept, and computeId is used only
        // if there is still none.
        if ((id != null) || (formData.getId() == null)) {
            formData.setId( (id != null) ? id : computeId() );
        }
        // Same language narrowing as in create: one language, not SOLE_LANGUAGE, and only for
        // forms that use languages.
        if (language != null && !EditorValue.SOLE_LANGUAGE.equals(language) && form.usesLanguages()) {
            formData.setLanguages(Collections.singletonList(language));
        }
        return formData;
    }

    @Override
    @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
    public void sort( final FormDataList formDatas, final Language language, final SpecialistsBroker broker ) {
        // Sorting follows two separate regimes. The tabbed view uses the configured sort order.
        // Other views use either the persistence index or the template's order-by column.
        if ( getConfiguration().isTabbedViewMode() ) {
            final SortOrder sortOrder = getConfiguration().sortOrder();
            // A null order or KEEP_ORDER leaves the list in its stored order. Collections.sort is
            // stable, so entries that compare equal also keep their relative order.
            if ( sortOrder != null && sortOrder != SortOrder.KEEP_ORDER ) {
                // Descending order is produced by swapping the arguments of one ascending
                // comparison rather than negating its result.
                Collections.sort( formDatas, new Comparator<FormData>() {
                    @Override
                    public int compare( final FormData o1, final FormData o2 ) {
                        if ( sortOrder == SortOrder.ASCENDING ) {
                            return _compare( o1, o2 );
                        }

                        return _compare( o2, o1 );
                    }

                    // With item expressions present, entries are ordered by their generated
                    // labels. Otherwise they are ordered by the "#id" value. Both comparisons
                    // ignore case.
                    private int _compare( final FormData l1, final FormData l2 ) {
                        if ( !_itemEvaluator.getExpressions().isEmpty() ) {
                            return getItem( language, l1, LabelGenerator.from( l1, language ))
                                .compareToIgnoreCase(
                                    getItem( language, l2, LabelGenerator.from( l2, language ) ) );
                        }
                        // "#id" values are compared as text, not as numbers. For example "10"
                        // sorts before "9", and "-1" before "-2" is decided character by
                        // character.
                        return String.valueOf( l1.get( language, "#id" ).get() )
                            .compareToIgnoreCase( String.valueOf( l2.get( language, "#id" ).get() ) );
                    }
                } );
            }
        } else {
            // When a persistence index attribute is configured, the stored index order takes
            // precedence over any column ordering.
            if (getConfiguration().indexAttributeName() != null) {
                ContentModeHelper.sortContentList( formDatas, getConfiguration() );
            } else {
                TableTemplate.Mapping[] mappings = getConfiguration().getMappings(broker);
                // With no column mappings there is no column to order by, so the list is left as
                // it is.
                if ( mappings.length != 0 ) {
                    final ContentModeHelper.OrderColumn orderByColumn = ContentModeHelper.getOrderByColumn( getConfiguration(), broker );
                    final SortOrder sortOrder = orderByColumn.getSortOrder();
                    if ( sortOrder != null && sortOrder != SortOrder.KEEP_ORDER ) {
                        Collections.sort( formDatas, new Comparator<FormData>() {
                            @Override
                            public int compare( final FormData o1, final FormData o2 ) {
                                // Each comparison fetches both column values afresh, so sorting n
                                // entries reads the column roughly n log n times.
                                final Object column1;
                                final Object column2;
                                switch ( sortOrder ) {
                                    case ASCENDING:
                                        column1 = ContentModeHelper.getColumnObject(
                                            o1, language, getConfiguration(), orderByColumn.getColName(), broker );

                                        column2 = ContentModeHelper.getColumnObject(
                                            o2, language, getConfiguration(), orderByColumn.getColName(), broker );
                                        break;

                                    case DESCENDING:
                                        column1 = ContentModeHelper.getColumnObject(
                                            o2, language, getConfiguration(), orderByColumn.getColName(), broker );

                                        column2 = ContentModeHelper.getColumnObject(
                                            o1, language, getConfiguration(), orderByColumn.getColName(), broker );
                                        break;

                                    default:
                                        throw new IllegalStateException( "SortOrder undefined. column=" + orderByColumn );
                                }

                                // Values wrapped as FormattableValue are compared by their own
                                // compareTo, before any type-based comparison.
                                if ( column1 instanceof ContentModeHelper.FormattableValue
                                    && column2 instanceof ContentModeHelper.FormattableValue ) {
                                    return ((ContentModeHelper.FormattableValue) column1)
                                        .compareTo( (ContentModeHelper.FormattableValue) column2 );
                                }

                                // compare non-string comparable column objects directly
                                if ( !(column1 instanceof String) && !(column2 instanceof String)
                                    && (column1 instanceof Comparable) && (column2 instanceof Comparable) ) {
                                    // Both values are non-string Comparables here and are compared
                                    // directly. Two values of unrelated types may throw
                                    // ClassCastException from compareTo.
                                    return ((Comparable) column1).compareTo( column2 );
                                }

                                // All remaining cases, including a null value (which becomes
                                // "null") and mixed types, fall back to text. The text is
                                // upper-cased in the language's locale, so language must not be
                                // null on this path.
                                final String string1 = String.valueOf( column1 ).toUpperCase( language.getLocale() );
                                final String string2 = String.valueOf( column2 ).toUpperCase( language.getLocale() );
                                // A Collator is created for each comparison using the same locale,
                                // so accented letters sort by that locale's rules rather than by
                                // char code.
                                return Collator.getInstance( language.getLocale() ).compare( string1, string2 );
                            }
                        } );
                    }
                }
            }
        }
    }

    /**
     * Loads the Entity referenced by the provided XML element.
     *
     * @param node     The xml element to parse.
     * @param template The entity's template.
     * @param release  Whether the release session is used.
     * @return The entity, or {@code null} if it could not be found.
     */
    private static Entity parseEntry( final Element node, final TableTemplate template, final boolean release ) {
        // Each missing prerequisite returns null rather than throwing. load turns a null entity
        // into a null entry.
        if ((node == null) || (template == null)) {
            return null;
        }
        // The release flag selects the session in which the entity is looked up.
        final Schema schema = template.getSchema();
        if (schema == null) {
            return null;
        }
        Session psession = schema.getSession( release );
        if (psession == null) {
            return null;
        }

        // getElementsByTagName searches all descendants, not just direct children. The GID lookup
        // is tried only when exactly one such element exists.
        final NodeList keyValues = node.getElementsByTagName( GID_TAG );
        if ( keyValues.getLength() == 1 ) {
            final Node key = keyValues.item( 0 );
            // The GID element is expected to have a text child holding the UUID as text.
            String uuidString = key.getFirstChild().getNodeValue();
            // A GID that matches no entity in this session is not an error. The method falls
            // through to the key-value lookup below.
            final Entity entity = psession.find( template.getEntityType(), uuidString );
            if ( entity != null ) {
                return entity;
            }
        }

        // Try to load by key value
        return parseEntityByKeyValue( node, template, psession );
    }

    // Rebuilds the entity key from the direct element children of the ENTRY node, in document
    // order. The parts are passed to the session's findNotNull. It returns null when no key part
    // is present, when the entity type is unknown, or when a release session reports the entity as
    // NOT_EXISTS.
    public static Entity parseEntityByKeyValue( final Element node, final TableTemplate template,
                                                Session session ) {
        final Collection<Object> keyValues = new ArrayList<Object>();
        // Only direct children are visited, and text nodes such as whitespace between elements are
        // skipped by the node type check.
        for ( Node keyValue = node.getFirstChild(); keyValue != null; keyValue = keyValue.getNextSibling() ) {
            if ( keyValue.getNodeType() == Node.ELEMENT_NODE ) {
                final Element keyValueElement = (Element) keyValue;
                final String type;
                final Node stringIndex;
                // A non-GID child states its Java type in the class attribute, and its text is the
                // value to convert.
                if ( GID_TAG.equals( keyValueElement.getTagName() ) ) {
                    type = Long.class.getName();
                    stringIndex = node.getAttributeNode( "id" );
                } else {
                    type = keyValueElement.getAttribute( "class" );
                    stringIndex = keyValueElement.getFirstChild();
                }
                // An empty value is skipped, so the resulting key can have fewer parts than the
                // ENTRY has children.
                final String value = stringIndex.getTextContent();
                if ( value.length() > 0 ) {
                    // The class named in the attribute is loaded and the text converted to it. For
                    // example class java.lang.Long with text 42 gives the Long 42.
                    try {
                        final Class<?> typeClass = Class.forName( type );
                        final Object keyValueImpl = Objects.fromString( typeClass, value );
                        keyValues.add( keyValueImpl );
                    } catch ( final Error e ) {
                        // Errors are rethrown at once so that they are not logged as an ordinary
                        // conversion failure.
                        throw e;
                    } catch ( final Exception e ) {
                        Logging.logDebug( "Could not read key '"+value+"' as '"+ type + "'!", e,
                            AbstractTemplateEditorValue.class );
                        // Other conversion failures are logged at debug level and then rethrown
                        // through Objects.rethrowException, so a bad key part aborts the whole
                        // load.
                        Objects.rethrowException( e );
                    }
                }
            }
        }
        if ( keyValues.isEmpty() ) {
            return null;
        }

        Entity entity = null;
        try {
            // The key parts are passed in the same order save wrote them. findNotNull looks up the
            // entity by the entity type's name.
            entity = session.findNotNull( template.getEntityType().getName(), keyValues.toArray( new Object[keyValues.size()] ) );
            // In a release session an entity that does not exist there is treated as not found,
            // and the call returns null.
            if ( session.isRelease() && (entity.getState() == Entity.PersistentState.NOT_EXISTS) ) {
                Logging.logInfo( "entity with key " + keyValues + " not found in release session", ContentDataFactory.class );
                entity = null;
            }
        } catch ( EntityTypeNotFoundException e ) {
            // An unknown entity type is logged as a warning and the method returns null, so load
            // drops the entry.
            Logging.logWarning( "Failed loading the entity. " + e.getMessage(), e, LOGGER );
        }
        return entity;
    }

    // Per-thread nesting depth of deepCopy calls. checkEndlessLoop raises it and
    // resetEndlessLoopCheck lowers it again.
    private static final ThreadLocal<AtomicInteger> ENDLESS_LOOP_DETECTION = new ThreadLocal<AtomicInteger>();
    // GIDs of the entities whose matches are being computed on the current thread. getMatches uses
    // it to skip an entity reached again through its own nested lists.
    private static final ThreadLocal<Set<UUID>> HANDLED_ENTITIES = new ThreadLocal<Set<UUID>>();
    // Nesting depth at which deepCopy gives up and reports a circular reference chain.
    private static final int MAX_STACK_SIZE = 50;

    // Marks the entity as in progress on this thread. The per-thread set is created lazily.
    private static boolean handle( final Dataset entity ) {
        Set<UUID> handledEntities = HANDLED_ENTITIES.get();
        if ( handledEntities == null ) {
            handledEntities = new HashSet<UUID>();
            HANDLED_ENTITIES.set( handledEntities );
        }
        final UUID uuid = entity.getEntity().getGid();
        // Returns false when the entity has no GID, or when its GID is already in the set. Set.add
        // returns false for a duplicate, so a second visit to the same entity higher up the chain
        // is refused.
        return (uuid != null) && handledEntities.add( uuid );
    }

    // Undoes handle. Once the set is empty the thread-local is cleared, so no set stays attached
    // to a pooled thread.
    private static void removeHandle( final Dataset entity ) {
        final Set<UUID> handledEntities = HANDLED_ENTITIES.get();
        if ( handledEntities != null ) {
            handledEntities.remove( entity.getEntity().getGid() );
            // Removing the empty set also means the next handle on this thread starts with a new
            // one.
            if ( handledEntities.isEmpty() ) {
                HANDLED_ENTITIES.remove();
            }
        }
    }

    // Must be paired with exactly one resetEndlessLoopCheck, as deepCopy does in its finally
    // block. Otherwise the depth keeps growing across unrelated calls on the same thread.
    private void checkEndlessLoop(SpecialistsBroker broker){
        AtomicInteger indent = ENDLESS_LOOP_DETECTION.get();
        if( indent == null ) {
            indent = new AtomicInteger( 0 );
            ENDLESS_LOOP_DETECTION.set( indent );
        }
        // The depth is raised before the test, so the call that throws is still undone by the
        // caller's finally block.
        indent.incrementAndGet();
        // Equality rather than greater-or-equal is enough because the call at depth 50 throws.
        // Depth 50 is thus the deepest level reached: the 49th nested call still succeeds and the
        // 50th fails.
        if ( indent.get() == MAX_STACK_SIZE ) {
            // The message names the project and the configuration's table template uid and id, or
            // "undefined" when the template cannot be loaded.
            final TableTemplate tableTemplate = getConfiguration().getTableTemplate(broker);
            ProjectAgent projectAgent = broker.requireSpecialist(ProjectAgent.TYPE);
            String projectName = projectAgent.getName();
            long projectId = projectAgent.getId();
            throw new EndlessLoopException( "Circular reference chain detected from project '" + projectName + "' (id=" + projectId + "), problematic template uid:\""
                + (tableTemplate != null ? tableTemplate.getUid() : "undefined") + "\" (id="
                + (tableTemplate != null ? tableTemplate.getId() : "undefined") + ')' );
        }
    }

    // Lowers the depth again and removes the thread-local once it reaches zero. Calling it with no
    // counter present does nothing.
    private void resetEndlessLoopCheck() {
        final AtomicInteger indent = ENDLESS_LOOP_DETECTION.get();
        if( indent != null ) {
            final int newValue = indent.decrementAndGet();
            if( newValue == 0 ) {
                ENDLESS_LOOP_DETECTION.remove();
            }
        }
    }

    // Appends a copy of every entry of from to to, in order. The depth guard wraps the whole loop,
    // so copies made while this loop runs on the same thread count as nested calls and fail at the
    // depth limit.
    @Override
    public void deepCopy(SpecialistsBroker broker, final List<Language> languages, final FormDataList from,
                         final FormDataList to) {
        try {
            // The guard is entered inside the try block, so its finally block also runs when the
            // guard itself throws.
            checkEndlessLoop(broker);
            for ( final IdProvidingFormData anIId : from ) {
                final Template anITemplate = anIId.getTemplate();
                // Entries without a template are copied only when they are FormDataImpl. The copy
                // is rebuilt from the same data and template uid and keeps the source id.
                if ( anITemplate == null ) {
                    if ( anIId instanceof FormDataImpl ) {
                        final String anLID = ((FormDataImpl) anIId).getTemplateUid();
                        final Data anIData = ((FormDataImpl) anIId).getData();
                        final FormDataImpl anNewAnISL = new FormDataImpl( anIData, anLID );
                        anNewAnISL.setId( anIId.getId() );
                        to.add( anNewAnISL );
                        continue;
                    }
                    // An entry with no template that is not a FormDataImpl cannot be copied, so
                    // the copy stops here, and entries already added to the target list stay
                    // there.
                    throw new IllegalStateException( "Not null Template expected." );
                }
                // Entries with a template must come from this factory, because they are cast to
                // EntityFormData and copied with shallowCopy.
                final EntityFormData anISpecializedISLFormData = (EntityFormData) anIId;
                final EntityFormData anContentFormData = anISpecializedISLFormData.shallowCopy();
                to.add( anContentFormData );
            }
        } finally {
            resetEndlessLoopCheck();
        }
    }

    // Copies one entry. An unsaved mock entity gets a new mock entity with its form data copied
    // for the given languages. A stored entity is copied with shallowCopy. The result always ends
    // up with an id, taken from the source or from computeId.
    @Override
    public IdProvidingFormData copy( SpecialistsBroker specialistsBroker, List<Language> languages,  IdProvidingFormData sourceFormData, boolean copyFormDataId ) {
        final EntityFormData sourceEntityFormData = (EntityFormData) sourceFormData;
        final Dataset sourceDataset = sourceEntityFormData.getDataset();
        final TableTemplate tableTemplate = sourceDataset.getTableTemplate();

        final EntityFormData result;
        final Entity sourceEntity = sourceDataset.getEntity();
        // A mock entity has no stored row to share, so the copy needs its own mock entity of the
        // same type and session with the field values copied over.
        if( sourceEntity instanceof MockEntity ) {
            final MockEntity targetMockEntity = new MockEntity(sourceEntity.getSession(), sourceEntity.getEntityType());
            result = new EntityFormData(targetMockEntity, tableTemplate);

            DataUtil.copy( sourceDataset.getFormData(), result.getData(), tableTemplate.getGomProvider(), languages );
        } else {
            final EntityFormData sourceFD = (EntityFormData) sourceFormData;
            result = sourceFD.shallowCopy();
        }

        // Without copyFormDataId the copy is made real and keeps whatever id it already has. With
        // it, a non-null source id is reused, so source -4 gives copy -4.
        if( !copyFormDataId ) {
            result.ensureReal();
        } else if( sourceEntityFormData.getId() != null ) {
            result.setId( sourceEntityFormData.getId() );
        }

        // Any copy still without an id gets the next negative id, for example -7 if -6 was the
        // last one handed out.
        if( result.getId() == null ) {
            result.setId( computeId() );
        }
        return result;
    }

    // A null or empty list returns the shared empty reference list. If the table template cannot
    // be resolved, the result is an empty new list instead.
    @Override
    public List<Reference> findReferences(final List<IdProvidingFormData> formData,
                                          final FsListEditorValue editorValue,
                                          final Language masterLanguage,
                                          final SpecialistsBroker broker) {
        if (formData == null || formData.isEmpty()) {
            return Reference.EMPTY_REFERENCE_LIST;
        }
        final List<Reference> refs = new ArrayList<Reference>(formData.size());
        final TableTemplate tableTemplate = getConfiguration().getTableTemplate(broker, editorValue.getForm());
        if (tableTemplate != null) {
            for (final FormData data : formData) {
                final Entity entity = ((EntityFormData) data).getEntity();
                // Entities in state NEW are skipped, so unsaved entries never produce a content
                // reference. The reference is built with the master language.
                if ( entity.getState() != Entity.PersistentState.NEW ) {
                    refs.add( new ContentReference( tableTemplate.getSchema(), entity, masterLanguage ) );
                }
            }
        }
        return refs;
    }

    // Reports one model reference, to the configured table template by uid. When that template is
    // changed through the reference, the change support rewrites the configured uid.
    @Override
    public Iterable<? extends Reference> collectModelReferences( final List<IdProvidingFormData> formData,
                                                                 GomFsList gom,
                                                                 final SpecialistsBroker broker,
                                                                 final boolean pInRelease ) {
        // A missing or empty table uid means there is nothing to refer to, so the shared empty
        // list is returned.
        final GomInnerText table = getConfiguration().getTable();
        if ((table == null) || (table.getText().isEmpty())) {
            return Reference.EMPTY_REFERENCE_LIST;
        }
        else {
            AbstractReference modelRef = new ModelElementReference( table.getText(), TableTemplate.UID_TYPE, "tabletemplate",
                    broker.requireSpecialist( StoreAgent.TYPE ) );
            // The change support is an inner class, so it writes through to the configuration of
            // this factory instance.
            modelRef.addChangeSupport( new ReferenceChangeSupportImpl() );
            return Collections.singletonList( modelRef );
        }
    }

    // Non-static so that it can reach getConfiguration() of the enclosing factory. A TableTemplate
    // target replaces the configured table uid with the template's uid, and any other target
    // raises IllegalArgumentException naming its class.
    private class ReferenceChangeSupportImpl implements ReferenceChangeSupport {
        @Override
        public void changeReference( final Reference reference, final IDProvider idp ) {
            if (idp instanceof TableTemplate) {
                getConfiguration().getTable().setText( idp.getUid() );
            } else {
                throw new IllegalArgumentException( idp.getClass().getName() );
            }
        }
    }

    @Override
    public void changeReference(AbstractReference reference, Object idProvider) {
        //do nothing
    }

    // Holds the list's table template reference, optional query, table views, media mode,
    // persistence index and view-mode dependent settings. It also locks, stores and refreshes
    // single entries and reacts to selection changes. The table template, the mappings and the
    // provided actions are cached lazily on first use. The template field is transient, so after
    // deserialization it is loaded again on its next access.
    @GomDoc(
        description = "Configuration for ContentStore based list entries.",
        since = "4.2"
    )
    public static class ContentDataConfiguration
        extends AbstractConfiguration<ContentDataConfiguration>
        implements AutonomousFormDataHandler<EntityFormData, GomFsList>, FsListSelectionChangeListener {

        private static final long serialVersionUID = 0L;

        /**
         * Layout components specific to content lists, each with the action properties it accepts.
         * The lower-case constant names are matched against the component text of layout entries
         * via name().
         */
        public enum ContentLayoutIdentifier implements LayoutIdentifier {
            tabbedview(
                CollectionUtil.<String, GomActionEntries.PropertyValue>map("show-language-tabs", new AbstractConfiguration.ShowLanguageTabsPropertyValue())
                    .put("tab-layout-policy", new AbstractConfiguration.TabLayoutPolicyPropertyValue())
                    .toMap()
            ),
            stackedview(
                CollectionUtil.<String, GomActionEntries.PropertyValue>map("expand-behaviour", new AbstractConfiguration.ExpandBehaviourPropertyValue())
                    .put("toolbar-assembly", new AbstractConfiguration.FormViewToolbarAssemblyPropertyValue())
                    .put("show-language-tabs", new AbstractConfiguration.ShowLanguageTabsPropertyValue())
                    .toMap()
            ),
            singleview(CollectionUtil.<String, GomActionEntries.PropertyValue>map("show-language-tabs",
                    new AbstractConfiguration.ShowLanguageTabsPropertyValue()).toMap());

            @findbugs.SuppressWarnings("SE_BAD_FIELD")
            Map<String, GomActionEntries.PropertyValue> _availableProperties;

            /**
             * The property map is wrapped unmodifiable, so the maps returned by
             * availableProperties cannot be changed by callers.
             */
            ContentLayoutIdentifier( final Map<String, GomActionEntries.PropertyValue> availableProperties ) {
                _availableProperties = Collections.unmodifiableMap(availableProperties);
            }

            @Override
            public final Map<String, GomActionEntries.PropertyValue> availableProperties() {
                return _availableProperties;
            }
        }

        /**
         * Used as the logging source for this nested class, shadowing the factory's own LOGGER.
         */
        private static final Class<?> LOGGER = ContentDataConfiguration.class;

        private GomTableInnerText _table;
        private GomQuery _query;
        private GomTableViews _tableViews;
        private GomMediaModeInfos _mediaMode;
        private GomInnerText _persistenceIndex;
        private SortOrder _sortOrder;
        private DefaultActions _providedActions;
        /**
         * Cache filled by getMappings. Once set, even to an empty array, it is never reloaded.
         */
        private TableTemplate.Mapping[] _mappings;
        /**
         * Filled only by createFormDataRenderer. getColumnClasses and getColumnClass depend on
         * that call having run first.
         */
        private Class<?>[] _columnClasses;
        /**
         * Shared by both getTableTemplate overloads: whichever loads first fills it, and later
         * calls return the cached template. Being transient, it is empty again after
         * deserialization.
         */
        private transient TableTemplate _tableTemplate;
        private ViewportMode _viewportMode;
        private YesNo _useLanguages;
        /**
         * Recorded from the UI context when renderers are built.
         */
        private Store.Type _storeType;

        @Override
        protected String getDefaultTag() {
            return "CONTENT_DATA_CONFIG";
        }

        /**
         * Throws ElementNotFoundRuntimeException, with id -1 and the uid, when the template cannot
         * be loaded. Otherwise editing is allowed exactly when the template's schema session is
         * not read-only.
         */
        @Override
        public boolean allowsEditing(final SpecialistsBroker specialistsBroker) {
            TableTemplate tableTemplate = getTableTemplate(specialistsBroker);
            if (tableTemplate == null) {
                String tableTemplateUid = getTable().getText();
                throw new ElementNotFoundRuntimeException( Store.Type.TEMPLATESTORE, -1L, tableTemplateUid, tableTemplateUid);
            }
            return !tableTemplate.getSchema().getSession().isReadOnly();
        }

        /**
         * Only checks that a table reference exists. It does not check that the uid resolves to a
         * template; validateTableTemplate does that.
         */
        private void validate() throws IllegalStateException {
            if ( getTable() == null ) {
                throw new IllegalStateException("The table must be set.");
            }
        }

        @Override
        public void verify() throws IllegalStateException {
            validate();
        }

        /**
         * The checks run in a fixed order, and the first failure throws, so later checks never
         * run. The template reference comes first so that the most specific error, listing the
         * valid template uids, is reported before the generic "table must be set".
         */
        @Override
        public void validate( final GomCheckable.Context context ) throws GomValidationError {
            validateTableTemplate(context);
            validate();
            super.validate( context );

            // with a query, validate the query against the configured table; otherwise validate the table reference
            if ( _query != null ) {
                // The query is validated against a fixed provider. It always returns the
                // configured table and ignores attempts to set another one.
                final GomTableTemplateProvider provider = new GomTableTemplateProvider() {
                    @Override
                    public TableTemplateReference getTable() {
                        return TableTemplateReference.valueOf( _table.getText() );
                    }

                    @Override
                    public void setTable( final TableTemplateReference table ) {
                        // do nothing
                    }
                };
                // Only a query that has actually been created is validated. Note that calling
                // getQuery() creates an empty query and so moves later validations onto this
                // branch.
                _query.validate(context, provider, _table);
            } else {
                AbstractGomTableTemplateElement.validate(context, TableTemplateReference.valueOf( _table.getText() ), _table);
            }
            // The layout validates itself, with itself as the reference point.
            getLayout().validate(context, getLayout());
            validateGomActionEntries(context);

            validatePersistenceIndex(context);
        }

        /**
         * Validates action entries and, as a side effect, may add to them. When NEW or COPY is
         * configured, an EDIT entry is appended to the action list.
         */
        private void validateGomActionEntries(final GomCheckable.Context context) {
            if (FsListUtil.hasActionForKey(this, "NEW")
                    || FsListUtil.hasActionForKey(this, "COPY")) {
                GomActionEntries.GomActionEntry e = new GomActionEntries.GomActionEntry();
                e.setName("EDIT");
                getActions().add(e);
            }

            // In media mode the ADD action may not use a popup or list selection UI. Either value,
            // in any letter case, raises a validation error that names DIALOG as the allowed
            // value.
            if (FsListUtil.hasActionForKey(this, "ADD") && getMediaMode() != null) {
                GomActionEntries.GomActionEntry add = getActionEntry("ADD");
                if (add != null) {
                    GomActionEntries.GomActionProperty sui = add.getProperty("select-ui");
                    if (sui != null && (sui.getValue().equalsIgnoreCase(SelectUiType.POPUP.name())
                            || sui.getValue().equalsIgnoreCase(SelectUiType.LIST.name()))) {

                        GomEditorProvider provider = context.getProvider();

                        String message = "Invalid value '" + sui.getValue() + "' for property '" + sui.getName() + "' in action " + add.getName() + ". GomProvider='" + provider.getUid() + '\'';
                        // Locates the offending value in the form source. The value popup gives
                        // ".*>(\Qpopup\E)</", and Pattern.quote keeps any regex characters in the
                        // value literal.
                        String pattern = ".*>(" + Pattern.quote(sui.getValue()) + ")</";
                        GomValidationError result = new GomValidationError(message, sui, pattern);
                        String key = "fs-resource.fs.access.store.templatestore.gom.GomActionEntry_InvalidPropertyValue";
                        result.setErrorCode(key);
                        result.putContext("property", sui.getName());
                        result.putContext("value", sui.getValue());
                        result.putContext("action", add.getName());
                        result.putContext("allowed", SelectUiType.DIALOG.name());
                        throw result;
                    }
                }
            }
        }

        /**
         * Distinguishes a missing table reference, reported with uid null, from one that does not
         * resolve. Both errors list the valid table template uids. A failed lookup leaves the
         * cache empty, so the next validation tries again.
         */
        private void validateTableTemplate(GomCheckable.Context context) {
            if (getTable() == null) {
                GomValidationError gomValidationError = new GomValidationError("A tableTemplate must be set!", this, null);
                gomValidationError.setErrorCode("de.galbevo.firstspirit.access.store.templatestore.gom_TemplateReferenceNotFoundError");
                gomValidationError.putContext("uid", null);
                gomValidationError.putContext("sourceType", "Table");
                gomValidationError.putContext("allowed", Arrays.toString(ContentModeHelper.getValidTableTemplates(context).toArray()));
                throw gomValidationError;
            }
            String tableTemplateUid = getTable().getText();
            // The validation context is used as the broker for the lookup, through the cached
            // single-argument getTableTemplate.
            TableTemplate tableTemplate = getTableTemplate(context);
            if (tableTemplate == null) {
                // Matches the table element with any spaces inside its tags and captures the uid,
                // so the editor can highlight exactly the bad uid.
                String pattern = "< *" + Pattern.quote(getTable().getGomElementTag()) + " *>(" + Pattern.quote(tableTemplateUid) + ")</ *" + Pattern.quote(getTable().getGomElementTag()) + " *>";
                GomValidationError gomValidationError = new GomValidationError("The referenced table template '" + tableTemplateUid + "' is invalid. Please set a valid table template uid", this, pattern);
                gomValidationError.setErrorCode("de.galbevo.firstspirit.access.store.templatestore.gom_TemplateReferenceNotFoundError");
                gomValidationError.putContext("uid", tableTemplateUid);
                gomValidationError.putContext("sourceType", "Table");
                gomValidationError.putContext("allowed", Arrays.toString(ContentModeHelper.getValidTableTemplates(context).toArray()));
                throw gomValidationError;
            }
        }

        /**
         * Columns are checked against the same index-to-name mapping that getColumnMapping builds
         * for the table.
         */
        @Override
        protected void validateGomColumns(GomCheckable.Context context) {
            final GomColumnList columns = getColumns();
            if (columns != null) {
                final Map<Integer, String> mapping = getColumnMapping(context);
                columns.validate( this, context, mapping);
            }
        }

        /**
         * Builds the column index to name map. Fixed columns come first, followed by visible
         * mappings at their mapping position plus an offset. With a release state the fixed
         * columns are 0 #identifier, 1 #released and 2 #fs_id, so the offset is 3.
         */
        @Override
        public Map<Integer, String> getColumnMapping(SpecialistsBroker broker) {
            final TableTemplate.Mapping[] mappings = getMappings(broker);
            final Map<Integer, String> result = new HashMap<Integer, String>();
            result.put(0, "#identifier");
            if (ContentModeHelper.hasReleaseState(broker)) {
                result.put(result.size(), "#released");
            }
            result.put(result.size(), "#fs_id");

            // The offset equals the number of fixed columns. With mappings a (visible), b (hidden)
            // and c (visible) and offset 3, a lands at 3 and c at 5, while 4 stays unmapped
            // because hidden mappings keep their slot.
            final int correctionIndex = result.size();
            for (int j = 0, length = mappings.length; j < length; j++) {
                final TableTemplate.Mapping mapping = mappings[j];
                if (mapping.isVisible()) {
                    result.put(j + correctionIndex, mapping.getName());
                }
            }
            return result;
        }

        /**
         * Loads by the configured uid text on first use and caches the result. A null result is
         * not cached, so a missing template is looked up again on each call.
         */
        private TableTemplate getTableTemplate( SpecialistsBroker broker ) {
            if (_tableTemplate == null) {
                _tableTemplate = ContentModeHelper.loadTableTemplate(
                    getTable().getText(), TableTemplate.UID_TYPE, broker);
            }
            return _tableTemplate;
        }

        /**
         * Runs only when a persistence index name is set. A template that cannot be loaded raises
         * IllegalStateException rather than a validation error.
         */
        private void validatePersistenceIndex(GomCheckable.Context context) throws GomValidationError {
            String indexAttr = indexAttributeName();
            if (indexAttr != null) {
                TableTemplate tableTemplate = getTableTemplate(context);
                if (tableTemplate == null) {
                    throw new IllegalStateException("Could not load tableTemplate=" + getTable().getText());
                }
                // Only simple attributes can hold the index; all others are skipped.
                Collection<? extends Attribute<?>> attributes = tableTemplate.getEntityType().getAttributes();
                boolean valid = false;
                Collection<String> validAttributeNames = new ArrayList<String>();
                for (Attribute<?> attribute : attributes) {
                    if (!(attribute instanceof SimpleAttribute)) {
                        continue;
                    }

                    String name = attribute.getName();
                    // Attributes whose type can hold an Integer, except fs_id in any letter case,
                    // are gathered as the allowed names shown in the error message.
                    if (attribute.getType().isAssignableFrom(Integer.class) && !"fs_id".equalsIgnoreCase(name)) {
                        validAttributeNames.add(attribute.getName());
                    }
                    // The name must match exactly, including case, and must not be fs_id. With
                    // attributes fs_id, pos and title, "pos" passes, while "Pos" and "fs_id" fail.
                    if (name.equals(indexAttr) && !"fs_id".equalsIgnoreCase(indexAttr)) {
                        valid = true;
                        break;
                    }
                }
                // The loop stops at the first match, so the allowed list is complete only when no
                // match was found. That is the only case in which it is used. An entity type with
                // no attributes at all passes unchecked.
                if (!valid && !attributes.isEmpty()) {
                    GomInnerText persistenceIndex = getPersistenceIndex();
                    assert persistenceIndex != null;
                    String group = ".*>(" + Pattern.quote(indexAttr) + ")</";
                    GomValidationError result = new GomValidationError("PersistenceIndex attribute name does not exist.", persistenceIndex, group);
                    String key = "fs-resource.fs.access.store.templatestore.gom.GomColumnEntry_PersistenceIndexInvalid";
                    result.setErrorCode(key);
                    result.putContext("index", indexAttr);
                    result.putContext("allowed", Arrays.toString(validAttributeNames.toArray()));
                    throw result;
                }
            }
        }

        @Override
        @GomDoc(
            description = "Allow separate values for different languages.",
            since = "4.2"
        )
        @Default( "YES" )
        public YesNo getUseLanguages() {
            return _useLanguages;
        }

        @Override
        public void setUseLanguages( final YesNo useLanguages ) {
            _useLanguages = useLanguages;
        }

        /**
         * Returns the table of the data set type.
         *
         * @return the table of the data set type.
         */
        @GomDoc(
            description = "Reference to the table template.",
            since = "4.2"
        )
        @Mandatory
        public GomTableInnerText getTable() {
            // Returns the raw field, which is null until a table has been set. validate and
            // validateTableTemplate check for that case.
            return _table;
        }

        /**
         * @deprecated use {@link #setTable(de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomTableInnerText)} instead
         */
        @Deprecated
        public void setTable( final GomInnerText table ) {
            // Wraps the old text type and passes it to the checking setter, so both setters accept
            // the same uids.
            setTable( GomTableInnerText.with( table.getText() ) );
        }

        /**
         * The uid must match AccessImplUtil.UID_PATTERN as a whole, or
         * IllegalValueArgumentException is thrown and the old table is kept. The cached template
         * and mappings are left as they are.
         */
        public void setTable( final GomTableInnerText table ) {
            String text = table.getText();
            if (!AccessImplUtil.UID_PATTERN.matcher(text).matches()) {
                throw new IllegalValueArgumentException("Not a valid table template reference: '" + text + "'!", text);
            }
            _table = table;
        }

        @GomDoc(
            description = "Define a query that determines the content.",
            since = "4.2.410"
        )
        public GomQuery getQuery() {
            // Creates an empty query on first access. After that getQueryParams returns parameters
            // and validate takes the query branch.
            if ( _query == null ) {
                _query = new GomQuery();
            }
            return _query;
        }

        /**
         * Reads the field directly rather than through getQuery, so asking for parameters never
         * creates a query. Without one it returns null.
         */
        public QueryParams getQueryParams() {
            if ( _query == null ) {
                return null;
            }
            return QueryParams.from( getQuery() );
        }

        @GomDoc(
            description = "Display tabs in the specified order.",
            since = "4.2.404"
        )
        @Default("KEEP_ORDER")
        public SortOrder getSortOrder() {
            // Any layout entry with the tabbedview component counts, even one whose constraint is
            // HIDE. This differs from getViewportMode.
            boolean tabbed = false;
            for ( GomLayout.GomLayoutEntry gomLayoutEntry : getLayout() ) {
                if (ContentLayoutIdentifier.tabbedview.name().equals(gomLayoutEntry.getComponent()) ) {
                    tabbed = true;
                }
            }
            // Without a tabbed entry the stored order is cleared, not just hidden, so it is lost
            // even if a tabbed entry is added later.
            if (!tabbed) {
                _sortOrder = null;
            }
            return _sortOrder;
        }

        public void setSortOrder( final SortOrder sortOrder ) {
            _sortOrder = sortOrder;
        }

        /**
         * Resolves the effective order. With a tabbed entry and no order set, the result is
         * KEEP_ORDER. Without a tabbed entry it is null, because getSortOrder has already cleared
         * any stored value.
         */
        public SortOrder sortOrder() {
            if ( getSortOrder() == null ) {
                for ( GomLayout.GomLayoutEntry gomLayoutEntry : getLayout() ) {
                    if (ContentLayoutIdentifier.tabbedview.name().equals(gomLayoutEntry.getComponent()) ) {
                        return SortOrder.KEEP_ORDER;
                    }
                }
                return null;
            }
            // getSortOrder is called again here, which re-runs its layout scan; the result is the
            // same as the first call.
            return getSortOrder();
        }

        @GomDoc(
            description = "Specify the save index to persist ordering of entities in a database relation.",
            since = "4.2.404"
        )
        public GomInnerText getPersistenceIndex() {
            return _persistenceIndex;
        }

        /**
         * Returns the name of the persistence index attribute ({@link de.galbevo.firstspirit.access.store.templatestore.gom.GomInnerText#getText() persistenceIndex.getText()}).
         *
         * @return the index attribute name, or {@code null} if no persistence index is set
         */
        public String indexAttributeName() {
            // A persistence index with empty text yields an empty string, not null. sort still
            // takes the persistence index branch in that case.
            return _persistenceIndex == null ? null : _persistenceIndex.getText();
        }

        public void setPersistenceIndex(final GomInnerText persistenceIndex) {
            _persistenceIndex = persistenceIndex;
        }

        @GomDoc(
            description = "Define relations to views.",
            since = "4.2"
        )
        public GomTableViews getTableViews() {
            // Created on first access, so callers never see null.
            if ( _tableViews == null ) {
                _tableViews = new GomTableViews();
            }
            return _tableViews;
        }

        public void setTableViews( final GomTableViews tableViews ) {
            _tableViews = tableViews;
        }

        @GomDoc(
            description = "Define media mode information.",
            since = "4.2"
        )
        public GomMediaModeInfos getMediaMode() {
            // Null means content mode. getProducer switches to media forms whenever this is set.
            return _mediaMode;
        }

        public void setMediaMode( final GomMediaModeInfos mediaMode ) {
            _mediaMode = mediaMode;
        }

        @Override
        public Class<ContentDataConfiguration> getConfigurationClass() {
            return ContentDataConfiguration.class;
        }

        @Override
        public IDProvider.UidType getTemplateUidType() {
            return TableTemplate.UID_TYPE;
        }

        @Override
        public CommonConfiguration.SelectionMode getSelectionMode() {
            return CommonConfiguration.SelectionMode.MULTIPLE_INTERVAL_SELECTION;
        }

        /**
         * Walks the layout entries in order. The first entry naming one of the four view
         * components, with a constraint other than HIDE, decides the mode. With the default layout
         * (toolbar TOP, overview CENTER, stackedview HIDE) no entry qualifies, so the mode is
         * NONE.
         */
        @Override
        public ViewportMode getViewportMode() {
            final GomLayout layout = getLayout();
            for( GomLayout.GomLayoutEntry gomLayoutEntry : layout ) {
                if (ContentLayoutIdentifier.tabbedview.name().equals(gomLayoutEntry.getComponent())
                        && (gomLayoutEntry.getConstraint() != GomLayout.GomLayoutEntry.LayoutConstraint.HIDE)) {
                    return ViewportMode.TABBED;
                }
                if (ContentLayoutIdentifier.singleview.name().equals(gomLayoutEntry.getComponent())
                    && (gomLayoutEntry.getConstraint() != GomLayout.GomLayoutEntry.LayoutConstraint.HIDE)) {
                    return ViewportMode.SINGLE;
                }
                if (DefaultLayoutIdentifier.stackedview.name().equals(gomLayoutEntry.getComponent())
                    && (gomLayoutEntry.getConstraint() != GomLayout.GomLayoutEntry.LayoutConstraint.HIDE)) {
                    return ViewportMode.STACK;
                }
                if (DefaultLayoutIdentifier.simpleview.name().equals(gomLayoutEntry.getComponent())
                    && (gomLayoutEntry.getConstraint() != GomLayout.GomLayoutEntry.LayoutConstraint.HIDE)) {
                    return ViewportMode.SIMPLE;
                }
            }
          // Reached when no view component is visible. onChange then skips the sub-form handling
          // that applies to the other modes.
          return ViewportMode.NONE;
        }

        public boolean isTabbedViewMode() {
            return (ViewportMode.TABBED == getViewportMode());
        }

        boolean isSimpleViewMode() {
            return (ViewportMode.SIMPLE == getViewportMode());
        }

        /**
         * Outside the tabbed view a hidden "#identifier" column is added by default, matching
         * index 0 of getColumnMapping.
         */
        @Override
        protected void populateColumnsWithDefaults(final GomColumnList columns) {
            if (!isTabbedViewMode()) {
                final GomColumnList.GomColumnEntry item = new GomColumnList.GomColumnEntry();
                item.setName("#identifier");
                item.setShow(YesNo.NO);
                columns.add(item);
            }
        }

        @Override
        public boolean supportsDefaults() {
            return true;
        }

        @Override
        public boolean allowsRelations() {
            return true;
        }

        /**
         * Registers the six component names that layout entries may use. It then adds the default
         * entries toolbar at the top, overview in the center and the stacked view hidden.
         */
        @Override
        protected void populateLayoutWithDefaults(GomLayout layout) {
            final Map<String, LayoutIdentifier> ids = new HashMap<String, LayoutIdentifier>();
            ids.put(DefaultLayoutIdentifier.overview.name(), DefaultLayoutIdentifier.overview);
            ids.put(DefaultLayoutIdentifier.toolbar.name(), DefaultLayoutIdentifier.toolbar);
            ids.put(ContentLayoutIdentifier.stackedview.name(), ContentLayoutIdentifier.stackedview);
            ids.put(ContentLayoutIdentifier.tabbedview.name(), ContentLayoutIdentifier.tabbedview);
            ids.put(ContentLayoutIdentifier.singleview.name(), ContentLayoutIdentifier.singleview);
            ids.put(DefaultLayoutIdentifier.simpleview.name(), DefaultLayoutIdentifier.simpleview);
            layout.setComponentIdentifier(ids);

            // configure defaults for view mode selection through layout
            GomLayout.GomLayoutEntry gomLayoutEntry = new GomLayout.GomLayoutEntry();
            // The default layout yields ViewportMode.NONE in getViewportMode, because its only
            // view entry is hidden.
            gomLayoutEntry.setComponent(DefaultLayoutIdentifier.toolbar.name());
            gomLayoutEntry.setConstraint(GomLayout.GomLayoutEntry.LayoutConstraint.TOP);
            layout.add(gomLayoutEntry);

            gomLayoutEntry = new GomLayout.GomLayoutEntry();
            gomLayoutEntry.setComponent(DefaultLayoutIdentifier.overview.name());
            gomLayoutEntry.setConstraint(GomLayout.GomLayoutEntry.LayoutConstraint.CENTER);
            layout.add(gomLayoutEntry);

            gomLayoutEntry = new GomLayout.GomLayoutEntry();
            gomLayoutEntry.setComponent(DefaultLayoutIdentifier.stackedview.name());
            gomLayoutEntry.setConstraint(GomLayout.GomLayoutEntry.LayoutConstraint.HIDE);
            layout.add(gomLayoutEntry);
        }

        /**
         * Stores only an entry whose entity is NEW, CHANGING or PERSISTENT in a writable session.
         * Any other entry is returned unchanged without touching the session.
         */
        public EntityFormData writeBackAndSave(SpecialistsBroker broker, GomFsList gom, EntityFormData formData) {
            final Entity entity = formData.getEntity();
            final boolean isValidForSave = ((entity.getState() == Entity.PersistentState.NEW) ||
                    (entity.getState() == Entity.PersistentState.CHANGING) ||
                    (entity.getState() == Entity.PersistentState.PERSISTENT));
            // A read-only session is taken as the release side, so nothing is written there.
            final boolean is_release = entity.getSession().isReadOnly();
            if (!is_release && isValidForSave) {
                try {
                    EntityFormData entityFormData = store(broker, gom, formData);
                    // store returning null is treated as "nothing changed", and the caller gets
                    // its own entry back.
                    if (entityFormData == null) {
                        return formData;
                    }
                    return entityFormData;
                } catch (StorageException e) {
                    throw new IllegalStateException(e);
                }
            }
            return formData;
        }

        /**
         * Applies every entry of all given lists to its entity, commits the template's non-release
         * session at most once, and then updates the sub-form ids of the entries that were new.
         * Nothing happens when the template is missing or the session is read-only.
         */
        public void commitContentChanges(final SpecialistsBroker broker,
                                         final GomFsList form,
                                         final List<FormDataList> formDataLists) {
            final TableTemplate tableTemplate = getTableTemplate(broker, form);
            if (tableTemplate != null) {
                final Session session = tableTemplate.getSchema().getSession(false);
                if (!session.isReadOnly()) {
                    // New entries are collected across all lists before the single commit, because
                    // their ids can only be updated once the commit has run.
                    List<IdProvidingFormData> newEntries = new ArrayList<IdProvidingFormData>();
                    for (FormDataList formDataList : formDataLists) {
                        newEntries.addAll(createNewEntities(formDataList));
                    }

                    // Commit runs only when the session reports changes, so an untouched list
                    // causes no commit.
                    if (session.hasChanges()) {
                        session.commit();
                    }

                    for (IdProvidingFormData formData : newEntries) {
                        correctSubFormIdentifier(broker, formData);
                    }
                }
            }
        }

        /**
         * Tells the sub-form model that entry id had previously been known as -id. For id 17 that
         * reports a change from -17 to 17, then updates 17 and clears its changed flag. Without an
         * operation agent or sub-form operation, nothing happens.
         */
        private void correctSubFormIdentifier(SpecialistsBroker broker, IdProvidingFormData formData) {
            OperationAgent opAgent = broker.requestSpecialist(OperationAgent.TYPE);
            if (opAgent != null) {
                SubFormModelOperation subModelOp = opAgent.getOperation(SubFormModelOperation.TYPE);
                if (subModelOp != null) {
                    Long id = formData.getId();
                    if (id != null) {
                        subModelOp.onIdentifierModification(-id.longValue(), id.longValue());
                        subModelOp.update(id.longValue());
                        subModelOp.setChanged(false, id.longValue());
                    }
                }
            }
        }

        /**
         * Applies the data of every entry and returns those that were new.
         */
        private Collection<IdProvidingFormData> createNewEntities(final FormDataList formDataList) {
            final List<IdProvidingFormData> newEntries = new ArrayList<IdProvidingFormData>();
            for (IdProvidingFormData fd : formDataList) {
                final EntityFormData entityFormData = (EntityFormData) fd;
                final Entity entity = entityFormData.getEntity();
                // The state is read before ensureReal and applyData, since those calls may change
                // it.
                final boolean isNew = (entity.getState() == Entity.PersistentState.NEW);
                entityFormData.ensureReal();
                entityFormData.applyData();

                if (isNew) {
                    newEntries.add(entityFormData);
                }
            }
            return newEntries;
        }

        /**
         * Reacts to a list selection change. It only acts in comparison mode and only when the
         * change involves two different rows.
         */
        @Override
        public void onChange(GadgetActionEvent.GadgetUIContext evt, FsListDataModel listModel) {
            final boolean inlineViewportEnabled = (Boolean) evt.getValue("COMPARISON_MODE");
            if( !inlineViewportEnabled ) {
                return;
            }

            final int[] selected = (int[]) evt.getValue("SELECTED_ROWS");
            final int[] affected = (int[]) evt.getValue("CHANGE_AFFECTED_ROWS");
            // The first two affected rows are compared; when they are the same row, nothing has
            // really moved.
            if(affected[0] == affected[1]) {
                return;
            }

            ViewportMode viewportMode = getViewportMode();
            // In modes other than NONE and STACK, the sub-form of the first selected row is shown.
            if (ViewportMode.NONE != viewportMode && ViewportMode.STACK != viewportMode) {
                final boolean hasChanges = (Boolean) evt.getValue("HAS_CHANGES");
                final Collection<?> forms = (Collection<?>) evt.getValue("MODIFIED_FORMS");
                if( selected.length > 0 ) {
                    // Position of the first selected row within the affected rows, or -1 when it
                    // is not one of them.
                    final int idx = ArrayUtil.indexOf(affected, selected[0]);
                    // show the form of the selected row unless modified forms need confirmation
                    final int selectedRow = selected[0];
                    // The form is shown directly when there are no unsaved changes or no modified
                    // forms. Otherwise, if the selected row is one of the affected rows,
                    // confirmation is requested for the other affected row instead.
                    if(selectedRow > -1 && (!hasChanges || forms.isEmpty())) {
                        final SubFormRequest request = new SubFormRequest(selectedRow);
                        request.show();
                        evt.handle( request );

                       if(isTabbedViewMode()) {
                            // instruct the tab viewport to scroll inline view of selected row into view
                            evt.handle(new ScrollToVisible(selectedRow));
                        }
                    }
                    else if (idx > -1) {
                        // With affected rows [2, 5] and row 5 selected, the position is 1, so
                        // confirmation concerns row 2.
                        ContentActions.confirmOnChange(viewportMode, evt, affected[1 - idx], selectedRow);
                    }
                }
            }

            // In every mode except STACK, the autonomous form of the other affected row is
            // unlocked.
            if (ViewportMode.STACK != viewportMode) {
                // Without a selection, row 0 is used as the selected row.
                final int idx = ArrayUtil.indexOf(affected, selected.length == 0 ? 0 : selected[0]);
                // When the selected row sits at position 0, the other row is at position 1. In
                // every other case, including -1 for a row not found, position 0 is used. With [2,
                // 5] and row 5 selected, r is 2.
                final int r = affected[ idx == 0 ? 1 : 0 ];
                // Rows past the end of the list, for example after a removal, are not unlocked.
                if(r < listModel.size()) {
                    final AutonomousFormRequest request = new AutonomousFormRequest(r);
                    // The request is unlocked before being handed to the event, so it is passed on
                    // in its unlocked state.
                    request.unlock();
                    evt.handle(request);
                }
            }
        }

        /**
         * Builds one cell renderer per column. There is an optional release state column, then
         * "#id", then one per template mapping, chosen by that mapping's column class. With no UI
         * context or no display language the list is empty. The result is unmodifiable.
         */
        @Override
        public List<FormDataCellRenderer<?>> createFormDataRenderer( final GadgetActionEvent.GadgetUIContext uiContext,
                                                                     final ListDataFactory<?, ?> factory ) {
            final List<FormDataCellRenderer<?>> redList = new ArrayList<FormDataCellRenderer<?>>();
            final StoreAgent storeAgent;
            final Store templateStore;
            final TableTemplate tableTemplate;
            final String tableUid = getTable().getText();

            // Only with a UI context are the store type and column classes recorded. Without one,
            // both fields keep their previous values.
            if (uiContext != null) {
                _storeType = uiContext.getStoreType();
                storeAgent = uiContext.getSpecialistsBroker().requireSpecialist(StoreAgent.TYPE);
                templateStore = storeAgent.getStore(Store.Type.TEMPLATESTORE);
                // The template is read straight from the template store here, not through the
                // cache. A missing template therefore fails even when an older one is cached.
                tableTemplate = (TableTemplate) templateStore.getStoreElement(tableUid, TableTemplate.UID_TYPE);
                if (tableTemplate == null) {
                    throw new IllegalStateException("TableTemplate 'tableName=" + tableUid + "' not found!");
                }
                // getMappings returns a copy, so the index j below lines up with the column
                // classes computed from the same mappings.
                final TableTemplate.Mapping[] mappings = getMappings(uiContext.getSpecialistsBroker());

                final Language displayLanguage = uiContext.getDisplayLanguage();

                if (displayLanguage != null) {
                    // Computed for the display language and kept in the field, so getColumnClass
                    // can answer later for the same columns.
                    _columnClasses = ContentModeHelper.getColumnClasses(mappings, tableTemplate, displayLanguage);

                    // The release state renderer comes first, matching the #released slot that
                    // getColumnMapping adds under the same condition.
                    if (ContentModeHelper.hasReleaseState(uiContext.getSpecialistsBroker())) {
                        redList.add(new ReleaseStateRenderer());
                    }

                    // The id column always precedes the mapped columns.
                    redList.add(new StringFormDataRenderer("#id", false));

                    // The column class selects the renderer, and the first matching branch wins.
                    // Integer is therefore rendered as a string before the general Number branch
                    // is reached.
                    for (int j = 0, length = _columnClasses.length; j < length; j++) {
                        Class<?> cls = _columnClasses[j];
                        String name = mappings[j].getName();
                        if (Integer.class.isAssignableFrom(cls)) {
                            redList.add(new StringFormDataRenderer(name, false));
                        } else if (String.class.isAssignableFrom(cls)) {
                            redList.add(new StringFormDataRenderer(name, false));
                        } else if (GomPicture.class.isAssignableFrom(cls)) {
                            redList.add(new GomPictureFormDataRenderer(uiContext, name));
                        } else if (GomDom.class.isAssignableFrom(cls)) {
                            redList.add(new GomDomFormDataRenderer(name, false));
                        } else if (GomDomTable.class.isAssignableFrom(cls)) {
                            redList.add(new GomDomFormDataRenderer(name, false));
                        } else if (GomTextarea.class.isAssignableFrom(cls)) {
                            redList.add(new FormDataValueRenderer(factory, name, false, GomTextarea.class));
                        } else if (GomLink.class.isAssignableFrom(cls)) {
                            redList.add(new GomLinkFormDataRenderer(name, false));
                        } else if (GomReference.class.isAssignableFrom(cls)) {
                            redList.add(new GomReferenceFormDataRenderer(uiContext, name));
                        } else if (GomDate.class.isAssignableFrom(cls)) {
                            redList.add(new GomDateFormDataRenderer(uiContext, name));
                        } else if (GomNumber.class.isAssignableFrom(cls)) {
                            redList.add(new FormDataValueRenderer(factory, name, false, GomNumber.class, DefaultValueMapper.INSTANCE));
                        } else if (GomToggle.class.isAssignableFrom(cls)) {
                            redList.add(new GomToggleFormDataRenderer(uiContext, name));
                        } else if (PersistentList.class.isAssignableFrom(cls) || GomFsList.class.isAssignableFrom(cls)) {
                            // Persistent lists, nested list forms and single entities all use the
                            // list renderer, which also needs the broker and the factory.
                            redList.add(new PersistentListFormDataRenderer(uiContext.getSpecialistsBroker(), factory, name, false));
                        } else if (Entity.class.isAssignableFrom(cls)) {
                            redList.add(new PersistentListFormDataRenderer(uiContext.getSpecialistsBroker(), factory, name, false));
                        } else if (Number.class.isAssignableFrom(cls)) {
                            redList.add(new FormDataValueRenderer(factory, name, false, Number.class, DefaultValueMapper.INSTANCE));
                        } else if (Double.class.isAssignableFrom(cls)) {
                            redList.add(new FormDataValueRenderer(factory, name, false, Double.class, new DoubleMapper()));
                        } else if (Boolean.class.isAssignableFrom(cls)) {
                            redList.add(new FormDataValueRenderer(factory, name, false, Boolean.class));
                        } else if (Date.class.isAssignableFrom(cls)) {
                            redList.add(new FormDataValueRenderer(factory, name, false, Date.class, new DateMapper(uiContext.getSpecialistsBroker())));
                        } else if (java.sql.Date.class.isAssignableFrom(cls)) {
                            redList.add(new FormDataValueRenderer(factory, name, false, java.sql.Date.class, DefaultValueMapper.INSTANCE));
                        } else if (Time.class.isAssignableFrom(cls)) {
                            redList.add(new FormDataValueRenderer(factory, name, false, Time.class, DefaultValueMapper.INSTANCE));
                        } else if (EditorWrapper.class.isAssignableFrom(cls)) {
                            redList.add(new FormDataValueRenderer(factory, name, false, String.class, DefaultValueMapper.INSTANCE));
                        } else if (LinkEditorWrapper.class.isAssignableFrom(cls)) {
                            redList.add(new FormDataValueRenderer(factory, name, false, String.class, DefaultValueMapper.INSTANCE));
                        } else {
                            // A column class that matches no branch falls back to a plain value
                            // renderer typed as Object.
                            redList.add(new FormDataValueRenderer(factory, name, false, Object.class, DefaultValueMapper.INSTANCE));
                        }
                    }
                }
            }
            return Collections.unmodifiableList( redList );
        }

        /**
         * Delegates to ContentModeHelper with fresh mappings, the form and the display language of
         * the UI context.
         */
        @Override
        public String getColumnName(int columnIndex, GadgetActionEvent.GadgetUIContext uiContext) {
            final TableTemplate.Mapping[] mappings = getMappings(uiContext.getSpecialistsBroker());
            return ContentModeHelper.getColumnName(columnIndex, uiContext.getSpecialistsBroker(), uiContext.getForm(), uiContext.getDisplayLanguage(), mappings);
        }

        /**
         * Indexes below 1 are extra columns resolved from the entity type's key. Index 1 and up
         * map onto the column classes recorded by createFormDataRenderer, so index 1 gives the
         * first mapping's class. That method must have run first.
         */
        public Class<?> getColumnClass(
                final SpecialistsBroker broker,
                final TableTemplate tableTemplate,
                final Language language,
                final int columnIndex) {
            if (columnIndex < 1) {
                return ContentModeHelper.getAdditionalColumnClass( broker, tableTemplate.getEntityType().getKey(), columnIndex );
            }
            return getColumnClasses()[columnIndex - 1];
        }

        /**
         * Computed once from the view mode at the time of the first call. Later layout changes do
         * not change the cached actions.
         */
        @Override
        public DefaultActions getProvidedActions() {
            if (_providedActions == null) {
                _providedActions = createActions();
            }
            return _providedActions;
        }

        /**
         * Picks the action set by view mode. The tabbed and simple views list their actions
         * explicitly, with goto only in the simple view. All other views start from every default
         * action and swap in the content-specific ones.
         */
        @Override
        public DefaultActions createActions() {
            // The tabbed set has add, new, copy, delete, remove, up, down, detach, edit and view.
            if (isTabbedViewMode()) {
                DefaultActions result = DefaultActions.noneOf();
                result.add(ContentActions.addAction());
                result.add(ContentActions.newAction());
                result.add(ContentActions.copyAction());
                result.add(ContentActions.deleteAction());
                result.add(new DefaultActions.Remove());
                result.add(new DefaultActions.Up());
                result.add(new DefaultActions.Down());
                result.add(new DefaultActions.Detach());

                result.add(ContentActions.editAction());
                result.add(new DefaultActions.View());
                return result;
            } else if (isSimpleViewMode()) {
                // The simple set has the tabbed actions plus goto.
                DefaultActions result = DefaultActions.noneOf();
                result.add(ContentActions.addAction());
                result.add(ContentActions.newAction());

                result.add(ContentActions.copyAction());
                result.add(ContentActions.deleteAction());
                result.add(new DefaultActions.Remove());
                result.add(new DefaultActions.Up());
                result.add(new DefaultActions.Down());

                result.add(ContentActions.gotoAction());
                result.add(ContentActions.editAction());
                result.add(new DefaultActions.Detach());
                result.add(new DefaultActions.View());
                return result;
            }
            else {
                // Starts from all default actions so that standard ones such as remove and the
                // move actions stay available. Add, goto and edit are replaced by content versions
                // found via their action command.
                DefaultActions result = DefaultActions.allOf();

                // result.from looks up the existing descriptor with the same action command, and
                // replace swaps it in place.
                ContentActions.Add addReplacement = ContentActions.addAction();
                ActionDescriptor orig = result.from(addReplacement.actionCommand());
                result.replace(orig, addReplacement);

                // New-Action
                result.add(ContentActions.newAction());

                ContentActions.Goto<GomFsList> gotoReplacement = ContentActions.gotoAction();
                final ActionDescriptor origGoto = result.from(gotoReplacement.actionCommand());
                result.replace(origGoto, gotoReplacement);

                result.add(ContentActions.deleteAction());

                // Edit-Action
                ContentActions.Edit<GomFsList> editReplacement = ContentActions.editAction();
                final ActionDescriptor origEdit = result.from(editReplacement.actionCommand());
                result.replace( origEdit, editReplacement );

               // JumpToViewAction:
                final ContentActions.JumpToView<GomFsList> jumpToView = ContentActions.jumpToViewAction();
                result.add( jumpToView );

                // CopyAction
                result.add(ContentActions.copyAction());


                // Delete was added above. Here the descriptor with the delete command is replaced
                // by another content delete instance.
                ContentActions.Delete<GomFsList> deleteReplacement = ContentActions.deleteAction();
                result.replace(result.from(deleteReplacement.actionCommand()), deleteReplacement);

                return result;
            }
        }

        /**
         * The mappings are loaded once. When the template cannot be found, an empty array is
         * cached, and the mappings are then never loaded again for this configuration.
         */
        @findbugs.SuppressWarnings("PZLA_PREFER_ZERO_LENGTH_ARRAYS")
        public TableTemplate.Mapping[] getMappings(SpecialistsBroker broker) {
            if (_mappings == null) {
                TableTemplate tableTemplate = getTableTemplate(broker);
                if (tableTemplate == null) {
                    _mappings = new TableTemplate.Mapping[0];
                } else {
                    _mappings = ContentModeHelper.initMappings(broker, tableTemplate);
                }
            }
            // A copy of the array is returned so callers cannot reorder or replace the cached
            // entries. The Mapping objects themselves are shared.
            return _mappings.clone();
        }

        /**
         * Returns a copy of the classes recorded by createFormDataRenderer; the field is null
         * before that method has run.
         */
        Class<?>[] getColumnClasses() {
            return _columnClasses.clone();
        }

        /**
         * Sets or clears the lock on the entity's dataset via its template. A missing template or
         * a refused lock is reported as StorageException. A deleted element is only logged.
         */
        @Override
        public void lock( final boolean lock,
                          final SpecialistsBroker specialistsBroker,
                          final GomFsList gom,
                          final EntityFormData formData) throws StorageException {
            final TableTemplate template = getTableTemplate(specialistsBroker, gom);
            if (template == null) {
                throw new StorageException( "Could not load TableTemplate='" + getTable() + '\'' );
            }
            final Entity entity = formData.getEntity();
            final Dataset dataset = template.getDataset( entity );
            try {
                // The second argument is passed as false on every call from this method.
                dataset.setLock( lock, false );
            } catch ( LockException e ) {
                throw new StorageException( e.getMessage(), e );
            } catch ( ElementDeletedException e ) {
                Logging.logError( e.toString(), e, LOGGER );
            }
        }

        /**
         * Reports false when the template cannot be loaded, so a missing template looks the same
         * as an unlocked entry.
         */
        @Override
        public boolean isLocked( final SpecialistsBroker specialistsBroker,
                                 final GomFsList gom,
                                 final EntityFormData formData )  {
            final TableTemplate template = getTableTemplate(specialistsBroker, gom);
            if (template == null) {
                return false;
            }
            final Entity entity = formData.getEntity();
            final Dataset dataset = template.getDataset( entity );
            return dataset.isLocked();
        }

        /**
         * Store a single ContentFormData object.
         *
         * @param broker The broker of the task/project which initiated this operation.
         * @param gom The FsList context in which we're committing.
         * @param formData The formData to commit.
         * @return The given FormData.
         * @throws de.galbevo.firstspirit.ui.gadgets.aspects.subforms.StorageException
         *          If the table template could not be loaded.
         */
        public EntityFormData store(final SpecialistsBroker broker,
                                    final GomFsList gom,
                                    final EntityFormData formData) throws StorageException {

            // The template is needed only to confirm the configuration resolves. The entry itself
            // is committed through its entity's session.
            final TableTemplate tableTemplate = getTableTemplate(broker, gom);
            if (tableTemplate == null) {
                throw new StorageException("Could not load TableTemplate='" + getTable() + '\'');
            }

            // A mock entity, or one whose first identifier part is still null, is unsaved. Its
            // current list id is remembered so it can be swapped for the id it has after the
            // commit.
            Long mockOrCloneId = null;
            final Entity entity = formData.getEntity();
            if (entity instanceof MockEntity || entity.getIdentifier().getValue(0) == null) {
                mockOrCloneId = formData.getId();
            }

            // A read-only session returns the entry unchanged without applying its data.
            final Session session = entity.getSession();
            if (!session.isReadOnly()) {

                // Editor values are written into the entity before its state is checked, so the
                // check below sees the state after the changes.
                formData.applyData();
                // An entity still PERSISTENT after applying the data has no pending change, so it
                // is returned without a commit.
                if (entity.getState() == Entity.PersistentState.PERSISTENT) {
                    return formData;
                }

                // tryCommit reports failures to the user itself and returns false. The fs id is
                // refreshed afterwards in either case.
                final boolean commitSuccess = tryCommit(session, formData, broker);
                formData.updateFsId();

                // Change the entry ids.
                OperationAgent operationAgent = broker.requestSpecialist( OperationAgent.TYPE );
                // Sub-form ids are updated only after a successful commit. An entry created with
                // -2 whose id is now 57 is reported as changed from -2 to 57. The new id is then
                // updated and its changed flag cleared.
                if (operationAgent != null && commitSuccess) {
                    SubFormModelOperation subFormModelOperation = operationAgent.getOperation( SubFormModelOperation.TYPE );
                    if (subFormModelOperation != null) {
                        Long id = formData.getId();
                        assert id != null;
                        if( mockOrCloneId != null && !mockOrCloneId.equals(id) ) {
                            subFormModelOperation.onIdentifierModification(mockOrCloneId, id);
                        }
                        subFormModelOperation.update(id);
                        subFormModelOperation.setChanged( false, id );
                    }
                }
            }
            return formData;
        }

        /**
         * Commits the session and returns true, or returns false after reporting the failure. A
         * concurrent change to a deleted entity rolls back the entry. A concurrent change to an
         * existing entity asks the user to overwrite or discard. Any other exception rolls back
         * and shows the error.
         */
        @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
        public static boolean tryCommit(Session session, IdProvidingFormData formData, SpecialistsBroker broker) {
            try {
                session.commit();
            } catch (ConcurrentChangeException e) {
                // Both agents are required here, so a broker without them throws from inside the
                // error handling.
                final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
                OperationAgent operationAgent = broker.requireSpecialist(OperationAgent.TYPE);
                RequestOperation requestOperation = operationAgent.getOperation(RequestOperation.TYPE);
                EntityFormData entityFormData = (EntityFormData) formData;
                // Check if entity is deleted or modified
                if (entityFormData.getEntity().getState() == Entity.PersistentState.NOT_EXISTS) {
                    // The entity is gone, so the entry's local changes are rolled back and the
                    // user is told the record was deleted.
                    entityFormData.rollback();
                    String errMsg = localizationAgent.getMessage("firstspirit.client.gui.tree.store.contentstore.AbstractGuiXmlPanel.recordDeleted");
                    if (requestOperation != null) {
                        requestOperation.setKind(RequestOperation.Kind.ERROR);
                        requestOperation.perform(errMsg);
                    }
                    Logging.logDebug(errMsg, e, LOGGER);
                    return false;
                } else {
                    // Ask user for overwrite or discard
                    if (requestOperation == null) {
                        // don't proceed if the user cannot be asked
                        return false;
                    }
                    // Without an answer the method returns false. Discarding forces a refresh that
                    // drops local edits. Overwriting writes the editor values into the entity
                    // again.
                    requestOperation.setKind(RequestOperation.Kind.QUESTION);
                    requestOperation.setTitle(localizationAgent.getMessage("de.galbevo.firstspirit.client_ErrorMsg"));
                    final RequestOperation.Answer overwrite = requestOperation.addAnswer(
                            localizationAgent.getMessage("fs-resource.fs.client.gui.AbstractGuiXmlPanel_overwriteChanges"));
                    RequestOperation.Answer discard = requestOperation.addAnswer(
                            localizationAgent.getMessage("fs-resource.fs.client.gui.AbstractGuiXmlPanel_discardLocalChanges"));
                    final RequestOperation.Answer answer = requestOperation.perform(
                            localizationAgent.getMessage("firstspirit.client.gui.tree.store.contentstore.AbstractGuiXmlPanel.concurrentChange"));

                    // Fetched before the answer is checked. It is used only on the overwrite path
                    // to store and reload the sub-form.
                    final SubFormOperation op = operationAgent.getOperation(SubFormOperation.TYPE);

                    // Process the user input
                    if (answer == null) {
                        // don't proceed if no answer is given
                        return false;
                    }
                    // Discard forces the refresh even when the entry is modified, which is what
                    // distinguishes it from the plain refresh in the factory.
                    if (answer.equals(discard)) {
                        refresh(broker, formData, session.isRelease(), true);
                        return false;
                    } else if (answer.equals(overwrite)) {
                        // After an overwrite the method falls through to return true, and an
                        // answer that is neither button does the same.
                        entityFormData.commit();     // Store values from editors in the entity, overwriting concurrent changes
                        if (op != null) {
                            op.store(formData.getId(), formData);
                            op.reload(formData.getId(), session.isRelease());
                        }
                    }
                }
            } catch (Exception e) {
                ((EntityFormData) formData).rollback();
                // Any other failure rolls the entry back first. It is then logged as an error and,
                // if possible, shown with the exception message appended.
                final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
                OperationAgent operationAgent = broker.requireSpecialist(OperationAgent.TYPE);
                RequestOperation requestOperation = operationAgent.getOperation(RequestOperation.TYPE);
                Logging.logError("cannot commit", e, LOGGER);
                if (requestOperation != null) {
                    requestOperation.setKind(RequestOperation.Kind.ERROR);
                    requestOperation.perform(localizationAgent.getMessage("firstspirit.client.gui.tree.store.contentstore.AbstractGuiXmlPanel.commitFailed") +
                                             "\n\n     " + e.getMessage());
                }
                // A failed commit returns false, so store skips the sub-form id update.
                return false;
            }
            // Reached after a plain successful commit, after an overwrite, and after an answer
            // that is neither overwrite nor discard.
            return true;
        }

        /**
         * Stores through the broker of the UI context. It signals ValueChanged(0) only when
         * storing did not throw.
         */
        @Override
        public EntityFormData store(final GadgetActionEvent.GadgetUIContext context,
                                    final GomFsList gom,
                                    final EntityFormData currentFormData) throws StorageException {
            SpecialistsBroker broker = context.getSpecialistsBroker();
            EntityFormData result = store( broker, gom, currentFormData);
            context.handle(new ValueChanged(0));
            return result;
        }

        /**
         * Reloads an entry from its stored entity. Unsaved (NEW) entries are left alone, and
         * modified entries are refreshed only when force is set. The entry is rolled back before
         * its sub-form is reloaded by id.
         */
        @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
        public static void refresh(final SpecialistsBroker broker,
                                   final IdProvidingFormData _formData,
                                   final boolean release,
                                   boolean force) {
            // Only entries from this factory are accepted; anything else fails this cast.
            final EntityFormData formData = (EntityFormData) _formData;
            // nothing to do for mocked dataset
            if (formData.getDataset().getEntity().getState() == Entity.PersistentState.NEW) {
                return;
            }

            if (formData.isModified() && !force) {
                //Modified entry only when user confirms
                return;
            }

            // The rollback drops local edits before the sub-form reloads, so the form then shows
            // the stored values.
            formData.rollback();
            final OperationAgent operationAgent = broker.requireSpecialist( OperationAgent.TYPE );
            final SubFormOperation operation = operationAgent.getOperation( SubFormOperation.TYPE );
            if( operation != null ) {
                operation.reload( _formData.getId(), release );
            }
        }

        /**
         * The simple view gets no form view actions. Other views get one descriptor per configured
         * action, carrying its properties, followed by the first, previous, next and last
         * navigation actions.
         */
        @Override
        public DefaultActions createFormViewActions() {
            if (isSimpleViewMode()) {
                return DefaultActions.noneOf();
            } else {
                final DefaultActions result = DefaultActions.noneOf();
                // Configured actions come first, in their configured order, so the navigation
                // actions always follow them.
                for( GomActionEntries.GomActionEntry gomActionEntry : getActions() ) {
                    final ActionDescriptor actionDescriptor = ContentActions.from(gomActionEntry.getName());
                    actionDescriptor.properties( getProperties(gomActionEntry) );
                    result.add(actionDescriptor);
                }

                result.add(ContentActions.firstAction());
                result.add(ContentActions.previousAction());
                result.add(ContentActions.nextAction());
                result.add(ContentActions.lastAction());

                // Only the tabbed view adds remove and delete to the form view, and only when
                // those keys are configured.
                if (isTabbedViewMode()) {
                    if( FsListUtil.hasActionForKey(this, "REMOVE" )) {
                        result.add(new DefaultActions.Remove());
                    }
                    if( FsListUtil.hasActionForKey(this, "DELETE" )) {
                        result.add(new ContentActions.Delete());
                    }
                }
                return result;
            }
        }

        /**
         * Converts the action's properties to a name-to-value map. An action without properties
         * gets the shared empty map. When a name occurs twice, the later value wins.
         */
        private Map<String, String> getProperties(final GomActionEntries.GomActionEntry gomActionEntry) {
            if( gomActionEntry.isEmpty() ) {
                return Collections.emptyMap();
            }

            // The initial capacity is one and a half times the property count. HashMap rounds that
            // to a power of two, so 4 properties ask for 6 and get 8 slots, which hold them
            // without resizing.
            final HashMap<String, String> result = new HashMap<String, String>(gomActionEntry.size() * 3 / 2, 0.75f);
            for( GomActionEntries.GomActionProperty gomActionProperty : gomActionEntry ) {
                result.put(gomActionProperty.getName(), gomActionProperty.getValue() );
            }
            return result;
        }

        /**
         * Autonomous form actions apply only outside the tabbed and simple views.
         */
        @Override
        public boolean useAutonomousFormActions() {
            return !isTabbedViewMode() && !isSimpleViewMode();
        }

        /**
         * Loads the template on first use and caches it, sharing the cache with the
         * single-argument overload. A null broker with an empty cache returns null without
         * caching. Without a form the template is resolved from this configuration, otherwise from
         * the form.
         */
        public TableTemplate getTableTemplate(SpecialistsBroker specialistsBroker, GomFsList gom) {
            if(_tableTemplate == null) {
                if (specialistsBroker == null) {
                    return null;
                }
                // Once a template is cached, the form argument is ignored, so later calls with
                // another form still get the first template.
                if (gom == null) {
                    _tableTemplate = ContentModeHelper.loadTableTemplate(this, specialistsBroker);
                } else {
                    _tableTemplate = ContentModeHelper.loadTableTemplate(gom, specialistsBroker);
                }
            }
            return _tableTemplate;
        }

        @Override
        public String toString() {
            return "ContentDataConfiguration{" +
                    "_table=" + _table +
                    ", _query=" + _query +
                    ", _tableViews=" + _tableViews +
                    ", _mediaMode=" + _mediaMode +
                    ", _persistenceIndex=" + _persistenceIndex +
                    ", _sortOrder=" + _sortOrder +
                    ", _providedActions=" + _providedActions +
                    ", _mappings=" + (_mappings == null ? "null" : Arrays.asList(_mappings).toString()) +
                    ", _columnClasses=" + (_columnClasses == null ? "null" : Arrays.asList(_columnClasses).toString()) +
                    ", _tableTemplate=" + _tableTemplate +
                    ", _viewportMode=" + _viewportMode +
                    ", _useLanguages=" + _useLanguages +
                    ", _storeType=" + _storeType +
                    '}';
        }
    }

}
