/*
 * Copies Exif values from an uploaded picture into the media's meta data form, and does nothing
 * for plain file uploads. On a picture upload it first looks for other registered ExifUploadHook
 * classes; if any can be created, they do the work instead of this class. Otherwise it takes every
 * meta data field whose name starts with "FS_0x". For the original resolution it reads the Exif
 * data from the upload stream and fills each of those fields. The media must already be locked
 * where locking is supported, because the changed form is written back with setMetaFormData. The
 * post-processing and abort callbacks do nothing.
 */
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
 * Adds Exif meta data of an uploaded picture to the meta data of the media.
 *
 * @see de.galbevo.firstspirit.server.mediamanagement.exif.ExifData
 */
public class ExifUploadHookImpl  implements ExifUploadHook {

  /**
   * Class object passed to every Logging call as its logging category.
   */
  private static final Class<?> LOGGER = ExifUploadHookImpl.class;

  public ExifUploadHookImpl() {
  }

  /**
   * Fills the Exif fields of the media's meta data from the picture stream. It runs only for the
   * original resolution and only when the meta form has at least one "FS_0x" field. The stream is
   * read and closed here whenever the Exif data is read.
   */
  @Override
  @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
  public void preProcess(BaseContext baseContext, Media media, Picture picture, Resolution resolution,
                         InputStream inputStream, long size) throws IOException {

    // Precondition: when the media supports locking, the caller must hold the lock, since the meta
    // data is modified and written back below.
    if (media.isLockSupported() && !media.isLocked()) {
      throw new IllegalStateException("Element media=" + media.getUid() + " is not locked!");
    }

    // external hook processing
    if (processedDelegates(baseContext, media, picture, resolution, inputStream, size)) {
      // At least one delegate hook was created and has already run, so this class does none of its
      // own Exif processing.
      return;
    }

    final Project project = media.getProject();

    final FormData metaFormData = media.getMetaFormData();

    if (metaFormData == null) {
      Logging.logDebug("Media does not have any meta-data assigned.", LOGGER);
      // Without a meta data form there is nowhere to write Exif values, so the upload goes on
      // unchanged.
      return;
    }

    final List<String> variableNames = metaFormData.getForm().appendEditorNames(null);
    // Field names such as "FS_0x0110" mark Exif fields; all other meta data fields are never
    // touched.
    List<String> exifIdentifier = getExifIdentifier(variableNames);

    // only the original resolution has Exif data
    if (project.getOriginalResolution().equals(resolution)) {
      // With no Exif fields in the form, the stream is neither read nor closed.
      if (!exifIdentifier.isEmpty()) {

        final MediaMetaData pictureMetaData = picture.getPictureMetaData(project.getOriginalResolution());
        if (pictureMetaData == null) {
          Logging.logDebug("MediaMetaData not found for resolution=" + project.getOriginalResolution().getUid() + " media=" + media, LOGGER);
          return;
        }

        final MimeType mimeType = pictureMetaData.getMimeType();
        if (!ExifUtil.supportsMimeString(mimeType)) {
          // For a format the Exif reader does not support, all Exif fields are reset to their
          // defaults, so no values remain from an earlier upload.
          clearAllExifValues(media, exifIdentifier);
          Logging.logDebug("Unsupported Exif Image format=" + mimeType + " +  media=" + media, LOGGER);
          return;
        }

        // the exif reader needs a BufferedInputStream
        InputStream stream = inputStream;
        try {
          // The generator below takes a BufferedInputStream, so any stream that is not already one
          // is wrapped.
          if (!inputStream.markSupported() || !(inputStream instanceof BufferedInputStream)) {
            stream = new BufferedInputStream(inputStream);
          }

          final Connection connection = media.getProject().getUserService().getConnection();
          // The cast holds because stream is either the original BufferedInputStream or the
          // wrapper made above.
          final ExifData exifData = ExifData.GENERATOR.invoke((BufferedInputStream) stream, connection);
          // If no Exif data is returned, the form is not written back and the meta data keeps its
          // old values.
          if (exifData != null) {
            for (String varName : exifIdentifier) {
              // A failure on one field is logged and the loop goes on, so the other Exif fields
              // are still filled.
              try {
                injectMetaData(metaFormData, exifData, varName);
              } catch (Exception e) {
                Logging.logWarning("Meta data injection failure for exifIdentifier=" + varName + " media=" + media
                    .getUid() + ", picture=" + picture.getName() + '.', e, LOGGER);
              }
            }

            // write the updated meta data back to the media
            media.setMetaFormData(metaFormData);
          }
        } finally {
          // Runs on both success and failure, so the stream is closed here once Exif reading has
          // been tried.
          IoUtil.safeClose(stream);
        }
      }
    }
  }

  /**
   * Resets all exif fields of the media's meta data to their default values.
   *
   * @param exifIdentifier the variable names of the exif fields
   */
  private static void clearAllExifValues(Media media, Iterable<String> exifIdentifier) {
    // Reads the meta form again from the media, resets each listed field in it, then stores it
    // back.
    final FormData meta = media.getMetaFormData();
    if (meta != null) {

      for (String varName : exifIdentifier) {
        // Exif fields are looked up in the language-independent slot, the same one injectMetaData
        // uses.
        FormField<?> formField = meta.get(EditorValue.SOLE_LANGUAGE, varName);
        formField.setToDefault();
      }

      media.setMetaFormData(meta);
    }
  }

