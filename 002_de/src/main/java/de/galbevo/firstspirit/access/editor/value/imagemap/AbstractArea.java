package de.galbevo.firstspirit.access.editor.value.imagemap;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.validation.FormValidatingType;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.access.link.LinkFactory;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormValidator;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.ui.gadgets.ValueState;

import java.awt.Point;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Abstract base class for {@link Area areas}, providing method to handle their link.
 */
public abstract class AbstractArea implements FormValidatingType, Area {

  /**
   * Supported shapes.
   */
  public enum Shape {

    /**
     * A polygon shaped area, using an undefined amount of points to describe this area.
     * @see PolyArea
     */
    POLY,

    /**
     * A circle shaped area, using a center point and a radius.
     * @see CircleArea
     */
    CIRCLE,

    /**
     * A rectangle shaped area, using upper left and right lower corner to specify its position and dimension.
     * @see RectArea
     */
    RECT
  }

  private Link _link;
  private ValueState _valueState;

  @Override
  public Link getLink() {
    return _link;
  }

  /**
   * Sets the link this area should point to.
   *
   * @param _link the new link
   */
  public void setLink(final Link _link) {
    this._link = _link;
  }

  /**
   * Getter method.
   *
   * @return the value state
   */
  public ValueState getValueState() {
    // An unset state counts as OK, so this getter never returns null.
    return _valueState == null ? ValueState.OK : _valueState;
  }

  /**
   * Setter method.
   *
   * @param valueState the value state to set
   */
  public void setValueState(final ValueState valueState) {
    this._valueState = valueState;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validateForm(FormValidator validator, Language slot) {
    // Areas without a link have nothing to validate.
    Link link = this.getLink();

    if (link != null) {
      FormData formData = link.getFormData();
      LinkTemplate linkTemplate = link.getTemplate();

      // Only the given language slot is validated, in the image map container context.
      validator.validate(formData, ContainerType.CMS_INPUT_IMAGEMAP, linkTemplate, Collections.singletonList(slot));
    }
  }

  /**
   * Equality here compares links only; subclasses add their geometry on top of this check.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (obj instanceof Area) {
      Area area = (Area) obj;
      return NullSafe.equal(getLink(), area.getLink());
    }
    // Non-area objects fall back to identity equality, which already failed above, so this is
    // false.
    return super.equals(obj);
  }

  @Override
  public int hashCode() {
    // Only the link enters the hash, so areas with equal links share a base hash whatever their
    // shape.
    return HashCodeBuilder.hash(1185, getLink());
  }

  /**
   * Creates a new area with the given shape, parsing it's coordinates from the given string.
   * <p>
   *   Coordinate string must be in HTML image map format.
   * </p>
   * @param shape the shape of the area
   * @param coordinates the string containing the coordinates to parse for the given shape
   * @return a new area with the given shape
   */
  public static AbstractArea create(Shape shape, String coordinates) {
    // The coordinate string is comma separated; too few tokens or non-integer tokens make the
    // shape parser throw.
    switch (shape) {
      case CIRCLE:
        return CircleAreaImpl.fromCoordinates(coordinates);
      case POLY:
        return PolyAreaImpl.fromCoordinates(coordinates);
      case RECT:
        return RectAreaImpl.fromCoordinates(coordinates);
      default:
        throw new IllegalArgumentException("Area does not support the shape '"+shape.name().toLowerCase()+"'!");
    }
  }

  /**
   * Creates a clone of the given area in the context of a target broker.
   * <p>
   * Is used for cloning an area in order to associate the area with the target broker the clone was created in.
   *
   * @return a clone of the given area associated with the given target broker context
   */
  public static AbstractArea clone(Area area, SpecialistsBroker _targetBroker) {
    // Every shipped visitor branch returns a clone, so a null result would mean an unknown area
    // implementation.
    return Objects.requireNonNull(area.receive(new CreateCloneVisitor(_targetBroker)));
  }

  private static class CreateCloneVisitor implements Visitor<AbstractArea> {
    /**
     * The target broker for cloning links.
     */
    private final SpecialistsBroker _broker;

    /**
     * Creates a new clone visitor using the given broker, thus specifying the target context.
     *
     * @param _broker the target broker
     */
    CreateCloneVisitor(final SpecialistsBroker _broker) {
      this._broker = _broker;
    }

    @Override
    public AbstractArea visit(RectArea area) {
      final Point origLeftTop = area.getLeftTop();
      final Point origRightBottom = area.getRightBottom();

      RectAreaImpl clone = new RectAreaImpl();
      // Coordinates are copied rather than the Point objects, so the clone does not share mutable
      // state with the original.
      clone.setLeftTop(origLeftTop.x, origLeftTop.y);
      clone.setRightBottom(origRightBottom.x, origRightBottom.y);
      importLink(area, clone);
      return clone;
    }

    @Override
    public AbstractArea visit(CircleArea area) {
      final Point origCenter = area.getCenter();
      final int origRadius = area.getRadius();

      CircleAreaImpl clone = new CircleAreaImpl();
      clone.setCenter(origCenter);
      clone.setRadius(origRadius);
      importLink(area, clone);
      return clone;
    }

    @Override
    public AbstractArea visit(PolyArea area) {
      final List<Point> origPoints = area.getPoints();

      PolyAreaImpl clone = new PolyAreaImpl();
      // setPoints copies each point and drops a closing point that repeats the first.
      clone.setPoints(origPoints);
      importLink(area, clone);
      return clone;
    }

    /**
     * The link is cloned into the target broker's context, keeping its language; a null link stays
     * null.
     */
    private void importLink(Area origArea, AbstractArea clone) {
      final Link origLink = origArea.getLink();
      if (origLink != null) {
        clone.setLink(LinkFactory.cloneLink(origLink, _broker, origLink.getLinkLanguage()));
      }
    }
  }
}
