/*
 * Callbacks shared by the crop UI classes: image and selection bounds, ratio-constrained rectangle
 * calculation, selection insert, remove and reselect, and a flag marking that the selection is
 * being changed.
 */
package de.galbevo.firstspirit.client.gui.picture;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public interface PictureCropHost
{
	Rectangle2D getSelectionBounds();

	Rectangle2D getImageBounds();

	public Rectangle2D getFixedRatioSelectionBounds( Point2D startPoint, Point2D shapePoint, Point2D fixedEndPoint, double ratio );

	public Rectangle2D applyFixedBounds( Rectangle2D bounds );

	public double getSelectionRatio();


	void insertSelection();

	void removeSelection();

	void reselectSelection();

	void setChangingSelection( boolean changingSelection );
}
