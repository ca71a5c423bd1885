package de.galbevo.firstspirit.service.mediamanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaElement;
import de.galbevo.firstspirit.access.store.mediastore.MediaMetaData;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.mediastore.UploadRejectedException;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.util.ReflectionUtil;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.server.mediamanagement.exif.ExifData;
import de.galbevo.firstspirit.server.mediamanagement.exif.ExifUtil;
import de.galbevo.firstspirit.server.mediamanagement.exif.ExifValue;
import de.galbevo.firstspirit.server.mediamanagement.exif.ExifValueNotFoundException;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeType;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The Implementation of the {@link ExifUploadHook}.
 */
public class ExifUploadHookImpl implements ExifUploadHook {
	private static final Class<?> LOGGER = ExifUploadHookImpl.class;

	@Override
	@findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
	public void preProcess(final BaseContext baseContext, final Media media, final Picture picture, final Resolution resolution,
	                       final InputStream imageInputStream, final long uploadSize) throws IOException {
		// Writing meta-data requires the media to be locked; this is enforced only where the media
		// supports locking at all.
		if (media.isLockSupported() && !media.isLocked()) {
			throw new IllegalStateException("Element media=" + media.getUid() + " is not locked!");
		}

		// When other modules supply ExifUploadHook classes, they take over pre-processing
		// completely and this hook writes no meta-data itself.
		if (processedDelegates(baseContext, media, picture, resolution, imageInputStream, uploadSize)) {
			return;
		}

		final Project project = media.getProject();
		final FormData metaFormData = media.getMetaFormData();
		if (metaFormData == null) {
			Logging.logDebug("Media does not have any meta-data assigned.", LOGGER);
			return;
		}

		final List<String> variableNames = metaFormData.getForm().appendEditorNames(null);
		final List<String> exifIdentifier = getExifIdentifier(variableNames);


		// Only uploads of the project's original resolution are read for EXIF data, and nothing is
		// read when the meta-data form has no editor named with the FS_0x prefix.
		if (!project.getOriginalResolution().equals(resolution) || exifIdentifier.isEmpty()) {
			return;
		}
		final MediaMetaData pictureMetaData = picture.getPictureMetaData(project.getOriginalResolution());
		if (pictureMetaData == null) {
			Logging.logDebug("MediaMetaData not found for resolution=" + project.getOriginalResolution().getUid() + " media=" + media, LOGGER);
			return;
		}

		final MimeType mimeType = pictureMetaData.getMimeType();
		if (!ExifUtil.supportsMimeString(mimeType)) {
			// For image formats without EXIF support, the mapped FS_0x fields are reset to their
			// defaults so that values from an earlier upload do not remain.
			clearAllExifValues(media, exifIdentifier);
			Logging.logDebug("Unsupported Exif Image format=" + mimeType + " +  media=" + media, LOGGER);
			return;
		}

		InputStream stream = imageInputStream;
		try {
			// The generator call below casts to BufferedInputStream, so any stream that is not
			// already one gets wrapped here, even if it supports mark.
			if (!imageInputStream.markSupported() || !(imageInputStream instanceof BufferedInputStream)) {
				stream = new BufferedInputStream(imageInputStream);
			}
			final Connection connection = media.getProject().getUserService().getConnection();
			final ExifData exifData = ExifData.GENERATOR.invoke((BufferedInputStream) stream, connection);
			if (exifData != null) {
				for (final String varName : exifIdentifier) {
					try {
						injectMetaData(metaFormData, exifData, varName);
					} catch (Exception e) {
						Logging.logWarning("Meta data injection failure for exifIdentifier=" + varName + " media=" + media.getUid() + ", picture=" + picture.getName() + '.', e, LOGGER);
					}
				}
				// The form is written back only when EXIF data was parsed; fields that failed to
				// inject keep their old values and are logged instead.
				media.setMetaFormData(metaFormData);
			}
		} finally {
			// The stream passed in is closed too, either directly or through the wrapper, so
			// callers cannot read it again after this hook has run.
			IoUtil.safeClose(stream);
		}
	}

	/**
	 * This method resets the exif form values of the metaFormData to their defaults.
	 *
	 * @param media          the media whose meta data is reset.
	 * @param exifIdentifier the prefixed exif-tag names to reset.
	 */
	private static void clearAllExifValues(Media media, final Iterable<String> exifIdentifier) {
		final FormData meta = media.getMetaFormData();
		if (meta == null) {
			return;
		}
		for (String varName : exifIdentifier) {
			// This assumes that every name in exifIdentifier exists in the form, since the field
			// is used without a null check.
			final FormField<?> formField = meta.get(EditorValue.SOLE_LANGUAGE, varName);
			formField.setToDefault();
		}

		media.setMetaFormData(meta);
	}

	/**
	 * This method identifies all variables with the prefix FS_0x.
	 * <p/>
	 *
	 * @param variableNames all existing variable names in the metadata form.
	 * @return a list names with the FS prefix.
	 */
	private static List<String> getExifIdentifier(Iterable<String> variableNames) {
		final List<String> result = new ArrayList<String>();
		for (String variableName : variableNames) {
			// The match is case-sensitive, so an editor named "FS_0X8298" or "fs_0x8298" is
			// ignored.
			if (variableName.startsWith("FS_0x")) {
				result.add(variableName);
			}
		}
		return result;
	}

