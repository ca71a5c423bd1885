/*
 * Turns an image-map area into a JSON object holding fsType, the link rendered by the context, and
 * shape keys chosen by the area's runtime type. A rectangle gets two corner points, a circle gets
 * a center and a radius, and a polygon gets a point list. Any other Area subtype gets areaType
 * unknown and no coordinates. Points become small objects with x and y numbers through
 * jsonPointOf.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl;

import de.galbevo.firstspirit.access.editor.value.imagemap.Area;
import de.galbevo.firstspirit.access.editor.value.imagemap.CircleArea;
import de.galbevo.firstspirit.access.editor.value.imagemap.PolyArea;
import de.galbevo.firstspirit.access.editor.value.imagemap.RectArea;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.json.JsonArray;
import de.galbevo.firstspirit.json.JsonObject;
import de.galbevo.firstspirit.json.values.JsonNumberValue;
import de.galbevo.firstspirit.json.values.JsonStringValue;

import java.awt.Point;

/**
 * Generates a JsonObject representation for the given {@link Area} object.
 */
public class JsonAreaHandler implements JsonHandler<Area> {

    /**
     * JSON keys written by handle; package-private so code in the same package can use the same
     * names.
     */
    static final String KEY_AREA_TYPE = "areaType";
    static final String KEY_LEFT_TOP = "leftTop";
    static final String KEY_RIGHT_BOTTOM = "rightBottom";
    static final String KEY_CENTER = "center";
    static final String KEY_RADIUS = "radius";
    static final String KEY_POINTS = "points";
    static final String KEY_X = "x";
    static final String KEY_Y = "y";

    /**
     * areaType values for the three known shapes.
     */
    static final String VALUE_TYPE_RECTANGLE = "rect";
    static final String VALUE_TYPE_CIRCLE = "circle";
    static final String VALUE_TYPE_POLY = "poly";

    private static final String VALUE_TYPE_UNKNOWN = "unknown";

    @Override
    public JsonObject handle(final JsonGenerationContext context, final Area area) {
        final JsonObject areaJson = JsonObject.create();
        // fsType is always the simple name of Area, not of the concrete subclass; the shape is
        // told by areaType.
        areaJson.put("fsType", JsonStringValue.of(Area.class.getSimpleName()));
        // The link is handed to the context, so its JSON form depends on how the context renders
        // the link's type.
        areaJson.put("link", context.handle(area.getLink()));

        // The instanceof chain decides the shape; an object that is more than one of these types
        // takes the first match in this order.
        if (area instanceof RectArea) {
            final RectArea rectArea = (RectArea) area;
            areaJson.put(KEY_AREA_TYPE, JsonStringValue.of(VALUE_TYPE_RECTANGLE)); //$NON-NLS-1$
            areaJson.put(KEY_LEFT_TOP, jsonPointOf(rectArea.getLeftTop()));
            areaJson.put(KEY_RIGHT_BOTTOM, jsonPointOf(rectArea.getRightBottom()));

        } else if (area instanceof CircleArea) {
            final CircleArea circleArea = (CircleArea) area;
            areaJson.put(KEY_AREA_TYPE, JsonStringValue.of(VALUE_TYPE_CIRCLE)); //$NON-NLS-1$
            areaJson.put(KEY_CENTER, jsonPointOf(circleArea.getCenter()));
            areaJson.put(KEY_RADIUS, JsonNumberValue.of(circleArea.getRadius()));

        } else if (area instanceof PolyArea) {
            final PolyArea polyArea = (PolyArea) area;

            final JsonArray jsonPoints = JsonArray.create();

            areaJson.put(KEY_AREA_TYPE, JsonStringValue.of(VALUE_TYPE_POLY)); //$NON-NLS-1$
            // Points keep the order of getPoints; for example, a triangle (0,0), (10,0), (5,8)
            // becomes three point objects in that order.
            polyArea.getPoints().forEach(point -> jsonPoints.add(jsonPointOf(point)));
            areaJson.put(KEY_POINTS, jsonPoints);
        } else {
            areaJson.put(KEY_AREA_TYPE, JsonStringValue.of(VALUE_TYPE_UNKNOWN));
        }

        return areaJson;
    }

    /**
     * Point.getX and getY return double, so the coordinates are passed as doubles; for example,
     * Point(3,4) gives x 3.0 and y 4.0.
     */
    private JsonObject jsonPointOf(final Point point) {
        final JsonObject object = JsonObject.create();
        object.put(KEY_X, JsonNumberValue.of(point.getX()));
        object.put(KEY_Y, JsonNumberValue.of(point.getY()));
        return object;
    }

    @Override
    public Class<Area> getSupportedClass() {
        return Area.class;
    }
}
