package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.common.InheritAnnotations;
import de.galbevo.common.Mandatory;
import de.galbevo.common.util.IllegalValueArgumentException;
import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.editor.value.Label;
import de.galbevo.firstspirit.access.editor.value.LabelFactory;
import de.galbevo.firstspirit.access.editor.value.LabelFactoryProvider;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.base.store.StoreElementType;
import de.galbevo.firstspirit.base.store.StoreType;
import de.galbevo.firstspirit.common.number.PositiveInteger;
import de.galbevo.firstspirit.generate.TransferConstraint;
import de.galbevo.firstspirit.store.access.contentstore.ContentOptionFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Use &lt;FS_DATASET&gt; to choose objects from a content store view.
 */
@GomDoc(description = "Choose objects from a content store view.", since = "4.2")
public class GomDataset extends AbstractGomFormElement
		implements RelationEnabling, LabelFactoryProvider, GomTransferReceiver, GomIndexTreatment {

	private static final long serialVersionUID = 1L;

	public final static String TAG = "FS_DATASET";

	private YesNo _allowNew;
	private YesNo _allowChoose;
	private YesNo _allowEdit;
	private YesNo _allowDelete;
	private PositiveInteger _height;
	private GomContentReferenceList _sources;
	private GomLegacyTableTemplateElement _legacytemplate;
	private HashMap<String, String> _expressions;
	private DatasetMode _mode;
	private DatasetSelectorMode _selectorMode;
	private Treatment _treatment;

	@Override
	protected String getDefaultTag() {
		return TAG;
	}

	/**
	 * Whether new entries for the dataset may be created.
	 *
	 * @return the mode.
	 */
	@GomDoc(description = "Allow to add new entries.", since = "4.2")
	@Default("YES")
	public YesNo getAllowNew() {
		return _allowNew;
	}

	/**
	 * Sets whether to allow to create new entries.
	 *
	 * @param value is <tt>true</tt> if new entries are allowed.
	 */
	public void setAllowNew(YesNo value) {
		this._allowNew = value;
	}


	/**
	 * @return whether to allow to choose from the data source.
	 */
	@GomDoc(description = "Allow to choose existing data entries.", since = "3.0")
	@Default("YES")
	public YesNo getAllowChoose() {
		return _allowChoose;
	}

	/**
	 * Sets the allow choose mode. When setting to <tt>true</tt> the user may create
	 * links to existing entries in the source view, otherwise only newly added entries
	 * appear in the relational dataset.
	 *
	 * @param allowChoose is <tt>true</tt> if choosing existing entries is allowed.
	 */
	public void setAllowChoose(YesNo allowChoose) {
		_allowChoose = allowChoose;
	}

	/**
	 * @return whether to edit allow edit of data records.
	 */
	@GomDoc(description = "Allow edit of entries.", since = "4.2")
	@Default("YES")
	public YesNo getAllowEdit() {
		return _allowEdit;
	}

	/**
	 * Sets whether to allow to edit entries from the dataset.
	 *
	 * @param value is <tt>true</tt> if editing entries is allowed.
	 */
	public void setAllowEdit(YesNo value) {
		this._allowEdit = value;
	}

	/**
	 * @return whether to allow deletion of entries.
	 */
	@GomDoc(description = "Allow deletion of entries.", since = "4.2")
	@Default("YES")
	public YesNo getAllowDelete() {
		return _allowDelete;
	}

	/**
	 * Sets whether to allow deletion of entries.
	 *
	 * @param delete whether the deletion of entries is allowed.
	 */
	public void setAllowDelete(YesNo delete) {
		_allowDelete = delete;
	}

	/**
	 * @deprecated use {@link #setAllowDelete} instead.
	 */
	@Deprecated
	public void setAllowsDelete(YesNo delete) {
		_allowDelete = delete;
	}

	/**
	 * @see #setAllowsDelete
	 * @deprecated use {@link #getAllowDelete} instead.
	 */
	@Deprecated
	public YesNo getAllowsDelete() {
		return _allowDelete;
	}

	/**
	 * Content nodes allowed for selection in the dialog.
	 *
	 * @return list of allowed nodes
	 */
	@GomDoc(description = "Content nodes to choose from.", since = "4.2")
	public GomContentReferenceList getSources() {
		if (_sources == null) {
			_sources = new GomContentReferenceList();
		}

		return _sources;
	}

	/**
	 * @return the height of the mode area.
	 */
	@GomDoc(description = "Component height in pixel.", since = "4.2")
	@Default("500")
	public PositiveInteger getHeight() {
		return _height;
	}

	/**
	 * Sets the height of the form element height.
	 *
	 * @param height the height.
	 */
	public void setHeight(PositiveInteger height) {
		this._height = height;
	}

	/**
	 * @return internal table template reference for conversion from CMS_INPUT_OBJECTCHOOSER
	 */
	@GomDoc(description = "Legacy - reference to table template for conversion from CMS_INPUT_OBJECTCHOOSER.", since = "4.2.402")
	public GomLegacyTableTemplateElement getLegacytemplate() {
		return _legacytemplate;
	}

	/**
	 * @param value reference for conversion from CMS_INPUT_OBJECTCHOOSER
	 */
	public void setLegacytemplate(GomLegacyTableTemplateElement value) {
		_legacytemplate = value;
	}


	/**
	 * Expression language specific infos.
	 *
	 * @return expression language information
	 */
	@Override
	@Mandatory
	@InheritAnnotations
	public GomExpressionLangInfos getLangInfos() {
		// Created lazily and stored in the inherited field; the cast holds only as long as nothing
		// else puts another info type there.
		if (_languageInfos == null) {
			_languageInfos = new GomExpressionLangInfos();
		}

		return (GomExpressionLangInfos) _languageInfos;
	}

	@Override
	public LabelFactory<? extends Label> getLabelFactory() {
		// Built fresh on each call from the cached expression map, so later changes to the
		// language infos are not picked up.
		final ContentOptionFactory contentOptionFactory = new ContentOptionFactory(null, null, expressions());
		contentOptionFactory.setLegacyMode();
		return contentOptionFactory;
	}


	/**
	 * @return the dataset mode.
	 */
	@GomDoc(
			description = "Define the dataset representation mode. (SiteArchitect only setting)",
			since = "4.2"
	)
	@Default("DIALOG")
	public DatasetMode getMode() {
		return this._mode;
	}

	public void setMode(DatasetMode mode) {
		this._mode = mode;
	}

	/**
	 * @return the dataset selector mode.
	 */
	@GomDoc(
			description = "Define the dataset selector mode. Will be ignored when operating in Combobox mode. (SiteArchitect only setting)",
			since = "5.1.504"
	)
	@Default("DIALOG")
	public DatasetSelectorMode getSelectorMode() {
		return this._selectorMode;
	}

	public void setSelectorMode(DatasetSelectorMode selectorMode) {
		this._selectorMode = selectorMode;
	}

	/**
	 * @return the option defining how to treat following associations.
	 * @since FirstSpirit 5.2.12
	 */
	@Override
	@GomDoc(
			description = "Provides the option defining how to treat following associations.",
			since = "5.2.12"
	)
	@Default("DEFAULT")
	public Treatment getIndexTreatment() {
		return this._treatment;
	}

	/**
	 * Sets the option defining how to treat following associations.
	 *
	 * @param treatment the option to determine treatment
	 * @since FirstSpirit 5.2.12
	 */
	@Override
	public void setIndexTreatment(Treatment treatment) {
		this._treatment = treatment;
	}


	// nongom methods

	@Override
	public void verify() throws IllegalStateException {
		super.verify();
		// Combobox mode needs exactly one source, the same condition as allowsRelations; zero or
		// two or more sources both fail.
		if (DatasetMode.COMBOBOX.equals(_mode) && !allowsRelations()) {
			throw new IllegalStateException("Combobox selector requires exactly one content source to be defined!");
		}

		final GomLegacyTableTemplateElement element = getLegacytemplate();
		if (element != null) {
			element.verify();
		}
	}

	@Override
	public void validate(final Context context) throws GomValidationError {
		super.validate(context);

		// Checks the sources only when they were created; a sources list created empty passes. The
		// first missing content node stops validation with an error that carries its uid.
		if (_sources != null) {
			// The false flag selects the current store rather than the release store.
			Store store = context.getUserService().getStore(Store.Type.CONTENTSTORE, false);

			for (GomContentReferenceEntry source : _sources) {
				String uid = source.getName().toString();
				if (store.getStoreElement(uid, Content2.UID_TYPE) == null) {
					final GomValidationError error = new GomValidationError("The referenced data source '" + uid + "' does not exist.", source, uid);
					error.setErrorCode("de.galbevo.firstspirit.access.store.templatestore.gom_ContentNotFoundError");
					error.putContext("uid", uid);
					throw error;
				}
			}
		}

		final GomLegacyTableTemplateElement element = getLegacytemplate();
		if (element != null) {
			element.validate(context);
		}
	}

	@Override
	public TransferConstraint getTransferConstraints(final SpecialistsBroker broker) {
		final TransferConstraint.TransferConstraintBuilder builder = TransferConstraint.builder();

		final GomContentReferenceList sources = getSources();
		// No sources gives a constraint limited to the content store type and dataset elements,
		// with no entity types.
		if (!sources.isEmpty()) {
			final Store store = broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.CONTENTSTORE, false);

			for (GomContentReferenceEntry source : sources) {
				Content2 content = (Content2) store.getStoreElement(source.getName().toString(), Content2.UID_TYPE);
				// Sources that are missing or not readable by the user are left out of the entity
				// types silently instead of failing the transfer.
				if (content != null && ((!content.isPermissionSupported()) || content.getPermission().canRead())) {
					try {
						builder.addEntityType(content.getEntityType().getName());
					} catch (final AccessSecurityException e) {
						//content layout cannot be read -> do not transfer
					}
				}
			}
		}

		return builder
				.addStoreType(StoreType.CONTENT)
				.addElementTypeAllow(StoreElementType.CS_DATASET)
				.create();
	}

	// non GOM

	/**
	 * @return whether adding new entries to the source is allowed.
	 */
	public boolean allowsNew() {
		// Unlike GomContentList, null counts as allowed here, matching the annotated default YES;
		// only an explicit NO forbids it.
		return getAllowNew() != YesNo.NO;
	}

	/**
	 * @return whether changing existing entries in the source is allowed.
	 */
	public boolean allowsEdit() {
		return getAllowEdit() != YesNo.NO;
	}

	/**
	 * @return whether deleting entries is allowed.
	 */
	public boolean allowsDelete() {
		return getAllowDelete() != YesNo.NO;
	}

	/**
	 * @return whether choosing existing entries from the source is allowed.
	 */
	public boolean allowsChoosing() {
		return getAllowChoose() != YesNo.NO;
	}

	public int height() {
		if (getHeight() == null) {
			return 500;
		}
		return getHeight().intValue();
	}

	/**
	 * @return list of database views that the user may choose from.
	 */
	public List<String> sources() {
		// Reads the field directly so that asking for the names never creates an empty sources
		// list.
		if (_sources == null) {
			return Collections.emptyList();
		}

		// Keeps source order and includes duplicates.
		final LinkedList<String> sources = new LinkedList<>();
		for (GomContentReferenceEntry source : _sources) {
			sources.add(source.name());
		}

		return sources;
	}

	@Override
	public boolean allowsRelations() {
		// Relations are possible only with exactly one content source.
		return _sources != null && _sources.size() == 1;
	}

	public Map<String, String> expressions() {
		// Built once and then cached; language infos added afterwards are not reflected. The cast
		// assumes every info is a GomExpressionLangInfo, and a repeated language keeps the last
		// expression.
		if (_expressions == null) {
			final GomExpressionLangInfos langInfos = getLangInfos();
			_expressions = new HashMap<>();
			for (GomLangInfo info : langInfos) {
				_expressions.put(info.getLang().toString(), ((GomExpressionLangInfo) info).getExpression());
			}
		}

		return _expressions;
	}


	/**
	 * @return the dataset mode, defaulting to {@link DatasetMode#DIALOG}
	 */
	public DatasetMode mode() {
		return _mode == null ? DatasetMode.DIALOG : _mode;
	}

	/**
	 * @return the dataset selector mode, defaulting to {@link DatasetSelectorMode#DIALOG}
	 */
	public DatasetSelectorMode selectorMode() {
		return _selectorMode == null ? DatasetSelectorMode.DIALOG : _selectorMode;
	}


	/**
	 * Table template reference for migration from CMS_INPUT_OBJECTCHOOSER items.
	 */
	public static class GomLegacyTableTemplateElement extends GomInnerText implements GomUidProviding, GomUidTypeProviding {

		private static final long serialVersionUID = 0L;

		/**
		 * The tag for &lt;LEGACY&gt;.
		 */
		@Override
		protected String getDefaultTag() {
			return "LEGACY";
		}

		/**
		 * @return the table template reference
		 */
		TableTemplateReference getTable() {
			// The element's inner text holds the table reference, which is parsed on every call.
			return TableTemplateReference.valueOf(getText());
		}

		@Override
		public void verify() throws IllegalStateException {
			super.verify();

			if (getTable() == null) {
				throw new IllegalStateException("The table reference must be set!");
			}
		}

		@Override
		public void validate(Context context) throws GomValidationError {
			final TableTemplateReference table = getTable();

			final IDProvider element = context.getElement();
			// A missing element means the current template store is used rather than the release
			// store.
			final boolean release = element == null ? false : element.getStore().isRelease();
			final UserService userService = context.getUserService();
			final TemplateStoreRoot templateStore = (TemplateStoreRoot) userService.getStore(Store.Type.TEMPLATESTORE, release);
			if (templateStore.getStoreElement(table.getName(), TableTemplate.UID_TYPE) == null) {
				// The last argument is a pattern for the table attribute, presumably used to
				// locate the error in the source text.
				final GomValidationError error = new GomValidationError("The referenced table template '" + table.getName() + "' does not exist.", this, "\\btable *= *[\"']");
				error.setErrorCode("de.galbevo.firstspirit.access.store.templatestore.gom_TableTemplateNotFoundError");
				error.putContext("name", table.getName());
				throw error;
			}
		}

		@Override
		public String getUid() {
			// Parsing may throw for bad text; the uid is then null rather than an exception.
			try {
				final TableTemplateReference table = getTable();
				if (table == null) {
					return null;
				}
				return table.getName();
			} catch (final IllegalValueArgumentException e) {
				return null;
			}
		}

		@Override
		public IDProvider.UidType getUidType() {
			return TableTemplate.UID_TYPE;
		}
	}
}
