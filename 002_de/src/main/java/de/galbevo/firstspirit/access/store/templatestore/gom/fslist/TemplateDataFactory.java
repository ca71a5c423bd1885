/*
 * Turns section- and link-template data into id-carrying fs-list entries and handles their whole
 * life cycle: creating them from links, sections or raw data, writing them as ENTRY XML and
 * reading them back, copying, indexing, searching, validating and collecting references. The
 * create paths shown give each new entry an id, keeping an explicit or existing one and otherwise
 * calling computeId; load reuses the id parseId finds in the element. The nested
 * TemplateDataConfiguration owns a GomTemplateUidList whose TemplateSource picks the producer, the
 * reference tag, the language default and how configured uids are checked against the template
 * store. References handed out by findReferences and collectModelReferences carry a
 * ReferenceChangeSupportImpl that swaps an entry's template when the reference is retargeted.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom.fslist;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.common.MustImplementError;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.FactoryException;
import de.galbevo.common.util.Listable;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.DataCorruptException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.FormDataProducer;
import de.galbevo.firstspirit.access.editor.FsListEditorValue;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.editor.fslist.DummyFormData;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.editor.reference.AbstractReference;
import de.galbevo.firstspirit.access.editor.reference.ExternalReference;
import de.galbevo.firstspirit.access.editor.reference.ModelElementReference;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.reference.StoreElementReference;
import de.galbevo.firstspirit.access.editor.value.FsListDataModel;
import de.galbevo.firstspirit.access.editor.value.LinkFormsProducer;
import de.galbevo.firstspirit.access.editor.value.SectionFormsProducer;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.search.Match;
import de.galbevo.firstspirit.access.search.PatternClause;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Monoglot;
import de.galbevo.firstspirit.access.store.MonoglotImpl;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.ContentDataFactory;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.GomSourceProvider;
import de.galbevo.firstspirit.access.store.templatestore.IdProvidingLinkFormData;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomList;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomCheckable;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomColumnList;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLayout;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomList;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomUidProviding;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomUidTypeProviding;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomValidationError;
import de.galbevo.firstspirit.access.store.templatestore.gom.YesNo;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.access.editor.AbstractEditorValue;
import de.galbevo.firstspirit.client.access.editor.EditorSectionImpl;
import de.galbevo.firstspirit.client.access.editor.FormDataImpl;
import de.galbevo.firstspirit.client.access.editor.FsListEditorValueImpl;
import de.galbevo.firstspirit.client.access.editor.ReferenceChangeSupport;
import de.galbevo.firstspirit.client.access.editor.ValueIndexerAdapter;
import de.galbevo.firstspirit.client.access.link.LinkImpl;
import de.galbevo.firstspirit.client.access.link.Links;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.ScrollToVisible;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.common.number.PositiveInteger;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormDataList;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.FormValidator;
import de.galbevo.firstspirit.forms.IdentifiedFormData;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.DataBuilder;
import de.galbevo.firstspirit.store.access.DataImpl;
import de.galbevo.firstspirit.store.access.DataUtil;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ShowSubFormOperation;
import de.galbevo.firstspirit.ui.gadgets.fslist.renderer.StringFormDataRenderer;
import de.galbevo.firstspirit.ui.gadgets.renderer.FormDataCellRenderer;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.FsListUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * A data factory for fs-list entries based on section or link templates.
 */
@findbugs.SuppressWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
public class TemplateDataFactory extends AbstractListDataFactory<Template, TemplateDataFactory.TemplateDataConfiguration> {

	/**
	 * The logger.
	 */
	private static final Class<?> LOGGER = TemplateDataFactory.class;

	/**
	 * Constructor.
	 *
	 * @param configuration The current configuration object.
	 * @param expressions   The current set of expressions.
	 */
	@SuppressWarnings("WeakerAccess")
	public TemplateDataFactory(final TemplateDataConfiguration configuration, final Map<String, String> expressions) {
		super(configuration, expressions);
	}

	/**
	 * Dispatches on the runtime type: null yields null, a Link goes to the link overload with its
	 * own data, template and link language, and a Section goes to the two-argument overload with
	 * its own template as context. Any other type ends in a FactoryException.
	 */
	@Override
	public IdProvidingFormData create(Object dataSource, SpecialistsBroker broker) throws FactoryException {
		if (dataSource == null) {
			return null;
		}
		else if (dataSource instanceof Link) {
			final Link link = (Link) dataSource;
			// The link's data is handed over with a null dataId, so the resulting entry gets an id
			// from computeId unless the new form data already carries one.
			return create(link.getData(), link.getTemplate(), link.getLinkLanguage(), null);
		}
		else if (dataSource instanceof Section) {
			final Section<?> section = (Section) dataSource;
			return create(section.getData(), section.getTemplate());
		}
		else {
			throw new FactoryException("Inappropriate argument type '" + dataSource.getClass() + "' for this factory (" + getClass()
					+ ") accepting arguments of type '" + getDataType().getName() + '!');
		}
	}

	/**
	 * Wraps a data source as form data for the given template context. The visibility check on the
	 * context runs before the null test, so even a null source throws AccessSecurityException when
	 * the template can't be seen. Branches are tried in order: ready form data is passed through
	 * untouched, links are delegated, sections are wrapped, then plain Data; anything else throws
	 * FactoryException.
	 */
	@Override
	public IdProvidingFormData create(Object dataSource, Template context) throws FactoryException {
		if (!context.getPermission().canSee()) {
			throw new AccessSecurityException("You do not have the required permission to access this element '" + context.getUid() + "'.", context,
					1);
		}
		if (dataSource == null) {
			return null;
		}

		if (dataSource instanceof IdProvidingFormData) {
			// convenience instanceof check: forward if the link has already been converted to a FormData
			return (IdProvidingFormData) dataSource;
		}
		else if (dataSource instanceof Link) {
			final Link link = (Link) dataSource;
			// The Link itself, not its data, is handed to the link overload, which takes its Link
			// branch; the entry is built against the link's own template and language, and the
			// context argument plays no part.
			return create(link, link.getTemplate(), link.getLinkLanguage(), null);
		}
		else if (dataSource instanceof Section) {
			final Section<?> section = (Section) dataSource;
			// getDataType() is Template, so any section template passes; the new entry is bound to
			// the context rather than to the section's template. A section that fails this test
			// falls through to the Data check below and, unless it is Data, to the exception.
			if (getDataType().isAssignableFrom(section.getTemplate().getClass())) {
				final FormDataImpl formData = new FormDataImpl(section.getData(), context);
				// An id is computed only when the wrapped data did not already give the form data
				// one; the same rule holds in every branch here that builds a new entry.
				if (formData.getId() == null) {
					formData.setId(computeId());
				}
				return formData;
			}
		}
		if (dataSource instanceof Data) {
			final Data data = (Data) dataSource;
			final FormDataImpl formData = new FormDataImpl(data, context);
			if (formData.getId() == null) {
				formData.setId(computeId());
			}
			return formData;
		}
		throw new FactoryException("Inappropriate argument type '" + dataSource.getClass() + "' for this factory (" + getClass() + ") accepting arguments of type '" + getDataType().getName() + '!');
	}

