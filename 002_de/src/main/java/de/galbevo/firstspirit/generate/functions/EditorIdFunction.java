/*
 * Template function that emits data-fs-* HTML attributes, or a JSON object of them, when
 * generating a preview or when editor IDs are forced. The attributes tell an editing client which
 * element, entity, view, form editor, transfer rules and actions belong to a rendered fragment.
 * eval builds an EditorIdContext, which resolves each call parameter once and caches it, either
 * from an explicit argument (user) or by deriving it from the generation context (auto).
 * createIdentifier packs those values into an EditorIdentifier, and createAttributes flattens that
 * identifier into a map whose size depends on the detail level. evalGomElement is a separate entry
 * point that only resolves the form element named by editorName.
 */
package de.galbevo.firstspirit.generate.functions;

import de.galbevo.common.json.JsonObjects;
import de.galbevo.common.tools.Strings;
import de.galbevo.common.util.EnumUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.editor.value.TargetReference;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.ContentStoreRoot;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.EntityFormData;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.EntityFormDataAccessor;
import de.galbevo.firstspirit.access.store.pagestore.Content2Section;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.access.store.templatestore.GomSourceProvider;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTransferHandling;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTransferReceiver;
import de.galbevo.firstspirit.access.store.templatestore.gom.lists.GomIndex;
import de.galbevo.firstspirit.access.template.Context;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.agency.DelegatingSpecialistBroker;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.agency.TransferAgentImpl;
import de.galbevo.firstspirit.base.store.StoreType;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.EditorIdentifier.Attachments;
import de.galbevo.firstspirit.client.EditorItemNodeImpl;
import de.galbevo.firstspirit.client.EditorNode;
import de.galbevo.firstspirit.client.EditorNodeImpl;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.generate.AbstractGenerationContext;
import de.galbevo.firstspirit.generate.ContentContext;
import de.galbevo.firstspirit.generate.DataAssociationDefinition;
import de.galbevo.firstspirit.generate.ElementInfoProvider;
import de.galbevo.firstspirit.generate.Identifiable;
import de.galbevo.firstspirit.generate.TransferConstraint;
import de.galbevo.firstspirit.generate.TransferConstraintUtil;
import de.galbevo.firstspirit.generate.TransferTypeConstraint;
import de.galbevo.firstspirit.parser.eval.Undefined;
import de.galbevo.firstspirit.parser.impl.MethodImpl;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.StoreTypes;
import de.galbevo.firstspirit.store.access.DataProviderHelper;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.ElementsValidationCollector;
import de.galbevo.firstspirit.store.access.MetaDataContainer;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.webedit.DataAssociationAgent;
import de.galbevo.firstspirit.webedit.SiteStoreAssociation;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Function object created per call site; the source line and column are passed to the base class,
 * and parameters are read through getParameter from that base.
 */
public class EditorIdFunction extends MethodImpl {

	/**
	 * Name under which the public constructor registers the function.
	 */
	public static final String NAME = "editorId";

	/**
	 * Names of the call parameters read through getParameter; the first four are package-visible,
	 * the rest are private to this class.
	 */
	static final String PARAM_DETAILS = "details";
	static final String PARAM_ENTITY = "entity";
	static final String PARAM_ELEMENT = "element";
	static final String PARAM_JSON = "json";

	private static final String PARAM_TEMPLATE = "template";
	private static final String PARAM_VIEW = "view";
	private static final String PARAM_TARGET = "target";
	private static final String PARAM_RELOAD_PREVIEW = "reloadPreview";
	private static final String PARAM_RELOAD_ELEMENT = "reloadElement";
	private static final String PARAM_EDITOR_NAME = "editorName";
	private static final String PARAM_RESOLUTION = "resolution";
	private static final String PARAM_META = "meta";
	private static final String PARAM_PREVIEW_RULES_EVALUATION = "previewRulesEvaluation";
	private static final String PARAM_EXTERNAL_REFERENCE = "externalReference";

	/**
	 * Controls how many attributes createAttributes writes: SIMPLE stops after data-fs-id and
	 * data-fs-attrs, JAVACLIENT also adds transfer data, element type and editor type, and WEBEDIT
	 * writes everything.
	 */
	enum DetailLevel {
		WEBEDIT,
		JAVACLIENT,
		SIMPLE
	}

	public EditorIdFunction(int sourceLine, int sourceColumn) {
		super(NAME, sourceLine, sourceColumn);
	}

	/**
	 * Lets a caller register the same behaviour under a different function name.
	 */
	EditorIdFunction(String name, int sourceLine, int sourceColumn) {
		super(name, sourceLine, sourceColumn);
	}

	/**
	 * Returns the template and the form element named by the editorName parameter, or null when no
	 * editor name is given or the template cannot be chosen unambiguously. It creates its own
	 * EditorIdContext, so nothing is shared with eval.
	 */
	public Pair<GomSourceProvider, GomFormElement> evalGomElement(Evaluator evaluator, GomSourceProvider template) throws Exception {
		AbstractGenerationContext gc = (AbstractGenerationContext) evaluator;
		EditorIdContext context = new EditorIdContext(gc);

		String editorName = context.getEditorName().getValue();
		if (editorName == null) {
			return null;
		}

		// Meta editors live in the project's metadata template, so the evaluator must also be a
		// SpecialistsBroker that can supply the ProjectAgent.
		boolean isMeta = Boolean.TRUE.equals(context.getMeta().getValue());
		if (isMeta) {
			Template metaTemplate = ((SpecialistsBroker) evaluator)
					.requireSpecialist(ProjectAgent.TYPE)
					.getMetaDataTemplate();
			return findGomElement(metaTemplate, editorName);
		}

		// Only four single-source cases pick a template: nothing explicit uses the passed
		// template, only element uses the element's template, and only template uses that table
		// template. For example, an explicit Dataset element makes getEntity user-specified too,
		// so element plus entity falls through to null.
		boolean hasUserTarget = context.getTarget().isUserSpecified();
		boolean hasUserElement = context.getElement().isUserSpecified();
		boolean hasUserTemplate = context.getTableTemplate().isUserSpecified();
		boolean hasUserEntity = context.getEntity().isUserSpecified();
		if (!hasUserTarget && !hasUserElement && !hasUserTemplate && !hasUserEntity) {
			return findGomElement(template, editorName);
		} else if (hasUserElement && !hasUserTarget && !hasUserTemplate && !hasUserEntity) {
			// An element that is not a TemplateProvider leaves the if without returning and ends
			// at the final null.
			IDProvider element = context.getElement().getValue();
			if (element instanceof TemplateProvider) {
				return findGomElement(((TemplateProvider) element).getTemplate(), editorName);
			}
		} else if (hasUserTemplate && !hasUserTarget && !hasUserElement && !hasUserEntity) {
			return findGomElement(context.getTableTemplate().getValue(), editorName);
		}

		// the template cannot be determined for any other combination of user-specified parameters
		return null;
	}

