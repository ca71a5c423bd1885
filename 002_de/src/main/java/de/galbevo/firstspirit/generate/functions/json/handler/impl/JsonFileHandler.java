/*
 * Describes a media file as a JSON object with four keys: extension, encoding, file size and MIME
 * type.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl;

import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.json.JsonObject;
import de.galbevo.firstspirit.json.values.JsonNumberValue;
import de.galbevo.firstspirit.json.values.JsonStringValue;

/**
 * Generates a JsonObject representation for the given {@link File} object.
 */
public class JsonFileHandler implements JsonHandler<File> {

    /**
     * Public key names, so other code can read the same keys from the result.
     */
    public static final String KEY_EXTENSION = "extension";
    public static final String KEY_ENCODING = "encoding";
    public static final String KEY_MIME_TYPE = "mimeType";
    public static final String KEY_FILE_SIZE = "fileSize";

    @Override
    public JsonObject handle(final JsonGenerationContext context, final File file) {
        final JsonObject fileJson = JsonObject.create();
        // ofNullable is used for the text fields, so a file with no extension, encoding or MIME
        // type still gets a key; getSize goes to JsonNumberValue.of directly.
        fileJson.put(KEY_EXTENSION, JsonStringValue.ofNullable(file.getExtension()));
        fileJson.put(KEY_ENCODING, JsonStringValue.ofNullable(file.getEncoding()));
        fileJson.put(KEY_FILE_SIZE, JsonNumberValue.of(file.getSize()));
        fileJson.put(KEY_MIME_TYPE, JsonStringValue.ofNullable(file.getMimeType()));

        return fileJson;
    }

    @Override
    public Class<File> getSupportedClass() {
        return File.class;
    }
}
