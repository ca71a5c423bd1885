package de.galbevo.common.lang;

import de.galbevo.common.HideJavaDoc;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Base for type tokens.
 *
 * You can access any type defined by a generic class:
 * new TypeToken<List<String>>(){}.getType();
 *
 * Subclasses must bind the type parameter, otherwise a {@link MissingTypeParameterError} is thrown.
 */
public abstract class TypeToken<T> {

  private Type _type;
  private Class<T> _rawType;

  @HideJavaDoc protected TypeToken() {
    // Only a direct anonymous or named subclass that binds T has a ParameterizedType superclass; a
    // raw subclass yields a plain Class and fails here.
    Type superclass = getClass().getGenericSuperclass();
    if (superclass instanceof Class<?>) {
      throw new MissingTypeParameterError();
    }
    // Index 0 is the single type argument of TypeToken, e.g. List<String> for new
    // TypeToken<List<String>>(){}.
    _type = ((ParameterizedType)superclass).getActualTypeArguments()[0];
  }

  public final Type getType() {
    return _type;
  }

  @HideJavaDoc protected final Class<T> getTypeAsClass() {
    // Resolved lazily and cached; for a parameterized type such as List<String> the raw class List
    // is used, so cast and isInstance ignore type arguments.
    if (_rawType == null) {
      _rawType = (_type instanceof Class<?>)
        ? (Class<T>)_type
        : (Class<T>)((ParameterizedType)_type).getRawType();
    }
    return _rawType;
  }

  public T cast(Object object) {
    return getTypeAsClass().cast(object);
  }

  public boolean isInstance(Object object) {
    return getTypeAsClass().isInstance(object);
  }

  @Override public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof TypeToken<?>) {
      TypeToken<?> that = (TypeToken<?>)obj;
      // Types are compared by equality, and both tokens must extend the same direct superclass.
      return _type.equals(that._type) && (getClass().getSuperclass() == obj.getClass().getSuperclass());
    }
    return false;
  }
  @Override @HideJavaDoc public final int hashCode() {
    // Offset and multiplier are arbitrary; int overflow just wraps, which is harmless for hashing.
    return -2147483647 + 17 * _type.hashCode();
  }

  public static final class MissingTypeParameterError extends Error {
    private static final long serialVersionUID = 1L;
    private MissingTypeParameterError() {
      super("Missing type parameter.");
    }
  }
}