	/**
	 * Yields null for a null template or when the form has no editor with that name, so callers
	 * get either both parts or nothing.
	 */
	private Pair<GomSourceProvider, GomFormElement> findGomElement(GomSourceProvider template, String editorName) {
		if (template != null) {
			GomFormElement gom = template.getGomProvider().findEditor(editorName);
			if (gom != null) {
				return Pair.create(template, gom);
			}
		}
		return null;
	}

	@Override
	public Object eval(Evaluator evaluator) throws Exception {
		AbstractGenerationContext gc = (AbstractGenerationContext) evaluator;

		if (gc.isPreview() || gc.isForceEditorIds()) {

			EditorIdContext context = new EditorIdContext(gc);
			if (context.getElement().getValue() != null) {
				EditorIdentifier identifier = createIdentifier(gc, context);
				Map<String, String> attributes = createAttributes(gc, context, identifier);

				// With json=true the attribute map is returned as a JSON string instead of the
				// rendered attribute list.
				if (context.getJson()) {
					return JsonObjects.toJson(attributes);
				}

				return render(attributes);
			}
		}
		return "";
	}

	/**
	 * Seeds the builder with the element's long ID and store type, then attaches optional data.
	 * The caller must ensure the element is non-null, as eval does.
	 */
	static EditorIdentifier createIdentifier(AbstractGenerationContext gc, EditorIdContext context) throws Exception {
		IDProvider element = context.getElement().getValue();
		Store.Type storeType = element.getStore().getType();
		EditorIdentifier.Builder builder = EditorIdentifier.on(element.getLongID(), storeType);

		// Add technical entity ID
		Entity entity = context.getEntity().getValue();
		if (entity != null) {
			builder.entity(ContentUtil.getTechnicalId(entity));
		}

		// Add schema and entity type from template
		TableTemplate tableTemplate = context.getTableTemplate().getValue();
		// A table template and a view both set schema and entity type; the view's calls come after
		// the template's, so when both are present the view's values are set last.
		if (tableTemplate != null) {
			builder.schema(tableTemplate.getSchema().getUid());
			builder.entityType(tableTemplate.getEntityType().getName());
			Attachments.TEMPLATE.attach(builder, tableTemplate.getId());
		}

		// Add schema, entity type and view UID
		Content2 view = context.getView().getValue();
		if (view != null) {
			builder.schema(view.getSchema().getUid());
			builder.entityType(view.getEntityType().getName());
			Attachments.VIEW.attach(builder, view.getUid());
		}

		// Set 'meta' flag
		boolean meta = Boolean.TRUE.equals(context.getMeta().getValue());
		if (meta) {
			Attachments.META.attach(builder, meta);
		}

		// Add editorNode information
		EditorNodeImpl editorNode = context.getEditorNode().getValue();
		// The editor node is kept only for DataProvider elements, or for metadata containers when
		// meta is true; for other elements it is dropped even when resolved.
		if (editorNode != null && (element instanceof DataProvider || (meta && element instanceof MetaDataContainer))) {
			builder.editorNode(editorNode);
		}

		// Add language, channel and release scope
		Attachments.LANGUAGE.attach(builder, gc.getLanguage());
		Attachments.CHANNEL.attach(builder, gc.getTemplateSet().getId());
		Attachments.RELEASE.attach(builder, gc.isRelease());

		Object target = context.getTarget().getValue();
		// Add information used to show editors
		if (gc.is(BaseContext.Env.WEBEDIT)) {
			boolean hasActions = determineHasActions(gc, element, target, editorNode, meta);
			Attachments.HAS_ACTIONS.attach(builder, hasActions);

			Boolean inlineEditable = determineInlineEditable(gc, element, target, editorNode, meta);
			if (inlineEditable != null) {
				Attachments.INLINE_EDITABLE.attach(builder, inlineEditable);
			}

			// For an index editor the name of its source is attached as the external source.
			GomElement gomElement = determineGomElement(gc, target, meta, editorNode);
			if (gomElement instanceof GomIndex) {
				Attachments.EXTERNAL_SOURCE.attach(builder, ((GomIndex) gomElement).source().name());
			}

			Parameter<String> externalReference = context.getExternalReference();
			// isEmpty only tests for null, so an explicit empty string is still attached.
			if (!externalReference.isEmpty()) {
				Attachments.EXTERNAL_REFERENCE.attach(builder, externalReference.getValue());
			}
		}

		// Add information used for content transfer
		final Revision revision = gc.getUserService().getRevision();
		// Transfer data is only attached outside release mode and when no specific revision is
		// selected (revision null or ID -1). If the editor gives no explicit constraint, one is
		// derived from its transfer types.
		if (!gc.isRelease() && (revision == null || revision.getId() == -1L)) {
			List<TransferType<?>> transferTypes = determineTransferTypes(gc, target, meta, editorNode);
			TransferConstraint constraint = determineTransferConstraint(gc, target, meta, editorNode);

			if (constraint == null && transferTypes != null) {
				constraint = TransferConstraintUtil.convert(transferTypes);
			}

			if (transferTypes != null) {
				Attachments.TRANSFER_TYPES.attach(builder, TransferConstraintUtil.create(transferTypes));
			}
			if (constraint != null) {
				Attachments.TRANSFER_CONSTRAINT.attach(builder, constraint);
			}
		}

		// A concrete revision ID is attached; -1 stands for no revision and is skipped.
		if (revision != null && revision.getId() != -1) {
			Attachments.REVISION.attach(builder, revision.getId());
		}

		return builder.build();
	}

