/*
 * Implements the template function "fsbutton": in preview it emits an HTML attribute identifying
 * an editor button, and in any other mode it emits an empty string. eval collects the named
 * arguments, and createIdentifier resolves the template in scope through getTemplateProvider.
 * createIdentifier then builds an FsButtonIdentifier from the editor name, the template id, the
 * parameter map and the callback, and render turns its id into the attribute text. At parse time,
 * checkSyntax and checkParameter reject a call without editorName or with any other parameter
 * name.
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
  public Object eval(final Evaluator evaluator) throws Exception {

    // The evaluator must be a generation context; any other evaluator fails here with
    // ClassCastException.
    final AbstractGenerationContext gc = (AbstractGenerationContext) evaluator;

    if (gc.isPreview()) {

      final List<Expression> parameters = getParameters();
      final Map<String, Object> params = new HashMap<String, Object>(parameters.size());

      for (Expression param : parameters) {

        // Unnamed arguments are skipped, and each named argument is evaluated now, so params maps
        // parameter names to values.
        if (param instanceof NamedParameter) {

          NamedParameter named = (NamedParameter) param;
          params.put(named.getName(), named.getExpression().eval(evaluator));

        }
      }

      FsButtonIdentifier identifier = createIdentifier(gc, params);

      // A null identifier, caused by no template in scope or a failed build, also yields the empty
      // string.
      if (identifier != null) {
        return render(identifier);
      }
    }

    return "";
  }


  /**
   * Gets the {@link Template} provider by using the current {@link de.galbevo.firstspirit.access.template.Context} of the given
   * {@link AbstractGenerationContext} or the current page (see {@link AbstractGenerationContext#getPage()})
   *
   * @param gc the generation context
   * @return the template or {@code null} if no provider is set in the given context
   */
  private Template getTemplateProvider(final AbstractGenerationContext gc) {

    // Checks the sources in order: the link template of a LinkRenderer context, the template of a
    // TemplateProvider bound to #this, the current section's template, and then the page's. Only
    // the first branch falls through on null; the #this, section and page branches return their
    // template even when it is null.
    final Context context = gc.getContext();
    if (context instanceof LinkRenderer) {
      Template template = ((LinkRenderer)context).getLinkTemplate();
      if (template != null) {
        return template;
      }
    }

    final Object self = gc.getContext().getVariableValue("#this");
    if (self instanceof TemplateProvider) {
      return ((TemplateProvider)self).getTemplate();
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

  private FsButtonIdentifier createIdentifier(final AbstractGenerationContext gc, final Map<String, Object> params) {

    final Template template = getTemplateProvider(gc);
    if (template != null) {
      // editorName and callback must evaluate to strings and parameter to a Map, otherwise these
      // casts throw ClassCastException.
      String editorName = (String) params.get(PARAM_EDITOR_NAME);
      long templateId = template.getId();

      FsButtonIdentifier.Builder builder = FsButtonIdentifier.on(editorName, templateId);

      final Map<?, ?> parameter = (Map<?, ?>) params.get(PARAM_PARAMETER);
      if (parameter != null) {

        for (Map.Entry<?, ?> entry : parameter.entrySet()) {

          final Object name = entry.getKey();
          if (name instanceof String) {
            Object value = entry.getValue();

            // Undefined values are dropped, so an unset variable omits the key instead of passing
            // a placeholder.
            if (value instanceof Undefined) {
              continue;
            }

            // JSON values are converted through JsonObjects.fromJson; if that fails, a warning is
            // logged and the original JSON value is passed on.
            if (value instanceof JsonObject || value instanceof JsonArray) {
              try {
                value = JsonObjects.fromJson(value);
              } catch (JsonException e) {
                gc.logWarning("Failed to convert FS_BUTTON parameter '" + name + "': " + e.toString());
              }
            }

            builder.parameter((String) name, value);
          } else {
            // Non-string keys are skipped with only a debug message.
            gc.logDebug("Wrong parameter key type '" + name + "', must be of type String!");
          }
        }

      }

      final String callback = (String) params.get(PARAM_CALLBACK);
      if (callback != null) {
        builder.callback(callback);
      }

      try {
        return builder.build();
      } catch (Exception e) {
        // Build failures are logged as warnings instead of failing generation, and the method
        // returns null.
        gc.logWarning("Failed to create FsButtonIdentifier: " + e.toString());
      }

    }
    return null;
  }

  @Override
  public void checkSyntax() throws ParsingError {
    if (getParameter(PARAM_EDITOR_NAME) == null) {
      throw new ParsingError("missing parameter '" + PARAM_EDITOR_NAME + "'", getSourceLine(), getSourceColumn());
    }
  }

  @Override
  protected void checkParameter(final NamedParameter param) throws ParsingError {
    // check param name
    if (!ALLOWED_PARAMS.contains(param.getName())) {
      throw new ParsingError("unsupported parameter '" + param.getName() + '\'', param.getSourceLine(), param.getSourceColumn());
    }
    super.checkParameter(param);
  }

  private static String render(final FsButtonIdentifier identifier) {
    final StringBuilder buf = new StringBuilder();

    // For an id of 42 the result is ' data-fs-button-id="42" ', with a space on each side so it
    // can sit between other attributes of a tag.
    buf.append(' ').append("data-fs-button-id").append("=\"").append(identifier.getId()).append("\" ");

    return buf.toString();
  }
}