  /**
   * Collects the variable names that denote exif fields.
   */
  private static List<String> getExifIdentifier(Iterable<String> variableNames) {
    List<String> result = new ArrayList<String>();
    for (String variableName : variableNames) {
      // Case-sensitive prefix test: "FS_0x0132" matches, "fs_0x0132" and "FS_Title" do not.
      if (variableName.startsWith("FS_0x")) {
        result.add(variableName);
      }
    }

    return result;
  }

  /**
   * Plain files carry no picture Exif data, so this upload path does nothing.
   */
  @Override
  public void preProcess(BaseContext baseContext, Media media, File file, InputStream inputStream, long size) throws UploadRejectedException, IOException {
    // don't do anything.
  }

  /**
   * Inject the meta data from the exif data and the form data.
   *
   * @param formMetaData  the formdata to inject into.
   * @param exifData      the source data
   * @param varName       the variable name into the form data
   */
  @SuppressWarnings("unchecked")
  private static void injectMetaData(final FormData formMetaData, final ExifData exifData, String varName) {
    // A field name with no matching form field is skipped without an error.
    FormField<?> formField = formMetaData.get(EditorValue.SOLE_LANGUAGE, varName);
    if (formField != null) {
      String tagTypeHex = null;
      ExifValue exifValue = null;
      boolean clearValue = false;
      try {
        // in case of an exif variable might be of format FS_0x0123 where 0x0123 is the Tiff tag hex representation.
        tagTypeHex = StringUtil.replaceFirstOccurrenceInString(varName, "FS_", "");
        exifValue = exifData.getValue(tagTypeHex);
      } catch (ExifValueNotFoundException e) {
        // clear the exif value via setting the clear flag to true
        clearValue = true;
        // The clear flag set above makes the second step set the field to null instead of
        // formatting a value.
        Logging.logDebug("could not map '" + varName + "' to an exif value.", e, LOGGER);
      }

      try {
        if (!clearValue) {

          GomFormElement form = formMetaData.getForm().findEditor(varName);
          Object formattedValue = exifValue.format(exifData, formField, form);

          // The formatted value is stored only if it is non-null and an instance of the field's
          // value type; otherwise the field keeps its value and only a warning is logged.
          if (formattedValue != null && formField.getType().isInstance(formattedValue)) {
            ((FormField)formField).set(formattedValue);
          } else {
            Logging.logWarning("could not map '" + varName + "' to an exif value of type=" + formField.getType() + ". tagHex=" + tagTypeHex + " name=" + exifValue.getTag().getName(), LOGGER);
          }
        } else {
          // The tag is not in this picture's Exif data, so the field is emptied and no value from
          // an earlier upload remains.
          formField.set(null);
        }
      } catch (Exception e) {
        Logging.logWarning("Setting the formField=" + formField.getName() + " value of type=" + formField.getType() + " failed.", e, LOGGER);
        // After logging, the exception is passed on to the loop in preProcess, which logs it for
        // that field and carries on.
        Objects.rethrowException(e);
      }
    }
  }

  @Override
  public void postProcess(BaseContext baseContext, Media media, Picture picture, long size) {
    // don't do anything.
  }

  @Override
  public void postProcess(BaseContext baseContext, Media media, File file, long size) {
    // don't do anything.
  }

  @Override
  public void uploadAborted(BaseContext baseContext, Media media, MediaElement mediaElement) {
    // don't do anything.
  }

  private boolean processedDelegates(BaseContext baseContext, Media media, Picture picture, Resolution resolution, InputStream inputStream, long size) throws IOException {
    // Delegates are looked up and created again on every call, from the public classes the module
    // manager knows at that moment.
    Collection<? extends ExifUploadHook> delegateHooks = createDelegateHooks(media.getProject().getUserService().getConnection(), ExifUploadHook.class);
    if (!delegateHooks.isEmpty()) {
      for (ExifUploadHook delegateHook : delegateHooks) {
        // Each delegate receives the same arguments, including the same input stream, in the order
        // the module manager returns the classes.
        delegateHook.preProcess(baseContext, media, picture, resolution, inputStream, size);
      }
      // True only if at least one instance could be created; if none were, the caller does its own
      // Exif processing.
      return true;
    }
    return false;
  }

  /**
   * Create an instance of every public class implementing the given hook interface, except this class.
   *
   * @param connection   the connection used to look up the public classes.
   * @param clazz        the delegate's interface class.
   */
  private Collection<? extends ExifUploadHook> createDelegateHooks(final Connection connection, final Class<ExifUploadHook> clazz) {
    // Requires a ServerConnection, because the module manager is obtained through it.
    final ModuleManager manager = (ModuleManager) ((ServerConnection) connection).getManager(ModuleManager.class);

    Collection<ExifUploadHook> instances = new ArrayList<ExifUploadHook>();
    final Collection<Class<? extends ExifUploadHook>> publicClasses = manager.getPublicClasses(clazz);
    for (Class<? extends ExifUploadHook> publicClass : publicClasses) {
      try {
        // don't instantiate myself.
        if (!getClass().getName().equals(publicClass.getName())) {
          instances.add(ReflectionUtil.newInstance(publicClass));
        }
      } catch (InvocationTargetException e) {
        // For a throwing constructor, the exception it threw is logged rather than the wrapper;
        // either way that class is skipped and the rest are still created.
        Logging.logError("Public class instantiation failed for type=" + publicClass, e.getTargetException(), LOGGER);
      } catch (Exception e) {
        Logging.logError("Public class instantiation failed for type=" + publicClass, e, LOGGER);
      }
    }

    return instances;
  }
}
