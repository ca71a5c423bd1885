package de.galbevo.common.util;

import de.galbevo.common.InheritAnnotations;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Utility class which simplifies the process to retrieve annotations.
 * The provided methods can search in interfaces and super classes to discover annotations.
 *
 * @see Pair
 * @see InheritAnnotations
 */
@SuppressWarnings({ "JavaDoc" })
public class AnnotationUtil {

  /**
   * private ctor to disable instance creation
   */
  private AnnotationUtil() {
  }

  /**
   * This method will return all accessible annotations for a given method or an
   * empty collection if there are none.
   *
   * @param method the method to get the annotations for
   *
   * @return the list of annotations for this method or an empty collection
   */
  public static List<Pair<Class<?>, Annotation>> getAnnotations(final Method method) {
    // A null method yields an immutable empty list, so callers must not add to the result in that
    // case.
    if (method == null) {
      return Collections.emptyList();
    }

    final List<Pair<Class<?>, Annotation>> annotations =
        new ArrayList<Pair<Class<?>, Annotation>>();

    // Own annotations are paired with the declaring class, so a caller can tell them apart from
    // ones found on supertypes.
    final Class<?> declaringClass = method.getDeclaringClass();
    final Annotation[] declaredAnnotations = method.getAnnotations();
    if (declaredAnnotations != null) {
      for (final Annotation annotation : declaredAnnotations) {
        annotations.add(Pair.<Class<?>, Annotation>create(declaringClass, annotation));
      }
    }

    // The hierarchy is searched only when this method itself carries InheritAnnotations; a
    // supertype method is in turn searched further only if it carries the marker too.
    if (method.isAnnotationPresent(InheritAnnotations.class)) {
      // annotations from interfaces
      final Class<?>[] interfaces = declaringClass.getInterfaces();
      // Interface results come before superclass results, and nothing is deduplicated, so the same
      // annotation can appear once per path it is reached by.
      for (final Class<?> type : interfaces) {
        final List<Pair<Class<?>, Annotation>> inheritedAnnotations = getAnnotations(type, method);
        annotations.addAll(inheritedAnnotations);
      }
      // annotations from superclasses
      if (declaringClass.getSuperclass() != null) {
        final List<Pair<Class<?>, Annotation>> inheritedAnnotations = getAnnotations(declaringClass.getSuperclass(), method);
        annotations.addAll(inheritedAnnotations);
      }
    }

    return annotations;
  }

  // Looks up a method with the same name and parameter types on the given type; getMethod finds
  // public members only, including inherited ones.
  private static List<Pair<Class<?>, Annotation>> getAnnotations(final Class<?> clazz, final Method method) {
    try {
      // Because getMethod also sees inherited members, a superclass lookup can return a method
      // declared further up, and the recursion continues from that declaring class.
      final Method declaredMethod = clazz.getMethod(method.getName(), method.getParameterTypes());
      return getAnnotations(declaredMethod);
    } catch (NoSuchMethodException ignore) {
      // just ignore
    }

    // A type without a matching public method adds nothing.
    return Collections.emptyList();
  }


  /**
   * This method will return all accessible annotations for a given class or an
   * empty collection if there are none.
   * Example:
   * <pre>
   * <code>
   * public abstract class Base1 {}
   * public class Base2 extends Base1 {}
   * public interface InterfaceA {}
   *
   * {@literal @}SomeAnno2
   * public class Derives extends Base2 implements InterfaceA {}
   * </code>
   * </pre>
   *
   * @param clazz the class to get the annotations for
   *
   * @return the list of annotations for this class or an empty collection
   */
  public static List<Pair<Class<?>, Annotation>> getAnnotations(final Class<?> clazz) {
    // A null class yields an immutable empty list, and so does a missing superclass during
    // recursion.
    if (clazz == null) {
      return Collections.emptyList();
    }

    final List<Pair<Class<?>, Annotation>> annotations =
        new ArrayList<Pair<Class<?>, Annotation>>();

    final Annotation[] declaredAnnotations = clazz.getAnnotations();
    if (declaredAnnotations != null) {
      for (final Annotation annotation : declaredAnnotations) {
        annotations.add(Pair.<Class<?>, Annotation>create(clazz, annotation));
      }
    }

    // Without InheritAnnotations on this class, interfaces and superclasses are not searched at
    // all.
    if (clazz.isAnnotationPresent(InheritAnnotations.class)) {
      // annotations from interfaces
      final Class<?>[] interfaces = clazz.getInterfaces();
      // Interfaces are searched before the superclass, and only those directly implemented by this
      // class are visited here.
      for (final Class<?> type : interfaces) {
        final List<Pair<Class<?>, Annotation>> inheritedAnnotations = getAnnotations(type);
        annotations.addAll(inheritedAnnotations);
      }
      // annotations from superclasses
      if (clazz.getSuperclass() != null) {
        final List<Pair<Class<?>, Annotation>> inheritedAnnotations = getAnnotations(clazz.getSuperclass());
        annotations.addAll(inheritedAnnotations);
      }
    }

    return annotations;
  }

  /**
   * This method provides a common interface to extract annotations from element instances in general.
   * If clazz or method are given, then delegate to {@link #getAnnotations(Class)} or {@link #getAnnotations(Method)}.
   * Otherwise handle any other subtype for {@link AnnotatedElement}, e.g.
   * <ul>
   *   <li>{@link java.lang.reflect.Field}</li>
   *   <li>{@link java.lang.reflect.Constructor}</li>
   * </ul>
   * ignoring any possible class hierarchy relationship. I.e. Derived/Base class hierarchy is ignored or interfaces
   * implemented by the former.
   * @param annotated which will be searched for suitable annotations.
   * @return list of pairs of elements of interest, or empty list.
   */
  public static List<Pair<Class<?>, Annotation>> getAnnotations(final AnnotatedElement annotated) {
    if (annotated == null) {
      return Collections.emptyList();
    }

    // Raw casts are used because the overload must be chosen by the static type; passing annotated
    // directly would recurse into this method.
    if (annotated instanceof Class) {
      return getAnnotations((Class) annotated);
    } else if (annotated instanceof Method) {
      return getAnnotations((Method) annotated);
    } else {
      List<Pair<Class<?>, Annotation>> annotations = new ArrayList<Pair<Class<?>, Annotation>>();

      final Annotation[] declaredAnnotations = annotated.getAnnotations();
      if (declaredAnnotations != null) {
        for (final Annotation annotation : declaredAnnotations) {
          // Fields, constructors and other elements are paired with null rather than a declaring
          // class, so callers must accept a null first element.
          annotations.add(Pair.<Class<?>, Annotation>create(null, annotation));
        }
      }
      return annotations;
    }
  }
}
