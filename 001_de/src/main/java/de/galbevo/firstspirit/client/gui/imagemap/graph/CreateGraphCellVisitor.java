/*
 * Turns each kind of image-map area into a JGraph cell that carries the area as its user object.
 * It does so through a single visitor instance. Rectangles and circles become vertex cells whose
 * bounds come from BoundsVisitor. Polygons become edges whose points trace the closed outline.
 * Every cell is marked non-editable.
 */
package de.galbevo.firstspirit.client.gui.imagemap.graph;

import de.galbevo.firstspirit.access.editor.value.imagemap.Area;
import de.galbevo.firstspirit.access.editor.value.imagemap.BoundsVisitor;
import de.galbevo.firstspirit.access.editor.value.imagemap.CircleArea;
import de.galbevo.firstspirit.access.editor.value.imagemap.PolyArea;
import de.galbevo.firstspirit.access.editor.value.imagemap.RectArea;

import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;

public enum CreateGraphCellVisitor implements Area.Visitor<DefaultGraphCell> {

    INSTANCE;

    @Override
    public DefaultGraphCell visit(RectArea rectArea) {
        final DefaultGraphCell rectCell = new DefaultGraphCell(rectArea);
        GraphConstants.setBounds(rectCell.getAttributes(), (Rectangle2D) rectArea.receive(BoundsVisitor.INSTANCE));
        GraphConstants.setEditable(rectCell.getAttributes(), false);
        return rectCell;
    }

    @Override
    public DefaultGraphCell visit(CircleArea circleArea) {
        final DefaultGraphCell circleCell = new DefaultGraphCell(circleArea);
        GraphConstants.setBounds(circleCell.getAttributes(), (Rectangle2D) circleArea.receive(BoundsVisitor.INSTANCE));
        GraphConstants.setEditable(circleCell.getAttributes(), false);
        // The circle cell is constrained so that resizing keeps its bounds square, which matches
        // the view drawing the circle from the shorter side.
        GraphConstants.setConstrained(circleCell.getAttributes(), true);
        return circleCell;
    }

    @Override
    public DefaultGraphCell visit(PolyArea polyArea) {
        final DefaultEdge polyCell = new DefaultEdge(polyArea);
        // The points are copied so that appending the closing point leaves the area's own list
        // unchanged. For example, the points A, B, C become A, B, C, A, while an empty list stays
        // empty.
        final List<Point> points = new ArrayList<>(polyArea.getPoints());
        // close the polygon by repeating the first point
        if (!points.isEmpty()) {
            points.add(points.get(0));
        }
        GraphConstants.setEditable(polyCell.getAttributes(), false);
        GraphConstants.setSelectable(polyCell.getAttributes(), true);
        // The polygon edge cannot be disconnected, so its ends stay fixed as part of the outline.
        GraphConstants.setDisconnectable(polyCell.getAttributes(), false);
        GraphConstants.setPoints(polyCell.getAttributes(), points);
        return polyCell;
    }
}
