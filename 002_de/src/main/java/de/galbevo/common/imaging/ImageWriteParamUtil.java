package de.galbevo.common.imaging;

import de.galbevo.common.base.Logging;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageWriteParam;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;

@SuppressWarnings("WeakerAccess")
class ImageWriteParamUtil
{
   private static final Class<?> LOGGER = ImageWriteParamUtil.class;

   /**
    * Updates a set of image write parameters.
    *
    * @param type             The target type of the image.
    * @param imageWriteParam  The image write parameters that should be updated.
    * @param imageWriteParams The new parameters.
    */
   @SuppressWarnings("SameParameterValue")
   static void updateWriteParameters(final String type,
                                     final ImageWriteParam imageWriteParam,
                                     final Map<String, String> imageWriteParams)
   {
      if (hasParams(type, imageWriteParams))
      {
         // With matching parameters but no compression support, none of the parameters are
         // applied, not even ones unrelated to compression.
         if (!imageWriteParam.canWriteCompressed())
         {
            Logging.logWarning("Cannot write compressed: " + type + ' ' + imageWriteParam.getClass().getName() + ' ' + imageWriteParams, LOGGER);
            return;
         }

         try
         {
            // Explicit mode must be set first, since the compression setters such as quality only
            // work in MODE_EXPLICIT.
            imageWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            final String typePrefix = type.toLowerCase(Locale.ROOT) + '.';
            // Keys are matched case-sensitively against the lowercased prefix, so "JPG.quality" is
            // ignored while the setter-name part is lowercased.
            imageWriteParams.entrySet().stream()
              .filter(param -> param.getKey().startsWith(typePrefix))
              .forEach(param -> invoke(imageWriteParam, param.getKey().substring(typePrefix.length()).toLowerCase(Locale.ROOT), param.getValue()));
         }
         catch (final RuntimeException e)
         {
            // The first failing parameter aborts the rest; parameters already applied stay in
            // effect.
            Logging.logError("Error setting image write parameters: " + type + ' ' + imageWriteParam.getClass().getName() + ' ' + imageWriteParams + " - " + e, e, LOGGER);
         }
      }
   }

   /**
    * Invokes all methods of a {@link javax.imageio.ImageWriteParam} instance whose name, ignoring case,
    * equals the given name with or without the {@code set} prefix.
    *
    * @param imageWriteParam The image write parameters.
    * @param name            The name of the setter.
    * @param value           The value to set.
    */
   private static void invoke(final ImageWriteParam imageWriteParam,
                              final String name,
                              final String value)
   {
      for (final Method method : imageWriteParam.getClass().getMethods())
      {
         final String methodName = method.getName().toLowerCase(Locale.ROOT);
         // Every overload with a matching name is invoked, so a value whose argument count fits no
         // overload throws and aborts the update.
         if (methodName.equals(name) || methodName.equals("set" + name))
         {
            invoke(imageWriteParam, method, value);
         }
      }
   }

   /**
    * Invokes a specific setter defined in a {@link javax.imageio.ImageWriteParam} instance.
    *
    * @param imageWriteParam The image write parameters.
    * @param method          The setter-method with arguments.
    * @param value           The value to set.
    */
   private static void invoke(final ImageWriteParam imageWriteParam,
                              final Method method,
                              final String value)
   {
      if (imageWriteParam instanceof JPEGImageWriteParam && "setCompressionMode".equals(method.getName()))
      {
         if ("0".equals(value))
         {
            // For JPEG, "0" would select MODE_DISABLED, which this writer rejects, so it is
            // refused with a clear message.
            throw new UnsupportedOperationException("JPEG compression cannot be disabled");
         }
      }

      final Class<?>[] types = method.getParameterTypes();
      // A value ending in a comma loses its trailing empty part from split, so "1," counts as one
      // argument.
      final String[] values = value.split(",");
      if (types.length != values.length)
      {
         throw new IllegalArgumentException("Argument count mismath: " + Arrays.toString(types) + " != " + Arrays.toString(values));
      }
      final Object[] args = new Object[types.length];
      for (int i = 0; i < args.length; i++)
      {
         args[i] = parseArgument(types[i], values[i].trim());
      }
      try
      {
         method.invoke(imageWriteParam, args);
      }
      catch (IllegalAccessException | InvocationTargetException e)
      {
         throw new IllegalStateException("Error invoking method '" + method + "' - " + e, e);
      }
   }

   /**
    * Parses an argument.
    *
    * @param clazz The argument type.
    * @param value The value of the argument.
    * @return The parsed argument.
    */
   private static Object parseArgument(final Class<?> clazz, final String value)
   {
      // The literal "null" gives null for every type, which makes invoking a setter with a
      // primitive parameter fail.
      if ("null".equals(value))
      {
         return null;
      }
      else if (clazz == String.class)
      {
         return value;
      }
      else if (clazz == Character.class || clazz == char.class)
      {
         // Only the first character is used; an empty value throws
         // StringIndexOutOfBoundsException.
         return value.charAt(0);
      }
      else if (clazz == Boolean.class || clazz == boolean.class)
      {
         // Any text other than "true", ignoring case, parses as false instead of failing.
         return Boolean.parseBoolean(value);
      }
      else if (clazz == Byte.class || clazz == byte.class)
      {
         return Byte.parseByte(value);
      }
      else if (clazz == Short.class || clazz == short.class)
      {
         return Short.parseShort(value);
      }
      else if (clazz == Integer.class || clazz == int.class)
      {
         return Integer.parseInt(value);
      }
      else if (clazz == Long.class || clazz == long.class)
      {
         return Long.parseLong(value);
      }
      else if (clazz == Float.class || clazz == float.class)
      {
         return Float.parseFloat(value);
      }
      else if (clazz == Double.class || clazz == double.class)
      {
         return Double.parseDouble(value);
      }
      else
      {
         throw new IllegalStateException("Unsupported type: " + clazz);
      }
   }

   /**
    * Checks, if we have at least one image write parameter for the specified image target type.
    *
    * @param type The target type of the image.
    * @param map  The map with image write parameters.
    * @return {@code true} if there is at least one parameter for the specified type.
    */
   private static boolean hasParams(final String type, final Map<String, String> map)
   {
      if (map != null && !map.isEmpty())
      {
         final String typePrefix = type.toLowerCase(Locale.ROOT) + '.';
         return map.keySet().stream()
           .anyMatch(key -> key.startsWith(typePrefix));
      }
      return false;
   }
}
