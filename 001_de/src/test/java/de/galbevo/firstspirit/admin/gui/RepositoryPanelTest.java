package de.galbevo.firstspirit.admin.gui;

import static org.junit.Assert.assertEquals;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.storage.RepositoryProperties;
import de.galbevo.storage.backend.bdb7.BerkeleyDbBackend;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.function.Function;

import org.junit.Test;

public class RepositoryPanelTest {

  /** A repository written with a backend that is not offered now keeps that backend when its settings are saved. */
  @Test
  public void storedBackendNotOfferedIsKept() {
    final String unknown = "com.example.RemovedBackend";
    final RepositoryManager manager = stub(RepositoryManager.class, (name) -> {
      switch (name) {
        case "getRepositoryBackends":
          return Collections.singletonList(new RepositoryProperties.Backend(BerkeleyDbBackend.class, "Berkeley DB"));
        case "getRepositoryCompressors":
          return Collections.emptyList();
        case "getRepositoryProperties":
          return Collections.singletonMap(RepositoryProperties.REPOSITORY_BACKEND.getKey(), unknown);
        case "isEncryptionMasterKeySet":
          return false;
      }
      return null;
    });
    final ManagerProvider provider = stub(ManagerProvider.class, (name) -> manager);
    final RepositoryPanel panel = new RepositoryPanel(stub(Project.class, (name) -> 1L), provider);
    panel.getComponent();
    assertEquals(unknown, panel.getProperties().get(RepositoryProperties.REPOSITORY_BACKEND.getKey()));
  }

  @SuppressWarnings("unchecked")
  private static <T> T stub(final Class<T> type, final Function<String, Object> answer) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> answer.apply(method.getName()));
  }
}
