/*
 * Turns MediaMetaData into a flat JSON object with width, height, extension, mimeType and
 * fileSize, each read directly from the metadata. A missing extension or MIME type becomes JSON
 * null, and the MIME type is written in its toString form.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl;

import de.galbevo.firstspirit.access.store.mediastore.MediaMetaData;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.json.JsonObject;
import de.galbevo.firstspirit.json.values.JsonNullValue;
import de.galbevo.firstspirit.json.values.JsonNumberValue;
import de.galbevo.firstspirit.json.values.JsonStringValue;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeType;

/**
 * JSON generation handler for {@link MediaMetaData} content types
 */
public class JsonMediaMetaDataHandler implements JsonHandler<MediaMetaData> {

    static final String KEY_EXTENSION = "extension";

    static final String KEY_MIME_TYPE = "mimeType";

    static final String KEY_FILE_SIZE = "fileSize";

    /**
     * There is no null check on the argument; the callers shown pass only metadata unwrapped from
     * a present Optional.
     */
    @Override
    public JsonObject handle(final JsonGenerationContext context, final MediaMetaData mediaMetaData) {
        JsonObject resJson = JsonObject.create();

        resJson.put("width", JsonNumberValue.of(mediaMetaData.getWidth()));
        resJson.put("height", JsonNumberValue.of(mediaMetaData.getHeight()));
        resJson.put(KEY_EXTENSION, JsonStringValue.ofNullable(mediaMetaData.getExtension()));

        final MimeType mimeType = mediaMetaData.getMimeType();
        // The explicit check is needed because toString cannot be called on a missing MIME type,
        // and ofNullable alone would not cover it.
        if (mimeType != null) {
            resJson.put(KEY_MIME_TYPE, JsonStringValue.ofNullable(mimeType.toString()));
        } else {
            resJson.put(KEY_MIME_TYPE, JsonNullValue.NULL);
        }
        resJson.put(KEY_FILE_SIZE, JsonNumberValue.of(mediaMetaData.getSize()));

        return resJson;
    }

    @Override
    public Class<MediaMetaData> getSupportedClass() {
        return MediaMetaData.class;
    }
}