	/**
	 * Uses an unsorted HashMap, so the attribute order in the rendered output is not fixed.
	 */
	static Map<String, String> createAttributes(AbstractGenerationContext gc, EditorIdContext context, EditorIdentifier identifier) throws Exception {
		return createAttributes(gc, context, identifier, false);
	}

	static Map<String, String> createAttributes(AbstractGenerationContext gc, EditorIdContext context, EditorIdentifier identifier, boolean sorted) throws Exception {
		// With sorted=true a TreeMap orders keys alphabetically and the encoded attachments are
		// also requested in sorted form, which gives repeatable output.
		Map<String, String> attributes = sorted ? new TreeMap<String, String>() : new HashMap<String, String>();

		IDProvider element = context.getElement().getValue();
		DetailLevel detailLevel = context.getDetailLevel();

		attributes.put("data-fs-id", identifier.getId());

		String encodedAttributes = identifier.getAttachmentsAsEncodedJson(sorted);
		if (encodedAttributes != null) {
			attributes.put("data-fs-attrs", encodedAttributes);
		}

		// SIMPLE output holds only data-fs-id and, if present, data-fs-attrs.
		if (DetailLevel.SIMPLE.equals(detailLevel)) {
			return attributes;
		}

		final TransferTypeConstraint transferTypes = Attachments.TRANSFER_TYPES.get(identifier);
		if (transferTypes != null) {
			attributes.put("data-fs-transfer-types", transferTypes.encode());
		}

		final TransferConstraint transferConstraint = Attachments.TRANSFER_CONSTRAINT.get(identifier);
		if (transferConstraint != null) {
			attributes.put("data-fs-transfer-constraint", transferConstraint.encode());
		}

		String editorName = identifier.getEditorName();

		// Any editor name marks the fragment as "GADGET"; otherwise the type comes from the
		// element's class and is omitted when that yields null.
		String elementType = editorName == null
			? StoreElements.determineElementType(element.getClass(), null)
			: "GADGET";
		if (elementType != null) {
			attributes.put("data-fs-type", elementType);
		}

		Object target = context.getTarget().getValue();
		boolean meta = Boolean.TRUE.equals(context.getMeta().getValue());
		EditorNode editorNode = identifier.getEditorNode();
		// The node comes from the identifier, so it is null when createIdentifier did not attach
		// it (for example, for a non-DataProvider element).
		GomElement editor = determineGomElement(gc, target, meta, (EditorNodeImpl) editorNode);

		if (editor != null) {
			attributes.put("data-fs-editor-type", editor.getGomElementTag());
		}

		// JAVACLIENT output ends here, before editor name, template, sorting, validation and
		// display attributes.
		if (DetailLevel.JAVACLIENT.equals(detailLevel)) {
			return attributes;
		}

		if (editor instanceof GomFormElement) {
			attributes.put("data-fs-editor-name", ((GomFormElement) editor).name());
		}

		Template template = context.getTemplate();
		if (template != null) {
			attributes.put("data-fs-editor-template", String.valueOf(template.getId()));
		}

		// resolve sitestore folder for the data association
		SiteStoreFolder ssf = null;
		if (element instanceof PageRef) {
			ssf = ((PageRef) element).getParentFolder();
		} else if (element instanceof SiteStoreFolder) {
			ssf = (SiteStoreFolder) element;
		}
		if (ssf != null) {
			DataAssociationAgent agent = gc.requestSpecialist(DataAssociationAgent.TYPE);
			if (agent != null) {
				String association = agent.getId(SiteStoreAssociation.TYPE, ssf);
				DataAssociationDefinition definition = new DataAssociationDefinition();
				definition.setHitMarker("sitestore", association);
				attributes.put("data-fs-data-association-internal", definition.serialize());
			}
		}

		Long entityId = identifier.getEntityId();
		// Sorting groups come from the element info provider and are joined with commas, so
		// ["a","b"] becomes "a,b"; no provider or an empty list omits the attribute.
		List<String> sortingGroups = determineSortingGroups(gc, element, editorNode, entityId);
		if (sortingGroups != null && !sortingGroups.isEmpty()) {
			attributes.put("data-fs-sorting-group", StringUtil.implode(sortingGroups, ","));
		}

		// mark sections excluded from output or outside their lifespan as hidden
		if (element instanceof Section && editorName == null) {
			Section<?> section = (Section) element;
			if (!section.isInOutputIncluded(gc.getLanguage()) || !section.isInLifespan(gc.getStartTime().getTime())) {
				attributes.put("data-fs-hidden", String.valueOf(true));
			}
		}

		// Validation runs only for whole store elements that carry form data. SAVE rules are
		// checked first and RELEASE only when SAVE produced no reports, so the attribute names the
		// first failing scope. Reusing the collector is fine because it is still empty at that
		// point.
		if (context.getPreviewRulesEvaluation()
			&& element instanceof DataProvider
			&& element instanceof DefaultStoreElement
			&& editorNode == null) {
			// result: (empty) collector -> valid; collector with report(s) -> invalid
			ElementsValidationCollector collector;
			collector = new ElementsValidationCollector();
			DataProviderHelper.validate(collector, (DefaultStoreElement) element, Rule.Scope.SAVE, false, true, false);
			if (!collector.getReports().isEmpty()) {
				attributes.put("data-fs-invalid-scope", Rule.Scope.SAVE.toString());
			} else {
				DataProviderHelper.validate(collector, (DefaultStoreElement) element, Rule.Scope.RELEASE, false, true, false);
				if (!collector.getReports().isEmpty()) {
					attributes.put("data-fs-invalid-scope", Rule.Scope.RELEASE.toString());
				}
			}
		}

		// Always written; it is false when no HAS_ACTIONS attachment exists, which is the case
		// outside web edit.
		final boolean hasActions = Boolean.TRUE.equals(Attachments.HAS_ACTIONS.get(identifier));
		attributes.put("data-fs-has-actions", String.valueOf(hasActions));

		final List<String> resolution = context.getResolution().getValue();
		if (resolution != null) {
			attributes.put("data-fs-resolution", Strings.implode(resolution, ","));
		}

		// Always written, defaulting to false when the parameter is absent or invalid.
		attributes.put("data-fs-reload-preview", String.valueOf(context.getReloadPreview()));

		final String reloadElement = context.getReloadElement();
		if (reloadElement != null) {
			attributes.put("data-fs-reload-element", reloadElement);
		}

		// Always written, false unless the resolved meta parameter is TRUE.
		attributes.put("data-fs-meta", String.valueOf(meta));

		final Boolean inlineEditable = Attachments.INLINE_EDITABLE.get(identifier);
		if (inlineEditable != null) {
			attributes.put("data-fs-inline-editable", String.valueOf(inlineEditable));
		}

		final String externalSource = Attachments.EXTERNAL_SOURCE.get(identifier);
		if (externalSource != null) {
			attributes.put("data-fs-external-source", externalSource);
		}

		final String externalReference = Attachments.EXTERNAL_REFERENCE.get(identifier);
		if (externalReference != null) {
			attributes.put("data-fs-external-reference", externalReference);
		}

		Store.Type elementStoreType = identifier.getStoreType();
		// Content2Section elements are reported as content store elements whatever store they are
		// held in; other elements map their own store type.
		if (element instanceof Content2Section) {
			// datafolder based sections are displayed in the content store
			attributes.put("data-fs-display-store", StoreType.CONTENT.name());
		} else if (elementStoreType != null) {
			attributes.put("data-fs-display-store", StoreTypes.fromType(elementStoreType).name());
		}

		// Release state comes from the element's own store; the revision defaults to -1 when the
		// user service has no revision.
		if (element != null) {
			final Revision revision = gc.getUserService().getRevision();
			attributes.put("data-fs-release", String.valueOf(element.getStore().isRelease()));
			attributes.put("data-fs-revision", String.valueOf(revision != null ? revision.getId() : -1L));
		}

		return attributes;
	}

