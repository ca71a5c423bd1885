/*
 * Implements the previewId template function, which returns an encoded JSON identifier for an
 * element or hands the call to a module-supplied Executable. The constructor adds fixed json and
 * details parameters, and addParameter accepts only named parameters from the allowed set. On
 * eval, the function first looks for an Executable cached in the root context. If none is cached,
 * it tries once to create one through the ModuleAgent and stores either that Executable or a
 * sentinel. With an Executable, the evaluated parameters are passed to it. Otherwise an
 * EditorIdContext and an identifier are built, the identifier is serialized and encoded, and
 * printSource prints only the user-visible parameters.
 */
package de.galbevo.firstspirit.generate.functions;

import de.galbevo.common.json.JsonObjects;
import de.galbevo.firstspirit.access.ModuleAgent;
import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.access.template.Context;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.common.crypto.FsHtmlIdentifier;
import de.galbevo.firstspirit.generate.AbstractGenerationContext;
import de.galbevo.firstspirit.parser.impl.ConstantImpl;
import de.galbevo.firstspirit.parser.impl.NamedParameter;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class PreviewIdFunction extends EditorIdFunction {

    /** The name of the function. */
    public static final String NAME = "previewId";

    private static final String PARAM_LANGUAGE = "language";

    /**
     * The only named parameters accepted from templates; they are also the keys passed to a module
     * Executable.
     */
    private static final Set<String> ALLOWED_INPUT_PARAMS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("element", "entity", PARAM_LANGUAGE)));
    /**
     * The attachment keys kept on the identifier when the feature flag is enabled.
     */
    private static final Set<String> SUPPORTED_ATTACHEMENTS_KEYS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "languageAbbreviation",
                    "templateId")));

    private static final String KEY_PREVIEW_ID_FUNCTION = "#preview_id_function";
    /**
     * Marks "no Executable available" in the root context. getExecutable checks for it by identity
     * and never runs it; running it would throw.
     */
    private static final Executable SENTINEL_EXECUTABLE = (context,out,err) -> {
        throw new IllegalStateException();
    };

    /**
     * Creates a new previewId function.
     */
    public PreviewIdFunction(final int sourceLine, final int sourceColumn) {
        super(NAME, sourceLine, sourceColumn);
        // These calls go to super.addParameter, which bypasses the allowed-name check in this
        // class's override, so json and details can be added even though templates may not pass
        // them.
        super.addParameter(new NamedParameter(-1, -1, "json", new ConstantImpl(
                Boolean.TRUE.toString(), -1, -1)));
        super.addParameter(new NamedParameter(-1, -1, "details",
                new ConstantImpl(DetailLevel.SIMPLE.name(), -1, -1)));
    }

    @Override
    public Object eval(final Evaluator evaluator) throws Exception {
        final AbstractGenerationContext gc = (AbstractGenerationContext) evaluator;

        final Optional<Executable> executable = getExecutable(gc);
        if (executable.isPresent()) {
            final HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("context", gc);
            // Every allowed parameter is put into the map; a parameter that was not given is
            // stored as null. The Executable's return value becomes the function's result.
            for (final String parameterName : ALLOWED_INPUT_PARAMS) {
                params.put(parameterName, getParameterValue(parameterName, evaluator));
            }
            return executable.get().execute(params, gc.getOut(), gc.getErrorOut());
        }

        final EditorIdContext context = new EditorIdContext(gc);
        // ------------------------------ element should be not null ------------------------------
        if (context.getElement().getValue() != null) {
            final EditorIdentifier identifier;
            identifier = createIdentifier(gc, context);

            final Map<String, String> attributes;
            // With the flag on, attachments are trimmed to the supported keys before the
            // attributes are built, and the four-argument createAttributes variant is used.
            if (TsFeatures.TS_211287.isEnabled()) {
                identifier.retainAttachments(SUPPORTED_ATTACHEMENTS_KEYS);
                attributes = createAttributes(gc, context, identifier, true);
            } else {
                attributes = createAttributes(gc, context, identifier);
            }
            final String renderResult = JsonObjects.toJson(attributes).toString();
            return FsHtmlIdentifier.encode(renderResult);
        } else {
            return "";
        }
    }

    private Object getParameterValue(final String paramName, final Evaluator evaluator) throws Exception {
        final Expression expression = getParameter(paramName);
        return (expression != null) ? expression.eval(evaluator) : null;
    }

    private static Optional<Executable> getExecutable(final AbstractGenerationContext gc) {
        final Object storedExecutable = gc.getVariableValue(KEY_PREVIEW_ID_FUNCTION);
        // The cache is checked for the sentinel before the instanceof test, so a failed creation
        // is not retried.
        if (storedExecutable == SENTINEL_EXECUTABLE) {
            return Optional.empty();
        } else if (storedExecutable instanceof Executable) {
            return Optional.of((Executable) storedExecutable);
        }
        final Optional<Executable> executable = createExecutable(gc);
        // place the executable or a sentinel into root context
        getRootContext(gc).setVariableValue(KEY_PREVIEW_ID_FUNCTION, executable.orElse(SENTINEL_EXECUTABLE));
        return executable;
    }

    private static Context getRootContext(final AbstractGenerationContext gc) {
        Context rootContext = gc.getContext();
        // Walks the parent chain to the topmost context.
        while(rootContext.getParentContext() != null) {
            rootContext = rootContext.getParentContext();
        }
        return rootContext;
    }

    private static Optional<Executable> createExecutable(final AbstractGenerationContext gc) {
        final ModuleAgent moduleAgent = gc.requestSpecialist(ModuleAgent.TYPE);
        if (moduleAgent != null) {
            // Returns empty when no module agent exists, no type is registered, or instantiation
            // fails; a failure is logged.
            final Class<? extends Executable> clazz = moduleAgent.getTypeForName("Preview-ID-Function", Executable.class);
            if (clazz != null) {
                try {
                    return Optional.of(clazz.newInstance());
                } catch (final Exception e) {
                    gc.logError("cannot create executable for preview id function", e);
                }
            }
        }
        return Optional.empty();
    }

    @Override
    public void addParameter(final Expression param) throws ParsingError {
        // Unnamed parameters are rejected at parse time with the source position of the offending
        // parameter.
        if (param instanceof NamedParameter) {
            checkAllowedParameter((NamedParameter) param);
            super.addParameter(param);
        } else {
            throw new ParsingError("Unnamed params not allowed for previewId. " +
                    "You might want to use 'editorId()' instead.", param.getSourceLine(), param.getSourceColumn());
        }
    }

    private void checkAllowedParameter(final NamedParameter param) {
        if (!ALLOWED_INPUT_PARAMS.contains(param.getName())) {
            throw new ParsingError("Param '" + param.getName() + "' is not allowed for previewId. " +
                    "You might want to use 'editorId()' instead.", param.getSourceLine(), param.getSourceColumn());
        }
    }

    /** {@inheritDoc} **/
    @Override
    public void printSource(final PrintWriter out) {
        final List<Expression> parameters = getParameters();
        final List<Expression> visibleParameters = new ArrayList<>();
        // Only allowed named parameters are printed, so the json and details parameters added by
        // the constructor stay hidden.
        for (final Expression param : parameters) {
            if (param instanceof NamedParameter) {
                if (ALLOWED_INPUT_PARAMS.contains(((NamedParameter) param).getName())) {
                    visibleParameters.add(param);
                }
            }
        }
        printSource(out, visibleParameters);
    }

}
