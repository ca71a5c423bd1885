/*
 * Models one rule: an optional condition, an optional fact provider or fact service that yields
 * one value, and a list of processors that consume that value. fire checks the condition, obtains
 * the fact and hands it to every processor in list order. Failures in any step go to the
 * FailureHandler instead of being thrown, so one broken rule does not stop the caller. Scope and
 * TimeOfExecution are read by the engine to decide which rules it loads and when each one runs.
 */
package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

import de.galbevo.common.Mandatory;
import de.galbevo.common.function.UnaryProcedure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@GwtCompatible
public final class Rule implements Serializable
{
  private static final long serialVersionUID = 1L;

  @GwtCompatible
  public enum Scope
  {
    /**
     * The declaration order matters, because implies compares ordinals.
     */
    EVENT, SAVE, RELEASE;

    /**
     * Returns true when this scope is at or before the given one, so an engine built with SAVE
     * accepts rules with SAVE or RELEASE scope but not EVENT, and EVENT accepts all three; a null
     * argument gives false.
     */
    public boolean implies(Scope value)
    {
      return value != null && (ordinal() <= value.ordinal());
    }

    /**
     * A null value gives the default, or EVENT when the default is also null; "info" maps to
     * EVENT; other text is upper-cased and looked up, so "save" yields SAVE and an unknown name
     * makes valueOf throw IllegalArgumentException.
     */
    public static Scope fromValidation(String value, Scope defaultValue)
    {
      if (value == null)
      {
        return defaultValue == null ? Scope.EVENT : defaultValue;
      }
      else if (value.isEmpty())
      {
        throw new IllegalArgumentException("empty value for 'event' in validation scope");
      }
      else if (Scope.EVENT.name().equalsIgnoreCase(value))
      {
        throw new IllegalArgumentException("invalid value for 'event' in validation scope");
      }
      else if ("info".equalsIgnoreCase(value))
      {
        return Scope.EVENT;
      }
      else
      {
        return Scope.valueOf(value.toUpperCase());
      }
    }
  }

  @GwtCompatible
  public enum TimeOfExecution
  {
    ON_EVENT, ON_LOCK, ON_SAVE;

    /**
     * Only "onlock" and "onsave" are accepted, ignoring case; any other text, including null,
     * throws, so ON_EVENT is reachable only as the field default.
     */
    public static TimeOfExecution from(String when)
    {
      if ("onlock".equalsIgnoreCase(when))
      {
        return ON_LOCK;
      }
      else if ("onsave".equalsIgnoreCase(when))
      {
        return ON_SAVE;
      }
      else
      {
        throw new IllegalArgumentException("invalid value '" + when + "' for when to execute the rule");
      }
    }

    /**
     * Exact equality, not an ordering, so an ON_LOCK run fires only ON_LOCK rules.
     */
    public boolean implies(TimeOfExecution timeOfExecution)
    {
      return this == timeOfExecution;
    }
  }

  /**
   * Defaults: EVENT scope and ON_EVENT timing, so a rule built without setters is loaded by every
   * engine and fires on ordinary events.
   */
  private Scope _scope = Scope.EVENT;
  private Condition _condition;
  private FactProvider _factProvider;
  private FactService _factService;
  /**
   * Starts as an immutable empty list, so a rule without processors fires but has no effect.
   */
  private List<FactProcessor> _factProcessors = Collections.emptyList();
  private TimeOfExecution _timeOfExecution = TimeOfExecution.ON_EVENT;

  public void setCondition(final Condition value)
  {
    this._condition = value;
  }

  public Condition getCondition()
  {
    return this._condition;
  }

  public void setFactProvider(final FactProvider value)
  {
    _factProvider = value;
  }

  public FactProvider getFactProvider()
  {
    return _factProvider;
  }

  public void setFactService(final FactService value)
  {
    _factService = value;
  }

  public FactService getFactService()
  {
    return _factService;
  }

  @Mandatory
  public void setFactProcessors(final List<? extends FactProcessor> value)
  {
    // The argument is copied, so later changes to the caller's list do not affect this rule; a
    // null list makes the ArrayList constructor throw.
    this._factProcessors = new ArrayList<FactProcessor>(value);
  }

  public List<FactProcessor> getFactProcessors()
  {
    return this._factProcessors;
  }

