package de.galbevo.firstspirit.webedit.plugin.focus;

import java.awt.Rectangle;
import java.awt.geom.Point2D;

/**
 * Represents a section of the preview which should be reviewed.
 * In practice, the bounds property should be selected in such a way that
 * the area of interest lies in the center of the area.
 *
 * Instances of this class can be created via {@link #builder()}.
 */
public interface FocusArea {

    /**
     * Creates a new {@link FocusAreaBuilder} which can be used to create instances of this class.
     * @return The {@link FocusAreaBuilder} instance.
     */
    static FocusAreaBuilder builder() {
        // Each call returns a fresh mutable builder, so builders are not shared between callers.
        return new FocusAreaBuilderImpl();
    }

    /**
     * Retrieves the title of this focus area which will be presented to the user.
     * If a title of a focus area is empty, a generic title will be chosen for it.
     *
     * @return The title of this focus area.
     */
    String getTitle();

    /**
     * Retrieves the bounds rectangle of this focus area.
     * The preview representation will scale the preview html document proportionally to the client's canvas.
     *
     * @return The bounds rectangle.
     */
    Rectangle getBounds();

    /**
     * Retrieves the predominant orientation of this focus area.
     * In the web client, this orientation will be presented using a compass.
     *
     * If an orientation has been set, its components must lie within the range [-1, 1].
     * In contrast to Java itself, y herein grows upwards and x rightwards.
     * Moreover, mathematical coordinates are used instead of screen coordinates which are inverted vertically.
     *
     * If an orientation has not been set, i.e. this method returns {@code null}, then no compass will be displayed.
     *
     * @return The predominant orientation or {@code null} if no orientation has been set.
     */
    Point2D.Double getOrientation();
}
