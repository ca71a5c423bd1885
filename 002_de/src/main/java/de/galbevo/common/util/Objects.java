package de.galbevo.common.util;

import de.galbevo.common.InterruptedError;
import de.galbevo.common.Now;
import de.galbevo.common.StringUtil;
import de.galbevo.common.Today;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Static helpers that mostly delegate to NullSafe; the class is never instantiated.
 */
public final class Objects {
   // SUPPRESS CHECKSTYLE VisibilityModifier:3
	public static final Object[] EMPTY_OBJECT_ARRAY = ArrayUtil.EMPTY_OBJECT_ARRAY;
	public static final String[] EMPTY_STRING_ARRAY = ArrayUtil.EMPTY_STRING_ARRAY;
	public static final char[]   EMPTY_CHAR_ARRAY   = ArrayUtil.EMPTY_CHAR_ARRAY;
	public static final byte[]   EMPTY_BYTE_ARRAY   = ArrayUtil.EMPTY_BYTE_ARRAY;
	public static final int[]    EMPTY_INT_ARRAY    = ArrayUtil.EMPTY_INT_ARRAY;
   public static final Long[]   EMPTY_LONG_ARRAY   = new Long[0];

   private Objects() {
      // no instances
   }

   /**
    * @param a
    * @param b
    * @return whether a equals b (null-safe)
    */
   public static boolean equal(Object a, Object b) {
      return NullSafe.equal(a, b);
   }

   /**
    * @param object
    * @return The string representation of the given object (null-safe).
    */
   public static String toStringOrNull(Object object) { return NullSafe.toStringOrNull(object); }

   /**
    * @param object
    * @return The string representation of the given object or an empty string ("") if it is null.
    */
   public static String toString(Object object) { return NullSafe.toStringOrEmpty(object); }

   /**
    * null-safe compare
    *
    * @see {@link java.util.Comparator#compare(Object, Object)}
    */
   @SuppressWarnings({ "unchecked" })
   public static <T extends Comparable<T>, T2 extends T> int compare(T a, T2 b) {
      return NullSafe.compare(a, b);
   }

   public static int compare(int a, int b) {
      return NullSafe.compare(a, b);
   }

   public static int compare(long a, long b) {
      return NullSafe.compare(a, b);
   }
   
   /**
    * This method replaces the usage of 'Class.forName' (with the exception of internal system classes).<br>
    * This method assures the correct handling of arrays of type-classes.<br>
    * <br>
    * For instance:<br>
    * <pre>Class.forName("[J", true, classLoader) //long array
    * //loads the primitive array class with the given ClassLoader
    * 
    * Objects.classForName("[J", true, classLoader) //long array
    * //loads the primitive array class with the given ClassLoader
    * 
    * Class.forName("[Ljava.lang.String;", true, classLoader) //String array
    * //loads "java.lang.String" with the given ClassLoader and loads the array class with the classLoader of "java.lang.String"
    * 
    * Objects.classForName("[Ljava.lang.String;", true, classLoader) //String array
    * //loads "java.lang.String" with the given ClassLoader and loads the array class with that same classLoader
    * //So classForName on an "[L" class ensures the Strings' class and its classLoader gets initialized.
    * 
    * Objects.classForName("[[Ljava.util.List;") //2-dim array of Lists
    * //loads "java.util.List" with the given ClassLoader and loads the array class with that same classLoader
    * </pre>
    * 
    * @param name 
    * 	Type name.<br> 
    * 	May be primitive, array of primitives or object type.
    * @param initialize 
    * 	{@code true} if the class must be initialized
    * @param loader 
    * 	class loader from which the class must be loaded
    * 
    * @return 
    * 	class object representing the desired class
    * 
    * @throws ClassNotFoundException 
    * 	if the class cannot be located by the specified class loader
    */
   public static Class<?> classForName(String name, boolean initialize, ClassLoader loader) throws ClassNotFoundException {
      // An empty name throws StringIndexOutOfBoundsException here, before any class loading.
      if (name.charAt(0) == '[') {
    	// pos is the index just after the last '['. For "[[Ljava.util.List;" it is 2, which holds
    	// 'L'.
    	int pos = name.lastIndexOf('[') + 1;
    	
    	if(name.charAt(pos) == 'L') {
    		// For "[Ljava.lang.String;" pos is 1 and endOfName is 18, so the substring from 2 to
    		// 18 is "java.lang.String".
    		int endOfName = name.indexOf(';', pos);

    		// loading innerclass this way ensures at least its classLoader is initialized
            String innerClassName = name.substring(pos+1, endOfName);
            // loadClass runs no static initializer. The array class is then resolved against the
            // component's defining loader, not the caller's loader.
            Class<?> innerClass = loader.loadClass(innerClassName);
            
    		// init the array class with the classLoader of the inner class.
            return Class.forName(name, initialize, innerClass.getClassLoader());
    	} else {
    		//no need to use loadClass as this class has always the same classLoader.
    		return Class.forName(name, initialize, loader);
    	}
      }
    	
      // loadClass never initializes, so the initialize flag has no effect for names that are not
      // arrays.
      return loader.loadClass(name);
   }

