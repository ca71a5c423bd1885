/*
 * Exposes one SysBean to JMX as a dynamic MBean, turning JMX attribute reads, writes and operation
 * calls into calls on the bean's own attribute and operation objects. The constructor copies those
 * objects once into two maps keyed by name. Every later lookup goes through these maps rather than
 * back to the bean, including the metadata built by getMBeanInfo, so attributes or operations the
 * bean gains after construction are not exposed.
 */
package de.galbevo.common.util;

import de.galbevo.common.base.sysbean.SysBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;

/**
 * Adapter used to expose an SysBean as MBean.
 *
 */
public class SysBeanAdapter implements DynamicMBean {

  private final SysBean                      _sysBean;
  private final Map<String, SysBean.Attribute> _attributes;
  private final Map<String, SysBean.Operation> _operations;

  public SysBeanAdapter(final SysBean sysBean) {
    _sysBean = sysBean;

    _attributes = new HashMap<String, SysBean.Attribute>();
    // Keyed by name, so if two attributes share a name, the one listed later replaces the earlier
    // one.
    for (SysBean.Attribute attribute : sysBean.getSysBeanAttributes()) { _attributes.put(attribute.getName(), attribute); }

    _operations = new HashMap<String, SysBean.Operation>();
    // Operations are keyed by name alone, so overloads sharing a name collapse to the last one
    // listed.
    for (SysBean.Operation operation : sysBean.getSysBeanOperations()) { _operations.put(operation.getName(), operation); }
  }

  @Override
  public Object getAttribute(final String name) {
    // The name must be one the bean declared, because the map result is dereferenced without a
    // check.
    return _attributes.get(name).getValue();
  }

  @Override
  public void setAttribute(final javax.management.Attribute attribute) {
    _attributes.get(attribute.getName()).setValue(attribute.getValue());
  }

  @Override
  public AttributeList getAttributes(final String[] attributes) {
    final AttributeList result = new AttributeList();
    for (String name : attributes) {
      // Each name is read through getAttribute in array order, so the result keeps the requested
      // order; an empty array gives an empty list.
      result.add(new Attribute(name, getAttribute(name)));
    }
    return result;
  }

  @Override
  public AttributeList setAttributes(final AttributeList attributes) {
    for (Object attribute : attributes) {
      setAttribute((Attribute) attribute);
    }
    // Returns the list it was given, reporting every attribute as set; an element that is not an
    // Attribute fails the cast above.
    return attributes;
  }

  @Override
  public Object invoke(final String actionName, final Object[] params, final String[] signature) throws MBeanException, ReflectionException {
    // Dispatch uses the operation name only; the JMX signature is ignored and params are handed to
    // the operation as they are.
    return _operations.get(actionName).invoke(params);
  }

  @Override
  public MBeanInfo getMBeanInfo() {
    final List<MBeanAttributeInfo> attrs = new ArrayList<MBeanAttributeInfo>();
    for (SysBean.Attribute attribute : _attributes.values()) {
      attrs.add(create(attribute));
    }

    final List<MBeanOperationInfo> ops = new ArrayList<MBeanOperationInfo>();
    for (SysBean.Operation operation : _operations.values()) {
      ops.add(create(operation));
    }

    // The bean name serves as both class name and description; no constructors or notifications
    // are advertised.
    return new MBeanInfo(_sysBean.getName(),                              // className
                         _sysBean.getName(),                              // description
                         attrs.toArray(new MBeanAttributeInfo[attrs.size()]),    // attributes
                         new MBeanConstructorInfo[0],                            // constructors
                         ops.toArray(new MBeanOperationInfo[ops.size()]),        // operations
                         new MBeanNotificationInfo[0]);                          // notifications
  }

  private MBeanAttributeInfo create(final SysBean.Attribute attr) {
    // Every attribute is reported readable, writability comes from the bean, and none is flagged
    // as an "is" getter.
    return new MBeanAttributeInfo(attr.getName(),
                                  attr.getType().getName(),
                                  attr.getDescription(),
                                  true,
                                  attr.isWritable(),
                                  false);
  }

  private MBeanOperationInfo create(SysBean.Operation operation) {
    // All operations are reported with ACTION impact, whatever they do.
    return new MBeanOperationInfo(operation.getName(),
                                  operation.getDescription(),
                                  createSignatur(operation),
                                  operation.getReturnType().getName(),
                                  javax.management.MBeanOperationInfo.ACTION);
  }

  private MBeanParameterInfo[] createSignatur(SysBean.Operation operation) {
    final Collection<Class<?>> paramTypes = operation.getParameterTypes();
    // A null type collection is treated as no parameters; otherwise each parameter gets an empty
    // name and description, with only its type, in collection order.
    if (paramTypes != null) {
      final List<MBeanParameterInfo> result = new ArrayList<MBeanParameterInfo>(paramTypes.size());
      for (Class<?> paramType : paramTypes) {
        result.add(new MBeanParameterInfo("", paramType.getName(), ""));
      }
      return result.toArray(new MBeanParameterInfo[result.size()]);
    }
    return new MBeanParameterInfo[0];
  }

}
