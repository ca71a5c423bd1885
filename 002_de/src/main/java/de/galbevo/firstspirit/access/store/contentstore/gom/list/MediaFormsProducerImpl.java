/*
 * Builds list form data from media in media mode: a single Media yields at most one entry, and a
 * MediaFolder yields one entry per direct Media child. Both public create methods reject null and
 * delegate to _create. _create reads the media-mode settings and table name from the form's
 * configuration, loads and permission-checks the table template, and finds the configured media
 * editor in it. The editor's class, and for a reference editor its filter, decide whether
 * pictures, files or both are accepted. Each accepted media becomes an entity through
 * ContentModeHelper and then form data through the factory, and null results at either step are
 * dropped.
 */
package de.galbevo.firstspirit.access.store.contentstore.gom.list;

import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.store.ElementNotFoundRuntimeException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFile;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFilterEntry;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFilterList;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomInnerText;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomMediaModeInfos;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomPicture;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomReference;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomFsList;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.ContentModeHelper;
import de.galbevo.or.schema.Entity;

import java.util.ArrayList;
import java.util.Collection;

public class MediaFormsProducerImpl extends ContentFormsProducerImpl implements MediaFormsProducer {

	/**
	 * Package-private; the superclass keeps the factory, broker and form that _create later reads
	 * as _factory, _broker and _form.
	 */
	MediaFormsProducerImpl(final ContentDataFactory factory, final SpecialistsBroker broker, final GomFsList form) {
		super(factory, broker, form);
	}

	@Override
	public IdProvidingFormData create(final Media media) {
		if (media == null) {
			throw new NullPointerException("Expected not null Media.");
		}

		final Collection<IdProvidingFormData> formDatas = _create(media);
		// Yields null, not an exception, when the entity or its form data could not be built,
		// because _create then returns an empty collection.
		return formDatas.isEmpty() ? null : formDatas.iterator().next();
	}

	@Override
	public Collection<IdProvidingFormData> create(final MediaFolder mediaFolder) {
		if (mediaFolder == null) {
			throw new NullPointerException("Expected not null MediaFolder.");
		}

		return _create(mediaFolder);
	}

	private Collection<IdProvidingFormData> _create(final IDProvider element) {
		// get MediaMode-GOM-Information from configuration
		final GomMediaModeInfos mediaMode = ((ContentDataFactory.ContentDataConfiguration) _form.getConfiguration())
				.getMediaMode();
		// Without media mode there is no editor name to look up, so the call fails before the
		// template store is touched.
		if (mediaMode == null) {
			throw new IllegalArgumentException("FS_LIST is not configured for using MediaMode.");
		}

		// get TemplateStore
		final Store templateStore = _broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE);

		// get TableTemplate
		final ContentDataFactory.ContentDataConfiguration config = (ContentDataFactory.ContentDataConfiguration) _form.getConfiguration();
		final GomInnerText table = config.getTable();
		final String tableName = table.getText();
		final TableTemplate tableTemplate = (TableTemplate) templateStore.getStoreElement(tableName, TableTemplate.UID_TYPE);
		if (tableTemplate == null) {
			throw new ElementNotFoundRuntimeException(Store.Type.TEMPLATESTORE, -1, tableName, tableName);
		}
		// A template that exists but cannot be seen is reported with a security exception rather
		// than treated as missing.
		if (!tableTemplate.getPermission().canSee()) {
			throw new AccessSecurityException("You do not have the required permission to access this element '" + tableTemplate.getUid() + "'.",
					tableTemplate, 1);
		}
		final GomFormElement mediaEditorForm = tableTemplate.getGomProvider().findEditor(mediaMode.getMediaEditor());
		if (mediaEditorForm == null) {
			throw new ElementNotFoundRuntimeException(Store.Type.TEMPLATESTORE, mediaMode.getMediaEditor(), "fs-resource.fs.client.fslist.MediaEditor_NotFound");
		}
		// isAssignableFrom is called on the editor's runtime class, so this is true when that
		// class is GomFile (or GomReference) itself or one of its supertypes; a subclass of
		// GomFile does not match.
		boolean allowFiles = mediaEditorForm.getClass().isAssignableFrom(GomFile.class) || mediaEditorForm.getClass().isAssignableFrom(GomReference.class);
		boolean allowPictures = mediaEditorForm.getClass().isAssignableFrom(GomPicture.class) || mediaEditorForm.getClass().isAssignableFrom(GomReference.class);
		if (mediaEditorForm.getClass().isAssignableFrom(GomReference.class)) {

			final GomReference gomReference = (GomReference) mediaEditorForm;

			final GomFilterList filter = gomReference.getFilter();
			// An empty filter on a reference editor accepts both kinds; otherwise each flag takes
			// whatever the filter reports for that type, overriding the values set above.
			if (filter.isEmpty()) {
				allowPictures = true;
				allowFiles = true;
			} else {
				allowPictures = filter.allows(GomFilterEntry.FilterType.PICTURE);
				allowFiles = filter.allows(GomFilterEntry.FilterType.FILE);
			}
		}

		final Collection<IdProvidingFormData> result = new ArrayList<>();

		// Only Media and MediaFolder reach here from the public methods; any other IDProvider
		// would fall through to an empty result.
		if (element instanceof Media) {
			final Entity entity = ContentModeHelper.createMediaBasedEntity(_broker, (Media) element, -1, mediaMode,
					config, tableTemplate, allowFiles, allowPictures);

			if (entity != null) {
				final EntityFormData formData = _factory.create(entity, tableTemplate);
				if (formData != null) {
					result.add(formData);
				}
			}
		} else if (element instanceof MediaFolder) {
			final Listable<Media> children = element.getChildren(Media.class, false);
			// A child whose type is not allowed aborts the whole call instead of being skipped,
			// discarding entries already collected. For example, with a picture-only editor, a
			// folder holding a picture and then a file adds the picture and then throws on the
			// file.
			for (final Media media : children) {
				// media type 1: picture, media type 0: file
				if ((allowPictures && media.getType() == Media.PICTURE) || (allowFiles && media.getType() == Media.FILE)) {
					final Entity entity = ContentModeHelper.createMediaBasedEntity(_broker, media, -1, mediaMode,
							config, tableTemplate, allowFiles, allowPictures);

					if (entity != null) {
						final EntityFormData formData = _factory.create(entity, tableTemplate);
						if (formData != null) {
							result.add(formData);
						}
					}
				} else {
					// In case ChildrenType of MediaFolder is not equal to FILTER Exception should be thrown, too.
					throw new IllegalArgumentException(
							"Configured MediaMode editor does not allow PICTURES or FILES. Please correct your FSList GOM-Form-Configuration.");
				}
			}
		}

		return result;
	}
}
