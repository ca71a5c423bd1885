/*
 * Keeps one context per thread, set by init and cleared by remove, so password encryption and
 * decryption calls made deep in property handling can reach a ServerServerManager that is never
 * passed along. pushPropertyName adds a name to the thread's stack and returns a closeable that
 * pops it again. The names on the stack, joined together, are handed to the manager as the
 * property name. On a thread without a context, every static call leaves values unchanged and
 * needToSave returns false.
 */
package de.galbevo.firstspirit.server;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.common.StringUtil;

import java.io.Closeable;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Thread-bound context holding the stack of property names used when encrypting or decrypting password properties.
 */
public class PasswordPropertyContext {

  private static final ThreadLocal<PasswordPropertyContext> PASSWORD_PROPERTY_CONTEXT = new ThreadLocal<PasswordPropertyContext>();
  private static final String NAME_SEPARATOR = " / ";
  /**
   * Shared handle returned when nothing was pushed; its null context makes close do nothing, so
   * callers can close whatever they got back.
   */
  private static final PopPropertyName NOP_CLOSEABLE = new PopPropertyName(null);

  private final ServerServerManager _serverManager;
  private final Deque<String> _names;
  private boolean _needToSave;

  private PasswordPropertyContext(ServerServerManager serverManager) {
    _serverManager = serverManager;
    _names = new ArrayDeque<String>();
    _needToSave = false;
  }

  String getPropertyNames() {
    return StringUtil.implode(_names, NAME_SEPARATOR);
  }

  public static PasswordPropertyContext init(ServerServerManager serverManager) {
    PasswordPropertyContext context = new PasswordPropertyContext(serverManager);
    PASSWORD_PROPERTY_CONTEXT.set(context);
    return context;
  }

  public static void remove() {
    PASSWORD_PROPERTY_CONTEXT.remove();
  }

  public static PopPropertyName pushPropertyName(Object name) {
    final PasswordPropertyContext context = PASSWORD_PROPERTY_CONTEXT.get();
    // Nothing is pushed on a thread without a context or for a name that is not a CharSequence, so
    // the returned handle must not pop.
    if (context != null && name instanceof CharSequence) {
      context._names.addLast(name.toString());
      return new PopPropertyName(context);
    }
    return NOP_CLOSEABLE;
  }

  public static class PopPropertyName implements Closeable {
    private PasswordPropertyContext _context;

    PopPropertyName(PasswordPropertyContext context) {
      _context = context;
    }

    @Override
    public void close() {
      // Clearing the context makes a second close a no-op, so one handle never pops two names.
      if (_context != null) {
        _context._names.removeLast();
        _context = null;
      }
    }
  }

  public static String encryptPasswordProperty(String value) {
    final PasswordPropertyContext context = PASSWORD_PROPERTY_CONTEXT.get();
    if (context != null) {
      // With the names a and b pushed, the manager receives the property name "a / b".
      return context._serverManager.encryptPasswordProperty(context.getPropertyNames(), value);
    }
    return value;
  }

  public static String decryptPasswordProperty(String value) {
    final PasswordPropertyContext context = PASSWORD_PROPERTY_CONTEXT.get();
    if (context != null) {
      final Pair<Boolean, String> result = context._serverManager.decryptPasswordProperty(context.getPropertyNames(), value);
      // The flag is sticky: once any decryption reports true, it stays set until init creates a
      // new context.
      context._needToSave |= result.getKey();
      return result.getValue();

    }
    return value;
  }

  public static boolean needToSave() {
    PasswordPropertyContext context = PASSWORD_PROPERTY_CONTEXT.get();
    return context != null && context._needToSave;
  }
}
