package de.galbevo.firstspirit.access.store.templatestore.gom;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.List;
import java.util.Map;

/**
 * {@code GomVariantContractor} add support for {@link GomVariants} annotation by singleton contract with enum.
 * <p>Example</p>
 * <pre>
 * {@code
 * public static class MyParameters extends GomObject {
 *      private final static long serialVersionUID = 101L;
 *
 *      public static enum Content implements GomVariantContractor {
 *          GomText, GomForm;
 *
 *          public static Map<Content, List<GomElement>> variants() {
 *              Map<Content, List<GomElement>> m = new HashMap<Content, List<GomElement>>();
 *              m.put(Content.GomText, Arrays.asList((GomElement)new GomText()));
 *              m.put(Content.GomForm, Arrays.<GomElement>asList(new GomForm(), new GomText()));
 *              return m;
 *          }
 *      }
 *
 *      private Content _content;
 *
 *      \@GomVariants(Content.class)
 *      public Content getContent() {
 *          return _content;
 *      }
 *
 *      public void setContent(Content content) {
 *          _content = content;
 *      }
 * }
 * </pre>
 */
public interface GomVariantContractor {
	/**
	 * The name of the enumerated contract.
	 */
	public String name();

	/**
	 * {@code GomVariantContractor.Invoke} contains a static method to access the static {@code variants()} method
	 * of an enum.
	 */
	public static class Invoke {
		/**
		 * Invokes the static {@code variants()} method declared by the given class.
		 *
		 * @param clazz the class declaring {@code variants()}.
		 * @param <T> the contract type.
		 * @return the variants returned by {@code variants()}.
		 * @throws java.lang.NoSuchMethodException if {@code variants()} is missing or not static.
		 */
		@SuppressWarnings("unchecked")
		public static <T extends GomVariantContractor> Map<T, List<GomElement>> variants(Class<T> clazz) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException {
			// Only a method declared directly on the class counts; an inherited variants() throws
			// NoSuchMethodException.
			Method parse = clazz.getDeclaredMethod("variants");
			if (!Modifier.isStatic(parse.getModifiers())) {
				throw new NoSuchMethodException(clazz.getName() + ".variants() is not static!");
			}
			try {
				// The class object is passed as the receiver, but it is ignored because the method
				// is static.
				return (Map<T, List<GomElement>>) parse.invoke(clazz);
			} catch (InvocationTargetException e) {
				// Rethrows the real failure from variants() unwrapped; checked exceptions are
				// wrapped in UndeclaredThrowableException because the signature does not declare
				// them.
				final Throwable cause = e.getCause();
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				} else if (cause instanceof Error) {
					throw (Error) cause;
				} else {
					throw new UndeclaredThrowableException(e);
				}
			}
		}
	}
}
