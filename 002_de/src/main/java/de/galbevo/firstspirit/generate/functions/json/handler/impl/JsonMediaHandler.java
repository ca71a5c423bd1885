/*
 * Turns a Media element into a JSON object with element meta, uidType, mediaType, fileName,
 * languageDependent and meta form data, then branches on the media type. A file gets a
 * description, fileMetaData converted through the context and one absolute URL. Any other type is
 * handled as a picture and gets a metadata object per project resolution, each with its own URL,
 * keyed by resolution uid. File and picture are looked up for the context's language. Either
 * counts as set only when a revision is present, and unset ones get JSON null for description and
 * metadata.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaMetaData;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandlerUtils;
import de.galbevo.firstspirit.json.JsonObject;
import de.galbevo.firstspirit.json.values.JsonBooleanValue;
import de.galbevo.firstspirit.json.values.JsonNullValue;
import de.galbevo.firstspirit.json.values.JsonStringValue;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

/**
 * JSON generation handler for {@link Media} content types
 */
public class JsonMediaHandler implements JsonHandler<Media> {
    public static final String KEY_FILE_NAME = "fileName";
    public static final String KEY_MEDIA_TYPE = "mediaType";
    public static final String KEY_LANGUAGE_DEPENDENT = "languageDependent";
    public static final String KEY_RESOLUTIONS_META_DATA = "resolutionsMetaData";
    public static final String KEY_FILE_META_DATA = "fileMetaData";
    public static final String KEY_DESCRIPTION = "description";

    public static final String VALUE_FILE = "FILE";
    public static final String VALUE_PICTURE = "PICTURE";

    @Override
    public JsonObject handle(final JsonGenerationContext context, final Media media) {

        final JsonObject mediaJson = JsonObject.create();
        JsonHandlerUtils.appendElementMeta(context, media, mediaJson);
        mediaJson.put("uidType", JsonStringValue.ofNullable(media.getUidType().name()));
        mediaJson.put(KEY_MEDIA_TYPE, JsonStringValue.of(JsonHandlerUtils.getMediaTypeString(media)));
        mediaJson.put(KEY_FILE_NAME, JsonStringValue.ofNullable(media.getFilename()));
        mediaJson.put(KEY_LANGUAGE_DEPENDENT, JsonBooleanValue.of(media.isLanguageDependent()));

        JsonHandlerUtils.appendMetaFormData(context, mediaJson, media);

        // type 0 is a file, anything else is handled as a picture
        if (Media.FILE == media.getType()) {
            final File file = media.getFile(context.getLanguage());
            final boolean isFileSet = isSet(file);

            // The description is null when the file is missing or has no revision, even if a file
            // object exists.
            mediaJson.put(KEY_DESCRIPTION, isFileSet ? JsonStringValue.ofNullable(file.getDescription()) : JsonNullValue.NULL);

            if (isFileSet) {
                mediaJson.put(JsonMediaHandler.KEY_FILE_META_DATA, context.handle(file));
            } else {
                mediaJson.put(JsonMediaHandler.KEY_FILE_META_DATA, JsonNullValue.NULL);
            }
            // The URL is written whether or not the file is set.
            mediaJson.put("url", JsonHandlerUtils.getAbsoluteURLValueFor(media, context));

        } else {
            final Picture picture = media.getPicture(context.getLanguage());
            final Project project = JsonHandlerUtils.getFirstSpiritGenerationContext(context).getProject();
            // Resolutions are fetched for every picture but only iterated when the picture is set.
            final List<Resolution> resolutions = project.getResolutions();

            if (isSet(picture, context)) {
                final JsonObject resolutionsMetaData = JsonObject.create();
                for (final Resolution resolution : resolutions) {
                    final Optional<MediaMetaData> mediaMetaData = getPictureMetaData(picture, resolution);
                    // Every project resolution gets a key, with JSON null when its metadata is
                    // absent or unreadable. For example, uids A and B where only A has data give
                    // {"A": {..., "url": ...}, "B": null}.
                    if (mediaMetaData.isPresent()) {
                        final JsonObject jsonMetaData = (JsonObject) context.handle(mediaMetaData.get());
                        // The url key is added to the object returned by the metadata handler, so
                        // that handler must return a JsonObject.
                        jsonMetaData.put("url", JsonHandlerUtils.getAbsoluteURLValueFor(media, context, resolution));

                        resolutionsMetaData.put(resolution.getUid(), jsonMetaData);
                    } else {
                        resolutionsMetaData.put(resolution.getUid(), JsonNullValue.NULL);
                    }
                }
                mediaJson.put("resolutionsMetaData", resolutionsMetaData);

                mediaJson.put(KEY_DESCRIPTION, JsonStringValue.ofNullable(picture.getDescription()));
            } else {
                mediaJson.put("resolutionsMetaData", JsonNullValue.NULL);
                mediaJson.put(KEY_DESCRIPTION, JsonNullValue.NULL);
            }
        }

        return mediaJson;
    }

    /**
     * A picture counts as set only when metadata for the project's original resolution exists and
     * has a revision; a read error counts as not set.
     */
    private boolean isSet(final Picture picture, final JsonGenerationContext context) {
        if (picture == null)
            return false;

        final Optional<MediaMetaData> pictureMetaData = getPictureMetaData(picture, JsonHandlerUtils.getFirstSpiritGenerationContext(context).getProject().getOriginalResolution());

        return pictureMetaData.isPresent() && pictureMetaData.get().getRevision() != null;
    }

    private boolean isSet(final File file) {
        return file != null && file.getFileRevision() != null;
    }


    /**
     * Turns an IOException into an empty Optional, so callers treat unreadable metadata the same
     * as missing metadata.
     */
    private Optional<MediaMetaData> getPictureMetaData(final Picture picture, final Resolution resolution) {
        try {
            final MediaMetaData mediaMetaData = picture.getPictureMetaData(resolution);

            return Optional.ofNullable(mediaMetaData);
        } catch (final IOException e) {
            return Optional.empty();
        }
    }

    @Override
    public Class<Media> getSupportedClass() {
        return Media.class;
    }
}
