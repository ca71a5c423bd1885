/*
 * Describes a list form element whose entries come from a selectable data source, and answers the
 * questions that editor and transfer code put to it. Most queries go through that data source. Its
 * configuration supplies languages, entry limits and relation support, and its data factory
 * decides which transfer rules apply. The size attributes may be null and are turned into plain
 * ints by accessors that take or supply a fallback. The data source must be set before verify,
 * validate or any configuration-based query runs, since those read it directly.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom.fslist;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.firstspirit.access.editor.fslist.ListDataFactoryProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.ContentDataFactory;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.ConvertEntity;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomCheckable;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomIndexTreatment;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomInnerText;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomMediaModeInfos;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomSubFormProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTransferHandling;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTransferReceiver;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomValidationError;
import de.galbevo.firstspirit.access.store.templatestore.gom.RelationEnabling;
import de.galbevo.firstspirit.access.store.templatestore.gom.Treatment;
import de.galbevo.firstspirit.access.store.templatestore.gom.YesNo;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.base.store.StoreElementType;
import de.galbevo.firstspirit.common.number.PositiveInteger;
import de.galbevo.firstspirit.generate.TransferConstraint;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.util.List;

/**
 * List of data. (since 4.2)
 */
@GomDoc(
		description = "List of data.",
		since = "4.2"
)
@Deprecated
public class GomFsList extends AbstractGomFormElement
		implements GomSubFormProvider, ListDataFactoryProvider, RelationEnabling, GomTransferReceiver, GomTransferHandling,
		GomIndexTreatment {

	private static final long serialVersionUID = 0L;
	/**
	 * Element tag name, returned by getDefaultTag.
	 */
	public static final String TAG = "FS_" + "LIST";
	/**
	 * Selected data source. The type, configuration and data-factory queries below all read it, so
	 * it must be non-null before they run; verify rejects a null value.
	 */
	private GomDataSource _gomDataSource;
	/**
	 * Size attributes where null means unset. rows(int), width() and height() turn them into ints,
	 * each with its own fallback.
	 */
	private PositiveInteger _rows;
	private PositiveInteger _width;
	private PositiveInteger _height;
	/**
	 * Index treatment. It stays null until setIndexTreatment is called, even though the getter's
	 * annotation names DEFAULT.
	 */
	private Treatment _treatment;

	@Override
	protected String getDefaultTag() {
		return TAG;
	}

	/**
	 * Data source Type definition. Defaults to 'INLINE' (since 4.2)
	 *
	 * @return The attribute's value.
	 */
	@GomDoc(
			description = "Data source Type definition. Defaults to 'INLINE'",
			since = "4.2"
	)
	@Default("INLINE")
	@Mandatory
	public GomDataSource getDataSource() {
		return _gomDataSource;
	}

	/**
	 * Set the value for the {@code DataSource} attribute.
	 */
	public void setDataSource(final GomDataSource gomDataSource) {
		_gomDataSource = gomDataSource;
	}

	@Override
	public boolean subFormDataAreReferenced() {
		// Reports whether the selected data source type is a reference type.
		return _gomDataSource.getType().isReference();
	}

	@Override
	public void verify() throws IllegalStateException {
		super.verify();

		// The null check has to come before the delegated validate(), which would otherwise be
		// called on a null source.
		if (getDataSource() == null) {
			throw new IllegalStateException("Must provide a data source type!");
		}
		getDataSource().validate();

	}

	@Override
	public void validate(final GomCheckable.Context context) throws GomValidationError {
		// Unlike verify, this reads the data source without a null check, so the source must
		// already be set.
		super.validate(context);
		getDataSource().validate(context);
	}

	/**
	 * The height of the visual representation of this editor component in rows. (since 4.2)
	 *
	 * @return The attribute's value.
	 */
	@GomDoc(
			description = "The height of the visual representation of this editor component in rows.",
			since = "4.2"
	)
	@Default("10")
	public PositiveInteger getRows() {
		return _rows;
	}

	/**
	 * Set the value for the {@code Rows} attribute.
	 */
	public void setRows(final PositiveInteger rows) {
		_rows = rows;
	}

	/**
	 * The visual representation width in pixels. (since 4.2)
	 *
	 * @return The attribute's value.
	 */
	@GomDoc(
			description = "The visual representation width in pixels.",
			since = "4.2"
	)
	public PositiveInteger getWidth() {
		return _width;
	}

	/**
	 * Set the value for the {@code Width} attribute.
	 */
	public void setWidth(final PositiveInteger width) {
		_width = width;
	}

	/**
	 * The visual representation height in pixels. (since 4.2.434)
	 *
	 * @return The attribute's value.
	 */
	@GomDoc(
			description = "The visual representation height in pixels.",
			since = "4.2.434"
	)
	@Default("500")
	public PositiveInteger getHeight() {
		return _height;
	}

	/**
	 * Set the value for the {@code Height} attribute.
	 */
	public void setHeight(final PositiveInteger height) {
		_height = height;
	}

	@GomDoc(
			description = "Provides the option defining how to treat following associations.",
			since = "5.2.12"
	)
	@Default("DEFAULT")
	@Override
	public Treatment getIndexTreatment() {
		return _treatment;
	}

	@Override
	public void setIndexTreatment(final Treatment treatment) {
		_treatment = treatment;
	}

	@Override
	public boolean usesLanguages() {
		// Any value other than NO counts as using languages, so both YES and an unset (null) value
		// give true.
		return getUseLanguages() != YesNo.NO;
	}

	@Override
	public YesNo getUseLanguages() {
		return getConfiguration().getUseLanguages();
	}

	@Override
	public ConvertEntity getConvertEntities() {
		// Entity conversion is fixed at NONE for this element, whatever the configuration says.
		return ConvertEntity.NONE;
	}

	public boolean providesLanguageDependency() {
		// Always reports language dependency, independent of the configured use-languages value.
		return true;
	}

	/**
	 * Returns the configured maximum entry count, or the caller's fallback when none is set. For
	 * example, maxEntries(50) gives 50 for an unset limit and 20 when the limit is 20.
	 */
	public int maxEntries(int fallback) {
		if (getConfiguration().getMaxEntries() == null) {
			return fallback;
		}
		return getConfiguration().getMaxEntries().intValue();
	}

	/**
	 * When rows are unset, the caller's fallback is used instead of the annotation's 10. rows(5)
	 * on an unset element gives 5, and gives 8 once rows is set to 8.
	 */
	public int rows(int fallback) {
		if (getRows() == null) {
			return fallback;
		}
		return getRows().intValue();
	}

	public int width() {
		// An unset width gives 0.
		if (getWidth() == null) {
			return 0;
		}
		return getWidth().intValue();
	}

	public int height() {
		// An unset height gives 500, which matches the getter's default annotation.
		if (getHeight() == null) {
			return 500;
		}
		return getHeight().intValue();
	}

	/**
	 * @return the currently active data factory on the basis of the selected type
	 */
	@Override
	public ListDataFactory<?, ? extends CommonConfiguration<?>> getDataFactory() {
		return getDataSource().getDataFactory();
	}

	/**
	 * @return a new data factory on the basis of the selected type
	 */
	@Override
	public ListDataFactory<?, ?> newDataFactory() {
		return getDataSource().newDataFactory();
	}

	/**
	 * Returns configuration object for given type or throws an exception if configuration is of different type
	 *
	 * @param clazz the expected type to query
	 * @param <T>   the expected type to query
	 * @return the configuration for that type
	 * @throws IllegalArgumentException if configuration type is different
	 */
	public <T extends CommonConfiguration<T>> T configurationForType(final Class<T> clazz) throws IllegalArgumentException {
		return getDataSource().configurationForType(clazz);
	}

	/**
	 * @return the currently selected DataFactoryType configuration
	 */
	public CommonConfiguration<?> getConfiguration() {
		// The raw cast presents the source's configuration as CommonConfiguration, so callers see
		// one common type whatever source is selected.
		return (CommonConfiguration) getDataSource().getConfiguration();
	}

	@Override
	public boolean allowsRelations() {
		// Whether relations are allowed is decided only by the current configuration.
		final CommonConfiguration<?> configuration = getConfiguration();
		return configuration.allowsRelations();
	}

	@Override
	public TransferConstraint getTransferConstraints(final SpecialistsBroker broker) {
		// Constraints exist only for content-backed lists whose table template can be found. The
		// lookup uses the table name text in the template store, obtained through the broker's
		// StoreAgent.
		final ListDataFactory<?, ? extends CommonConfiguration<?>> dataFactory = getDataFactory();
		if (dataFactory instanceof ContentDataFactory) {
			final ContentDataFactory contentDataFactory = (ContentDataFactory) dataFactory;
			final ContentDataFactory.ContentDataConfiguration contentDataConfiguration = contentDataFactory.getConfiguration();
			final GomInnerText table = contentDataConfiguration.getTable();
			final String tableName = table.getText();
			final StoreAgent storeAgent = broker.requireSpecialist(StoreAgent.TYPE);
			final Store templateStore = storeAgent.getStore(Store.Type.TEMPLATESTORE, false);
			final TableTemplate tableTemplate =
					(TableTemplate) templateStore.getStoreElement(tableName, TableTemplate.UID_TYPE);
			if (tableTemplate != null) {
				final GomMediaModeInfos mediaMode = contentDataConfiguration.getMediaMode();
				// Without a media mode, drops accept datasets of the table's entity type, several
				// at once.
				if (mediaMode == null) {
					final TransferConstraint.TransferConstraintBuilder builder = TransferConstraint.builder();
					builder.addElementTypeAllow(StoreElementType.CS_DATASET);
					builder.addEntityType(tableTemplate.getEntityType().getName());
					builder.allowMultiple(true);
					return builder.create();
				}
				// With a media mode, the table's media editor must itself be a transfer receiver
				// that yields a non-null constraint. That constraint is copied into a builder and
				// extended with datasets of the entity type and multiple selection; folders are
				// added only when the media mode allows them.
				final GomFormElement mediaEditorForm = tableTemplate.getGomProvider().findEditor(mediaMode.getMediaEditor());
				if (mediaEditorForm instanceof GomTransferReceiver) {
					final GomTransferReceiver gomTransferReceiver = (GomTransferReceiver) mediaEditorForm;
					final TransferConstraint constraint = gomTransferReceiver.getTransferConstraints(broker);
					if (constraint != null) {
						final TransferConstraint.TransferConstraintBuilder builder = TransferConstraint.builder(constraint);
						if (mediaMode.allowFolders()) {
							builder.addElementTypeAllow(StoreElementType.MS_FOLDER);
						}
						builder.addElementTypeAllow(StoreElementType.CS_DATASET);
						builder.addEntityType(tableTemplate.getEntityType().getName());
						builder.allowMultiple(true);
						return builder.create();
					}
				}
			}
		}
		// Reached when the factory is not content-based, the template is not found, or the media
		// editor gives no usable constraint.
		return null;
	}

	@Override
	public List<TransferType<?>> getTransferTypes(final SpecialistsBroker broker) {
		// Transfer types come only from a media editor in media mode. Unlike
		// getTransferConstraints, a list without a media mode gets null here.
		final ListDataFactory<?, ? extends CommonConfiguration<?>> dataFactory = getDataFactory();
		if (dataFactory instanceof ContentDataFactory) {
			final ContentDataFactory contentDataFactory = (ContentDataFactory) dataFactory;
			final ContentDataFactory.ContentDataConfiguration contentDataConfiguration = contentDataFactory.getConfiguration();
			final GomMediaModeInfos mediaMode = contentDataConfiguration.getMediaMode();
			if (mediaMode != null) {
				final GomInnerText table = contentDataConfiguration.getTable();
				final String tableName = table.getText();
				final StoreAgent storeAgent = broker.requireSpecialist(StoreAgent.TYPE);
				final Store templateStore = storeAgent.getStore(Store.Type.TEMPLATESTORE, false);
				final TableTemplate tableTemplate =
						(TableTemplate) templateStore.getStoreElement(tableName, TableTemplate.UID_TYPE);
				if (tableTemplate != null) {
					final GomFormElement mediaEditorForm = tableTemplate.getGomProvider().findEditor(mediaMode.getMediaEditor());
					if (mediaEditorForm instanceof GomTransferHandling) {
						final GomTransferHandling gomTransferHandling = (GomTransferHandling) mediaEditorForm;
						return gomTransferHandling.getTransferTypes(broker);
					}
				}
			}
		}
		return null;
	}

}