	/**
	 * Builds link form data for a link template in a given language. Unlike the Template overload
	 * there is no null shortcut and no pass-through of existing form data; only a Link, whose data
	 * is used, or plain Data is accepted.
	 */
	@Override
	public IdProvidingFormData create(Object dataSource, LinkTemplate context, Language linkLanguage, Long dataId) throws FactoryException {
		if (!context.getPermission().canSee()) {
			throw new AccessSecurityException("You do not have the required permission to access this element '" + context.getUid() + "'.", context,
					1);
		}
		if (dataSource instanceof Link) {
			final Link link = (Link) dataSource;
			final IdProvidingLinkFormData formData = new IdProvidingLinkFormData(link.getData(), context, linkLanguage);
			// An explicit dataId wins over whatever the new form data carries, and computeId is
			// used only if both are missing. For example load passes the id it parsed, say 17, and
			// the entry keeps 17, while a producer passes null and gets a new id.
			if (dataId != null) {
				formData.setId(dataId);
			}
			if (formData.getId() == null) {
				formData.setId(computeId());
			}
			return formData;
		}
		else if (dataSource instanceof Data) {
			final IdProvidingLinkFormData formData = new IdProvidingLinkFormData((Data) dataSource, context, linkLanguage);
			if (dataId != null) {
				formData.setId(dataId);
			}
			if (formData.getId() == null) {
				formData.setId(computeId());
			}
			return formData;
		}
		throw new FactoryException("Inappropriate argument type '" + dataSource.getClass() + "' for this factory (" + getClass() + ") accepting arguments of type '" + getDataType().getName() + '!');
	}

	/**
	 * Copies every entry with restoreId set, so each copy keeps its source's id; copies are added
	 * to the target in source order and whatever the target already holds is left in place.
	 */
	@Override
	public void deepCopy(SpecialistsBroker broker, List<Language> languages, FormDataList from, FormDataList to) {
		for (final IdProvidingFormData fromProvider : from) {
			final IdProvidingFormData toFormProvider = copy(broker, languages, fromProvider, true);
			to.add(toFormProvider);
		}
	}

	/**
	 * Builds a new DataImpl shaped by the source entry's form and release flag, then lets DataUtil
	 * copy the values for the given languages into it. The source must be a FormDataImpl; any
	 * other IdProvidingFormData fails the cast.
	 */
	@Override
	public IdProvidingFormData copy(SpecialistsBroker broker, List<Language> languages, IdProvidingFormData source, boolean restoreId) {
		final FormDataImpl fromData = (FormDataImpl) source;
		GomEditorProvider _form = fromData.getForm();
		DataImpl copiedData = new DataBuilder(broker).basedOn(_form).forRelease(fromData.isRelease()).toData();
		DataUtil.copy(fromData, copiedData, _form, languages);
		FormDataImpl formData;
		Template template = fromData.getTemplate();
		// When the source has no resolved Template, the copy is built from its template uid alone,
		// so even an unresolved entry keeps its template reference when copied.
		if (template == null) {
			formData = new FormDataImpl(copiedData, fromData.getTemplateUid());

		} else {
			formData = new FormDataImpl(copiedData, template);
		}
		// restoreId true keeps the source id, as deepCopy asks for; false draws a fresh id so the
		// copy can sit in the same list as its source, where save expects an id unique within the
		// form.
		formData.setId(restoreId ? fromData.getId() : computeId());
		return formData;
	}

	@Override
	public Class<Template> getDataType() {
		return Template.class;
	}

	/**
	 * Picks the producer for new entries from the configured TemplateSource: link templates get a
	 * LinkFormsProducerImpl, section templates a SectionFormsProducerImpl. The MustImplementError
	 * branch only guards against a source value the switch does not list.
	 */
	@Override
	public FormDataProducer getProducer(final SpecialistsBroker broker, GomFsList form) {
		switch (getConfiguration().getTemplates().getSource()) {
			case LINKTEMPLATES:
				return new LinkFormsProducerImpl(this, broker);
			case SECTIONTEMPLATES:
				return new SectionFormsProducerImpl(this, broker);
			default:
				throw new MustImplementError("Form-data model implementation missing for source type '" + getConfiguration().getTemplates().getSource() + "'!");
		}
	}

	/**
	 * Writes one entry as an ENTRY element whose id and template attributes come from the form
	 * data and whose content is the data's XML; for id 42 and template uid teaser both attributes
	 * carry those values. The template attribute is the one load's final branch reads back, and
	 * the data must be a FormDataImpl carrying an id.
	 */
	@Override
	@findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
	public CharSequence save(FormData data, int index, GomFsList form, Language language, SpecialistsBroker broker) {
		final StringBuilder buffer = new StringBuilder();
		buffer.append("<ENTRY");
		buffer.append(' ');
		buffer.append("id");
		buffer.append("=\"");
		// A null id is rejected with IllegalStateException before anything is returned, since each
		// entry needs an id unique within the form.
		final Long id = ((IdentifiedFormData) data).getId();
		if (id == null) {
			throw new IllegalStateException("Expected FS_LIST FormData having an unique id in the context of this Gom-Form.");
		}
		buffer.append(id);
		buffer.append("\" ");
		buffer.append("template");
		buffer.append("=\"");
		buffer.append(((FormDataImpl) data).getTemplateUid());
		buffer.append("\">");
		// A RuntimeException from toXml is logged and swallowed; the element is still closed, so
		// the result is an ENTRY with id and template attributes but no content.
		try {
			buffer.append(((FormDataImpl) data).getData().toXml());
		} catch (RuntimeException ex) {
			Logging.logError("Failed to convert data entry.", ex, LOGGER);
		}
		buffer.append("</ENTRY>");
		return buffer;
	}

	/**
	 * Rebuilds one entry from an XML element, choosing by tag name how the template uid and data
	 * are read: SECTION, CMS_LINK, or anything else such as the ENTRY written by save. Any
	 * RuntimeException on the way, including a failure in the displayName migration, turns into an
	 * empty placeholder entry instead of propagating.
	 */
	@Override
	public IdProvidingFormData load(final Element entry, final Language language, GomFsList form, final SpecialistsBroker broker, boolean release, boolean withDefaults, boolean useDefaults) {
		// Set to the attribute that held the template uid before each lookup, so the catch block
		// can read the same attribute for its log message.
		String templateUidAttr = "";
		// The id is settled before the try, from the element or else from computeId, so the
		// placeholder built on failure carries the same id the real entry would have had.
		Long formDataId = parseId(entry);

		if (formDataId == null) {
			formDataId  = computeId();
		}

		try {
			Template template;
			Data data;
			if (entry.getTagName().equals("SECTION")) {
				final String display = entry.getAttribute("name");
				// SECTION elements name their template in the template attribute and otherwise in
				// templateid.
				if (entry.hasAttribute("template")) {
					templateUidAttr = "template";
					template = FsListUtil.loadTemplateByUid(entry, templateUidAttr, broker, form);
				} else {
					templateUidAttr = "templateid";
					template = FsListUtil.loadTemplateByUid(entry, templateUidAttr, broker, form);
				}
				// The data is built from the element's content against the resolved template,
				// following the release and defaults flags.
				final DataBuilder dataBuilder = FsListUtil.createData(entry, template, broker, release, withDefaults, useDefaults);

				// wrap the data in an editor section to obtain the section data
				EditorSectionImpl section = new EditorSectionImpl(broker, dataBuilder.toData(), display, template, new HashMap<>());
				data = section.getData();

				// When the section template has a displayName field, the element's name attribute
				// is written into it for the given language; an exception there lands in the catch
				// below.
				tryMigrateCALDisplayName(language, broker, template, (DataImpl) data, display);
			}
			else if (entry.getTagName().equals("CMS_LINK")) {
				// Links name their template in linktemplate; LinkImpl parses the whole element in
				// the given language and release state, and only its data is kept.
				templateUidAttr = "linktemplate";
				template = FsListUtil.loadTemplateByUid(entry, templateUidAttr, broker, form);
				data = new LinkImpl(entry, broker, language, release).getData();
			}
			else {
				// Any other tag, including the ENTRY written by save, reads the uid from template
				// and builds data like the SECTION branch but without the editor-section wrapping
				// or the displayName migration.
				templateUidAttr = "template";
				template = FsListUtil.loadTemplateByUid(entry, templateUidAttr, broker, form);
				final DataBuilder dataBuilder = FsListUtil.createData(entry, template, broker, release, withDefaults, useDefaults);
				data = dataBuilder.toData();
			}
			// Link templates go to the link overload with the load language and the settled id;
			// all other templates use the three-argument create with the same id.
			return template instanceof LinkTemplate
					? create(data, (LinkTemplate) template, language, formDataId)
					: create(data, template, formDataId);

		} catch (RuntimeException re) {
			// Reached for unresolvable templates or unreadable data. Project name, template uid,
			// entry id and uid type are logged at debug level only.
			final String templateUid = entry.getAttribute(templateUidAttr);
			final IDProvider.UidType templateUidType = getConfiguration().getTemplates().getTemplateUidType();
			final ProjectAgent projectAgent = broker.requireSpecialist(ProjectAgent.TYPE);
			final String currentProject = projectAgent.getName();

			Logging.logDebug("Unable to load formdata (project=" + currentProject + ") (templateId="
					+ templateUid + ") (FormDataId=" + formDataId + ") (templateUidType="
					+ templateUidType + "). CREATING empty FormData.", LOGGER);

			// fall back to empty form data
			final DataImpl data = new DataBuilder(broker).from("<TEMPLATECONTENT/>").forRelease(release).basedOn("<CMS_MODULE/>").toData();
			final FormDataImpl formData = new FormDataImpl(data, templateUid);
			formData.setId(formDataId);
			return formData;
		}
	}

