package de.galbevo.firstspirit.generate.functions.json.handler.impl;

import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.json.JsonObject;
import de.galbevo.firstspirit.json.values.JsonNumberValue;
import de.galbevo.firstspirit.json.values.JsonStringValue;

/**
 * Handles {@link Resolution} and constructs an JsonObject from it.
 * The resulting object represents the following JSON-Structure:
 * <br><br>
 * Resolution {<br>
 * &#32;&#32;&#32;&#32;fsType: string<br>
 * &#32;&#32;&#32;&#32;uid: string<br>
 * &#32;&#32;&#32;&#32;width: int<br>
 * &#32;&#32;&#32;&#32;height: int<br>
 * }<br>
 * <br>
 *
 * @see #handle(JsonGenerationContext, Resolution)
 */
public class JsonResolutionHandler implements JsonHandler<Resolution> {

  @Override
  public JsonObject handle(final JsonGenerationContext context, final Resolution resolution) {
    final JsonObject resJson = JsonObject.create();
    // fsType is always "Resolution", taken from the class name.
    resJson.put("fsType", JsonStringValue.of(Resolution.class.getSimpleName()));
    resJson.put("uid", JsonStringValue.of(resolution.getUid()));
    // Width and height are written as JSON numbers, not strings.
    resJson.put("width", JsonNumberValue.of(resolution.getWidth()));
    resJson.put("height", JsonNumberValue.of(resolution.getHeight()));
    return resJson;
  }

  @Override
  public Class<Resolution> getSupportedClass() {
    return Resolution.class;
  }

}
