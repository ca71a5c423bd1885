package de.galbevo.firstspirit.webedit.plugin.focus;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

/**
 * This builder is used to create instances of {@link FocusArea}.
 * They are intended to point out relevant issues in render-able elements in the preview of the FirstSpirit web client.
 * Moreover, an instance of {@link FocusArea} may represent the predominant orientation of such an area of interest.
 * The instantiating of {@link FocusArea} happens via {@link FocusAreaBuilder#create()}.
 */
public interface FocusAreaBuilder {

    /**
     * Set the human readable title of this area, i.e. the message which will be presented to the client user.
     * If a title of a focus area is omitted, a generic title will be chosen for it.
     *
     * @param title A human readable string which describes the purpose of this area.
     * @return This builder.
     */
    FocusAreaBuilder title(String title);

    /**
     * Sets the bounds of the focused area.
     *
     * @param bounds Predefined bounds set to the given preview
     * @return This builder.
     */
    FocusAreaBuilder bounds(Rectangle bounds);

    /**
     * Calculates the vector {@code v} from {@code (pitch, roll, yaw)} by applying the following equations:
     *
     * <code>
     *   v.x = yaw / 90
     * </code>
     *
     * <code>
     *   v.y = -1 * pitch / 90
     * </code>
     *
     * Hereby, {@code v.y} is inverted, as the y-axis grows upwards in mathematical coordinates, but
     * it grows downwards in screen coordinates. If the length of {@code v} exceeds 1, it is normalized.
     *
     * @param pitch [-90;90]
     * @param roll  [-90;90]
     * @param yaw   [-90;90]
     * @return This builder.
     */
    FocusAreaBuilder orientationFromEulerAngles(double pitch, double roll, double yaw);

    /**
     * Calculates the unit vector {@code v} from the given {@code degree} by applying the following equation:
     *
     * <code>
     *   v.y = -1 * sin(degree)
     * </code>
     *
     * <code>
     *   v.x =  cos(degree)
     * </code>
     *
     * Hereby, {@code v.y} is inverted, as the y-axis grows upwards in mathematical coordinates, but
     * it grows downwards in screen coordinates.
     *
     * @param degree [-180;180]. 0 points towards the east (right) and 90 points towards the north (top).
     * @return This builder.
     */
    FocusAreaBuilder orientationFromDegree(double degree);

    /**
     * Sets the predominant orientation of the given area strictly from defined x and y values in a range from -1 to 1.
     *
     * @param orientationAsRatio Orientation expressed as percent ratio where x and y are between -1 and 1.
     * @return This builder.
     * @see #orientationFromEulerAngles(double, double, double)
     * @see #orientationFromDegree(double)
     * @see #orientationFromPoint(Point)
     */
    FocusAreaBuilder orientationFromRatio(Point2D.Double orientationAsRatio);

    /**
     * Calculates the orientation of the {@link FocusArea} by using a {@link Point} as reference.
     * Rules:
     * <ul>
     * <li>The size of the area must be defined via {@link FocusAreaBuilder#bounds(Rectangle)}.</li>
     * <li>The center of the bounds is used as the reference center.</li>
     * <li>Half the minimum value of {@code bounds.width} and {@code bounds.height} represents r.</li>
     * <li>To get an absolute difference we subtract the center of {@link FocusArea} from the given spot {@link Point}.</li>
     * <li>To get a percent difference we divide absolute difference with r.</li>
     * </ul>
     * @param spot which represents an orientation
     * @return This builder.
     * @see #orientationFromEulerAngles(double, double, double)
     * @see #orientationFromDegree(double)
     * @see #orientationFromRatio(Point2D.Double)
     */
    FocusAreaBuilder orientationFromPoint(Point spot);

    /**
     * Creates an instance of this {@link FocusArea} with all orientation rules.
     *
     * @return A newly created instance of {@link FocusArea}.
     * @throws IllegalStateException If no bounds are set to this area
     */
    FocusArea create();
}