	/**
	 * Checks whether the template's GOM form defines a field named displayName and, if so, stores
	 * the given display value in it for the language, requiring an editor whose content type is
	 * String. Unchecked exceptions, including the IllegalArgumentException for a non-String
	 * editor, pass through unchanged, while checked ones are wrapped in DataCorruptException.
	 */
	private static void tryMigrateCALDisplayName(final Language language, final SpecialistsBroker broker, final GomSourceProvider template, final DataImpl data, final String displayValue) {

		// check if we have a content archive list form data
		boolean conversionNecessary = false;
		for (final GomFormElement form : template.getGomProvider().forms()) {
			if ("displayName".equals(form.name())) {
				conversionNecessary = true;
				break;
			}
		}
		if (conversionNecessary) {
			final DataValue _dataValue = data.create("displayName", null, broker);
			try {
				final EditorValue _editor = _dataValue.getEditor();
				if (!String.class.isAssignableFrom(_editor.getContentType())) {
					throw new IllegalArgumentException("Could not convert displayName form field. TextualEditorValue(String.class) expected. value='" + displayValue + "'.");
				}
				_editor.set(language, displayValue);
				_editor.assimilate(language, _editor.get(language));
			} catch (final RuntimeException re) {
				// This clause sits before the generic one so that unchecked exceptions are
				// rethrown as they are instead of being wrapped.
				throw re;
			} catch (final Exception ex) {
				throw new DataCorruptException("Unable to create editor 'displayName'", ex);
			}
		}
	}

	/**
	 * No reordering takes place: entries keep the order in which they are stored.
	 */
	@Override
	public void sort(FormDataList formDatas, Language language, SpecialistsBroker broker) {
	}

	/**
	 * For each entry the template uid is appended under the name template before the entry's own
	 * values, so the uid becomes part of the indexed text. Every entry must be a FormDataImpl.
	 */
	@Override
	public void appendIndexData(ValueIndexer indexer, Language language, FormDataList formDatas, boolean recursive, final String fieldName, final SpecialistsBroker broker) {
		for (final IdProvidingFormData idFormData : formDatas) {
			final FormDataImpl child = (FormDataImpl) idFormData;
			indexer.append("template", child.getTemplateUid());
			indexer.appendFormData(idFormData, language, recursive);
		}
	}

	@Override
	public String getQuerySegment(final FormDataList formDatas, final Language forLanguage) {
		final StringBuilder searchable = new StringBuilder();
		// The adapter ignores field names and joins values with single spaces, and the null broker
		// is never read by appendIndexData. For entries of templates teaser and quote, the segment
		// starts with teaser, then whatever appendFormData passes for the first entry, then quote.
		final ValueIndexer indexer = new ValueIndexerAdapterImpl(searchable);
		// An empty list returns an empty string without building any index data.
		if (!formDatas.isEmpty()) {
			appendIndexData(indexer, forLanguage, formDatas, false, null, null);
		}
		return searchable.toString();
	}

	/**
	 * Searches each entry's fields and reports hits per entry position as HierarchicalMatch
	 * objects. The inner request is always OR, so each field editor reports any single clause it
	 * matches; the caller's AND is applied afterwards across the whole list. A null list yields an
	 * empty result.
	 */
	@Override
	public List<? extends Match> getMatches(List<IdProvidingFormData> dataList, GomFsList form, Language language, Request request) {
		final List<FsListEditorValueImpl.HierarchicalMatch> matches = new ArrayList<>();
		if (dataList != null) {
			final Request innerRequest = new Request();
			innerRequest.setJunction(Request.Junction.OR);
			innerRequest.setCaseSensitive(request.isCaseSensitive());
			for (final PatternClause clause : request.getClauses()) {
				final String name = clause.getVariable();
				// only unbound clauses or clauses bound to this form are relevant
				if (name == null || name.equals(form.name())) {
					// The copies drop the variable binding, so field editors inside the entry see
					// plain pattern clauses.
					innerRequest.addClause(new PatternClause(clause.getPattern(), clause.getModifier()));
				}
			}

			// clauses that have not been matched by any entry yet
			final Collection<PatternClause> unmatchedClauses = new HashSet<>(innerRequest.getClauses());

			// The loop index is stored in the match, so results point at the entry's position in
			// dataList.
			for (int i = 0; i < dataList.size(); i++) {
				final FormDataImpl formData = (FormDataImpl) dataList.get(i);
				final HashMap<String, List<? extends Match>> innerMatches = new HashMap<>();
				// The set starts empty, so each HierarchicalMatch reports only the inner clauses
				// this entry matched.
				final HashSet<PatternClause> innerMatchedClauses = new HashSet<>();
				// search for matches in the underlying data
				final Data data = formData.getData();
				for (DataValue dataValue : data) {
					EditorValue<?> editor = dataValue.getEditor();
					// Values without an editor contribute no matches.
					if (editor != null) {
						List<? extends Match> subMatches = editor.getMatches(language, innerRequest);
						if (!subMatches.isEmpty()) {
							innerMatches.put(dataValue.getName(), subMatches);

							// track which clauses have been matched
							for (Match subMatch : subMatches) {
								// A clause counts as matched once any field of any entry reports
								// it; it is also recorded for this entry alone.
								unmatchedClauses.removeAll(subMatch.getClauses());
								innerMatchedClauses.addAll(subMatch.getClauses());
							}
						}
					}
				}

				// Entries with no field hits add nothing, so the result may be shorter than the
				// list; each match maps field names to that field's sub-matches.
				if (!innerMatches.isEmpty()) {
					matches.add(new FsListEditorValueImpl.HierarchicalMatch(Integer.valueOf(i), innerMatchedClauses, innerMatches));
				}
			}

			// Example: clauses foo and bar under AND; entry 0 hits foo and entry 1 hits bar, so
			// both leave unmatchedClauses and both entries are returned. If bar matched nowhere
			// the whole search yields an empty list; under OR the partial matches stand.
			if (!unmatchedClauses.isEmpty() && request.getJunction() == Request.Junction.AND) {
				return Collections.emptyList(); // A match has to be found for all for an AND search, not just one: this can't possibly become a match
			}
		}
		return matches;
	}

