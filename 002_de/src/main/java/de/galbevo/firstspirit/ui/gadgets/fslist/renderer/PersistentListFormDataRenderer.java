/*
 * Renders one column of an entity-backed list as plain text. getValueFrom looks up the
 * table-template mapping that matches the field name and reads that column's value from the row's
 * entity for the given language. It passes the value through ContentModeHelper, unwraps
 * formattable results and converts the outcome to a string. That string is cached in _stringValue,
 * which getStringValue returns. The table's mappings are loaded on the first lookup and reused
 * after that.
 */
package de.galbevo.firstspirit.ui.gadgets.fslist.renderer;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.ContentDataFactory;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.EntityFormData;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.EntityFormDataAccessor;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomInnerText;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ListDataFactory;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.access.editor.FormDataImpl;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.ContentModeHelper;
import de.galbevo.or.schema.Entity;

public class PersistentListFormDataRenderer extends FormDataValueRenderer<String>{
	public static final String EMPTY_STRING = "";
	public static final Class<?> LOGGER = PersistentListFormDataRenderer.class;

	/**
	 * The tableTemplate's mapping fields, on demand.
	 */
	private TableTemplate.Mapping[] _mappings;
	/**
	 * The current string value.
	 */
	private String _stringValue;

	/**
	 * initializes the renderer.
	 */
	public PersistentListFormDataRenderer(final SpecialistsBroker broker, final ListDataFactory<?, ?> factory, final String fieldName, final boolean isEditable) {
		super(factory, fieldName, isEditable, String.class);
		_broker = broker;
	}

	/**
	 * A missing column object becomes the empty string rather than "null". Both branches store the
	 * returned text so that getStringValue reports what was last rendered.
	 */
	@Override
	protected String getValueFrom(FormData formData, Language language) {
		final Object columnObject = getColumnObject(formData, language);
		if (columnObject == null) {
			_stringValue = EMPTY_STRING;
			return EMPTY_STRING;
		}
		final String text = String.valueOf(columnObject);
		_stringValue = text;
		return text;
	}

	/**
	 * Holds the value from the latest getValueFrom call, and is null until that method has run
	 * once.
	 */
	@Override
	public String getStringValue() {
		return _stringValue;
	}

	/**
	 * Returns null only for null form data. An unknown field name logs a warning and returns a
	 * localized message with the field name, so the cell shows that text instead of a value.
	 */
	private Object getColumnObject(final FormData formData, final Language language) {
		if (formData == null) {
			return null;
		}
		final TableTemplate.Mapping[] mappings = getMappings();
		final TableTemplate.Mapping mapping = ContentModeHelper.findMappingByName(_fieldName, mappings);
		if (mapping == null) {
			Logging.logWarning("Could not find Mapping for FormField=" + _fieldName, LOGGER);
			LocalizationAgent agent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
			return agent.getMessage("fs-resource.fs.client.gadgets.swing.fslist_ColumnNotExists", _fieldName);
		}
		// The form data must be both an EntityFormData and a FormDataImpl, or these casts throw
		// ClassCastException.
		final Entity entity = EntityFormDataAccessor.getDataset((EntityFormData) formData).getEntity();
		final Object entityValue = mapping.getValueFromEntity(entity, language.getAbbreviation());
		final String fieldName = mapping.getName();
		final GomEditorProvider gomProvider = ((FormDataImpl)formData).getData().getGomProvider();
		final Object value = ContentModeHelper.mapObject(entityValue, gomProvider, fieldName, language, getBroker());
		// Formattable values are unwrapped to their formatted form, so callers only ever see plain
		// objects.
		if (value instanceof ContentModeHelper.FormattableValue) {
			return((ContentModeHelper.FormattableValue) value).getFormattedValue();
		}
		return value;

	}

	/**
	 * The mappings are resolved lazily from the factory's content configuration by loading the
	 * table template it names. A template that cannot be loaded raises IllegalStateException on
	 * every call until one succeeds. Once loaded, the mappings stay cached for the renderer's
	 * lifetime, and the release-state check picks which set is fetched.
	 */
	private TableTemplate.Mapping[] getMappings() {
		if (_mappings == null) {
			final ContentDataFactory.ContentDataConfiguration configuration = (ContentDataFactory.ContentDataConfiguration) getFactory().getConfiguration();
			final GomInnerText tableName = configuration.getTable();
			final TableTemplate table = ContentModeHelper.loadTableTemplate(tableName.getText(), configuration.getTemplateUidType(), getBroker());
			if (table == null) {
				throw new IllegalStateException("Could not load TableTemplate=" + tableName.getText());
			}
			_mappings = table.getMappings(ContentModeHelper.hasReleaseState(_broker));
		}
		return _mappings;
	}
}
