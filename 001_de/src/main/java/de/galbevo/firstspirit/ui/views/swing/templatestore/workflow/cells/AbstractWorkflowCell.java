package de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells;

import java.awt.Point;
import java.awt.geom.Point2D;

import de.galbevo.firstspirit.workflow.model.Transition;

import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.Port;

/**
 * Base class for special graph cells.
 * 
 */
public abstract class AbstractWorkflowCell<T> extends DefaultGraphCell {

	private static final long serialVersionUID = 1L;

	/**
	 * Set only by clone; while true the port fields may belong to another cell.
	 */
	private boolean update = false;

	// port orientations: 0 = west, 1 = east, 2 = north, 3 = south
	private WorkflowPort west = new WorkflowPort(Transition.PROPERTY_VALUE_WEST_PORT);
	private WorkflowPort east = new WorkflowPort(Transition.PROPERTY_VALUE_EAST_PORT);
	private WorkflowPort north = new WorkflowPort(Transition.PROPERTY_VALUE_NORTH_PORT);
	private WorkflowPort south = new WorkflowPort(Transition.PROPERTY_VALUE_SOUTH_PORT);

	protected AbstractWorkflowCell(T element) {
		super(element);

		add(west);
		add(east);
		add(north);
		add(south);
	}

	/**
	 * Gets the user object of this cell.
	 * 
	 * @return the user object
	 */
	@Override
	public T getUserObject() {
		return (T) super.getUserObject();
	}

	/**
	 * Gets a port in west direction.
	 * 
	 * @return Port
	 */
	public Port getWestPort() {
		// Each port getter refreshes the fields first, so a cloned cell never hands out its source
		// cell's port.
		updatePorts();
		return west;
	}

	/**
	 * Gets a port in east direction.
	 * 
	 * @return Port
	 */
	public Port getEastPort() {
		updatePorts();
		return east;
	}

	/**
	 * Gets a port in north direction.
	 * 
	 * @return Port
	 */
	public Port getNorthPort() {
		updatePorts();
		return north;
	}

	/**
	 * Gets a port in south direction.
	 * 
	 * @return Port
	 */
	public Port getSouthPort() {
		updatePorts();
		return south;
	}

	/**
	 * Translates the location of the cell to match the location of the port.
	 * 
	 * @param port
	 *          the specified port
	 * @return translated point
	 */
	public Point adjustToPort(Port port) {

		Point location = GraphConstants.getBounds(attributes).getBounds().getLocation();
		Point2D offset = GraphConstants.getOffset(port.getAttributes());

		// The port offset is subtracted, so the result is where the cell must sit for that port to
		// land on the cell's old location. Fractions of the offset are truncated by the int cast.
		location.translate((int)-offset.getX(), (int)-offset.getY());

		return location;
	}

	/**
	 * Determines the appropriate port for a given location relative to this cell.
	 * 
	 * @param location
	 *          the specified location
	 * @return the appropriate Port
	 */
	public abstract Port getAppropriatePort(Point2D location);

	/**
	 * Returns the absolute center of this cell.
	 * 
	 * @return the cell center.
	 */
	public abstract Point2D getCenter();

	@Override
	public Object clone() {
		// A clone gets copies of the child ports, but these fields still point at the source
		// cell's ports, so the next port lookup must re-read them from the children.
		AbstractWorkflowCell workflowCell = (AbstractWorkflowCell)super.clone();
		workflowCell.update = true;

		return workflowCell;
	}

	/**
	 * Rebinds the four port fields to this cell's own children by orientation, once after cloning.
	 * It assumes every child is a WorkflowPort; any other child type fails the cast.
	 */
	private void updatePorts() {

		if (!update)
			return;

		for (int i = 0; i < getChildCount(); i++) {

			WorkflowPort port = (WorkflowPort)getChildAt(i);

			switch (port.getOrientation()) {
			case Transition.PROPERTY_VALUE_WEST_PORT:
				west = port;
				break;
			case Transition.PROPERTY_VALUE_EAST_PORT:
				east = port;
				break;
			case Transition.PROPERTY_VALUE_NORTH_PORT:
				north = port;
				break;
			case Transition.PROPERTY_VALUE_SOUTH_PORT:
				south = port;
				break;
			}
		}

		update = false;
	}
}