	/**
	 * Returns null when no element info provider is registered, which omits the sorting group
	 * attribute.
	 */
	private static List<String> determineSortingGroups(AbstractGenerationContext gc, IDProvider element, EditorNode editorNode, Long entityId) {
		ElementInfoProvider provider = getElementInfoProvider(gc);
		if (provider == null) {
			return null;
		}
		return provider.getSortingGroups(element, editorNode, entityId);
	}

	/**
	 * Returns null, omitting the attribute, when there is no provider. With an editor node it
	 * looks at the last node: without an item node the node's name is used, an item node with an
	 * Identifiable target uses the item's editor name, and any other case gives null.
	 */
	private static Boolean determineInlineEditable(AbstractGenerationContext gc, IDProvider element, Object target, EditorNodeImpl editorNode, boolean meta) {
		ElementInfoProvider provider = getElementInfoProvider(gc);
		if (provider == null) {
			return null;
		}

		if (editorNode == null) {
			return determineInlineEditable(gc, provider, element, target, meta, null);
		}

		// scope for the data-fs-attrs only
		EditorNodeImpl last = editorNode.getLast();
		EditorItemNodeImpl lastItem = last.getItemNode();
		if (lastItem == null) {
			return determineInlineEditable(gc, provider, element, target, meta, last.getName());

		} else if (target instanceof Identifiable) {
			// item node of entity based form (webedit)
			return determineInlineEditable(gc, provider, element, target, meta, lastItem.getEditorName());
		}

		return null;
	}

	/**
	 * The provider is looked up in the template variable "#elementInfoProvider"; a missing value
	 * or one of another type turns off actions, inline editing and sorting groups.
	 */
	private static ElementInfoProvider getElementInfoProvider(AbstractGenerationContext gc) {
		Object value = gc.getVariableValue("#elementInfoProvider");
		if (value instanceof ElementInfoProvider) {
			return (ElementInfoProvider) value;
		}

		return null;
	}

	/**
	 * Resolves the form element for the given last editor name and asks the provider, passing the
	 * current generation language.
	 */
	private static Boolean determineInlineEditable(AbstractGenerationContext gc, ElementInfoProvider provider, IDProvider element, Object target, boolean meta, String lastName) {
		Language language = gc.getLanguage();
		GomElement gomElement = determineGomElement(target, meta, lastName);
		return provider.isInlineEditable(element, target, meta, gomElement, language);
	}

	/**
	 * Only editors that handle transfers report transfer types. The wrapping broker answers local
	 * TransferAgent requests with TransferAgentImpl.get() and returns null for other local
	 * specialist types.
	 */
	private static List<TransferType<?>> determineTransferTypes(AbstractGenerationContext gc, Object target, boolean meta, EditorNodeImpl editorNode) {
		GomElement gomElement = determineGomElement(gc, target, meta, editorNode);
		if (gomElement instanceof GomTransferHandling) {
			final SpecialistsBroker broker = new DelegatingSpecialistBroker(gc) {
					@Override
					public <S> S requestLocalSpecialist(SpecialistType<S> type) {
						if (TransferAgent.TYPE.equals(type)) {
							return type.cast(TransferAgentImpl.get());
						}
						return null;
					}
				};

			return ((GomTransferHandling) gomElement).getTransferTypes(broker);
		}

		return null;
	}

	/**
	 * Only editors that receive transfers can define a constraint, which is computed against the
	 * underlying generation context.
	 */
	private static TransferConstraint determineTransferConstraint(AbstractGenerationContext gc, Object target, boolean meta, EditorNodeImpl editorNode) {
		GomElement gomElement = determineGomElement(gc, target, meta, editorNode);
		if (gomElement instanceof GomTransferReceiver) {
			return ((GomTransferReceiver) gomElement).getTransferConstraints(gc.getGenerationContext());
		}

		return null;
	}