	/**
	 * For each entry emits, in this order, an external reference when a link template's URL field
	 * holds a value, a reference to the entry's template, and the references found in the entry's
	 * data. A null or empty list gives the shared empty list.
	 */
	@Override
	public List<Reference> findReferences(final List<IdProvidingFormData> dataList, final FsListEditorValue value, final Language language, final SpecialistsBroker broker) {
		if (dataList == null || dataList.isEmpty()) {
			return Reference.EMPTY_REFERENCE_LIST;
		}
		final List<Reference> multiReference = new ArrayList<>();
		for (final FormData formData : dataList) {
			final FormDataImpl formDataImpl = (FormDataImpl) formData;
			final Template template = formDataImpl.getTemplate();
			final String elementId; // use template uid for broken references
			// An unresolved template still yields a reference, built from the stored uid and
			// logged as broken at debug level.
			if (template == null) {
				Logging.logDebug("BrokenReference found for templateUid=" + formDataImpl.getTemplateUid(), LOGGER);
				elementId = formDataImpl.getTemplateUid();
			} else {
				elementId = template.getUid();
			}
			final StoreElementReference templateReference = new StoreElementReference(elementId, language, "internalLink");
			// The referenced uid type comes from the configuration, which reads it from the
			// template list; the editor value must be an AbstractEditorValue.
			templateReference.setReferencedUidType(getConfiguration().getTemplateUidType());
			templateReference.setEditorValue((AbstractEditorValue) value);

			if (template != null) {
				templateReference.setStoreElement(template);
				if (template instanceof LinkTemplate) {
					// Only link templates can add an external reference, and only when
					// getExternalUrl finds a non-null URL value.
					final String externalUrl = getExternalUrl((LinkTemplate) template, formData, value);
					if (externalUrl != null) {
						final LinkTemplate linkTemplate = (LinkTemplate) template;
						final ExternalReference externalReference = new ExternalReference(null, language, externalUrl, linkTemplate.getReferenceCategory());
						multiReference.add(externalReference);
					}
				}
			}
			// If this reference is later moved to another target, the attached support calls
			// adjustReference and the entry switches to the new template.
			templateReference.addChangeSupport(new ReferenceChangeSupportImpl(formDataImpl));
			multiReference.add(templateReference);
			// search for references in direct value editors
			final Data data = formDataImpl.getData();
			// Language-restricted references are collected only when the TS_207394 feature is on
			// and the data's monoglot setting, resolved against the form, names a language;
			// otherwise references for all languages are taken.
			final Monoglot monoglot = MonoglotImpl.from(data.getMonoglot(), value.getForm(), language);
			final boolean isMonoglotField = monoglot != null && monoglot.getLanguage() != null;
			final Reference[] refs = (TsFeatures.TS_207394.isEnabled() && isMonoglotField) ? data.getReferences(language) : data.getReferences();
			Collections.addAll(multiReference, refs);
		}
		return multiReference;
	}

	/**
	 * Reads the link's URL field named by the template. Returns null when the template names no
	 * such field, when the entry lacks it, which is logged with the form name at debug level, or
	 * when the field's value is null; on that logging path the editor value's form must not be
	 * null.
	 */
	private String getExternalUrl(final LinkTemplate template, final FormData link, final FsListEditorValue value) {
		final String fieldNameExternalUrl = template.getExternalUrlEditorName();
		if (fieldNameExternalUrl != null) {
			try {
				final FormField<?> externalUrlField = link.get(null, fieldNameExternalUrl);
				return NullSafe.toStringOrNull(externalUrlField.get());
			} catch (NoSuchFormFieldException e) {
				final GomFsList form = Objects.requireNonNull(value.getForm());
				Logging.logDebug("Form data in '" + form.name() + "' does not contain the defined URL field named '" + fieldNameExternalUrl + "'.", TemplateDataFactory.class);
				return null;
			}
		}
		return null;
	}

	/**
	 * Updates the template of the given form data when its reference is changed to a new target.
	 *
	 * @param formData  the form data to update
	 * @param newTarget the new reference target
	 */
	private static void adjustReference(final FormDataImpl formData, final Object newTarget) {
		// Only section or link templates are accepted; any other target throws an
		// IllegalArgumentException without message before setTemplate, so the entry keeps its
		// template.
		if (!(newTarget instanceof Template)) {
			throw new IllegalArgumentException(); // just throw an exception if the new reference is not meaningful
		}
		final Template template = (Template) newTarget;
		if (template.getType() != Template.SECTION_TEMPLATE && template.getType() != Template.LINK_TEMPLATE) {
			throw new IllegalArgumentException(); // just throw an exception if the new reference is not meaningful
		}
		formData.setTemplate(template);
	}

	/**
	 * Builds model references to the configured template uids. Without a form nothing is returned;
	 * without a list one reference per uid is made, tagged sectiontemplate for section sources and
	 * linktemplate otherwise, with no change support since there is no entry to update.
	 */
	@Override
	public Iterable<? extends Reference> collectModelReferences(final List<IdProvidingFormData> dataList, final GomFsList form, final SpecialistsBroker broker, final boolean release) {
		if (form == null) {
			return Reference.EMPTY_REFERENCE_LIST;
		}
		final LinkedList<Reference> collectedReferences = new LinkedList<>();
		final StoreAgent storeAgent = broker.requireSpecialist(StoreAgent.TYPE);
		final Set<String> uidEntries = getConfiguration().getTemplates().asNameSet();

		if (dataList == null) {
			for (final String uidEntry : uidEntries) {
				if (getConfiguration().getTemplates().getSource() == GomTemplateUidList.TemplateSource.SECTIONTEMPLATES) {
					final ModelElementReference ref = new ModelElementReference(uidEntry, getConfiguration().getTemplateUidType(), "sectiontemplate", storeAgent);
					collectedReferences.add(ref);
				} else {
					final ModelElementReference ref = new ModelElementReference(uidEntry, getConfiguration().getTemplateUidType(), "linktemplate", storeAgent);
					collectedReferences.add(ref);
				}
			}
			return collectedReferences;
		}

		// With entries, section sources get one reference per configured uid for every entry, each
		// bound to that entry: 3 entries and 2 uids give 6 references. Link sources call
		// Links.collectTemplateReferences once per entry with the same uid set, adding its result
		// each time. An empty list returns an empty result.
		for (final FormData formData : dataList) {
			final FormDataImpl fd = (FormDataImpl) formData;
			if (getConfiguration().getTemplates().getSource() == GomTemplateUidList.TemplateSource.SECTIONTEMPLATES) {
				for (final String uidEntry : uidEntries) {
					final ModelElementReference ref = new ModelElementReference(uidEntry, getConfiguration().getTemplateUidType(), "sectiontemplate", storeAgent);
					ref.addChangeSupport(new ReferenceChangeSupportImpl(fd));
					collectedReferences.add(ref);
				}
			}
			else {
				collectedReferences.addAll(Links.collectTemplateReferences(uidEntries, storeAgent, release));
			}
		}
		return collectedReferences;
	}

	@Override
	public void changeReference(AbstractReference ref, Object newTarget) {
		// explicitly left blank implementation, because formData will change their Template-Reference by itself inside of ReferenceChangeSupportImpl.
	}

	/**
	 * DummyFormData follows the base rule; any other entry must be an IdProvidingFormData and
	 * counts as valid exactly when its template resolves.
	 */
	@Override
	@findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
	public boolean isValid(final FormData formData) {
		if (formData instanceof DummyFormData) {
			return super.isValid(formData);
		}
		final IdProvidingFormData data = (IdProvidingFormData) formData;
		final Template template = data.getTemplate();
		return template != null;
	}

	@Override
	public void validateForms(final FormValidator validator, final Language language, final FormDataList formDataList) {
		// Each entry is checked against its own template, in the single given language, as an
		// FS_LIST container; the template may be null for unresolved entries and is passed on as
		// is.
		final Set<Language> languages = Collections.singleton(language);
		for (final IdProvidingFormData formData : formDataList) {
			final Template template = formData.getTemplate();
			validator.validate(formData, ContainerType.FS_LIST, template, languages);
		}
	}

