/*
 * Wraps a workflow Transition as a JGraph edge. The constructor applies fixed styling, an opaque
 * white background and a filled classic arrow at the line end, and then calls update. update
 * copies the display name, label position and control points from the transition's properties into
 * the edge's attribute map. It must be called again after the transition changes for the edge to
 * show the change. createEdgeView supplies a TransitionView for drawing, and createPropertyModel
 * supplies a TransitionEdgePropertiesModel for editing.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.ui.common.Updateable;
import de.galbevo.firstspirit.ui.common.graph.EdgeViewFactory;
import de.galbevo.firstspirit.ui.properties.AbstractSubjectBasedPropertiesModel;
import de.galbevo.firstspirit.workflow.model.Transition;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;

import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.EdgeView;
import org.jgraph.graph.GraphConstants;

/**
 * <p>JGraph-Edge representation for a {@link de.galbevo.firstspirit.workflow.model.Transition}.</p>
 * <p>This class provides an always valid representation of a transition.</p>
 */
public class TransitionEdge extends DefaultEdge implements Updateable, EdgeViewFactory, CellPropertiesModelFactory {
  private static final long serialVersionUID = 5179327653616221454L;

  /**
   * The class object serves as the logging category.
   */
  private static final Class<?> LOGGER = TransitionEdge.class;

  /**
   * Fallback control points used when the transition has no transition.points property. update
   * copies the array into a new list, but the Point objects themselves are shared.
   */
  public static final Point[] DEFAULT_POINTS = new Point[] {
      new Point(270, 60),
      new Point(370, 60)
  };

  public TransitionEdge(final SpecialistsBroker broker, final Transition transition) {
    super(transition);

    // Fetched once and kept for the display names used in update and toString.
    _uiAgent = broker.requireSpecialist(UIAgent.TYPE);

    GraphConstants.setOpaque(attributes, true);
    GraphConstants.setBackground(attributes, Color.white);

    GraphConstants.setLineEnd(attributes, GraphConstants.ARROW_CLASSIC);
    GraphConstants.setEndFill(attributes, true);

    // update runs last, so the styling is already in the attribute map, and it relies on the user
    // object set by super(transition).
    update();
  }

  public Transition getTransition() {
    return (Transition) getUserObject();
  }

  @Override
  public void setUserObject(final Object userObject) {
    // Null and Transition objects are accepted. Anything else is ignored and only logged at debug
    // level, so this setter never hands getTransition's cast another type.
    if ((userObject == null) || (userObject instanceof Transition)) {
      super.setUserObject(userObject);
    } else if (Logging.isDebugEnabled(LOGGER)) {
      Logging.logDebug("TransitionCell.setUserObject(): object rejected: \"" + userObject + "\" ("
          + userObject.getClass().getName() + ")", LOGGER);
    }
  }

  /**
   * Takes label, label position and points of this edge from the transition.
   */
  @Override
  public final void update() {
    final Transition transition = getTransition();

    final String name = _uiAgent.getDisplayName(transition);
    // A null display name becomes an empty string, so the label value is never null.
    GraphConstants.setValue(attributes, name != null ? name : "");

    final Point2D labelPos = (Point2D) transition.getProperty("transition.labelPos");
    GraphConstants.setLabelPosition(attributes,
        labelPos != null ? labelPos : new AttributeMap.SerializablePoint2D(500.0, 0.0));

    // The properties are cast without checks, so transition.points must hold a Point2D[] and
    // transition.labelPos a Point2D.
    Point2D[] points = (Point2D[]) transition.getProperty("transition.points");
    if (points == null) {
      points = DEFAULT_POINTS;
    }
    GraphConstants.setPoints(attributes, new ArrayList<Point2D>(Arrays.asList(points)));
  }

  @Override
  public EdgeView createEdgeView() {
    return new TransitionView(this);
  }

  @Override
  public AbstractSubjectBasedPropertiesModel<TransitionEdge>
  createPropertyModel(final SpecialistsBroker broker) {
    return new TransitionEdgePropertiesModel(broker);
  }

  @Override
  public String toString() {
    // Returns the same display name as the label, but without replacing null by an empty string.
    return _uiAgent.getDisplayName(getTransition());
  }

  private final UIAgent _uiAgent;
}
