package de.galbevo.firstspirit.generate.functions.json.handler.impl;

import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.json.JsonElement;
import de.galbevo.firstspirit.json.JsonObject;
import de.galbevo.firstspirit.json.values.JsonStringValue;
import de.galbevo.or.schema.Entity;

/**
 * Handles {@link Option} and constructs an JsonObject from it.
 * The resulting object represents the following JSON-Structure:
 * <code><pre>
 * JsonOption {
 *     identifier: string // the entity's GID, when option represents an entity, otherwise the option's key
 *     fsType: string
 *     label: string
 * }
 * </pre></code><br>
 *
 * @see #handle(JsonGenerationContext, Option)
 * @see Option
 * @see JsonObject
 */
public class JsonOptionHandler implements JsonHandler<Option> {

  @Override
  public JsonElement<?> handle(final JsonGenerationContext context, final Option option) {
    final JsonObject result = JsonObject.create();
    // An option backed by an entity is identified by the entity's GID, because the option key
    // alone does not name the record; every other option falls back to its key.
    final String key = retrieveKeyFrom(option);
    result.put("identifier", JsonStringValue.of(key));
    // The type name comes from getSupportedClass, so it always reads "Option", whatever concrete
    // option class is passed in.
    result.put("fsType",
        JsonStringValue.of(getSupportedClass().getSimpleName()));
    // The label follows the context language, so the same option renders different labels per
    // generation language.
    final String label = option.getLabel(context.getLanguage());
    result.put("label", JsonStringValue.of(label));
    return result;
  }

  private String retrieveKeyFrom(final Option option) {
    final Object value = option.getValue();
    // The instanceof check also covers a null value, which yields false and so falls through to
    // the option key.
    if (value instanceof Entity) {
      return String.valueOf(((Entity) value).getGid());
    }
    return option.getKey();
  }


  @Override
  public Class<Option> getSupportedClass() {
    return Option.class;
  }

}
