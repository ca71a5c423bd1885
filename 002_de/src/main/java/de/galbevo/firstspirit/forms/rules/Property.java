/*
 * Describes one named value of one gadget and lets it act as a fact source, a fact sink and a
 * condition inside a rule. Reading and writing both go through the FactBase under the pair
 * (gadget, name). Sources and targets are both just the owning gadget. As a condition, the value
 * read from the FactBase must be a Boolean or a Validation; any other value is warned about and
 * counts as false.
 */
package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

import java.util.Collections;
import java.util.Set;

@GwtCompatible
public class Property implements FactProvider, FactProcessor, Condition
{
  private static final long serialVersionUID = 1L;

  private String _owner;
  private String _name;

  /**
   * Factory used instead of calling the two setters; neither argument is checked here, and verify
   * reports a missing one.
   */
  public static Property on(final String gadget, final String name)
  {
    final Property property = new Property();
    property.setGadget(gadget);
    property.setName(name);
    return property;
  }

  public void setGadget(final String value)
  {
    this._owner = value;
  }

  public String getGadget()
  {
    return this._owner;
  }

  public void setName(final String value)
  {
    this._name = value;
  }

  public String getName()
  {
    return this._name;
  }

  @Override
  public Set<String> getSources()
  {
    // A fresh singleton set on each call; with a null owner it holds null.
    return Collections.singleton(_owner);
  }

  @Override
  public Set<String> getTargets()
  {
    return Collections.singleton(_owner);
  }

  @Override
  public Object provide(final FactBase factBase, final FailureHandler failureHandler)
  {
    return factBase.getFact(_owner, _name);
  }

  @Override
  public void process(final Object value, final FactBase factBase, final FailureHandler failureHandler)
  {
    factBase.setFact(_owner, _name, value);
  }

  @Override
  public boolean holdsOn(final FactBase factBase, final FailureHandler failureHandler)
  {
    // Any exception from the FactBase lookup propagates, and Rule.isSatisfied turns it into a
    // false result.
    final Object value = provide(factBase, failureHandler);
    if (value instanceof Boolean)
    {
      return (Boolean) value;
    }
    else if (value instanceof Validation)
    {
      return ((Validation) value).isValid();
    }
    else
    {
      // This also covers a null value, since instanceof fails on null.
      failureHandler.warn("property " + _owner + '.' + _name + " is not of type boolean", Property.class);
      return false;
    }
  }

  @Override
  public void verify(final FailureHandler failureHandler) throws IllegalStateException
  {
    // The owner is checked before the name, so when both are missing only the owner is reported.
    if (_owner == null)
    {
      throw new IllegalStateException("missing owner");
    }
    if (_name == null)
    {
      throw new IllegalStateException("missing name");
    }
  }

  @Override
  public String toString()
  {
    return "Property{name='" + _name + '\'' + ", owner='" + _owner + '\'' + '}';
  }
}
