/*
 * Builds the JSON object for one index record. The identifier and fsType ("Record", the simple
 * name of Index.Record) are always present. A "value" key is added when a JSON-supporting aspect
 * is in the context, and a "url" key when a URL-supporting aspect is. The aspects and the record's
 * data value come from attributes that JsonIndexHandler sets before dispatching each record;
 * without them only the two base keys are written. Aspect failures are logged as warnings and do
 * not stop the record: a value failure becomes an error object, a URL failure leaves JSON null.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl;

import de.galbevo.firstspirit.client.access.editor.lists.Index;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.JsonSupporting;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.UrlGenerationContext;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.UrlSupporting;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.json.JsonElement;
import de.galbevo.firstspirit.json.JsonErrorObjectImpl;
import de.galbevo.firstspirit.json.JsonObject;
import de.galbevo.firstspirit.json.JsonPair;
import de.galbevo.firstspirit.json.values.JsonNullValue;
import de.galbevo.firstspirit.json.values.JsonStringValue;

import java.util.Optional;

public class JsonIndexRecordHandler implements JsonHandler<Index.Record> {

  static final String MESSAGE_ERROR_IN_JSON_SUPPORTING_HANDLE = "Error in JsonSupporting#handle.\n";

  /**
   * Filled with the aspect's class name and then the name of its supported class.
   */
  static final String MESSAGE_HANDLE_RETURNS_NULL = "DataAccess-aspect '%s' returns null but must return a JsonElement (supportedClass = '%s').";

  @Override
  public JsonObject handle(JsonGenerationContext context, Index.Record object) {
    final JsonObject record = JsonObject.create();

    record.put(JsonPair.of("identifier", JsonStringValue.of(object.getIdentifier())));
    record.put(JsonPair.of("fsType", JsonStringValue.of(getSupportedClass().getSimpleName())));

    final Optional<JsonSupporting> optionalJsonSupporting = context.getAttribute(JsonIndexHandler.ATTR_INDEX_JSON_SUPPORTING_ASPECT);
    optionalJsonSupporting.ifPresent(jsonSupporting -> {

      final Optional<Object> optionalDapValue = context.getAttribute(JsonIndexHandler.ATTR_INDEX_RECORD_DAP_VALUE);
      JsonElement<?> recordJsonValue;

      // With no data value for this record, "value" is JSON null and the aspect is not called.
      if (!optionalDapValue.isPresent()) {
        recordJsonValue = JsonNullValue.NULL;
      }
      else {
        try {
          final Object dapValue = optionalDapValue.get();
          recordJsonValue = jsonSupporting.handle(context, dapValue);

          // Only with the flag enabled does a null result become an exception, which the catch
          // below turns into an error object. With the flag off, the null is passed to put
          // unchanged.
          if (TsFeatures.CORE_12966.isEnabled() && recordJsonValue == null) {
            // if the value is null but the dapAspect threw no exception
            throw new NullPointerException(
                String.format(MESSAGE_HANDLE_RETURNS_NULL, jsonSupporting.getClass().getName(), jsonSupporting.getSupportedClass().getName())
            );
          }
        }
        catch (RuntimeException e) {
          // With the flag on, toString adds the exception class, e.g.
          // "java.lang.NullPointerException: DataAccess-aspect ..."; otherwise only getMessage is
          // used, which shows as "null" when the exception has no message.
          final String message = MESSAGE_ERROR_IN_JSON_SUPPORTING_HANDLE +
              (TsFeatures.CORE_12966.isEnabled() ? e.toString() : e.getMessage());
          context.getLogger().logWarning(message);
          recordJsonValue = new JsonErrorObjectImpl(message);
        }
      }

      record.put("value", recordJsonValue);
    });


    final Optional<UrlSupporting> optionalUrlSupporting = context.getAttribute(JsonIndexHandler.ATTR_INDEX_URL_SUPPORTING_ASPECT);
    optionalUrlSupporting.ifPresent(urlSupporting -> {

      final Optional<Object> optionalDapValue = context.getAttribute(JsonIndexHandler.ATTR_INDEX_RECORD_DAP_VALUE);

      if (!optionalDapValue.isPresent()) {
        record.put("url", JsonNullValue.NULL);
        return;
      }

      // The URL context is derived from the JSON context only when there is a value to resolve.
      final UrlGenerationContext urlContext = UrlGenerationContext.builder().from(context).create();

      JsonElement<?> urlValue = JsonNullValue.NULL;
      try {
        final Optional<String> url = urlSupporting.getUrl(urlContext, optionalDapValue.get());
        urlValue = JsonStringValue.ofNullable(url.orElse(null));
      }
      catch (Exception e) {
        final String message = "Error in UrlSupporting#getUrl.\n" + e.getMessage();
        context.getLogger().logWarning(message);
      }

      record.put("url", urlValue);
    });

    return record;
  }

  @Override
  public Class<Index.Record> getSupportedClass() {
    return Index.Record.class;
  }
}
