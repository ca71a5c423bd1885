/*
 * Implements the inline template function "font": its named arguments describe one text line, and
 * eval turns them into an inline-mode FontImage that is returned as the function's value. The
 * media, resolution and filetype arguments configure the FontImage. The whole argument map, those
 * entries included, is then passed to addLine as the line's parameters, and checkParameter limits
 * calls to the names in ALLOWED_PARAMS.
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

/**
 * This class implements the 'font' function.
 *
 */
public class FontMethod extends MethodImpl
{

	public static final String NAME = "font";
	private static final String BOUNDS = "bounds";
	private static final String RESOLUTION = "resolution";

	private static final Set<String> ALLOWED_PARAMS = new HashSet<String>(Arrays.asList(
			"abs", "alpha", "bgcolor", "bgxoffset", "bgyoffset", BOUNDS, "color", "filetype",
			"font", "fractionalmetrics", "height", "justify", "media", RESOLUTION,
			"size", "style", "text", "text_antialiasing", "width", "xoffset", "xspace",
			"yoffset", "yspace", "boxjustify", "boxvalign"
	));

	public FontMethod()
	{
		// the font method uses named params.
		// so all unnamed params are ignored.
		super(NAME, -1, -1);
	}

	@Override
	public Object eval(final Evaluator evaluator) throws Exception
	{
		final List<Object> args = getArguments(evaluator);
		Map<?,?> namedArgs;
		// Named arguments are expected as a Map in the last position; without one, an empty map is
		// used and the image gets a line built from no parameters.
		if (args.size() > 0 && args.get(args.size() - 1) instanceof Map)
		{
			namedArgs = (Map<?,?>)args.get(args.size() - 1);
		}
		else
		{
			namedArgs = Collections.emptyMap();
		}
		// #global is expected to hold the generation context.
		final GenerationContext gc = (GenerationContext)evaluator.getVariableValue("#global");
		List<LineParams> lines = Collections.emptyList(); // no lines

		final FontImage fontImage = new FontImage(gc, (String)namedArgs.get("media"), getResolution(namedArgs.get(RESOLUTION), gc), (String)namedArgs.get("filetype"), lines);
		// bounds="image" makes the width and height come from the media picture.
		if ("image".equals(namedArgs.get(BOUNDS)))
		{
			fontImage.setDimensionsFromImage(true);
		}
		fontImage.setInlineMode(true);
		fontImage.addLine(namedArgs);
		return fontImage;
	}

	private Resolution getResolution(final Object resolution, final GenerationContext gc) throws Exception
	{
		// null returns null, and FontImage then uses the project's original resolution. Resolution
		// objects pass through, strings are looked up by name, and any other value is converted by
		// invoking its toString through the evaluator.
		if (resolution == null)
		{
			return null;
		}
		if (resolution instanceof Resolution)
		{
			return (Resolution)resolution;
		}
		if (resolution instanceof String)
		{
			return getResolution((String)resolution, gc);
		}
		return getResolution((String)gc.getEvaluator().invokeMethod(resolution, "toString", Collections.emptyList()), gc);
	}

	private Resolution getResolution(final String resolutionName, final GenerationContext gc)
	{
		final Project project = gc.getUserService().getProject();
		// Reached with null only when toString yields null. An unknown name, such as "thumb" with
		// no resolution of that name, logs an error at the call's position and falls back to the
		// original resolution.
		if (resolutionName == null)
		{
			return project.getOriginalResolution();
		}
		final Resolution result = project.getResolutionByName(resolutionName);
		if (result == null)
		{
			gc.getEvaluator().logError(getSourceLine(), getSourceColumn(), "invalid resolution '" + resolutionName + "'");
			return project.getOriginalResolution();
		}
		return result;
	}

	@Override
	protected void checkParameter(final NamedParameter param) throws ParsingError
	{
		// check param name
		if (!ALLOWED_PARAMS.contains(param.getName()))
		{
			throw new ParsingError("unsupported parameter '" + param.getName() + '\'', param.getSourceLine(), param.getSourceColumn());
		}
		super.checkParameter(param);
	}

}