	/**
	 * Same node walk as determineInlineEditable, but without a provider or matching node the
	 * answer is false, and the full editor node is also passed to the provider.
	 */
	private static boolean determineHasActions(AbstractGenerationContext gc, IDProvider element, Object target, EditorNodeImpl editorNode, boolean meta) {
		ElementInfoProvider elementInfoProvider = getElementInfoProvider(gc);
		if (elementInfoProvider == null) {
			return false;
		}

		if (editorNode == null) {
			return determineHasActions(gc, elementInfoProvider, element, target, meta, null, null);
		}

		// scope for the data-fs-attrs only
		EditorNodeImpl last = editorNode.getLast();
		EditorItemNodeImpl lastItem = last.getItemNode();
		if (lastItem == null) {
			return determineHasActions(gc, elementInfoProvider, element, target, meta, last.getName(), editorNode);

		} else if (target instanceof Identifiable) {
			// item node of entity based form (webedit)
			return determineHasActions(gc, elementInfoProvider, element, target, meta, lastItem.getEditorName(), editorNode);
		}

		return false;
	}

	/**
	 * The whole editor node is passed as the identifier argument, while the form element is
	 * resolved from the last name only.
	 */
	private static boolean determineHasActions(AbstractGenerationContext gc, ElementInfoProvider elementInfoProvider, IDProvider element, Object target, boolean meta, String lastName, EditorNodeImpl identifier) {
		return elementInfoProvider.hasActions(element, target, meta, determineGomElement(target, meta, lastName), identifier, gc.getLanguage());
	}

	/**
	 * Picks the editor name from the last node of the path: its own name when it has no item node,
	 * or the item's editor name when the target is Identifiable. An item node with any other
	 * target yields null.
	 */
	private static GomElement determineGomElement(AbstractGenerationContext gc, Object target, boolean meta, EditorNodeImpl editorNode) {
		if (editorNode == null) {
			return determineGomElement(target, meta, null);
		}

		EditorNodeImpl last = editorNode.getLast();
		EditorItemNodeImpl lastItem = last.getItemNode();
		if (lastItem == null) {
			return determineGomElement(target, meta, last.getName());

		} else if (target instanceof Identifiable) {
			// item node of entity based form (webedit)
			return determineGomElement(target, meta, lastItem.getEditorName());
		}
		return null;
	}

	/**
	 * Finds the form from the target's type, checked in order: FormData, then Content2Section or
	 * DataProvider when not meta, then the metadata form of any IDProvider when meta. With an
	 * editor name it returns that editor from the form, possibly null; without one it returns the
	 * form itself.
	 */
	private static GomElement determineGomElement(Object target, boolean meta, String editorName) {
		GomEditorProvider form = null;
		if (target instanceof FormData) {
			form = ((FormData) target).getForm();
		} else if (target instanceof Content2Section && !meta) {
			TableTemplate tableTemplate = ((Content2Section) target).getTableTemplate();
			form = tableTemplate.getGomProvider();
			if (form.isEmpty()) {
				EntityType entityType = tableTemplate.getEntityType();
				Schema schema = tableTemplate.getSchema();
				// An empty table template form is replaced by the first non-empty form among the
				// schema's table templates with the same entity type. For example, if A is empty,
				// B is empty and C is non-empty, C's form is used; if none are non-empty, form
				// keeps the last empty match.
				for (TableTemplate template : schema.<TableTemplate>getChildren(TableTemplate.class, false)) {
					if (template.getEntityType().equals(entityType)) {
						form = template.getGomProvider();
						if (!form.isEmpty()) {
							break;
						}
					}
				}
			}
		} else if (target instanceof DataProvider && !meta) {
			FormData data = ((DataProvider) target).getFormData();
			form = data.getForm();
		} else if (target instanceof IDProvider && meta) {
			FormData data = ((IDProvider) target).getMetaFormData();
			form = data != null ? data.getForm() : null;
		}

		if (form != null) {
			if (editorName != null) {
				return form.findEditor(editorName);
			}
			return form;
		}

		return null;
	}

	/**
	 * Walks up the context chain using "#this" to find the dataset the current fragment belongs
	 * to, returning null when none is found.
	 */
	private static Dataset getContextDataset(Context context) {
		if (context != null) {
			Object self = context.getVariableValue("#this");

			// unwrap EntityFormData held within an Identifiable container
			if (self instanceof Identifiable && ((Identifiable) self).getValue() instanceof EntityFormData) {
				self = ((Identifiable) self).getValue();
			}

			if (self instanceof Identifiable) {
				return getContextDataset(context.getParentContext());
			}
			if (self instanceof EntityFormData) {
				return EntityFormDataAccessor.getDataset((EntityFormData) self);
			}
			if (context instanceof ContentContext) {
				return ((ContentContext) context).getDataset();
			}
			if (self instanceof Content2Section) {
				return getContextDataset(context.getParentContext());
			}
		}
		return null;
	}

	/**
	 * Writes each entry as a leading space, key, =", normalized value and ". For example
	 * {data-fs-id=42} becomes ` data-fs-id="42" `, and an empty map gives a single space.
	 */
	static String render(Map<String, String> attributes) {
		StringBuilder buf = new StringBuilder();
		for (Map.Entry<String, String> entry : attributes.entrySet()) {
			buf.append(' ');
			buf.append(entry.getKey());
			buf.append("=\"");
			buf.append(XmlUtilities.normalizeAttribute(entry.getValue()));
			buf.append('"');
		}

		// append a trailing space after the last attribute
		buf.append(' ');

		return buf.toString();
	}

	/**
	 * Inner class so it can call the function's getParameter. Each cached field is null until
	 * first computed, and an empty Parameter means computed with no value. getTemplate,
	 * getDetailLevel, getReloadElement and the boolean flags are evaluated again on every call.
	 */
	class EditorIdContext {
		private final AbstractGenerationContext _gc;
		private Parameter<? extends IDProvider> _element;
		private Parameter<Content2> _view;
		private Parameter<TableTemplate> _tableTemplate;
		private Parameter<Entity> _entity;
		private Parameter<?> _target;
		private Parameter<String> _editorName;
		private Parameter<String> _externalReference;
		private Parameter<List<String>> _resolution;
		private Parameter<EditorNodeImpl> _editorNode;
		private Parameter<Boolean> _meta;


		EditorIdContext(AbstractGenerationContext gc) {
			_gc = gc;
		}

