/*
 * Turns an encoded preview id into a descriptor of the element and language it refers to.
 * getDescriptor decodes the id with FsHtmlIdentifier and parses the result as JSON holding
 * data-fs-id and data-fs-attrs into an EditorIdentifier. It then looks up the element through the
 * StoreAgent and picks a language through the LanguageAgent, both taken from the broker.
 * Unparseable ids and ids with no element both surface as IllegalArgumentException, so callers
 * handle a single exception type.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.base.Logging;
import de.galbevo.common.json.JsonException;
import de.galbevo.common.json.JsonObject;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.common.crypto.FsHtmlIdentifier;
import de.galbevo.or.schema.Entity;

public class PreviewIdAgentImpl implements PreviewIdAgent {

	private final SpecialistsBroker _broker;

	/**
	 * Package-private; PreviewIdAgentFactoryImpl creates the instances with its broker.
	 */
	PreviewIdAgentImpl(SpecialistsBroker broker) {
		_broker = broker;
	}

	@Override
	public PreviewIdDescriptor getDescriptor(String previewId) {
		String decodedPreviewId = FsHtmlIdentifier.decode(previewId);

		EditorIdentifier editorIdentifier = getEditorIdentifier(decodedPreviewId);

		IDProvider idProvider = getIdProvider(editorIdentifier, _broker);
		// A null from getIdProvider covers a missing store type, a missing entity and an element
		// the store cannot find.
		if (idProvider == null) {
			throw new IllegalArgumentException("No element found for this editor id: " + editorIdentifier.toString());
		}

		// The language may be null when the id refers to meta data.
		Language language = getLanguage(editorIdentifier, _broker);

		return new PreviewIdDescriptorImpl(idProvider, language);
	}

	private static EditorIdentifier getEditorIdentifier(String decodedPreviewId) {
		try {
			JsonObject jsonObject = new JsonObject(decodedPreviewId);
			final String id = jsonObject.getString("data-fs-id");
			final String attrs = jsonObject.getString("data-fs-attrs");
			return new EditorIdentifier(id, attrs);
		} catch (JsonException e) {
			Logging.logWarning("Was not able to parse previewId.", e, PreviewIdAgentImpl.class);
			throw new IllegalArgumentException("Was not able to parse previewId.", e);
		}
	}

	private static IDProvider getIdProvider(EditorIdentifier editorIdentifier, SpecialistsBroker specialistsBroker) {
		final StoreAgent storeAgent = specialistsBroker.requireSpecialist(StoreAgent.TYPE);

		final Store.Type storeType = editorIdentifier.getStoreType();
		// Without a store type the id cannot be resolved; this is logged at debug level and null
		// is returned, which getDescriptor turns into an exception.
		if (storeType != null) {
			final Store store = storeAgent.getStore(storeType);

			final IDProvider storeElement = store.getStoreElement(editorIdentifier.getElementId());

			final String entityType = editorIdentifier.getEntityType();
			// A Content2 element together with an encoded entity type means the id points at a
			// dataset: the entity is looked up by type and id in the schema session and wrapped as
			// a dataset. Any other combination returns the store element as found, which may be
			// null.
			if (storeElement instanceof Content2 && entityType != null) {
				final Entity entity = ((Content2) storeElement).getSchema().getSession()
						.find(entityType, editorIdentifier.getEntityId());
				if(entity != null) {
					return ((Content2) storeElement).getDataset(entity);
				}
				else {
					Logging.logDebug("Entity not found: " + editorIdentifier.getSchemaUid() + '/'
							+ entityType + '/'  + editorIdentifier.getEntityId(), PreviewIdAgentImpl.class);
					return null;
				}
			} else {
				return storeElement;
			}
		} else {
			Logging.logDebug("Was not able to parse previewId, no store type: "
					+ editorIdentifier.toString(), PreviewIdAgentImpl.class);
			return null;
		}
	}

	private static Language getLanguage(EditorIdentifier editorIdentifier, SpecialistsBroker specialistsBroker) {
		final Object meta = editorIdentifier.getAttachment("meta");
		// A missing meta attachment counts as false; a present one must be a Boolean.
		final boolean isMeta = meta == null ? false : (Boolean)meta;
		if (isMeta) {
			return null;
		}

		LanguageAgent languageAgent = specialistsBroker.requireSpecialist(LanguageAgent.TYPE);
		final String langAbbr = (String) editorIdentifier.getAttachment("languageAbbreviation");
		if(langAbbr != null) {
			// The abbreviation is upper-cased before lookup, so "de" matches the key "DE". Both a
			// missing abbreviation and an unknown one fall back to the master language.
			final Language language = languageAgent.getProjectLanguages(true).get(langAbbr.toUpperCase());
			if(language != null)
				return language;
		}

		return languageAgent.getMasterLanguage();
	}
}