   /**
    * Create a new Object of the given instanceType and cast it to the desiredType.
    *
    * @param instanceType
    * @param desiredType
    * @param <T>
    * @return
    */
   public static <T> T create(final Class<?> instanceType, final Class<T> desiredType) {
      // The check comes first so that a mismatch reports both class loaders. That tells a wrong
      // type apart from the same class name loaded by two loaders.
      if (desiredType.isAssignableFrom(instanceType)) {
         try {
            // This needs an accessible no-argument constructor. The two checked reflection
            // failures are rethrown unchecked as IllegalStateException.
            return desiredType.cast(instanceType.newInstance());
         } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
         }
      } else {
         throw new ClassCastException(instanceType + " (" + instanceType.getClassLoader() + ") not compatible to " + desiredType + " (" + desiredType.getClassLoader() + ')');
      }
   }

   /**
    * @return the given value if it is not null. Otherwise throws a NullPointerException.
    *
    * @deprecated use {@link java.util.Objects#requireNonNull(Object)} instead.
    */
   @Deprecated
   public static <T> T notNull(T value) {
      return java.util.Objects.requireNonNull(value);
   }

   /**
    * @return the given value if it is not null. Otherwise throws a NullPointerException with the given message.
    *
    * @deprecated use {@link java.util.Objects#requireNonNull(Object, String)} instead.
    */
   @Deprecated
   public static <T> T notNull(T value, String messageIfNull) {
      return java.util.Objects.requireNonNull(value, messageIfNull);
   }

   /**
    * @return the given value if it is not null. Otherwise returns defaultValue.
    */
   public static <T> T nvl(T value, T defaultValue) {
      return NullSafe.nvl(value, defaultValue);
   }
   
   /**
    * Like {@link Object#hashCode()} but null-safe.
    * 
    * @param o
    *           (nullable)
    */
   public static int hashCode(Object o) {
      return NullSafe.hashCode(o);
   }
   
   /**
    * Unwraps one level of cause, such as the target of an InvocationTargetException. Without a
    * cause, the throwable itself is rethrown. The generic return type lets callers write "return
    * rethrowTargetException(e);". This method never returns normally.
    */
   public static <T> T rethrowTargetException(Throwable throwable) {
      final Throwable targetException = throwable.getCause();
      
      if (targetException != null) {
         _rethrow(targetException);
      } else {
         _rethrow(throwable);
      }
      
      return null;
   }
   
   public static <T> T rethrowException(Throwable throwable) {
      _rethrow(throwable);
      return null;
   }

   private static void _rethrow(Throwable throwable) {
      // The interrupt flag is set again before wrapping, so callers further up still see the
      // interrupt.
      if (throwable instanceof InterruptedException) {
         Thread.currentThread().interrupt();
         throw new InterruptedError(throwable);
      } else if (throwable instanceof RuntimeException) {
         throw (RuntimeException)throwable;
      } else if (throwable instanceof Error) {
         throw (Error)throwable;
      } else {
         // Checked exceptions other than InterruptedException go out wrapped, because this method
         // declares none.
         throw new UndeclaredThrowableException(throwable);
      }
   }
   
   /**
    * FOR DATA TYPE LOGIC ONLY!
    */
   public static String getClassname(Object object) {
      return NullSafe.getClassname(object);
   }
   
   /**
    * Returns the given object if it is of the given type or null.
    * This is a null-safe method shorthand to check for a type including a cast.
    * 
    * @return
    *    the given object if it is of the given type or <code>null</code>
    */
   @SuppressWarnings("unchecked")
   public static <T> T asType(Class<T> type, Object o) {
      // The check uses the runtime class, so a primitive type class such as int.class never
      // matches and yields null.
      return o == null ? null : type.isAssignableFrom(o.getClass()) ? (T)o : null;
   }

   /**
    * value must not be null. The result is cast to clazz, so a converted value of another type
    * fails with ClassCastException.
    */
   public static <T> T fromString(final Class<T> clazz, String value) throws InvocationTargetException, InstantiationException, IllegalAccessException, NoSuchMethodException {
      java.util.Objects.requireNonNull(value);
      return clazz.cast(_fromString(clazz, value));
   }

   private static <T> Object _fromString(final Class<T> clazz, final String value) throws InvocationTargetException, InstantiationException, IllegalAccessException, NoSuchMethodException {
      if (String.class == clazz) {
         return value;
      }

      if (clazz == Boolean.class) {
         // Only "1" or "true" in any case give true. Every other string, including "", gives
         // false.
         return "1".equals(value) || "true".equalsIgnoreCase(value);
      }

      // The value string is ignored for Today and Now.
      if (clazz == Today.class) {
         return Today.getInstance();
      }

      if (clazz == Now.class) {
         return Now.getInstance();
      }

      if (Date.class == clazz) {
         // The string must be epoch milliseconds, for example "0"; anything else throws
         // NumberFormatException.
         return new Date(Long.parseLong(value));
      }

      if (Integer.class == clazz) {
         return Integer.valueOf(value);
      }

      if (Long.class == clazz) {
         return Long.valueOf(value);
      }

      if (UUID.class == clazz) {
         // An empty string maps to null rather than to an exception.
         if (!value.isEmpty()) {
            return UUID.fromString(value);
         } else {
            return null;
         }
      }

      if (List.class.isAssignableFrom(clazz)) {
         String listValue = value;
         // Brackets are stripped only as a pair, so "[a, b ,c]" becomes "a, b ,c". The split then
         // drops the whitespace around each comma, giving a, b and c.
         if (listValue.startsWith("[") && listValue.endsWith("]")) {
            listValue = listValue.substring(1, listValue.length() - 1);
         }
         // Remove whitespace from list elements
         final List<String> list = StringUtil.explode(listValue.trim(), "\\s*,\\s*");

         // Concrete AbstractList subclasses are created through their declared no-argument
         // constructor and then filled. Any other List type gets the exploded list as it is.
         if (java.util.AbstractList.class.isAssignableFrom(clazz)) {
            try {
               final java.util.AbstractList<String> specificList = (java.util.AbstractList<String>)AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                  @Override
                  public Object run() throws InvocationTargetException, InstantiationException, IllegalAccessException, NoSuchMethodException {
                      final Constructor<T> empty = clazz.getDeclaredConstructor();
                      return empty.newInstance();
                  }
              });

              specificList.addAll(list);
              return specificList;
            } catch (final PrivilegedActionException e) {
                return handlePrivileged(e);
            }
         } else {
            return list;
         }
      }

      // otherwise use the string constructor (or the long constructor for Date subclasses)
      try {
         return AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
            @Override
            public Object run() throws InvocationTargetException, InstantiationException, IllegalAccessException, NoSuchMethodException {
               if (Date.class.isAssignableFrom(clazz)) {
                  final Constructor constructor = clazz.getDeclaredConstructor(long.class);
                  return constructor.newInstance(Long.parseLong(value));
               } else {
                  final Constructor constructor = clazz.getDeclaredConstructor(String.class);
                  return constructor.newInstance(value);
               }
            }
         });
      } catch (final PrivilegedActionException e) {
         return handlePrivileged(e);
      }
   }

   /**
    * Unwraps the PrivilegedActionException so callers see the same reflective checked exceptions
    * they would get without doPrivileged.
    */
   private static Object handlePrivileged(PrivilegedActionException e) throws InvocationTargetException, InstantiationException, IllegalAccessException, NoSuchMethodException {
      final Throwable cause = e.getCause();
      if (cause instanceof InvocationTargetException) {
         throw (InvocationTargetException)cause;
      }
      else if (cause instanceof InstantiationException) {
         throw (InstantiationException)cause;
      }
      else if (cause instanceof IllegalAccessException) {
         throw (IllegalAccessException)cause;
      }
      else if (cause instanceof NoSuchMethodException) {
         throw (NoSuchMethodException)cause;
      }
      else if (cause instanceof RuntimeException) {
         throw (RuntimeException)cause;
      }
      else if (cause instanceof Error) {
         throw (Error)cause;
      }
      else {
         // should be not reachable
         throw new RuntimeException(cause);
      }
   }
}
