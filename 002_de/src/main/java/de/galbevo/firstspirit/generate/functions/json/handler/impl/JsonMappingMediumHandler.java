/*
 * Turns a MappingMedium into a JSON object with fsType, media, resolution and areas keys. The
 * media part is a reduced media object built here. When a medium exists, it is extended with
 * element meta, an absolute URL for the mapping's resolution, and the picture metadata for that
 * resolution. Resolution and areas are converted by dispatching through the context. A failed
 * metadata lookup, from I/O or a null picture, yields an error object under pictureMetaData
 * instead of failing the whole mapping.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl;

import de.galbevo.firstspirit.access.editor.value.MappingMedium;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaMetaData;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandlerUtils;
import de.galbevo.firstspirit.json.JsonElement;
import de.galbevo.firstspirit.json.JsonErrorObjectImpl;
import de.galbevo.firstspirit.json.JsonObject;
import de.galbevo.firstspirit.json.values.JsonNullValue;
import de.galbevo.firstspirit.json.values.JsonStringValue;

import java.io.IOException;
import java.util.Optional;

/**
 * JSON generation handler for {@link MappingMedium} content types
 *
 * @see JsonMediaHandler
 */
public class JsonMappingMediumHandler implements JsonHandler<MappingMedium> {

    /**
     * Constants designating the {@link Resolution} within the {@link JsonGenerationContext}
     */
    static final String ATTR_PICTURE_RESOLUTION = "PICTURE_RESOLUTION";

    static final String KEY_MEDIA = "media";

    static final String KEY_RESOLUTION = "resolution";

    static final String KEY_AREAS = "areas";

    static final String KEY_PICTURE_META_DATA = "pictureMetaData";

    @Override
    public JsonObject handle(final JsonGenerationContext context, final MappingMedium mapping) {
        final JsonObject mappingMediumJson = JsonObject.create();
        mappingMediumJson.put("fsType", JsonStringValue.of(MappingMedium.class.getSimpleName()));


        final Media media = mapping.getMedium();
        // createMediaJson returns JSON null for a null medium and a JsonObject otherwise, which
        // the cast in the branch below relies on.
        final JsonElement<?> jsonMediaResult = createMediaJson(media, context);

        final Resolution resolution = mapping.getResolution();

        if (media != null) {
            final JsonObject jsonMedia = (JsonObject) jsonMediaResult;
            JsonHandlerUtils.appendElementMeta(context, media, jsonMedia);

            jsonMedia.put("url", JsonHandlerUtils.getAbsoluteURLValueFor(media, context, resolution));

            final Picture picture = mapping.getPicture();
            try {
                // A null picture causes an NPE, which is caught below.
                final Optional<MediaMetaData> mediaMetaData = Optional.ofNullable(picture.getPictureMetaData(resolution));

                if (mediaMetaData.isPresent()) {
                    // The cast expects the handler for MediaMetaData to return an object, as
                    // JsonMediaMetaDataHandler does.
                    final JsonObject jsonMetaData = (JsonObject) context.handle(mediaMetaData.get());
                    jsonMedia.put(KEY_PICTURE_META_DATA, jsonMetaData);
                } else {
                    jsonMedia.put(KEY_PICTURE_META_DATA, JsonNullValue.NULL);
                }
            } catch (IOException | NullPointerException e) {
                // The message names the picture by reference name; with a null picture it reads
                // "picture(uid=null)".
                jsonMedia.put(KEY_PICTURE_META_DATA, new JsonErrorObjectImpl("MediaMetaData could not be retrieved for picture(uid=" + (picture != null ? picture.getReferenceName() : null) + ')'));
            }
            mappingMediumJson.put(KEY_MEDIA, jsonMedia);
        } else {
            mappingMediumJson.put(KEY_MEDIA, jsonMediaResult);
        }

        // Resolution and areas are written whether or not a medium is present.
        mappingMediumJson.put(KEY_RESOLUTION, context.handle(resolution));
        mappingMediumJson.put(KEY_AREAS, context.handle(mapping.getAreas()));

        return mappingMediumJson;
    }

    /**
     * Builds the same leading keys that JsonMediaHandler writes (element meta, uidType,
     * mediaType), without file name, language flag, meta form data, description or metadata.
     */
    private JsonElement<?> createMediaJson(final Media media, final JsonGenerationContext context) {
        if (media == null) {
            return JsonNullValue.NULL;
        }
        final JsonObject mediaJson = JsonObject.create();
        JsonHandlerUtils.appendElementMeta(context, media, mediaJson);
        mediaJson.put("uidType", JsonStringValue.ofNullable(media.getUidType().name()));
        mediaJson.put(JsonMediaHandler.KEY_MEDIA_TYPE, JsonStringValue.of(JsonHandlerUtils.getMediaTypeString(media)));
        return mediaJson;
    }

    @Override
    public Class<MappingMedium> getSupportedClass() {
        return MappingMedium.class;
    }
}
