package de.galbevo.firstspirit.acl.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.galbevo.firstspirit.acl.db.AccessControlDb;
import de.galbevo.firstspirit.acl.db.AclDbDelegate;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/** The access control filters: a file's ACL is found and applied. */
public class AccessControlFilterTest {

	@Test
	public void cleanUpPathKeepsLiteralPlus() {
		// a literal "+" in a request path is a plus, not a space, so the ACL of "/a+b.html" is found
		assertEquals("/docs/a+b.html", AccessControlFilter.cleanUpPath("/docs/a+b.html", false));
		// Percent escapes are still decoded: "%20" becomes a space while the literal plus stays.
		assertEquals("/docs/a+b c.html", AccessControlFilter.cleanUpPath("/docs/a+b%20c.html", false));
	}

	@SuppressWarnings("unchecked")
	private static <T> T stub(final Class<T> type, final java.util.Map<String, Object> answers) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			// Only the first argument takes part in the key, so calls differing only in later
			// arguments get the same answer.
			final String key = method.getName() + (args != null && args.length > 0 ? ":" + args[0] : "");
			if (answers.containsKey(key)) {
				return answers.get(key);
			}
			final Class<?> r = method.getReturnType();
			if (r == boolean.class) {
				return Boolean.FALSE;
			}
			// Only boolean, int and long get defaults; a method with another primitive return type
			// must be answered through the map.
			return r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
		});
	}

	@Test
	public void reloadWithoutFiltersKeepsOldFilters() throws Exception {
		final File conf = File.createTempFile("aclFilter", ".conf");
		conf.deleteOnExit();
		Files.write(conf.toPath(), "FILTERS=f1\nf1.mapping=/secure/*\n".getBytes(StandardCharsets.ISO_8859_1));

		final java.util.Map<String, Object> ctx = new java.util.HashMap<>();
		// The context answers getAttribute for the ACL database key with a database whose delegate
		// gives default answers to every call.
		ctx.put("getAttribute:" + AccessControlServlet.ACCESS_CONTROL_DB,
				new AccessControlDb(stub(AclDbDelegate.class, new java.util.HashMap<>())));
		final java.util.Map<String, Object> cfg = new java.util.HashMap<>();
		cfg.put("getInitParameter:configurationFile", conf.getPath());
		// The reload under test is triggered by hand below rather than by waiting for the check
		// interval.
		cfg.put("getInitParameter:checkInterval", "3600");
		cfg.put("getServletContext", stub(ServletContext.class, ctx));

		final MultiAccessControlFilter filter = new MultiAccessControlFilter();
		filter.init(stub(FilterConfig.class, cfg));
		try {
			// the edited file lacks the FILTERS property, so reloading it fails
			Files.write(conf.toPath(), "f1.mapping=/secure/*\n".getBytes(StandardCharsets.ISO_8859_1));
			// Moving the modification time ahead makes the edit visible even when the rewrite
			// falls within the file system's timestamp resolution.
			conf.setLastModified(conf.lastModified() + 10000);
			// configure is private, so reflection calls it the way the timer task would.
			final Method configure = MultiAccessControlFilter.class.getDeclaredMethod("configure");
			configure.setAccessible(true);
			try {
				configure.invoke(filter);
			} catch (final InvocationTargetException expected) {
				// the failed reload is only logged by the timer task
			}

			final java.util.Map<String, Object> req = new java.util.HashMap<>();
			req.put("getRequestURI", "/secure/page.html");
			req.put("getContextPath", "");
			req.put("getSession", stub(HttpSession.class, new java.util.HashMap<>()));
			final AtomicInteger error = new AtomicInteger();
			// Records the status handed to sendError; every other response call is ignored.
			final HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
					HttpServletResponse.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
					(proxy, method, args) -> {
						if (method.getName().equals("sendError")) {
							error.set((Integer) args[0]);
						}
						return null;
					});
			final AtomicBoolean passed = new AtomicBoolean();
			// The chain only notes that the request got through the filter.
			final FilterChain chain = (request, resp) -> passed.set(true);

			filter.doFilter(stub(HttpServletRequest.class, req), response, chain);

			assertFalse("request passed unchecked after a failed reload", passed.get());
			// The path is still mapped from the first configuration, so the request must be
			// refused with 403.
			assertEquals(HttpServletResponse.SC_FORBIDDEN, error.get());
		} finally {
			// destroy runs even when an assertion fails.
			filter.destroy();
		}
	}
}