	/**
	 * Decides whether the list edits one language at a time. For section sources the first view
	 * entry found among singleview, stackedview and tabbedview decides: none means false, and with
	 * one the answer is true unless its show-language-tabs property reads YES in any letter case.
	 * Example: a stackedview entry without that property gives true; with the text yes it gives
	 * false.
	 */
	@Override
	public boolean operateOnSingleLanguage() {
		final GomTemplateUidList.TemplateSource templateSource = getConfiguration().getTemplates().getSource();
		// link templates always operate on a single language
		if (templateSource == GomTemplateUidList.TemplateSource.LINKTEMPLATES) {
			return true;
		}

		GomLayout.GomLayoutEntry layoutEntry = getConfiguration().getLayout().getLayoutEntryProperty(ContentDataFactory.ContentDataConfiguration.ContentLayoutIdentifier.singleview.name());
		if (layoutEntry == null) {
			// The stackedview name comes from ContentDataFactory's identifier, but enum name()
			// returns the constant's identifier, so it is the same text as
			// TemplateLayoutIdentifier.stackedview used in the defaults.
			layoutEntry = getConfiguration().getLayout().getLayoutEntryProperty(ContentDataFactory.ContentDataConfiguration.ContentLayoutIdentifier.stackedview.name());
		}
		if (layoutEntry == null) {
			layoutEntry = getConfiguration().getLayout().getLayoutEntryProperty(ContentDataFactory.ContentDataConfiguration.ContentLayoutIdentifier.tabbedview.name());
		}
		// no view entry configured
		if (layoutEntry == null) {
			return false;
		}
		GomLayout.GomLayoutProperty showLangTabsProperty = layoutEntry.getProperty("show-language-tabs");
		return showLangTabsProperty == null || !YesNo.YES.name().equalsIgnoreCase(showLangTabsProperty.getText());
	}

	/**
	 * An {@link AbstractConfiguration} for template fs-list editor's.
	 */
	@SuppressWarnings("WeakerAccess")
	public static class TemplateDataConfiguration extends AbstractConfiguration<TemplateDataConfiguration> implements FsListSelectionChangeListener, SubFormViewActionFactory {

		private static final long serialVersionUID = 0L;

		/**
		 * Created lazily by getTemplates; several overrides below read this field directly, so
		 * they expect getTemplates, or a method that calls it such as getEntries, asNameSet,
		 * getUseLanguages or validate, to have run first.
		 */
		private GomTemplateUidList _entries;
		/**
		 * Cache for getProvidedActions; createActions and createFormViewActions build a fresh set
		 * on each call.
		 */
		private DefaultActions _providedActions;

		@Override
		public DefaultActions createFormViewActions() {
			return createActions();
		}

		@Override
		protected String getDefaultTag() {
			return "TEMPLATES_DATA_CONFIG";
		}

		public GomList<GomUidEntry> getEntries() {
			return getTemplates();
		}

		public Set<String> asNameSet() {
			return getTemplates().asNameSet();
		}

		/**
		 * Returns the configured template entries, creating the list on first access.
		 *
		 * @return The list 'gom'-ified.
		 */
		@GomDoc(since = "4.2.400", description = "A list of referenced template uid entries.")
		public GomTemplateUidList getTemplates() {
			if (_entries == null) {
				_entries = new GomTemplateUidList();
			}
			return _entries;
		}

		@Override
		public Class<TemplateDataConfiguration> getConfigurationClass() {
			return TemplateDataConfiguration.class;
		}

		@Override
		public IDProvider.UidType getTemplateUidType() {
			return _entries.getTemplateUidType();
		}

		@Override
		public CommonConfiguration.SelectionMode getSelectionMode() {
			return _entries.getSelectionMode();
		}

		@Override
		public List<FormDataCellRenderer<?>> createFormDataRenderer(GadgetActionEvent.GadgetUIContext uiContext, ListDataFactory<?, ?> factory) {
			return _entries.createFormDataRenderer(uiContext, factory);
		}

		@Override
		public String getColumnName(int index, GadgetActionEvent.GadgetUIContext uiLanguage) {
			return _entries.getColumnName(index, uiLanguage);
		}

		@Override
		public ViewportMode getViewportMode() {
			// The first layout entry, in layout order, that names one of four known views and is
			// not hidden decides the mode; hidden or other entries are skipped, and none gives
			// NONE. With the defaults below, toolbar, overview and stackedview at BOTTOM, the
			// result is STACK.
			final GomLayout layout = getLayout();
			for (GomLayout.GomLayoutEntry entry : layout) {
				if (ContentDataFactory.ContentDataConfiguration.ContentLayoutIdentifier.tabbedview.name().equals(entry.getComponent())) {
					if (entry.getConstraint() != GomLayout.GomLayoutEntry.LayoutConstraint.HIDE) {
						return ViewportMode.TABBED;
					}
				} else if (ContentDataFactory.ContentDataConfiguration.ContentLayoutIdentifier.singleview.name().equals(entry.getComponent())) {
					if (entry.getConstraint() != GomLayout.GomLayoutEntry.LayoutConstraint.HIDE) {
						return ViewportMode.SINGLE;
					}
				} else if (TemplateLayoutIdentifier.stackedview.name().equals(entry.getComponent())) {
					if (entry.getConstraint() != GomLayout.GomLayoutEntry.LayoutConstraint.HIDE) {
						return ViewportMode.STACK;
					}
				} else if (DefaultLayoutIdentifier.simpleview.name().equals(entry.getComponent())) {
					if (entry.getConstraint() != GomLayout.GomLayoutEntry.LayoutConstraint.HIDE) {
						return ViewportMode.SIMPLE;
					}
				}
			}
			return ViewportMode.NONE;
		}

		@Override
		protected void populateColumnsWithDefaults(GomColumnList columns) {
			// The default columns consist of one hidden #identifier column.
			GomColumnList.GomColumnEntry column = new GomColumnList.GomColumnEntry();
			column.setName("#identifier");
			column.setShow(YesNo.NO);
			columns.add(column);
		}

		@Override
		@GomDoc(since = "4.2", description = "Allow separate values for different languages. ")
		@Default("NO")
		public YesNo getUseLanguages() {
			// The value lives on the template list, whose default depends on the template source.
			return getTemplates().getUseLanguages();
		}

		@Override
		public void setUseLanguages(YesNo useLanguages) {
			getTemplates().setUseLanguages(useLanguages);
		}

		@Override
		public boolean supportsDefaults() {
			return true;
		}

		@Override
		@GomDoc(since = "4.2.400", description = "A layout lays out a bunch of components within its container, arranging and resizing\n"+
				" * its components to fit in five regions:\n"+
				" * top, bottom, left, right, and center.\n"+
				" * Each region may contain no more than one component, and\n"+
				" * is identified by a corresponding constant:\n"+
				" * <code>TOP</code>, <code>BOTTOM</code>, <code>LEFT</code>,\n"+
				" * <code>RIGHT</code>, and <code>CENTER</code>.  When adding a\n"+
				" * component to a container with a layout, use one of these\n"+
				" * five constants, for example:\n"+
				" * <pre>\n"+
				"    &lt;layout&gt;\n"+
				"  \t\t&lt;add component=\"ToolBar\" constraint=\"TOP\"/&gt;\n"+
				"  \t\t&lt;add component=\"Overview\" constraint=\"CENTER\"/&gt;\n"+
				"  \t\t&lt;add component=\"DetailView\" constraint=\"BOTTOM/&gt;\n"+
				"  \t&lt;/layout&gt;\n"+
				" * </pre>;")
		public GomLayout getLayout() {
			return super.getLayout();
		}