		/**
		 * Resolution order: an explicit element argument (a TargetReference is unwrapped), then a
		 * dataset from the context, then the current section, then the page. An invalid explicit
		 * value logs a warning and caches empty without trying the fallbacks.
		 */
		Parameter<? extends IDProvider> getElement() throws Exception {
			if (_element != null) {
				return _element;
			}

			Expression expression = getParameter(PARAM_ELEMENT);
			if (expression != null) {
				Object value = expression.eval(_gc);
				if (value instanceof TargetReference) {
					value = ((TargetReference) value).get();
				}

				if (value instanceof IDProvider) {
					return _element = Parameter.user((IDProvider) value);
				} else if (value instanceof Identifiable) {
					Object identifiedValue = ((Identifiable) value).getValue();

					if (identifiedValue instanceof EntityFormData) {
						// Entity form data can only be turned into a dataset with an explicit
						// view; getUserSpecifiedView is not cached and evaluates the view
						// parameter again.
						if (getUserSpecifiedView().isEmpty()) {
							_gc.logWarning("Missing view definition for given entity-based form data!");

							return _element = Parameter.empty();
						}

						return _element = Parameter.user(EntityFormDataAccessor.getDataset((EntityFormData) identifiedValue));
					}
				}

				String type = value != null ? value.getClass().getName() : null;
				_gc.logWarning("Invalid value for parameter 'element'! IDProvider expected, but was '" + type + "'!");
				return _element = Parameter.empty();
			}

			// try the context for a dataset
			Dataset dataset = getContextDataset(_gc.getContext());
			if (dataset != null) {
				return _element = Parameter.auto(dataset);
			}

			// fall back to the section
			Section<?> section = _gc.getSection();
			if (section != null) {
				return _element = Parameter.auto(section);
			}

			// fall back to the page
			Page page = _gc.getPage();
			if (page != null) {
				return _element = Parameter.auto(page);
			}

			return _element = Parameter.empty();
		}

		/**
		 * An explicit view wins; otherwise the best content for the entity and the table template
		 * UID is searched in the current language. Both must be present for that search.
		 */
		Parameter<Content2> getView() throws Exception {
			if (_view != null) {
				return _view;
			}

			Parameter<Content2> view = getUserSpecifiedView();
			if (view.isUserSpecified()) {
				return _view = view;
			}

			// getEntity and getTableTemplate call getElement, which only uses
			// getUserSpecifiedView, so these lookups never loop back into getView.
			Entity entity = getEntity().getValue();
			TableTemplate tableTemplate = getTableTemplate().getValue();
			if (tableTemplate != null && entity != null) {
				Content2 content2 = ContentUtil.findBestContent(entity, _gc.getLanguage(), tableTemplate.getUid(), getContentStore());
				if (content2 != null) {
					return _view = Parameter.auto(content2);
				}
			}

			return _view = Parameter.empty();
		}

		/**
		 * Reads the view argument, or the "view" variable when there is no argument. A string is
		 * looked up with getContent2ByName. Any value that is not a Content2, other than
		 * Undefined, logs a warning, and every non-Content2 result is returned as empty.
		 */
		private Parameter<Content2> getUserSpecifiedView() throws Exception {
			Expression expression = getParameter(PARAM_VIEW);

			Object view;
			if (expression == null) {
				view = _gc.getVariableValue(PARAM_VIEW);
			} else {
				view = expression.eval(_gc);
			}

			if (view instanceof String) {
				view = getContentStore().getContent2ByName((String) view);
			}

			if (view instanceof Content2) {
				return Parameter.user((Content2) view);
			} else if (!(view instanceof Undefined)) {
				String type = view != null ? view.getClass().getName() : null;

				_gc.logWarning("Invalid value for parameter 'view'! Content2 or String (UID) expected, but was '" + type + "'!");
			}

			return Parameter.empty();
		}

		/**
		 * A string argument is looked up as a table template UID, and a UID with no match is still
		 * cached as user-specified with a null value. An invalid type logs a warning and then
		 * falls back to the template of a Dataset or Content2Section element.
		 */
		Parameter<TableTemplate> getTableTemplate() throws Exception {
			if (_tableTemplate != null) {
				return _tableTemplate;
			}

			Expression expression = getParameter(PARAM_TEMPLATE);
			if (expression != null) {
				Object value = expression.eval(_gc);

				if (value instanceof String) {
					return _tableTemplate = Parameter.user((TableTemplate) _gc.getUserService().getTemplateStore().getStoreElement((String) value, TableTemplate.UID_TYPE));
				} else if (value instanceof TableTemplate) {
					return _tableTemplate = Parameter.user((TableTemplate) value);
				}

				String type = value != null ? value.getClass().getName() : null;
				_gc.logWarning("Invalid value for parameter 'template'! TableTemplate or String (UID) expected, but was '" + type + "'!");
			}

			IDProvider element = getElement().getValue();
			if (element instanceof Dataset) {
				return _tableTemplate = Parameter.auto(((Dataset) element).getTableTemplate());
			} else if (element instanceof Content2Section) {
				return _tableTemplate = Parameter.auto(((Content2Section) element).getTableTemplate());
			}

			return _tableTemplate = Parameter.empty();
		}

		/**
		 * Accepts an Entity or entity form data. Otherwise the entity is taken from a Dataset
		 * element and inherits the element's user flag, so an explicit dataset counts as an
		 * explicit entity.
		 */
		Parameter<Entity> getEntity() throws Exception {
			if (_entity != null) {
				return _entity;
			}

			Expression expression = getParameter(PARAM_ENTITY);
			if (expression != null) {
				Object value = expression.eval(_gc);

				if (value instanceof Entity) {
					return _entity = Parameter.user((Entity) value);
				} else if (value instanceof EntityFormData) {
					return _entity = Parameter.user(EntityFormDataAccessor.getEntity((EntityFormData) value));
				}

				String type = value != null ? value.getClass().getName() : null;
				_gc.logWarning("Invalid value for parameter 'entity'! Entity expected, but was '" + type + "'!");
			}

			Parameter<? extends IDProvider> element = getElement();
			if (element.getValue() instanceof Dataset) {
				Entity entity = ((Dataset) element.getValue()).getEntity();
				if (element.isUserSpecified()) {
					return _entity = Parameter.user(entity);
				}

				return _entity = Parameter.auto(entity);
			}

			return _entity = Parameter.empty();
		}