  public Scope getScope()
  {
    return _scope;
  }

  /**
   * Package-private, so only code in this package, such as the engine's integrity rule, can change
   * the scope.
   */
  void setScope(Scope value)
  {
    _scope = value;
  }

  public TimeOfExecution getTimeOfExecution()
  {
    return _timeOfExecution;
  }

  public void setTimeOfExecution(TimeOfExecution value)
  {
    _timeOfExecution = value;
  }

  /**
   * The engine uses this union to decide which gadget events trigger the rule; an empty result
   * files the rule as one that runs on every event.
   */
  public Set<String> getSources()
  {
    final Set<String> sources = new HashSet<String>();
    if (_condition != null)
    {
      sources.addAll(_condition.getSources());
    }
    if (_factProvider != null)
    {
      sources.addAll(_factProvider.getSources());
    }
    if (_factService != null)
    {
      sources.addAll(_factService.getSources());
    }
    return sources;
  }

  /**
   * Only processors contribute targets; a new set is built on each call.
   */
  public Set<String> getTargets()
  {
    final Set<String> targets = new HashSet<String>();
    for (FactProcessor factProcessor : _factProcessors)
    {
      targets.addAll(factProcessor.getTargets());
    }
    return targets;
  }

  public void fire(final FactBase factBase, final FailureHandler failureHandler)
  {
    if (isSatisfied(factBase, failureHandler))
    {
      // Without a service the fact is computed synchronously; with no provider either, processors
      // receive null.
      if (_factService == null)
      {
        try
        {
          final Object fact = _factProvider == null ? null : _factProvider.provide(factBase, failureHandler);
          processFact(factBase, failureHandler, fact);
        }
        catch (FactBase.NoSuchFactException | IllegalArgumentException e)
        {
          failureHandler.warn(e.getMessage(), Rule.class);
        }
        catch (RuntimeException e)
        {
          failureHandler.note("Failed computing fact!", e, Rule.class);
        }
      }
      else
      {
        // With a service, processing happens whenever the service invokes the callback, which may
        // be after fire returns.
        _factService.execute(factBase, failureHandler, new UnaryProcedure<Object>()
        {
          public void invoke(final Object fact)
          {
            processFact(factBase, failureHandler, fact);
          }

        });
      }
    }
  }

  private void processFact(final FactBase factBase, final FailureHandler failureHandler, final Object fact)
  {
    // Each processor is guarded separately, so a failure in one still lets the later ones in the
    // list run.
    for (FactProcessor factProcessor : _factProcessors)
    {
      try
      {
        factProcessor.process(fact, factBase, failureHandler);
      }
      catch (FactBase.NoSuchFactException | IllegalArgumentException e)
      {
        failureHandler.warn(e.getMessage(), Rule.class);
      }
      catch (RuntimeException e)
      {
        failureHandler.note("Failed executing action! ", e, Rule.class);
      }
    }
  }

  private boolean isSatisfied(final FactBase factBase, final FailureHandler failureHandler)
  {
    if (_condition == null)
    {
      // A rule with no condition always fires.
      return true;
    }
    else
    {
      try
      {
        return _condition.holdsOn(factBase, failureHandler);
      }
      catch (RuntimeException e)
      {
        // A condition that throws is treated as not satisfied, so the fact is neither computed nor
        // processed.
        failureHandler.note("Failed evaluating condition!", e, Rule.class);
        return false;
      }
    }
  }

  @Override
  public String toString()
  {
    StringBuilder processorBuilder = new StringBuilder();
    for (FactProcessor factProcessor : _factProcessors)
    {
      if (processorBuilder.length() > 0)
      {
        processorBuilder.append(',');
      }
      else
      {
        processorBuilder.append('[');
      }
      processorBuilder.append(factProcessor);
    }
    processorBuilder.append(']');

    StringBuilder ruleBuilder = new StringBuilder();
    ruleBuilder.append("Rule{").append(_timeOfExecution).append(", condition=").append(_condition);

    if (_factProvider != null)
    {
      ruleBuilder.append(", factProvider=").append(_factProvider);
    }
    if (_factService != null)
    {
      ruleBuilder.append(", factService=").append(_factService);
    }

    ruleBuilder.append(", factProcessors=").append(processorBuilder.toString()).append('}');
    return ruleBuilder.toString();
  }

}