		@Override
		protected void populateLayoutWithDefaults(GomLayout layout) {
			// Registers five component identifiers, then lays out the toolbar on top, the overview
			// in the center and the stacked view at the bottom; tabbedview is not among the
			// registered ids.
			Map<String, LayoutIdentifier> ids = new HashMap<>();
			ids.put(DefaultLayoutIdentifier.overview.name(), DefaultLayoutIdentifier.overview);
			ids.put(DefaultLayoutIdentifier.toolbar.name(), DefaultLayoutIdentifier.toolbar);
			ids.put(TemplateLayoutIdentifier.stackedview.name(), TemplateLayoutIdentifier.stackedview);
			ids.put(ContentDataFactory.ContentDataConfiguration.ContentLayoutIdentifier.singleview.name(), ContentDataFactory.ContentDataConfiguration.ContentLayoutIdentifier.singleview);
			ids.put(DefaultLayoutIdentifier.simpleview.name(), DefaultLayoutIdentifier.simpleview);

			layout.setComponentIdentifier(ids);

			// ToolBar
			GomLayout.GomLayoutEntry layoutEntry = new GomLayout.GomLayoutEntry();
			layoutEntry.setComponent(DefaultLayoutIdentifier.toolbar.name());
			layoutEntry.setConstraint(GomLayout.GomLayoutEntry.LayoutConstraint.TOP);
			layout.add(layoutEntry);

			// Overview in center
			layoutEntry = new GomLayout.GomLayoutEntry();
			layoutEntry.setComponent(DefaultLayoutIdentifier.overview.name());
			layoutEntry.setConstraint(GomLayout.GomLayoutEntry.LayoutConstraint.CENTER);
			layout.add(layoutEntry);

			// Stack-View under Overview
			layoutEntry = new GomLayout.GomLayoutEntry();
			layoutEntry.setComponent(TemplateLayoutIdentifier.stackedview.name());
			layoutEntry.setConstraint(GomLayout.GomLayoutEntry.LayoutConstraint.BOTTOM);
			layout.add(layoutEntry);
		}

		public enum TemplateLayoutIdentifier implements LayoutIdentifier {
			stackedview {
				/**
				 * Registers the available properties that are assigned to the specific identifier within the layout.
				 */
				@Override
				void registerProperties() {
					// These four property names are what a stackedview layout entry may carry;
					// show-language-tabs is the one read by operateOnSingleLanguage.
					_availableProperties.put("expand-behaviour", new ExpandBehaviourPropertyValue());
					_availableProperties.put("toolbar-assembly", new FormViewToolbarAssemblyPropertyValue());
					_availableProperties.put("show-language-tabs", new ShowLanguageTabsPropertyValue());
					_availableProperties.put("show-selection-box", new TemplateSelectionBoxPropertyValue());
				}
			};

			/**
			 * Filled from the constructor. Enum constants are serialized by name and resolve to
			 * the existing constant on reading, so the transient map stays populated.
			 */
			transient Map<String, GomActionEntries.PropertyValue> _availableProperties = new HashMap<>();

			TemplateLayoutIdentifier() {
				// Field initializers run before this body, so the map exists when the
				// constant-specific registerProperties override adds to it.
				registerProperties();
			}

			/**
			 * Subclasses have to provide their own specific properties.
			 */
			void registerProperties() {
				// empty by default, overridden as in "stackedview".
			}

			@Override
			public final Map<String, GomActionEntries.PropertyValue> availableProperties() {
				return Collections.unmodifiableMap(_availableProperties);
			}
		}

		@Override
		public void onChange(GadgetActionEvent.GadgetUIContext uiContext, FsListDataModel fsListDataModel) {
			// The comparison-mode flag is unboxed only for viewport modes other than NONE and
			// STACK; when it is true and ShowSubFormOperation is available, the list scrolls to
			// the first selected row. An empty selection or a first row of -1 does nothing.
			Boolean inlineViewportEnabled = (Boolean) uiContext.getValue("COMPARISON_MODE");
			if (getViewportMode() != ViewportMode.NONE && getViewportMode() != ViewportMode.STACK && inlineViewportEnabled) {
				// try to show coupled viewport preview and scroll to selected form
				final OperationAgent operationAgent = uiContext.getOperationAgent();
				final ShowSubFormOperation operation = operationAgent.getOperation(ShowSubFormOperation.TYPE);
				if (operation != null) {
					final int[] selectedRows = (int[]) uiContext.getValue("SELECTED_ROWS");
					if (selectedRows.length > 0) {
						final int selectedRow = selectedRows[0];
						if (selectedRow > -1) {
							uiContext.handle(new ScrollToVisible(selectedRow));
						}
					}
				}
			}
		}

		public Map<String, Class<? extends GomElement>> getGomElementMappings() {
			// Goes through getEntries, so the template list exists; its mappings tie the TEMPLATE
			// tag to GomUidEntry.
			return getEntries().getGomElementMappings();
		}

		@Override
		public DefaultActions getProvidedActions() {
			// Built once and reused, so callers share the same DefaultActions instance.
			if (_providedActions == null) {
				_providedActions = createActions();
			}
			return _providedActions;
		}

		@Override
		public DefaultActions createActions() {
			// Starts from every default action, drops GOTO and swaps the standard add action,
			// found by the replacement's command, for the template-aware one.
			final DefaultActions a = DefaultActions.allOf();
			a.remove("GOTO");
			final TemplateActions.Add replacement = TemplateActions.add();
			final ActionDescriptor orig = a.from(replacement.actionCommand());
			a.replace(orig, replacement);
			return a;
		}

		@Override
		public void validate(final GomCheckable.Context context) throws GomValidationError {
			// Validation runs base, template list, then layout; the first failure throws and stops
			// the rest. Passing validation also adds an EDIT action if none is configured, so this
			// call changes the actions.
			super.validate(context);
			getTemplates().validate(context);
			getLayout().validate(context, getLayout());

			if (!FsListUtil.hasActionForKey(this, "EDIT")) {
				final GomActionEntries.GomActionEntry e = new GomActionEntries.GomActionEntry();
				e.setName("EDIT");
				getActions().add(e);
			}
		}

		@Override
		public String toString() {
			return "TemplateDataConfiguration{" +
					"_entries=" + _entries +
					", _providedActions=" + _providedActions +
					", _columns=" + columns() +
					", _layout=" + layout() +
					'}';
		}
	}

	/**
	 * A gom-list referencing template uids.
	 */
	@GomDoc(since = "4.2.400", description = "Template Uid-list referencing template uid's.")
	public static class GomTemplateUidList extends AbstractGomList<GomUidEntry> implements CommonConfiguration<GomTemplateUidList>, GomUidTypeProviding {

		/**
		 * Prevent compiler warning regarding serialVersionUID.
		 */
		private static final long serialVersionUID = 1L;
		/**
		 * The name of the tag that is used to address this object.
		 */
		public static final String TAG = "TEMPLATES";
		/**
		 * The name of the tag that is used to address this objects entry values.
		 */
		public static final String ENTRY_TAG = "TEMPLATE";

		/**
		 * Must be set: validate rejects a null source, and getTemplateUidType reads the uid type
		 * from it.
		 */
		private TemplateSource _source;
		private PositiveInteger _maxEntries;
		/**
		 * Null means unset, and getUseLanguages then falls back to a source-dependent default.
		 */
		private YesNo _useLanguages;

		@Override
		protected String getDefaultTag() {
			return GomTemplateUidList.TAG;
		}

		@Override
		public GomUidEntry get(int index) {
			return super.get(index);
		}

		@Override
		public Map<String, Class<? extends GomElement>> getGomElementMappings() {
			Map<String, Class<? extends GomElement>> mappings = super.getGomElementMappings();
			// Extends the inherited mappings so TEMPLATE child elements become GomUidEntry
			// objects.
			mappings.put(GomTemplateUidList.ENTRY_TAG, GomUidEntry.class);
			return mappings;
		}

		/**
		 * Collects each entry's name(), so the uid wins over the deprecated name; duplicate uids
		 * collapse into one element.
		 */
		public Set<String> asNameSet() {
			final Set<String> result = new HashSet<>();
			for (final GomUidEntry entry : this) {
				result.add(entry.name());
			}
			return result;
		}

		/**
		 * The referenced templates source. Where source defines the template type.
		 *
		 * @return source of template type.
		 */
		@GomDoc(since = "4.2.400", description = "The referenced templates source. Where source defines the TemplateType.")
		@Mandatory
		public TemplateSource getSource() {
			return _source;
		}

		@SuppressWarnings("unused")
		public void setSource(final TemplateSource source) {
			this._source = source;
		}

		@Override
		public Class<GomTemplateUidList> getConfigurationClass() {
			return GomTemplateUidList.class;
		}

