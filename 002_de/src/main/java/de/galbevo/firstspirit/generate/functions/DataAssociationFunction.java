/*
 * Builds an HTML attribute string of data associations, but only when the generation context is in
 * the WEBEDIT environment; in any other environment it returns an empty string. Associations come
 * either from a single set expression that evaluates to a map or from named parameters. Each
 * association with a String value becomes a hit marker in a DataAssociationDefinition, which
 * render serializes into the attribute.
 */
package de.galbevo.firstspirit.generate.functions;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.generate.AbstractGenerationContext;
import de.galbevo.firstspirit.generate.DataAssociationDefinition;
import de.galbevo.firstspirit.parser.impl.MethodImpl;
import de.galbevo.firstspirit.parser.impl.NamedParameter;
import de.galbevo.firstspirit.parser.impl.SetExpression;
import de.galbevo.firstspirit.webedit.DataAssociationHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataAssociationFunction extends MethodImpl
{
  public static final String NAME = "dataAssociation";

  public DataAssociationFunction(int sourceLine, int sourceColumn)
  {
    super(DataAssociationFunction.NAME, sourceLine, sourceColumn);
  }

  @Override
  public Object eval(Evaluator evaluator) throws Exception
  {
    // The evaluator must be an AbstractGenerationContext, or the cast fails.
    final AbstractGenerationContext gc = (AbstractGenerationContext) evaluator;
    if (gc.is(BaseContext.Env.WEBEDIT))
    {
      final List<Expression> parameters = getParameters();
      
      final Map<String, Object> associations = new HashMap<String, Object>(parameters.size());
      
      // A single set expression is read as a whole map of namespace to id; any other parameter
      // list is read as named parameters.
      if (parameters.size() == 1 && parameters.get(0) instanceof SetExpression)
      {
        final SetExpression expression = (SetExpression) parameters.get(0);
        final Object map = expression.eval(evaluator);

        // A result that is not a Map adds nothing, which leads to an empty definition and the
        // empty string.
        if (map instanceof Map)
        {
          for (final Map.Entry<?, ?> entry : ((Map<?, ?>) map).entrySet())
          {
            Object key = entry.getKey();
            // Type keys are replaced by their namespace string, so they are kept by the String
            // check below.
            if (key instanceof DataAssociationHandler.Type)
            {
              key = ((DataAssociationHandler.Type) key).getNamespace();
            }

            final Object value = entry.getValue();
            // Keys that are neither String nor Type are dropped without a warning.
            if (key instanceof String)
            {
              associations.put((String) key, value);
            }
          }
        }
      }
      else
      {
        for (final Expression p : parameters)
        {
          // Positional parameters are skipped; only named ones become associations.
          if (p instanceof NamedParameter)
          {
            final NamedParameter param = (NamedParameter) p;
            associations.put(param.getName(), (param.getExpression().eval(evaluator)));
          }
        }
      }

      final DataAssociationDefinition defHandlable = createDefinition(gc, associations);

      // A null definition means no association had a String value, so no attribute is written.
      if (defHandlable != null)
      {
        return render(defHandlable);
      }
    }

    return "";
  }

  private DataAssociationDefinition createDefinition(AbstractGenerationContext gc, Map<String, Object> params)
  {
    final DataAssociationDefinition definition = new DataAssociationDefinition();
    for (Map.Entry<String, Object> entry : params.entrySet())
    {
      String namespace = entry.getKey();
      Object association = entry.getValue();

      // Only String values become hit markers; any other value is logged as a warning and skipped,
      // and the loop goes on.
      if (association instanceof String)
      {
        definition.setHitMarker(namespace, (String) association);
      }
      else
      {
        gc.logWarning("Wrong association id type '" + namespace + "', must be of type String!");
        continue; //dont't interrupt on errors
      }
    }

    if (!definition.isEmpty())
    {
      return definition;
    }
    else
    {
      return null;
    }
  }

  private static String render(DataAssociationDefinition definition)
  {
    final StringBuilder buf = new StringBuilder();
    // The leading and trailing spaces let the result sit between other attributes inside a tag,
    // for example ` data-fs-data-association="..." `.
    buf.append(' ');
    buf.append("data-fs-data-association");
    buf.append("=\"");
    buf.append(definition.serialize());
    buf.append("\" ");
    return buf.toString();
  }

}
