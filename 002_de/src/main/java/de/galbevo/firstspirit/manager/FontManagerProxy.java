package de.galbevo.firstspirit.manager;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.admin.FontAlreadyExistsException;
import de.galbevo.firstspirit.client.io.RemoteManagerCaller;
import de.galbevo.firstspirit.io.ExtendedClientHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ManagerCaller;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.io.CallContext;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-Proxy, welcher den niedrigen Zugriff auf den Server vor dem Client kapselt und darüber hinaus noch FontHost-
 * Implementierung zur Verfügung stellt.
 */
public class FontManagerProxy implements ManagerCallHandler {
  private FontHostImpl _fontHost;
  private FontManager _fontMgr;

  private static final Class<FontManagerProxy> LOGGER = FontManagerProxy.class;

  /**
   * Speichert alle Schriftarten welche in dieser Sitzung angefragt werden um nicht dauernd per Remote nachfragen zu
   * müssen.
   */
  private final Map<String, Reference<Font>> _cache = new ConcurrentHashMap<String, Reference<Font>>();

  /** {@inheritDoc} */
  @Override
  public Object callManager(final String managerName, final Method method, final Object[] args, final ClassLoader classLoader, final CallContext context) throws Throwable {
    // This handler is never used for dispatch; all calls go through the proxy returned by init.
    throw new UnsupportedOperationException();
  }

  /** {@inheritDoc} */
  @Override
  public Object init(final ManagerProvider managerProvider, final ManagerCaller managerCaller) {
    // Created before the proxies because the invocation handler below hands every FontHost call to
    // this instance.
    _fontHost = new FontHostImpl();

    // Proxy auf den FontManager des Servers, wird intern von der FontHost-Implementierung verwendet.
    final ExtendedClientHandler clientHandler = new ExtendedClientHandler();
    clientHandler.init(managerProvider, managerCaller);
    // This inner proxy is what FontHostImpl calls for every server round trip.
    final RemoteManagerCaller caller = new RemoteManagerCaller(managerCaller, "FontManager", clientHandler);
    _fontMgr = (FontManager) Proxy.newProxyInstance(
        getClass().getClassLoader(),
        new Class[]{FontManager.class},
        caller);

    // Proxy für FontHost und FontManager: FontHost-Aufrufe werden lokal ausgeführt, alle übrigen Aufrufe werden
    // an den FontManager des Servers weitergeleitet.
    return Proxy.newProxyInstance(
        getClass().getClassLoader(),
        new Class[]{FontHost.class, FontManager.class},
        new InvocationHandler() {
          @Override
          public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            // Methods inherited by both FontHost and FontManager are routed by their declaring
            // interface, so a method declared on FontManager always goes to the server.
            final Class<?> declaringClass = method.getDeclaringClass();
            try {
              if (declaringClass == Object.class) {
                // Object methods such as equals, hashCode and toString run on the handler itself,
                // not on the proxy, which would recurse.
                return method.invoke(this, args);
              }
              if (declaringClass == FontHost.class) {
                return method.invoke(_fontHost, args);
              }
            } catch (InvocationTargetException e) {
              // Unwrapping keeps the checked exceptions declared by FontHost, such as
              // FontAlreadyExistsException, visible to callers instead of a reflection wrapper.
              throw e.getCause();
            }
            // Both context arguments are passed as null for the forwarded call.
            return clientHandler.callManager("FontManager", method, args, null, null);
          }
        });
  }

  /** Implementierung des FontHost für den Client, welche mehrmaliges Anfragen an FontManager (aka per Remote zum Server) verhindert. */
  private final class FontHostImpl implements FontHost {
    @Override
    public void addFont(final String fontFileName, final InputStream inputStream) throws IOException, FontAlreadyExistsException {
      // The entry is dropped before upload, so a later getFont reloads the replaced font even if
      // the upload throws.
      _cache.remove(fontFileName);
      _fontMgr.addFont(fontFileName, inputStream);
    }

    @Override
    public Font getFont(final String fontFileName) {
      // Cached entries are soft references; once the collector clears one, the font is fetched
      // from the server again.
      final Reference<Font> ref = _cache.get(fontFileName);
      Font font = ref != null ? ref.get() : null;

      if (font == null) {
        font = _fontMgr.getFont(fontFileName);
        if (font != null) {
          // wir überprüfen nun die Schriftart auf dem Client, ob diese zur Verfügung steht
          boolean maybeNeedToReload = true;
          // If any installed font has the same name, the server font is used as is and no file is
          // transferred.
          final Font[] localFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
          for (final Font localFont : localFonts) {
            if (localFont.getName().equals(font.getName())) {
              maybeNeedToReload = false;
              break;
            }
          }

          if (maybeNeedToReload) {
            try {
              // hole den InputStream vom Server und erzeuge die Schriftart daraus
              final InputStream inputStream = _fontMgr.getInputStream(fontFileName);
              if (inputStream != null) {
                // The new font is created as a TrueType font; whatever font was received stays in
                // place when the stream is null or creation fails, since errors are only logged.
                font = Font.createFont(Font.TRUETYPE_FONT, inputStream);
                // The stream is closed only on success; an exception while creating the font
                // leaves it open.
                inputStream.close();
              }
            } catch (FontFormatException fontFormatException) {
              Logging.logError("error occured during creating font '" + fontFileName + "': "+ fontFormatException, fontFormatException, LOGGER);
            } catch (IOException ioException) {
              Logging.logError("error occured during read font inputstream for font '" + fontFileName + "': "+ ioException, ioException, LOGGER);
            }
          }
        }

        // Reached when the server returns no font for the name.
        if (font == null) {
          // Nichts gefunden; Schriftart aus dem Namen dekodieren
          font = Font.decode(fontFileName);
        }

        // Every result, including a decoded fallback, is cached, so a font missing on the server
        // is not asked for again until the entry is removed or collected.
        _cache.put(fontFileName, new SoftReference<Font>(font));
      }

      return font;
    }

    @Override
    public List<String> getFontNames() {
      return _fontMgr.getFontNames();
    }

    @Override
    public boolean deleteFont(final String fontFileName) {
      _cache.remove(fontFileName);
      return _fontMgr.deleteFont(fontFileName);
    }
  }
}