		@Override
		public IDProvider.UidType getTemplateUidType() {
			return _source.getTemplateUidType();
		}

		@Override
		public IDProvider.UidType getUidType() {
			return getTemplateUidType();
		}

		///////////////////////////////////////
		// Lightweight specialized overrides //
		///////////////////////////////////////

		@Override
		public GomActionEntries getActions() {
			// As a plain uid list this type supports no actions, columns, column names or layout
			// and reports null or empty values for them, while viewport and selection modes are
			// fixed.
			return null; // not supported
		}

		@Override
		public GomActionEntries.GomActionEntry getActionEntry(String actionCommand) {
			return null; // not supported
		}

		@Override
		public Map<Integer, String> getColumnMapping(SpecialistsBroker broker) {
			return Collections.emptyMap(); // not supported
		}

		@Override
		public DefaultActions getProvidedActions() {
			// Always the shared empty action set, obtained through createActions.
			return createActions();
		}

		@Override
		public DefaultActions createActions() {
			return CommonConfiguration.EMPTY_ACTIONS; // not supported
		}

		@Override
		public ViewportMode getViewportMode() {
			return ViewportMode.STACK;
		}

		@Override
		public CommonConfiguration.SelectionMode getSelectionMode() {
			return CommonConfiguration.SelectionMode.MULTIPLE_INTERVAL_SELECTION;
		}

		@Override
		public List<FormDataCellRenderer<?>> createFormDataRenderer(GadgetActionEvent.GadgetUIContext uiContext, ListDataFactory<?, ?> factory) {
			// One string renderer for the whole list, wrapped in an unmodifiable list.
			return Collections.unmodifiableList(Collections.<FormDataCellRenderer<?>>singletonList(new StringFormDataRenderer(factory, false, false)));
		}

		@Override
		public String getColumnName(int index, GadgetActionEvent.GadgetUIContext uiLanguage) {
			return null; // not supported
		}

		@Override
		public GomColumnList getColumns() {
			return null; // not supported
		}

		//////////////////////////////////////////
		// End Lightweight specialized overrides//
		//////////////////////////////////////////

		@Override
		public boolean supportsDefaults() {
			return true;
		}

		@Override
		public boolean allowsRelations() {
			return false;
		}

		@Override
		public boolean isEmptyValue(List<IdProvidingFormData> value) {
			// Only a list without entries counts as an empty value.
			return value.isEmpty();
		}

		@Override
		public boolean allowsEditing(SpecialistsBroker specialistsBroker) {
			return true; // no custom permissions available
		}

		@Override
		public PositiveInteger getMaxEntries() {
			return _maxEntries;
		}

		@Override
		public void setMaxEntries(PositiveInteger maxEntries) {
			_maxEntries = maxEntries;
		}

		/**
		 * Returns whether separate values for different languages are used.
		 *
		 * @return the configured value, or by default {@link YesNo#YES} for link templates and {@link YesNo#NO} otherwise.
		 */
		@Override
		public YesNo getUseLanguages() {
			// default depends on the template source
			if (_useLanguages == null) {
				// An unset source also yields NO, since only LINKTEMPLATES selects YES.
				return (TemplateSource.LINKTEMPLATES == getSource() ? YesNo.YES : YesNo.NO);
			}
			return _useLanguages;
		}

		public void setUseLanguages(YesNo useLanguages) {
			_useLanguages = useLanguages;
		}

		// no layout inside this ...
		@Override
		public GomLayout getLayout() {
			return null;
		}

		//////////////////////////////////////////
		// Start GomValidation                 //
		//////////////////////////////////////////

		@Override
		public void verify() throws IllegalStateException {
			super.verify();
		}

		@Override
		public void validate(final GomCheckable.Context context) throws GomValidationError {
			// For each configured uid the template store is searched with the source's uid type;
			// the first uid not found ends validation with a GomValidationError carrying uid,
			// source type and a list of allowed alternatives. For link sources a uid naming a
			// visible link template folder is accepted instead.
			if (_source != null) {
				final StoreAgent storeAgent = context.requireSpecialist(StoreAgent.TYPE);
				final Store store = storeAgent.getStore(Store.Type.TEMPLATESTORE, false);
				for (final GomUidEntry source : this) {
					final String uid = source.name();
					final IDProvider.UidType uidType = _source.getTemplateUidType();
					if (store.getStoreElement(uid, uidType) == null) {
						final TemplateStoreRoot templates = (TemplateStoreRoot) store;
						final Collection<String> allowed = new ArrayList<>();
						// The detail pattern finds the entry's uid or name attribute in the
						// configuration text, allowing spaces around the equals sign and single or
						// double quotes; Pattern.quote makes the uid literal, so uid teaser
						// matches uid="teaser" as well as name = 'teaser'.
						final String detail = "\\b(?:uid|name) *= *[\"\'](" + Pattern.quote(uid) + ")[\"\']";
						final GomValidationError gve = new GomValidationError("The referenced " + _source.name() + " '" + uid + "' does not exist.", source, detail);
						gve.setErrorCode("de.galbevo.firstspirit.access.store.templatestore.gom_TemplateReferenceNotFoundError");
						gve.putContext("uid", uid);
						gve.putContext("sourceType", _source.name());

						if (_source == TemplateSource.LINKTEMPLATES) {
							// collect the visible link template folders; a reference to one of them is accepted.
							// then collect visible link templates with a 'genericLink' editor.
							for (LinkTemplateFolder folder : templates.getLinkTemplates().getChildren(LinkTemplateFolder.class)) {
								if (!folder.isHidden()) {
									// Each allowed value ends in a newline, so the folder test
									// below compares against the uid plus a newline as well.
									allowed.add(folder.getUid() + '\n');
								}
							}

							// A folder uid is accepted: this entry is skipped and the next one
							// checked.
							if (allowed.contains(uid + '\n')) {
								continue;
							}

							// If the uid isn't a folder, the allowed list gains the visible link
							// templates whose editor is genericLink, after the folders already
							// listed.
							Listable<? extends Template> children = templates.getLinkTemplates().getChildren(_source.getType(), true);
							for (Template child : children) {
								LinkTemplate linkTemplate = (LinkTemplate) child;
								if (linkTemplate.isHidden()) {
									continue;
								}

								if ("genericLink".equals(linkTemplate.getEditorName())) {
									allowed.add(linkTemplate.getUid() + '\n');
								}
							}
						} else if (_source == TemplateSource.SECTIONTEMPLATES) {
							// collect all visible section templates
							for (SectionTemplate template : templates.getSectionTemplates().getChildren(SectionTemplate.class, true)) {
								// Hidden templates are left out of the suggestions.
								if (template.isHidden()) {
									continue;
								}

								allowed.add(template.getUid() + '\n');
							}
						}

						// The allowed list is rendered with Arrays.toString, each item keeping its
						// trailing newline.
						gve.putContext("allowed", Arrays.toString(allowed.toArray()));
						throw gve;
					}
				}
			} else {
				// Reached only with a null source, so the message shows null and the detail is
				// templates; the allowed context lists every TemplateSource.
				final GomValidationError gve = new GomValidationError("The referenced template source template='" + _source + "' is invalid. Please set a valid template source", this, _source != null ? _source.name() : "templates");
				gve.setErrorCode("de.galbevo.firstspirit.access.store.templatestore.gom_TemplateReferenceNotFoundError");
				gve.putContext("uid", "null");
				gve.putContext("sourceType", _source);
				gve.putContext("allowed", Arrays.toString(TemplateSource.values()));
				throw gve;
			}
		}

		//////////////////////////////////////////
		// End GomValidation                   //
		//////////////////////////////////////////

		@Override
		public String toString() {
			return "GomTemplateUidList{" +
					"_source=" + _source +
					'}';
		}

