package de.galbevo.firstspirit.module;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.GenericClassFactory;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Cache;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Class to collect all types immediately referenced from a class's type definition, such
 * as extending classes and implemented interfaces.
 *
 */
class TypeCollectorImpl
    implements TypeCollector
{
  /**
   * ClassLoader used to read class byte code from.
   */
  private final ClassLoader _classLoader;

  /**
   * Shared cache of type inheritance, keyed by class resource URL.
   */
  private final Cache<String, List<String>> _typeInheritanceCache;

  /**
   * Factory used to locate class resources.
   */
  private final GenericClassFactory _classFactory;

  /**
   * @param loader
   *          ClassLoader used to read class byte code from
   * @param cache
   *          Shared cache of type inheritance
   */
  TypeCollectorImpl(final ClassLoader loader, final Cache<String, List<String>> cache)
  {
    _classLoader = loader;
    _classFactory = FactoryRegistry.getFactory(GenericClassFactory.class);
    _typeInheritanceCache = cache;
  }

  /** {@inheritDoc} */
  @Override
  public List<String> collect(final String className)
  {
    // Class names use slash form, for example "java/lang/String" resolves to
    // "java/lang/String.class".
    final URL url = _classFactory.getResource(className + ".class", _classLoader);
    // A class that cannot be found gives null, not an empty list.
    if (url != null)
    {
      // Keyed by resource URL, so the same class name from different loaders or jars is cached
      // apart.
      List<String> types = _typeInheritanceCache.get(url.toString());
      if (types != null)
      {
        return types;
      }

      InputStream is = null;
      try
      {
        final URLConnection connection = url.openConnection();
        // Disabling the cache keeps a reopened jar from serving stale bytes.
        connection.setUseCaches(false); // bypass URL-connection cache
        is = new BufferedInputStream(connection.getInputStream());
        final ClassReader reader = new ClassReader(is);
        final TypeVisitor visitor = new TypeVisitor();

        // Flag 0 asks for a full parse, though only the header callback is used.
        reader.accept(visitor, 0);

        types = visitor.getTypes();

        // The list is stored and returned as the same mutable instance, so callers must not change
        // it.
        _typeInheritanceCache.set(url.toString(), types);

        return types;
      }
      catch (final RuntimeException e)
      {
        // ASM signals malformed class files with runtime exceptions; they are reported as a format
        // problem.
        throw new IllegalStateException("Failed reading '" + url.toString() + "', illegal class file format? - " + e, e);
      }
      catch (final IOException e)
      {
        throw new IllegalStateException("Failed reading '" + className + ".class' from " + url.toString() + '!', e);
      }
      finally
      {
        // Runs on success and failure; is stays null if opening the stream failed.
        IoUtil.safeClose(is);
      }
    }
    else
    {
      return null;
    }
  }

  /**
   * @exclude
   */
  private static class TypeVisitor
      extends ClassVisitor
  {
    private final List<String> _types = new ArrayList<String>();

    private TypeVisitor()
    {
      // ASM7 API level; the visitor must declare a level the linked ASM library supports.
      super(Opcodes.ASM7);
    }

    @Override
    public void visit(final int version, final int access, final String name, final String signature, final String superName, final String[] interfaces)
    {
      // superName is null only for java/lang/Object, and for module-info.
      if (superName != null)
      {
        _types.add(superName);
      }
      if (interfaces != null)
      {
        // Superclass comes first, then interfaces in declared order, all in internal slash form.
        _types.addAll(Arrays.asList(interfaces));
      }
    }

    public List<String> getTypes()
    {
      return _types;
    }
  }
}
