package de.galbevo.firstspirit.server.mediamanagement;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import de.galbevo.common.util.Counter;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.MediaManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.projectmanagement.ResolutionDTO;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.storage.File;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Every request gets the scaled picture, also after its image failed to be stored or while another request scaled it. */
public class ProjectMediaCacheTest {

  private final Repository _repository = new Repository();
  private final Revision _revision = stub(Revision.class, (proxy, method, args) -> "getId".equals(method.getName()) ? 1L : null);
  private final ResolutionDTO _small = new ResolutionDTO(10, 10, "SMALL", "");
  /** Runs once before the next scaling task, as a request queued ahead of it would. */
  private Callable<?> _aheadInQueue;

  @Test
  public void aScaledPictureWhoseImageWasNotStoredIsScaledAgain() throws Exception {
    _repository._failOnce = true;
    final ProjectMediaCache cache = createCache();
    try {
      cache.getPictureInputStream(7, _revision, null, _small, "png", "image/png");
      fail("the image was stored");
    } catch (final ExecutionException expected) {
      // the first store of the scaled image fails
    }

    assertImage(cache.getPictureInputStream(7, _revision, null, _small, "png", "image/png"));
  }

  @Test
  public void aRequestQueuedBehindTheOneThatScalesThePictureGetsTheImage() throws Exception {
    final ProjectMediaCache cache = createCache();
    _aheadInQueue = () -> cache.getPictureInputStream(7, _revision, null, _small, "png", "image/png");

    assertImage(cache.getPictureInputStream(7, _revision, null, _small, "png", "image/png"));
  }

  private ProjectMediaCache createCache() {
    final Map<Class<?>, Object> managers = new HashMap<>();
    managers.put(RepositoryManager.class, stub(RepositoryManager.class, _repository));
    managers.put(ExecutionManager.class, stub(ExecutionManager.class, (proxy, method, args) -> {
      final CompletableFuture<Object> result = new CompletableFuture<>();
      try {
        if (_aheadInQueue != null) {
          final Callable<?> ahead = _aheadInQueue;
          _aheadInQueue = null;
          ahead.call();
        }
        result.complete(((Callable<?>) args[0]).call());
      } catch (final Exception e) {
        result.completeExceptionally(e);
      }
      return result;
    }));
    managers.put(MediaManager.class, stub(MediaManager.class, (proxy, method, args) -> Collections.emptyMap()));
    final ProjectDTO project = new ProjectDTO();
    project.setResolutions(Arrays.asList(new ResolutionDTO(0, 0, "ORIGINAL", ""), _small));
    return new ProjectMediaCache(stub(ManagerHost.class, (proxy, method, args) -> managers.get(args[0])),
        project, null, stub(Counter.class, (proxy, method, args) -> null));
  }

  private static void assertImage(final InputStream image) throws IOException {
    assertNotNull(image);
    try (InputStream in = image) {
      assertNotNull(ImageIO.read(in));
    }
  }

  /** Keeps contents by type and id; the original picture is a PNG, and the first image stored may fail. */
  private static final class Repository implements InvocationHandler {
    private final Map<List<Object>, Object> _contents = new HashMap<>();
    private boolean _failOnce;

    @Override
    public Object invoke(final Object proxy, final java.lang.reflect.Method method, final Object[] args) throws Throwable {
      switch (method.getName()) {
        case "getFile":
          return _contents.containsKey(Arrays.asList(args[2], args[3])) ? file(args[2], args[3]) : null;
        case "getCreateFile":
          return file(args[2], args[3]);
        case "setContent":
          final File file = (File) args[1];
          if (args[2] instanceof byte[] && _failOnce) {
            _failOnce = false;
            throw new IOException("disk full");
          }
          _contents.put(Arrays.asList(file.getType(), file.getId()), args[2]);
          return null;
        case "getContent":
          final Object content = _contents.get(Arrays.asList(args[2], args[3]));
          return content != null ? content : png();
        case "getContentString":
          return _contents.get(Arrays.asList(args[2], args[3]));
        case "getContentStream":
          return new ByteArrayInputStream((byte[]) _contents.get(Arrays.asList(args[2], args[3])));
        default:
          return false;
      }
    }

    private static File file(final Object type, final Object id) {
      return stub(File.class, (proxy, method, args) -> {
        switch (method.getName()) {
          case "getType": return type;
          case "getId": return id;
          default: return 1L;
        }
      });
    }

    private static byte[] png() throws IOException {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", out);
      return out.toByteArray();
    }
  }

  private static <T> T stub(final Class<T> type, final InvocationHandler handler) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) {
        return "hashCode".equals(method.getName()) ? System.identityHashCode(proxy) : "equals".equals(method.getName()) ? proxy == args[0] : type.getSimpleName();
      }
      return handler.invoke(proxy, method, args);
    }));
  }
}