		/**
		 * Enumeration of all available template sources that could be configured inside a template data configuration.
		 */
		@GomDoc(since = "4.2.400", description = "Supported template source types.")
		public enum TemplateSource {
			/**
			 * Link templates as source.
			 */
			@GomDoc(since = "4.2.400", description = "Source is type of LinkTemplate")
			LINKTEMPLATES(LinkTemplate.UID_TYPE, LinkTemplate.class),

			/**
			 * Section templates as source.
			 */
			@GomDoc(since = "4.2.400", description = "Source is type of SectionTemplate")
			SECTIONTEMPLATES(SectionTemplate.UID_TYPE, SectionTemplate.class);

			/**
			 * Each source pairs the uid type used for store lookups with the template class;
			 * validate uses the class to list link templates.
			 */
			private final IDProvider.UidType _templateUidType;
			private final Class<? extends Template> _type;

			TemplateSource(IDProvider.UidType templateUidType, final Class<? extends Template> type) {
				this._templateUidType = templateUidType;
				this._type = type;
			}

			public IDProvider.UidType getTemplateUidType() {
				return _templateUidType;
			}

			/**
			 * The {@link de.galbevo.firstspirit.access.store.StoreElement}-type that this list refers to.
			 *
			 * @return Type of selection
			 */
			public Class<? extends Template> getType() {
				return _type;
			}
		}
	}

	/**
	 * Represents a gom entry inside a {@link GomTemplateUidList}.
	 */
	@GomDoc(since = "4.2.400", description = "Uid referencing a template.")
	public static class GomUidEntry extends AbstractGomElement implements GomCheckable, GomUidProviding {
		/**
		 * Prevent compiler warning regarding <code>serialVersionUID</code>.
		 */
		private static final long serialVersionUID = 1L;
		/**
		 * The tag's name of a gom entry.
		 */
		public static final String TAG = "TEMPLATE";

		private String _uid;
		private String _name;

		/**
		 * Rejects uids that don't match AccessImplUtil.UID_PATTERN; the no-argument constructor
		 * and setUid skip this check.
		 */
		public GomUidEntry(final String uid) {
			if (!AccessImplUtil.UID_PATTERN.matcher(uid).matches()) {
				throw new IllegalArgumentException("Not a valid uid string: '" + uid + "'!");
			}
			this._uid = uid;
		}

		public GomUidEntry() {
		}

		@Override
		protected String getDefaultTag() {
			return TAG;
		}

		@Override
		@GomDoc(since = "4.2.400", description = "The actual reference uid.")
		@Mandatory
		public String getUid() {
			return _uid;
		}

		public void setUid(final String uid) {
			this._uid = uid;
		}

		/**
		 * @deprecated Use {@link #getUid()} instead.
		 * @return the name
		 */
		@Deprecated
		@GomDoc(since = "4.2.400", description = "The actual reference name.")
		@Mandatory
		public String getName() {
			return _name;
		}

		/**
		 * @deprecated Use {@link #setUid(String)} instead.
		 * @param name the name.
		 */
		@Deprecated
		public void setName(String name) {
			this._name = name;
		}

		public String name() {
			// Prefers the uid and falls back to the deprecated name, so entries that set only name
			// still yield a value.
			return this.getUid() == null ? this.getName() : this.getUid();
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("GomUidEntry");
			sb.append("{_uid='").append(_uid).append('\'');
			sb.append(", _name='").append(_name).append('\'');
			sb.append('}');
			return sb.toString();
		}

		@Override
		public void verify() throws IllegalStateException {
			// Fails when neither uid nor name is set.
			if (name() == null && getName() == null) {
				throw new IllegalStateException("The reference uid must be set.");
			}
		}

		/**
		 * Nothing is checked per entry; store existence is checked by GomTemplateUidList.validate.
		 */
		@Override
		public void validate(GomCheckable.Context context) throws GomValidationError {
			// noop
		}
	}

	/**
	 * Binds a reference to one entry; retargeting it runs adjustReference, which changes that
	 * entry's template or throws IllegalArgumentException for targets that aren't section or link
	 * templates.
	 */
	private static class ReferenceChangeSupportImpl implements ReferenceChangeSupport {
		private final FormDataImpl _data;

		ReferenceChangeSupportImpl(final FormDataImpl data) {
			this._data = data;
		}

		@Override
		public void changeReference(Reference reference, IDProvider newTarget) {
			adjustReference(_data, newTarget);
		}
	}

	/**
	 * Shared base of both producers: create builds empty data from a template and wraps it through
	 * the factory.
	 */
	@SuppressWarnings("WeakerAccess")
	private static class TemplateBasedFormDataProducer<T extends Template> implements FormDataProducer {
		protected final TemplateDataFactory _factory;
		protected final SpecialistsBroker _broker;

		TemplateBasedFormDataProducer(TemplateDataFactory factory, SpecialistsBroker broker) {
			super();
			this._factory = factory;
			this._broker = broker;
		}

		public IdProvidingFormData create(final T t) {
			// Because T erases to Template, this call binds to the create(Object, Template)
			// overload even for link templates, so the entry gets the template as context and an
			// id from computeId unless it already has one; link form data with a language comes
			// from LinkFormsProducerImpl's two-argument create.
			final DataImpl data = new DataBuilder(_broker).basedOn(t).toData();
			final IdProvidingFormData formData = _factory.create(data, t);
			// Checked only when assertions are enabled.
			assert formData != null : "Factory must not return null here!";
			return formData;
		}

		public Collection<T> getAllowedTemplates() {
			// Which templates may be offered is decided by FsListUtil from the factory's
			// configuration.
			return FsListUtil.getAllowedTemplates(_factory.getConfiguration(), _broker);
		}
	}

	@SuppressWarnings("WeakerAccess")
	private static class SectionFormsProducerImpl extends TemplateBasedFormDataProducer<SectionTemplate> implements SectionFormsProducer {

		SectionFormsProducerImpl(TemplateDataFactory producer, SpecialistsBroker broker) {
			super(producer, broker);
		}

		@Override
		public IdProvidingFormData create(SectionTemplate sectionTemplate) {
			return super.create(sectionTemplate);
		}
	}

	/**
	 * Producer for linktemplate-based fs-list editor values.
	 */
	@SuppressWarnings("WeakerAccess")
	private static class LinkFormsProducerImpl extends TemplateBasedFormDataProducer<LinkTemplate> implements LinkFormsProducer {
		LinkFormsProducerImpl(final TemplateDataFactory producer, final SpecialistsBroker broker) {
			super(producer, broker);
		}

		/**
		 * Creates new form data based on the given link template.
		 *
		 * @param linkTemplateForm form template
		 * @return FormData with the editors initialized.
		 */
		@Override
		public IdProvidingFormData create(LinkTemplate linkTemplateForm) {
			return super.create(linkTemplateForm);
		}

		/**
		 * Creates new form data based on the given link template.
		 *
		 * @param linkTemplate form template
		 * @param language     the language to be used for the new link.
		 * @return FormData with the editors initialized.
		 */
		@Override
		public IdProvidingFormData create(final LinkTemplate linkTemplate, final Language language) {
			// Unlike the one-argument create, this goes through the link overload, so the entry is
			// link form data in the given language with a computed id.
			final DataImpl data = new DataBuilder(_broker).basedOn(linkTemplate).toData();
			final IdProvidingFormData formData = _factory.create(data, linkTemplate, language, null);
			assert formData != null : "Factory must not return null here!";
			return formData;
		}
	}

	/**
	 * Val indexer impl which appends values {@code space} separated to one {@link StringBuilder}.
	 */
	private static class ValueIndexerAdapterImpl extends ValueIndexerAdapter {
		private final StringBuilder _searchable;

		private ValueIndexerAdapterImpl(StringBuilder searchable) {
			this._searchable = searchable;
		}

		@Override
		public void append(String name, String value) {
			// A space goes in before every value except the first, and the name is ignored:
			// appending template a and then a field value b yields a b.
			if (_searchable.length() > 0) {
				_searchable.append((char) 32);
			}
			_searchable.append(value);
		}
	}
}
