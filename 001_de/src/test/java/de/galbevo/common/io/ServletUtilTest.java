package de.galbevo.common.io;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class ServletUtilTest {

  /** A request whose container hands out a dispatcher for any path. */
  private static HttpServletRequest request() {
    // Both proxies return null for every call, apart from getRequestDispatcher, which returns the
    // dispatcher.
    final RequestDispatcher dispatcher = (RequestDispatcher) Proxy.newProxyInstance(
        RequestDispatcher.class.getClassLoader(), new Class<?>[] {RequestDispatcher.class}, (p, m, a) -> null);
    return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
        new Class<?>[] {HttpServletRequest.class},
        (p, m, a) -> "getRequestDispatcher".equals(m.getName()) ? dispatcher : null);
  }

  @Test
  public void redirectToOpaqueOrForeignUrlIsRefused() {
    final HttpServletRequest request = request();
    assertTrue(ServletUtil.isRedirectAllowed(request, "/start/page.html", null));
    assertFalse(ServletUtil.isRedirectAllowed(request, "mailto:someone@example.org", null));
    // Browsers may read /\ like //, which would take the redirect to another host.
    assertFalse(ServletUtil.isRedirectAllowed(request, "/\\other.example.org/", null));
  }
}
