package de.galbevo.common.util;

import de.galbevo.common.ApiDoc;

import java.lang.reflect.Method;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

/**
 * Standard MBean whose descriptions come from the {@link ApiDoc} comments of the MBean interface
 * (on the type, the getters/setters of attributes and the operations).
 *
 * @param <T> the MBean interface
 */
public class DocumentedMBean<T> extends StandardMBean {

  private final Class<T> _interface;

  public DocumentedMBean(final T implementation, final Class<T> mbeanInterface) throws NotCompliantMBeanException {
    super(implementation, mbeanInterface);
    _interface = mbeanInterface;
  }

  @Override
  protected String getDescription(final MBeanInfo info) {
    // The type's annotation is read from the MBean interface, not from the implementation.
    final ApiDoc doc = _interface.getAnnotation(ApiDoc.class);
    return doc != null ? doc.comment() : super.getDescription(info);
  }

  @Override
  protected String getDescription(final MBeanAttributeInfo info) {
    final String name = info.getName();
    // Each prefix is tried in turn (get, is, then set), so attribute Size looks for getSize,
    // isSize and setSize. The first annotated method found wins.
    for (final String prefix : new String[]{"get", "is", "set"}) {
      for (final Method method : _interface.getMethods()) {
        if (method.getName().equals(prefix + name)) {
          final ApiDoc doc = method.getAnnotation(ApiDoc.class);
          if (doc != null) {
            return doc.comment();
          }
        }
      }
    }
    return super.getDescription(info);
  }

  @Override
  protected String getDescription(final MBeanOperationInfo info) {
    for (final Method method : _interface.getMethods()) {
      // Matched by name and parameter count only, so overloads with equal counts give the first
      // annotated one returned by getMethods.
      if (method.getName().equals(info.getName()) && method.getParameterTypes().length == info.getSignature().length) {
        final ApiDoc doc = method.getAnnotation(ApiDoc.class);
        if (doc != null) {
          return doc.comment();
        }
      }
    }
    return super.getDescription(info);
  }
}
