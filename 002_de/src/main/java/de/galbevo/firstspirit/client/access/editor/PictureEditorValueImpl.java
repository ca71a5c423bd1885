/*
 * Reads and writes picture values as tagged attributes, adding width, height, spacing and border
 * to the medium handling of the base class. parseValue, appendTags and copy each call the base
 * class first and then handle the same five numbers. So a field added here must be handled in all
 * three to survive a parse, format and copy round trip.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.PictureEditorValue;
import de.galbevo.firstspirit.access.editor.value.GraphicalMedium;
import de.galbevo.firstspirit.access.editor.value.GraphicalMediumImpl;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomPicture;

import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * A picture editor value.
 */
public class PictureEditorValueImpl extends AbstractMediumEditorValue<GraphicalMedium> implements PictureEditorValue {

  @Override
  public Class<GraphicalMedium> getValueType() {
    return GraphicalMedium.class;
  }

  @Override
  protected GraphicalMedium parseValue(Language language, HashMap<String, Element> attributes) {
    // The base class parses the medium itself and may return null; the size fields below are read
    // independently of it.
    GraphicalMedium value = super.parseValue(language, attributes);

    // WIDTH wins over HTMLWIDTH, which is only read when WIDTH gives no number; for example, a
    // value with just HTMLWIDTH 120 ends up with width 120. HEIGHT falls back to HTMLHEIGHT the
    // same way.
    Integer width = parseInteger(attributes.get("WIDTH"));
    if (width == null) {
      width = parseInteger(attributes.get("HTMLWIDTH"));
    }
    Integer height = parseInteger(attributes.get("HEIGHT"));
    if (height == null) {
      height = parseInteger(attributes.get("HTMLHEIGHT"));
    }
    Integer hSpace = parseInteger(attributes.get("HSPACE"));
    Integer vSpace = parseInteger(attributes.get("VSPACE"));
    Integer border = parseInteger(attributes.get("BORDER"));

    // A value is created only when at least one of the five numbers was found; otherwise a null
    // result from the base class stays null.
    if (width != null || height != null || hSpace != null || vSpace != null || border != null) {
      if (value == null) {
        value = getEmpty(language);
      }
      // All five setters run, so numbers that are not present overwrite any earlier ones with
      // null.
      value.setWidth(width);
      value.setHeight(height);
      value.setHorizontalSpace(hSpace);
      value.setVerticalSpace(vSpace);
      value.setBorderWidth(border);
    }

    return value;
  }

  @Override
  protected void appendTags(StringBuilder result, GraphicalMedium value) {
    super.appendTags(result, value);

    // Sizes are always written as WIDTH and HEIGHT, never under the HTML names, so a value read
    // from HTMLWIDTH is written back as WIDTH.
    appendTag(result, "WIDTH", value.getWidth());
    appendTag(result, "HEIGHT", value.getHeight());
    appendTag(result, "HSPACE", value.getHorizontalSpace());
    appendTag(result, "VSPACE", value.getVerticalSpace());
    appendTag(result, "BORDER", value.getBorderWidth());
  }

  @Override
  protected GraphicalMedium copy(GraphicalMedium from, GraphicalMedium to) {
    // The base copy may return a new target, so the five fields are set on its result; they are
    // copied only when the source is not null.
    to = super.copy(from, to);
    if (from != null) {
      to.setWidth(from.getWidth());
      to.setHeight(from.getHeight());
      to.setHorizontalSpace(from.getHorizontalSpace());
      to.setVerticalSpace(from.getVerticalSpace());
      to.setBorderWidth(from.getBorderWidth());
    }
    return to;
  }

  @Override
  public GomPicture getForm() {
    return (GomPicture) super.getForm();
  }

  @Override
  protected GraphicalMedium getEmpty(Language language) {
    return new GraphicalMediumImpl(language);
  }

}
