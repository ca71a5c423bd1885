package de.galbevo.firstspirit.manager;

import static org.junit.Assert.assertTrue;

import de.galbevo.firstspirit.access.store.contentstore.Content2;

import java.lang.reflect.Proxy;
import java.util.HashMap;

import org.junit.Test;

public class SearchSettingsTest {

  @Test
  public void permissionFilterReturnsWhenContentRestrictionIsCleared() {
    final Content2 content = (Content2) Proxy.newProxyInstance(Content2.class.getClassLoader(),
        new Class<?>[] {Content2.class}, (proxy, method, args) -> "getId".equals(method.getName()) ? 42L : null);
    final SearchSettings settings = new SearchSettings(1L, 2L);
    settings.configureContentSelect(content, null);
    settings.setPreFilterSettings(new HashMap<String, String>());
    settings.configureContentSelect((Content2) null, null);
    assertTrue(settings.usePermissionFilter());
  }
}
