package de.galbevo.firstspirit.generate.functions;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.generate.AbstractGenerationContext;
import de.galbevo.firstspirit.parser.impl.MethodImpl;
import de.galbevo.firstspirit.parser.impl.NamedParameter;

import java.util.Map;
import java.util.Set;

/**
 * Creates a {@link Dictionary} from named parameters.
 * <p>
 * Each parameter name is a language abbreviation and its value must
 * evaluate to a map of translation messages for that language.
 */
public class DictionaryMethod extends MethodImpl
{
  /**
   * Name of the function: <code>dictionary</code>.
   */
  public static final String NAME = "dictionary";

  /**
   * Constuctor.
   *
   * @param sl Source line of the dictionary function in the script.
   * @param sc Source column of the dictionary function in the script.
   */
  public DictionaryMethod(final int sl, final int sc)
  {
    super(DictionaryMethod.NAME, sl, sc);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addParameter(final Expression param) throws ParsingError
  {
    // Only named parameters pass parsing, so the instanceof check in eval always holds.
    if (!(param instanceof NamedParameter))
    {
      throw new ParsingError("illegal argument for 'dictionary'", param.getSourceLine(), param.getSourceColumn());
    }
    super.addParameter(param);
  }

  /**
   * {@inheritDoc}
   */
  public Object eval(final Evaluator evaluator) throws Exception
  {
    final Dictionary dictionary = new Dictionary();

    for (final Expression param : getParameters())
    {
      if (param instanceof NamedParameter)
      {
        final NamedParameter np = (NamedParameter)param;

        final Expression expr = np.getExpression();
        final Object o = expr.eval(evaluator);

        if (o == null)
        {
          // The value is logged and that language is skipped. Evaluation carries on with the rest.
          evaluator.logError(expr.getSourceLine(), expr.getSourceColumn(), "illegal value for dictionary: null");
        }
        else if (o instanceof Map)
        {
          // The evaluated map is stored as is, not copied.
          dictionary.put(np.getName(), (Map)o);
        }
        else if (o instanceof Set)
        {
          // sets are silently ignored
        }
        else
        {
          evaluator.logError(expr.getSourceLine(), expr.getSourceColumn(), "illegal value for dictionary: " + o.getClass());
        }
      }
    }
    // The fallback becomes the project master language only in a generation context. Otherwise it
    // stays "EN".
    if (evaluator instanceof AbstractGenerationContext)
    {
      dictionary.setFallback(((AbstractGenerationContext)evaluator).getUserService().getProject().getMasterLanguage().getAbbreviation());
    }
    return dictionary;
  }
}
