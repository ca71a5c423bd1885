/*
 * Holds one filter condition: a value type fixed at construction, an operator kept as a
 * Constraint.Type, and a single slot that carries either a constant or a Parameter.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard;

import de.galbevo.or.query.Constraint;
import de.galbevo.or.query.Parameter;

/**
 * An <i>OperatorValueWrapper</i> can hold a pair of <i>attribute.operator</i> and <i>value</i>.<br>
 * The <i>value</i> can be either an assigned constant or a <i>parameter</i>
 * 
 * @see Operator
 * @see de.galbevo.or.query.Constraint.Type
 */

public class OperatorValueWrapper
{
  public OperatorValueWrapper(Class valueType)
  {
    _valueType = valueType;
  }

  public Class getValueType()
  {
    return _valueType;
  }

  public void setOperator(final Operator operator)
  {
    setOperatorType(operator.getId());
  }

  public Operator getOperator()
  {
    // The operator is looked up from the stored type through Operator's registry, so
    // setOperator(Operator.EQUALS) followed by getOperator() yields the same EQUALS instance.
    return Operator.getById(getOperatorType());
  }

  public void setOperatorType(Constraint.Type operatorType)
  {
    _operatorType = operatorType;
  }

  public Constraint.Type getOperatorType()
  {
    return _operatorType;
  }
  
  public void setValue(Object value)
  {
    _value = value;
  }
  
  public Object getValue()
  {
    // setValue and setParam write the same slot; getValue hides a Parameter as null, getParam
    // hides a constant as null, and get returns whatever is stored.
    return (_value instanceof Parameter) ? null : _value;
  }
  
  public void setParam(Parameter param)
  {
    _value = param;
  }
  
  public Parameter getParam()
  {
    return (_value instanceof Parameter) ? (Parameter)_value : null;
  }
  
  public Object get()
  {
    return _value;
  }
  
  public String toString()
  {
    String op = getOperator().getSymbol();
    if(_value instanceof Parameter)
    {
      return "[op='" + op + "'; param='" + getParam().getIdentifier() + "']";
    }
    else
    {
      return "[op='" + op + "'; value='" + getValue() + "']";
    }
  }

  private Class _valueType;

  private Constraint.Type _operatorType;

  private Object _value;
}