	@Override
	public void preProcess(final BaseContext baseContext, final Media media, final File file, final InputStream fileInputStream,
	                       final long uploadSize) throws UploadRejectedException, IOException {
		// not relevant for Files
	}

	/**
	 * This Injector will not inject a non matching exifValue.
	 *
	 * @param formMetaData the metaform where the value should be injected.
	 * @param exifData     the exifDatat
	 * @param varName      the prefixed exif-tag name.
	 */
	private static void injectMetaData(final FormData formMetaData, final ExifData exifData, final String varName) {
		final FormField<?> formField = formMetaData.get(EditorValue.SOLE_LANGUAGE, varName);
		if (formField == null) {
			return;
		}
		String tagTypeHex = null;
		ExifValue exifValue = null;
		boolean clearValue = false;

		try {
			// create tagName
			tagTypeHex = StringUtil.replaceFirstOccurrenceInString(varName, "FS_", "");
			exifValue = exifData.getValue(tagTypeHex);
		} catch (ExifValueNotFoundException e) {
			// When the tag is missing from the image, the field is cleared by setting it to null
			// rather than being left unchanged.
			clearValue = true;
			Logging.logDebug("could not map '" + varName + "' to an exif value.", e, LOGGER);
		}
		final Object formattedValue;
		try {
			if (!clearValue) {
				final GomFormElement form = formMetaData.getForm().findEditor(varName);
				formattedValue = exifValue.format(exifData, formField, form);
				// If the formatted value is null or does not match the field's type, the field is
				// left unchanged.
				if (formattedValue == null || !formField.getType().isInstance(formattedValue)) {
					Logging.logWarning("could not map '" + varName + "' to an exif value of type=" + formField.getType() + ". tagHex=" + tagTypeHex + " name=" + exifValue.getTag().getName(), LOGGER);
					return;
				}
			} else {
				formattedValue = null;
			}

			formField.set(formattedValue);
		} catch (Exception e) {
			Logging.logWarning("Setting the formField=" + formField.getName() + " value of type=" + formField.getType() + " failed.", e, LOGGER);
			// After logging, the failure is rethrown, and the caller's loop catches it per field.
			Objects.rethrowException(e);
		}
	}

	@Override
	public void postProcess(final BaseContext baseContext, final Media media, final Picture picture, final long uploadSize) {
	}

	@Override
	public void postProcess(final BaseContext baseContext, final Media media, final File mediaElement, final long uploadSize) {
	}

	@Override
	public void uploadAborted(final BaseContext baseContext, final Media media, final MediaElement mediaElement) {
	}


	/**
	 * This method executes a delegate pre-processing hooks.
	 *
	 * @param baseContext        The base context
	 * @param media              The media object that to be updated/init.
	 * @param picture            The picture
	 * @param resolution         The resolution of the picture
	 * @param imageInputStream   The input-stream of the supplied resolution.
	 * @param uploadStreamLength The upload size.
	 * @return true if delegate hooks were found and executed.
	 * @throws IOException if a delegate hook fails.
	 */
	private boolean processedDelegates(final BaseContext baseContext, final Media media, final Picture picture, final Resolution resolution,
	                                   final InputStream imageInputStream, final long uploadStreamLength) throws IOException {

		final Collection<? extends ExifUploadHook> delegateHooks = createDelegateHooks(media.getProject().getUserService().getConnection(), ExifUploadHook.class);
		if (!delegateHooks.isEmpty()) {
			for (ExifUploadHook delegateHook : delegateHooks) {
				delegateHook.preProcess(baseContext, media, picture, resolution, imageInputStream, uploadStreamLength);
			}
			// A delegate returns true even when all of them do nothing, because only the presence
			// of delegates counts.
			return true;
		}

		return false;
	}

	/**
	 * This method adds all modules-UploadHooks,
	 * which implement ExifUploadHook but are not of this type.
	 *
	 * @param connection the connection
	 * @param clazz      the Class this instances should implement.
	 * @return a list of available {@link ExifUploadHook}-Instances
	 */
	private Collection<? extends ExifUploadHook> createDelegateHooks(final Connection connection, final Class<ExifUploadHook> clazz) {
		// This assumes the user service connection is a ServerConnection; any other connection
		// type causes a ClassCastException.
		final ServerConnection serverConnection = (ServerConnection) connection;
		final ModuleManager manager = serverConnection.getManager(ModuleManager.class);
		Collection<ExifUploadHook> instances = new ArrayList<ExifUploadHook>();
		final Collection<Class<? extends ExifUploadHook>> publicClasses = manager.getPublicClasses(clazz);
		for (final Class<? extends ExifUploadHook> publicClass : publicClasses) {
			try {
				// This hook's own class is skipped by name, so the delegates do not call back into
				// ExifUploadHookImpl without end; name comparison also matches copies of the class
				// loaded by a different class loader.
				if (!getClass().getName().equals(publicClass.getName())) {
					instances.add(ReflectionUtil.newInstance(publicClass));
				}
			} catch (final InvocationTargetException e) {
				Logging.logError("Public class instantiation failed for type=" + publicClass, e.getTargetException(), LOGGER);
			} catch (final Exception e) {
				Logging.logError("Public class instantiation failed for type=" + publicClass, e, LOGGER);
			}
		}
		return instances;
	}
}
