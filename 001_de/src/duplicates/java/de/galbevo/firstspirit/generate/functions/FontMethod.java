/*
 * Implements the inline "font" template function, which turns a call's named arguments into a
 * FontImage. eval evaluates the arguments, takes the trailing Map as the named arguments, and
 * builds the image from its media, resolution and filetype entries. The image is put in inline
 * mode and gets exactly one line built from the same named-argument map. At parse time,
 * checkParameter rejects any parameter name outside a fixed set before normal parameter checking
 * runs.
 */
package de.galbevo.firstspirit.generate.functions;

import de.galbevo.firstspirit.access.GenerationContext;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.parser.impl.MethodImpl;
import de.galbevo.firstspirit.parser.impl.NamedParameter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FontMethod extends MethodImpl {
    public static final String NAME = "font";
    private static final String BOUNDS = "bounds";
    private static final Set<String> ALLOWED_PARAMS = new HashSet<String>(Arrays.asList("abs", "alpha", "bgcolor", "bgxoffset",
            "bgyoffset", BOUNDS, "color", "filetype", "font", "fractionalmetrics", "height", "justify", "media",
            "resolution", "size", "style", "text", "text_antialiasing", "width", "xoffset", "xspace", "yoffset",
            "yspace", "boxjustify", "boxvalign"));

    public FontMethod() {
        super(NAME, -1, -1);
    }


    @Override
    public Object eval(final Evaluator evaluator) throws Exception {
        final List<Object> args = evaluateArguments(evaluator);

        final Map<?, ?> namedArgs;
        // Only the last argument is looked at. If it is missing or not a Map, an empty map is
        // used, so every lookup below yields null. For example, font(text:"Hi") gives args
        // [{text=Hi}] and uses that map.
        if ((args.size() > 0) && (args.get(args.size() - 1) instanceof Map<?, ?>)) {
            namedArgs = (Map<?, ?>) args.get(args.size() - 1);
        }
        else {
            namedArgs = Collections.emptyMap();
        }

        // The generation context is read from the "#global" variable, and the cast throws if that
        // variable holds any other type.
        final GenerationContext gc = (GenerationContext) evaluator.getVariableValue("#global");

        final List<LineParams> lines = Collections.emptyList();
        final FontImage fontImage = new FontImage(gc, (String) namedArgs.get("media"),
                getResolution(namedArgs.get("resolution"), gc), (String) namedArgs.get("filetype"), lines);

        // Only the exact value "image" turns on taking dimensions from the image; any other bounds
        // value leaves the FontImage default.
        if ("image".equals(namedArgs.get(BOUNDS))) {
            fontImage.setDimensionsFromImage(true);
        }

        fontImage.setInlineMode(true);

        // The whole named-argument map, not a subset, is handed over, so text, size, color and the
        // other settings are read from it by FontImage.
        fontImage.addLine(namedArgs);

        return fontImage;
    }

    /**
     * Converts the resolution argument in steps: null stays null, a Resolution is used as is, a
     * String is looked up by name, and anything else is converted through the evaluator's toString
     * call and then looked up by name.
     */
    private Resolution getResolution(Object resolution, final GenerationContext gc) throws Exception {
        if (resolution == null) {
            return null;
        }
        if (resolution instanceof Resolution) {
            return (Resolution) resolution;
        }
        if (resolution instanceof String) {
            return getResolution((String) resolution, gc);
        }
        else {
            // any other value is resolved by its string representation
            return getResolution((String) gc.getEvaluator().invokeMethod(resolution, "toString", Collections.<Object>emptyList()), gc);
        }
    }

    /**
     * Never returns null. A null name gives the project's original resolution. An unknown name
     * logs an error at this call's source position and also falls back to the original resolution,
     * so generation continues.
     */
    private Resolution getResolution(final String resolutionName, final GenerationContext gc) {
        final Project project = gc.getUserService().getProject();
        if (resolutionName == null) {
            return project.getOriginalResolution();
        }
        else {
            final Resolution result = project.getResolutionByName(resolutionName);
            if (result == null) {
                gc.getEvaluator().logError(getSourceLine(), getSourceColumn(), "invalid resolution '" + resolutionName + "'");
                return project.getOriginalResolution();
            }
            return result;
        }
    }


    @Override
    protected void checkParameter(final NamedParameter param) throws ParsingError {
        // Runs while parsing, so a misspelled name such as "colour" fails with a ParsingError
        // pointing at that parameter's position.
        if (!ALLOWED_PARAMS.contains(param.getName())) {
            throw new ParsingError("unsupported parameter '" + param.getName() + "'", param.getSourceLine(), param.getSourceColumn());
        }

        super.checkParameter(param);
    }
}