		/**
		 * Resolution order: explicit target (entity form data becomes an auto dataset in web
		 * edit), then an explicit element, then a dataset built from the entity via view or table
		 * template, then "#this". The context must be non-null here.
		 */
		Parameter<?> getTarget() throws Exception {
			if (_target != null) {
				return _target;
			}

			Expression targetExpression = getParameter(PARAM_TARGET);
			if (targetExpression != null) {
				Object self = targetExpression.eval(_gc);
				if (_gc.is(BaseContext.Env.WEBEDIT) && self instanceof EntityFormData) {
					return _target = Parameter.auto(EntityFormDataAccessor.getDataset((EntityFormData) self));
				}
				return _target = Parameter.user(self);
			}

			Parameter<? extends IDProvider> element = getElement();
			if (element.getValue() != null && element.isUserSpecified()) {
				return _target = Parameter.auto(element.getValue());
			}

			Context context = _gc.getContext();
			Object self = context.getVariableValue("#this");

			Parameter<Entity> entity = getEntity();
			if (!entity.isEmpty()) {
				// A derived entity does not override an Identifiable "#this", which keeps form
				// item identity; an explicit entity always builds the dataset.
				if (entity.isUserSpecified() || !(self instanceof Identifiable)) {
					Content2 view = getView().getValue();
					TableTemplate tableTemplate = getTableTemplate().getValue();

					if (view != null) {
						return _target = Parameter.auto(view.getDataset(entity.getValue()));
					} else if (tableTemplate != null) {
						return _target = Parameter.auto(tableTemplate.getDataset(entity.getValue()));
					}
				}
			}

			// A missing "#this", or one equal to the current node, falls back to the resolved
			// element; any other value is used as the target as is.
			if (self instanceof Identifiable) {
				return _target = Parameter.auto(self);
			} else if (self instanceof Undefined || self == null) { // derive target from the context node
				return _target = Parameter.auto(element.getValue());
			} else if (self.equals(_gc.getNode())) { // derive target from the node
				return _target = Parameter.auto(element.getValue());
			} else {
				// #this, but not identifiable nor node -> use #this
				return _target = Parameter.auto(self);
			}
		}

		Parameter<String> getEditorName() throws Exception {
			if (_editorName != null) {
				return _editorName;
			}

			Expression expression = getParameter(PARAM_EDITOR_NAME);
			if (expression != null) {
				Object value = expression.eval(_gc);

				if (value instanceof String) {
					return _editorName = Parameter.user((String) value);
				}

				String type = value != null ? value.getClass().getName() : null;
				_gc.logWarning("Invalid value for parameter 'editorName'! String expected, but was '" + type + "'!");
			}

			return _editorName = Parameter.empty();
		}

		Parameter<String> getExternalReference() throws Exception {
			if (_externalReference != null) {
				return _externalReference;
			}

			Expression expression = getParameter(PARAM_EXTERNAL_REFERENCE);
			if (expression != null) {
				Object value = expression.eval(_gc);

				if (value instanceof String) {
					return _externalReference = Parameter.user((String) value);
				}

				String type = value != null ? value.getClass().getName() : null;
				_gc.logWarning("Invalid value for parameter 'externalReference'! String expected, but was '" + type + "'!");
			}

			return _externalReference = Parameter.empty();
		}

		Parameter<List<String>> getResolution() throws Exception {
			if (_resolution != null) {
				return _resolution;
			}

			Expression expression = getParameter(PARAM_RESOLUTION);
			if (expression != null) {
				Object value = expression.eval(_gc);

				if (value instanceof String) {
					return _resolution = Parameter.user(Collections.singletonList((String) value));
				} else if (value instanceof List) {
					List<String> resolutions = new ArrayList<String>();
					for (Object entry : (List<?>) value) {
						if (entry instanceof String) {
							resolutions.add((String) entry);
						} else {
							String type = entry != null ? entry.getClass().getName() : null;
							_gc.logWarning("Invalid list entry for parameter 'resolution'! String expected, but was '" + type + "'!");
						}
					}
					if (!resolutions.isEmpty()) {
						return _resolution = Parameter.user(resolutions);
					}
				} else {
					String type = value != null ? value.getClass().getName() : null;
					_gc.logWarning("Invalid value for parameter 'resolution'! String expected, but was '" + type + "'!");
				}
			}

			return _resolution = Parameter.empty();
		}

		/**
		 * Starts from the target's identifier path and adds the editor name: on its own when there
		 * is no path, or as the editor of the last item node. When the path's last node has no
		 * item node the name is dropped. The result is always marked auto.
		 */
		Parameter<EditorNodeImpl> getEditorNode() throws Exception {
			if (_editorNode != null) {
				return _editorNode;
			}

			EditorNodeImpl editorNode = null;

			Object target = getTarget().getValue();
			if (target instanceof Identifiable) {
				editorNode = EditorNodeImpl.from(((Identifiable) target).getIdentifiers());
			}

			String editorName = getEditorName().getValue();
			if (editorName != null) {
				EditorNodeImpl nameNode = EditorNodeImpl.on(editorName);

				if (editorNode == null) {
					editorNode = nameNode;
				} else {
					EditorItemNodeImpl itemNode = editorNode.getLast().getItemNode();
					if (itemNode != null) {
						itemNode.setEditor(nameNode);
					}
				}
			}

			return _editorNode = Parameter.auto(editorNode);
		}

		/**
		 * Uses the release or current content store, matching the generation mode.
		 */
		private ContentStoreRoot getContentStore() {
			UserService userService = _gc.getUserService();
			return (ContentStoreRoot) userService.getStore(Store.Type.CONTENTSTORE, _gc.isRelease());
		}

