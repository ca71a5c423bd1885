/*
 * Implements the inline "fsbutton" template function, which emits an HTML attribute carrying an
 * FsButtonIdentifier, and only in preview mode. eval evaluates the named parameters into a map and
 * finds the template behind the current context. createIdentifier builds the identifier from the
 * editor name, the template id, optional extra parameters and an optional callback. render writes
 * it out as an attribute. Outside preview, or whenever no identifier can be built, the function
 * yields an empty string. While parsing, checkSyntax requires editorName and checkParameter allows
 * only editorName, parameter and callback.
 */
package de.galbevo.firstspirit.generate.functions;

import de.galbevo.common.json.JsonArray;
import de.galbevo.common.json.JsonException;
import de.galbevo.common.json.JsonObject;
import de.galbevo.common.json.JsonObjects;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateProvider;
import de.galbevo.firstspirit.access.template.Context;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.client.FsButtonIdentifier;
import de.galbevo.firstspirit.generate.AbstractGenerationContext;
import de.galbevo.firstspirit.generate.LinkRenderer;
import de.galbevo.firstspirit.parser.eval.Undefined;
import de.galbevo.firstspirit.parser.impl.MethodImpl;
import de.galbevo.firstspirit.parser.impl.NamedParameter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Renders an FS button identifier as an HTML attribute in preview mode.
 */
public class FsButtonFunction extends MethodImpl {

    public static final String NAME = "fsbutton";
    private static final String PARAM_EDITOR_NAME = "editorName";
    private static final String PARAM_PARAMETER = "parameter";
    private static final String PARAM_CALLBACK = "callback";
    private static final Set<String> ALLOWED_PARAMS = new HashSet<String>(Arrays.asList(PARAM_EDITOR_NAME, PARAM_PARAMETER, PARAM_CALLBACK));

    public FsButtonFunction() {
        super(NAME, -1, -1);
    }

    @Override
    public Object eval(Evaluator evaluator) throws Exception {
        // The evaluator itself is cast to the generation context, so this function only works when
        // evaluated by an AbstractGenerationContext.
        final AbstractGenerationContext gc = (AbstractGenerationContext) evaluator;
        if (gc.isPreview()) {
            final List<Expression> parameters = getParameters();
            final Map<String, Object> params = new HashMap<String, Object>(parameters.size());
            // Positional parameters are ignored here. If a name appears twice, the later value
            // overwrites the earlier one in the map.
            for (final Expression param : parameters) {
                if (param instanceof NamedParameter) {
                    final NamedParameter named = (NamedParameter) param;
                    params.put(named.getName(), named.getExpression().eval(evaluator));
                }
            }

            FsButtonIdentifier identifier = createIdentifier(gc, params);
            if (identifier != null) {
                return render(identifier);
            }
        }
        return "";
    }

    /**
     * Searches in a fixed order: the link template of a LinkRenderer context, then the template of
     * a TemplateProvider bound to "#this", then the current section, then the current page. A
     * TemplateProvider's result is returned as is, even when it is null, without checking the
     * section or page.
     */
    private Template getTemplateProvider(AbstractGenerationContext gc) {
        final Context context = gc.getContext();
        if (context instanceof LinkRenderer) {
            final Template template = ((LinkRenderer) context).getLinkTemplate();
            if (template != null) {
                return template;
            }
        }

        final Object self = gc.getContext().getVariableValue("#this");
        if (self instanceof TemplateProvider) {
            return ((TemplateProvider) self).getTemplate();
        }

        final Section<?> section = gc.getSection();
        if (section != null) {
            return section.getTemplate();
        }

        final Page page = gc.getPage();
        if (page != null) {
            return page.getTemplate();
        }

        return null;
    }

    private FsButtonIdentifier createIdentifier(AbstractGenerationContext gc, Map<String, Object> params) {
        final Template template = getTemplateProvider(gc);
        if (template != null) {
            // The editorName value must evaluate to a String or the cast throws. checkSyntax only
            // guarantees the parameter is written, not its value.
            final String editorName = (String) params.get(PARAM_EDITOR_NAME);
            final long templateId = template.getId();

            final FsButtonIdentifier.Builder builder = FsButtonIdentifier.on(editorName, templateId);

            // The "parameter" value must be a Map. Each String key becomes a button parameter,
            // Undefined values are dropped, and entries with non-String keys are only logged at
            // debug level.
            final Map<?, ?> parameter = (Map<?, ?>) params.get(PARAM_PARAMETER);
            if (parameter != null) {
                for (Map.Entry<?, ?> entry : parameter.entrySet()) {
                    final Object name = entry.getKey();
                    if (name instanceof String) {
                        Object value = entry.getValue();
                        if (value instanceof Undefined) {
                            // skip not-set values
                            continue;
                        }
                        // JSON objects and arrays are converted to plain values with
                        // JsonObjects.fromJson. If the conversion fails, a warning is logged and
                        // the unconverted JSON value is still passed to the builder.
                        if (value instanceof JsonObject || value instanceof JsonArray) {
                            try {
                                value = JsonObjects.fromJson(value);
                            } catch (JsonException e) {
                                gc.logWarning("Failed to convert FS_BUTTON parameter '" + name + "': " + e.toString());
                            }
                        }
                        builder.parameter((String) name, value);
                    } else {
                        gc.logDebug("Wrong parameter key type '" + name + "', must be of type String!");
                    }
                }
            }

            final String callback = (String) params.get(PARAM_CALLBACK);
            if (callback != null) {
                builder.callback(callback);
            }

            // Any failure while building is logged as a warning and turned into null, which makes
            // eval return an empty string instead of failing generation.
            try {
                return builder.build();
            } catch (Exception e) {
                gc.logWarning("Failed to create FsButtonIdentifier: " + e.toString());
            }
        }
        return null;
    }

    @Override
    public void checkSyntax() throws ParsingError {
        // Only checks that editorName is written; its value is evaluated and checked later in
        // eval.
        if (getParameter(PARAM_EDITOR_NAME) == null) {
            throw new ParsingError("missing parameter 'editorName'", getSourceLine(), getSourceColumn());
        }
    }

    @Override
    protected void checkParameter(final NamedParameter param) throws ParsingError {
        if (!ALLOWED_PARAMS.contains(param.getName())) {
            throw new ParsingError("unsupported parameter '" + param.getName() + "'", param.getSourceLine(), param.getSourceColumn());
        }
        super.checkParameter(param);
    }

    /**
     * Writes the attribute with a space on both sides so it can sit between other attributes. For
     * example, id abc renders as ` data-fs-button-id="abc" `.
     */
    private static String render(FsButtonIdentifier identifier) {
        final StringBuilder buf = new StringBuilder();
        buf.append(' ');

        // render the identifier as an HTML attribute
        buf.append("data-fs-button-id");
        buf.append("=\"");
        buf.append(identifier.getId());
        buf.append("\" ");

        return buf.toString();
    }

}