		/**
		 * The template comes from a template provider, from ID-providing form data, or from such
		 * form data wrapped in an Identifiable; otherwise null.
		 */
		Template getTemplate() throws Exception {
			Object target = getTarget().getValue();
			if (target instanceof TemplateProvider) {
				return ((TemplateProvider) target).getTemplate();
			} else if (target instanceof IdProvidingFormData) {
				return ((IdProvidingFormData) target).getTemplate();
			} else if (target instanceof Identifiable) {
				Object value = ((Identifiable) target).getValue();
				if (value instanceof IdProvidingFormData) {
					return ((IdProvidingFormData) value).getTemplate();
				}
			}
			return null;
		}

		/**
		 * A number counts as true only when its intValue is 1, so 2 is false and 1.7 is true;
		 * strings use Boolean.valueOf, so "TRUE" is true and "yes" is false. Without a usable
		 * argument the flag comes from an Identifiable target, else empty, which callers treat as
		 * false.
		 */
		Parameter<Boolean> getMeta() throws Exception {
			if (_meta != null) {
				return _meta;
			}

			Expression expression = getParameter(PARAM_META);
			if (expression != null) {
				Object eval = expression.eval(_gc);

				if (eval instanceof Boolean) {
					return _meta = Parameter.user((Boolean) eval);
				} else if (eval instanceof Number) {
					return _meta = Parameter.user(((Number) eval).intValue() == 1);
				} else if (eval instanceof String) {
					return _meta = Parameter.user(Boolean.valueOf((String) eval));
				} else {
					String type = eval != null ? eval.getClass().getName() : null;
					_gc.logWarning("Invalid value for boolean parameter '" + PARAM_META + "'! Boolean, Number or String expected, but was '" + type + "'!");
				}
			}

			Parameter<?> target = getTarget();
			if (!target.isEmpty()) {
				Object value = target.getValue();
				if (value instanceof Identifiable) {
					return _meta = Parameter.auto(((Identifiable) value).isMeta());
				}
			}

			return _meta = Parameter.empty();
		}

		/**
		 * The context's rules-evaluation flag is the default only while the feature toggle is
		 * disabled; an explicit argument always decides.
		 */
		boolean getPreviewRulesEvaluation() throws Exception {
			boolean fallback = _gc.isPreviewRulesEvaluation() && !TsFeatures.TS_180337.isEnabled();
			return evalBoolean(PARAM_PREVIEW_RULES_EVALUATION, fallback);
		}

		boolean getReloadPreview() throws Exception {
			return evalBoolean(PARAM_RELOAD_PREVIEW, false);
		}

		boolean getJson() throws Exception {
			return evalBoolean(PARAM_JSON, false);
		}

		/**
		 * An explicit value must be a DetailLevel or a name accepted by hasConstantWithName;
		 * anything else logs a warning and uses WEBEDIT, even outside web edit. Without the
		 * argument the level follows the environment.
		 */
		DetailLevel getDetailLevel() throws Exception {
			Expression expression = getParameter(PARAM_DETAILS);
			if (expression != null) {
				Object eval = expression.eval(_gc);

				if (eval instanceof DetailLevel) {
					return (DetailLevel) eval;
				} else if (eval instanceof String) {
					final String name = (String) eval;
					if (EnumUtil.hasConstantWithName(name, DetailLevel.values())) {
						return DetailLevel.valueOf(name);
					}

					_gc.logWarning("Invalid parameter 'details'! Has to be one of " + Arrays.toString(DetailLevel.values()) + ", but was '" + name + "'.");
				} else {
					String type = eval != null ? eval.getClass().getName() : null;
					_gc.logWarning("Invalid value for parameter 'details'! String or DetailLevel expected, but was '" + type + "'!");
				}

				return DetailLevel.WEBEDIT;
			}

			DetailLevel result = DetailLevel.WEBEDIT;
			if (!_gc.is(BaseContext.Env.WEBEDIT)) {
				result = DetailLevel.JAVACLIENT;
			}
			return result;
		}

		/**
		 * Returns the HTML element ID to reload, or null when the argument is missing or not a
		 * string.
		 */
		String getReloadElement() throws Exception {
			Expression expression = getParameter(PARAM_RELOAD_ELEMENT);
			if (expression != null) {
				Object eval = expression.eval(_gc);
				if (eval instanceof String) {
					return (String) eval;
				}

				String type = eval != null ? eval.getClass().getName() : null;
				_gc.logWarning("Invalid value for parameter '" + PARAM_RELOAD_ELEMENT + "' (ID of a html element)! String expected, but was '" + type + "'!");
			}

			return null;
		}

		/**
		 * Uses the same conversion as getMeta: Boolean as is, a Number true only when intValue is
		 * 1, a String via Boolean.valueOf. Other types log a warning and return the fallback.
		 */
		boolean evalBoolean(String name, boolean fallback) throws Exception {
			Expression expression = getParameter(name);
			if (expression != null) {
				Object eval = expression.eval(_gc);
				if (eval instanceof Boolean) {
					return (Boolean) eval;
				} else if (eval instanceof Number) {
					return ((Number) eval).intValue() == 1;
				} else if (eval instanceof String) {
					return Boolean.valueOf((String) eval);
				} else {
					String type = eval != null ? eval.getClass().getName() : null;
					_gc.logWarning("Invalid value for boolean parameter '" + name + "'! Boolean, Number or String expected, but was '" + type + "'!");
				}
			}

			return fallback;
		}

	}

	/**
	 * Holds a resolved value and whether it came from an explicit argument or was derived.
	 * user(null) is possible and is both empty and user-specified, which still affects the checks
	 * in evalGomElement.
	 */
	static class Parameter<T> {
		private T _value;
		private boolean _userSpecified;

		static <T> Parameter<T> user(T value) {
			Parameter<T> parameter = new Parameter<T>();
			parameter._value = value;
			parameter._userSpecified = true;
			return parameter;
		}

		static <T> Parameter<T> auto(T value) {
			Parameter<T> parameter = new Parameter<T>();
			parameter._value = value;
			return parameter;
		}

		static <T> Parameter<T> empty() {
			return new Parameter<T>();
		}


		public T getValue() {
			return _value;
		}

		public boolean isUserSpecified() {
			return _userSpecified;
		}

		public boolean isEmpty() {
			return _value == null;
		}
	}

}
