/*
 * Resolves method calls and attribute reads that template expressions make on arbitrary Java
 * objects. evalMethod and getAttribute first ask an Enhancer chosen for the receiver's class. That
 * enhancer is built from the sorted _enhancerList and cached in _enhancers, and when it answers
 * NO_SUCH_METHOD the lookup falls back to reflection. Reflective hits are wrapped as MethodWrapper
 * objects and stored under their name and bean-style aliases, in per-class-loader lists kept in
 * MethodWrapper order, so later lookups scan only those lists. Arguments go through isConvertable
 * to choose a method and through coerce to convert them before the call.
 */
package de.galbevo.firstspirit.parser.eval;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.GenericClassFactory;
import de.galbevo.common.HideDeprecationWarning;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Dict;
import de.galbevo.common.util.WeakKeyCache;
import de.galbevo.firstspirit.access.template.Context;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.parser.impl.ApiDocMethod;
import de.galbevo.firstspirit.parser.impl.CmsForImpl;
import de.galbevo.firstspirit.parser.impl.IsCaseProvider;
import de.galbevo.firstspirit.parser.impl.Range;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static de.galbevo.firstspirit.parser.eval.Enhancer.NO_SUCH_METHOD;
import static de.galbevo.firstspirit.parser.eval.NullEnhancer.NULL;

@SuppressWarnings({
	"UnusedDeclaration",
	"UnusedAssignment"
})
public class Invoker {

	// Builds plain wrappers that call a method on the receiver with the script arguments.
	private static final MethodWrapperFactory INSTANCE_METHOD_WRAPPER_FACTORY = MethodWrapperImpl::new;

	// Builds wrappers for static helpers shaped (Evaluator, receiver, args...), which get the
	// evaluator and receiver ahead of the script arguments.
	private static final MethodWrapperFactory ENHANCER_METHOD_WRAPPER_FACTORY = EnhancerMethodWrapper::new;

	// All registered enhancers, kept sorted by EnhancerComparator so that enhancers of more
	// specific classes come first; getEnhancer relies on this order when it builds a
	// ChainedEnhancer.
	private static final List<Enhancer> _enhancerList = new CopyOnWriteArrayList<>();
	// Per-receiver-class result of getEnhancer; only classes accepted by shouldCache are stored,
	// and a stored entry stays as it was computed.
	private static final Map<Class<?>, Enhancer> _enhancers = new ConcurrentHashMap<>();

  // Maps each primitive type to its wrapper; used wherever a primitive parameter or declaring
  // class must be compared with a boxed runtime value.
  private static final Map<Class<?>, Class<?>> PRIMITIVE_TO_NONPRIMITIVE;
  // For a source class, the target classes a value of it may be passed as besides its own
  // supertypes; read only by isConvertable(Class, Class).
  private static final Map<Class<?>, Set<Class<?>>> CONVERTABLES;

	static {
		// This block must stay before the registration block below, because registering sorts
		// wrappers through compareClass, which reads this map.
		PRIMITIVE_TO_NONPRIMITIVE = new HashMap<>();
		PRIMITIVE_TO_NONPRIMITIVE.put(int.class, Integer.class);
		PRIMITIVE_TO_NONPRIMITIVE.put(long.class, Long.class);
		PRIMITIVE_TO_NONPRIMITIVE.put(byte.class, Byte.class);
		PRIMITIVE_TO_NONPRIMITIVE.put(short.class, Short.class);
		PRIMITIVE_TO_NONPRIMITIVE.put(double.class, Double.class);
		PRIMITIVE_TO_NONPRIMITIVE.put(float.class, Float.class);
		PRIMITIVE_TO_NONPRIMITIVE.put(boolean.class, Boolean.class);
		PRIMITIVE_TO_NONPRIMITIVE.put(char.class, Character.class);
	}

	static {
		CONVERTABLES = new HashMap<Class<?>, Set<Class<?>>>();
		// Boolean values may additionally match boolean parameters only.
		CONVERTABLES.put(Boolean.class, Collections.singleton((Class<?>) boolean.class));
		// All integral types share one set, so for example an Integer argument matches a long,
		// short or BigInteger parameter; the narrowing happens later in tryToCoerce through
		// Number.longValue, shortValue and so on.
		final Set<Class<?>> cInteger = new HashSet<Class<?>>();
		cInteger.add(BigInteger.class);
		cInteger.add(Integer.class);
		cInteger.add(Long.class);
		cInteger.add(Byte.class);
		cInteger.add(Short.class);
		cInteger.add(int.class);
		cInteger.add(long.class);
		cInteger.add(byte.class);
		cInteger.add(short.class);
		CONVERTABLES.put(BigInteger.class, cInteger);
		CONVERTABLES.put(Long.class, cInteger);
		CONVERTABLES.put(Integer.class, cInteger);
		CONVERTABLES.put(Byte.class, cInteger);
		CONVERTABLES.put(Short.class, cInteger);
		CONVERTABLES.put(long.class, cInteger);
		CONVERTABLES.put(int.class, cInteger);
		CONVERTABLES.put(byte.class, cInteger);
		CONVERTABLES.put(short.class, cInteger);
		// Floating types share their own set and integral sources are not in it, so an Integer
		// does not match a double parameter through this table; BigDecimal is a source here but
		// matches BigDecimal itself only through isAssignableFrom.
		final Set<Class<?>> cDecimal = new HashSet<Class<?>>();
		cDecimal.add(Double.class);
		cDecimal.add(Float.class);
		cDecimal.add(double.class);
		cDecimal.add(float.class);
		CONVERTABLES.put(Double.class, cDecimal);
		CONVERTABLES.put(Float.class, cDecimal);
		CONVERTABLES.put(BigDecimal.class, cDecimal);
		CONVERTABLES.put(double.class, cDecimal);
		CONVERTABLES.put(float.class, cDecimal);
		// The null sentinel's class and Undefined can stand for Object parameters in class-level
		// checks such as checkSignature(MethodWrapper, Class[]).
		final Set<Class<?>> cObject = new HashSet<Class<?>>();
		cObject.add(Object.class);
		CONVERTABLES.put(NullEnhancer.Null.class, cObject);
		CONVERTABLES.put(Undefined.class, cObject);
	}

	// One name-to-wrappers map per class loader, each list sorted by MethodWrapper.compareTo so
	// lookups can stop early; registerMethodWrapper fills it and the findCachedMethod overloads
	// read it.
	private static final WeakKeyCache<ClassLoader, ConcurrentMap<String, List<MethodWrapper>>> _methodCache = new WeakKeyCache<>();

	// Loader of ServerManagerImpl, found lazily by shouldCache; implClassLoaderUnavailable records
	// a failed lookup so it is not retried.
	private static ClassLoader cachedImplClassLoader;
	private static boolean implClassLoaderUnavailable;

	static {
		// Registers the built-in enhancers, which are instantiated and added to _enhancerList, and
		// the public methods of ordinary library and template types. A single try covers the whole
		// list, so a RuntimeException from one entry skips every entry after it; the error is
		// printed and logged.
		try {
			registerMethods(ObjectEnhancer.class);
			// CompareableEnhancer is registered only while the feature flag TS_211961 is disabled.
			if (TsFeatures.TS_211961.isDisabled()) registerMethods(CompareableEnhancer.class);
			registerMethods(StringEnhancer.class);
			registerMethods(Range.class);
			registerMethods(IsCaseProvider.class);
			registerMethods(CollectionEnhancer.class);
			registerMethods(ListEnhancer.class);
			registerMethods(MapEnhancer.class);
			registerMethods(DictEnhancer.class);
			registerMethods(HeaderValueEnhancer.class);
			registerMethods(PrintableEnhancer.class);
			registerMethods(ExpressionEnhancer.class);
			registerMethods(DecimalNumberEnhancer.class);
			registerMethods(DateEnhancer.class);
			registerMethods(CalendarEnhancer.class);
			registerMethods(NumberEnhancer.class);
			registerMethods(LongEnhancer.class);
			registerMethods(IntegerEnhancer.class);
			registerMethods(ShortEnhancer.class);
			registerMethods(ByteEnhancer.class);
			registerMethods(BigIntegerEnhancer.class);
			registerMethods(BigDecimalEnhancer.class);
			registerMethods(ContextEnhancer.class);
			registerMethods(ClassEnhancer.class);
			registerMethods(NullEnhancer.class);
			registerMethods(UndefinedEnhancer.class);
			registerMethods(DomElementEnhancer.class);
			registerMethods(AreaEnhancer.class);
			registerMethods(CatalogEnhancer.class);
			registerMethods(EntityEnhancer.class);
			registerMethods(DatasetEnhancer.class);
			registerMethods(FormDataEnhancer.class);
			registerMethods(StrictMath.class);
			registerMethods(Object.class);
			registerMethods(Class.class);
			registerMethods(CharSequence.class);
			registerMethods(String.class);
			registerMethods(Calendar.class);
			registerMethods(Date.class);
			registerMethods(Collection.class);
			registerMethods(List.class);
			registerMethods(Set.class);
			registerMethods(Map.class);
			registerMethods(Locale.class);
			registerMethods(TimeZone.class);
			registerMethods(ApiDocMethod.ApiMethodWrapper.class);
			registerMethods(TemplateElement.class);
			registerMethods(Evaluator.class);
			registerMethods(Context.class);
			registerMethods(CmsForImpl.LoopEvaluator.class);
		} catch (RuntimeException e) {
			e.printStackTrace();
			Logging.logError(e.getMessage(), e, Invoker.class);
		}
	}

	private Invoker() {
		// no instances please
	}

	// A null receiver is replaced by the NULL sentinel so its enhancer can answer, and a
	// NoSuchMethodException from that attempt yields null. Arrays are wrapped as lists first. When
	// the receiver is a Class object, the class it represents becomes the lookup class, which lets
	// static methods of that class be found. The enhancer is tried first; NO_SUCH_METHOD from it
	// leads to the reflective lookup, and a method found nowhere comes back as an Undefined value.
	public static Object evalMethod(String name, Object toInvokeOn, List<Object> argMethods, Evaluator ctx) throws Exception {
		if (toInvokeOn == null) {
			try {
				return evalMethod(name, NULL, argMethods, ctx);
			} catch (NoSuchMethodException ignore) {
				return null;
			}
		}
		final Class<?> clazz = toInvokeOn.getClass();
		if (clazz.isArray()) return evalMethod(name, new ArrayToListWrapper(toInvokeOn), argMethods, ctx);
		final Enhancer enhancer = getEnhancer(clazz);
		final Class<?> realClass = clazz == Class.class ? (Class<?>) toInvokeOn : clazz;
		final Object ret = enhancer.invokeMethod(name, realClass, toInvokeOn, argMethods, ctx);
		if (ret != NO_SUCH_METHOD) {
			return ret;
		} else {
			return invokeMethod(ctx, name, realClass, toInvokeOn, argMethods);
		}
	}

	// Same dispatch as evalMethod for attribute reads, but without the NoSuchMethodException
	// guard: the enhancer's resolveAttribute goes first, then resolveAttribute below with its
	// getter and public-field fallbacks.
	public static Object getAttribute(String name, Object toInvokeOn, Evaluator ctx) throws Exception {
		if (toInvokeOn == null) {
			return getAttribute(name, NULL, ctx);
		}
		final Class<?> clazz = toInvokeOn.getClass();
		if (clazz.isArray()) return getAttribute(name, new ArrayToListWrapper(toInvokeOn), ctx);
		final Enhancer enhancer = getEnhancer(clazz);
		final Class<?> realClass = clazz == Class.class ? (Class<?>) toInvokeOn : clazz;
		final Object ret = enhancer.resolveAttribute(name, realClass, toInvokeOn, ctx);
		if (ret != NO_SUCH_METHOD) {
			return ret;
		} else {
			return resolveAttribute(name, realClass, toInvokeOn, ctx);
		}
	}

	// Collects every registered enhancer whose enhanced class is a supertype of clazz, in
	// _enhancerList order. None gives DefaultEnhancer.INSTANCE, one is used directly, and several
	// are wrapped in a ChainedEnhancer that asks the most specific first. For example, with
	// enhancers for Number and Integer registered, an Integer receiver gets a chain that tries the
	// Integer enhancer before the Number one.
	private static Enhancer getEnhancer(Class<?> clazz) {
		Enhancer enhancer = _enhancers.get(clazz);
		if (enhancer != null) {
			return enhancer;
		}

		List<Enhancer> list = null;
		for (final Enhancer e : _enhancerList) {
			if (e.getEnhancedClass().isAssignableFrom(clazz)) {
				if (list == null) {
					list = new ArrayList<Enhancer>();
				}
				list.add(e);
			}
		}
		final Enhancer result;
		if (list == null) {
			result = DefaultEnhancer.INSTANCE;
		} else if (list.size() == 1) {
			result = list.get(0);
		} else {
			result = new ChainedEnhancer(clazz, list);
		}

		// Only classes from loaders that shouldCache accepts keep the result, so other classes
		// repeat this scan on every call.
		if (shouldCache(clazz)) {
			_enhancers.put(clazz, result);
		}
		return result;
	}

	/**
	 * Returns if the meta data for the given class structure should be cached.
	 * Recreation of the meta structures is relatively expensive (especially due
	 * to reflection calls), and should therefore be avoided if possible. However,
	 * cyclic references between the meta structures and the class may result in
	 * memory leaks.
	 * <p>
	 * The caching strategy therefore is to cache only for the bootstrap classloader,
	 * the system classloader, the classloader that loaded this class and the
	 * classloader of ServerManagerImpl.
	 */
	private static boolean shouldCache(final Class<?> clazz) {
		// A null loader means the bootstrap loader, which the first clause of the return accepts.
		final ClassLoader cl = clazz.getClassLoader();
		ClassLoader ourCl = cachedImplClassLoader;
		if (ourCl == null) {
			if (implClassLoaderUnavailable) {
				// ServerManagerImpl is not available => never cache
				return false;
			}
			final String implClass = "de.galbevo.firstspirit.server.ServerManagerImpl";
			try {
				// Loads ServerManagerImpl through the GenericClassFactory, using the loader of the
				// class being checked, and keeps the loader that actually defined it.
				ourCl = FactoryRegistry.getFactory(GenericClassFactory.class)
						.loadClass(implClass, cl)
						.getClassLoader();
			} catch (ClassNotFoundException e) {
				implClassLoaderUnavailable = true;
				return false;
			}
			cachedImplClassLoader = ourCl;
		}
		return cl == null
				|| cl == ClassLoader.getSystemClassLoader()
				|| cl == Invoker.class.getClassLoader()
				|| cl == ourCl;
	}

	// Makes a class's public declared methods callable from templates. An Enhancer class is also
	// instantiated through its no-argument constructor and added to the enhancer list; its
	// instance methods are then not registered, only its statics. A public static method whose
	// first of at least two parameters is Evaluator becomes an EnhancerMethodWrapper keyed on the
	// type of its second parameter. Any other public static method becomes a plain wrapper, and so
	// does each public instance method of a non-enhancer.
	public static void registerMethods(Class<?> clazz) {
		final boolean isEnhancer = Enhancer.class.isAssignableFrom(clazz);
		if (isEnhancer) {
			try {
				registerEnhancer((Enhancer) clazz.newInstance());
			} catch (InstantiationException e) {
				Logging.logError("cannot instantiate enhancer class - " + e, Invoker.class);
			} catch (IllegalAccessException e) {
				Logging.logError("cannot instantiate enhancer class - " + e, Invoker.class);
			}
		}
		// getDeclaredMethods excludes inherited methods, so each class passed here contributes
		// only the methods it declares itself.
		for (final Method m : clazz.getDeclaredMethods()) {
			if (Modifier.isPublic(m.getModifiers())) {
				final Class<?>[] signature = m.getParameterTypes();
				if (Modifier.isStatic(m.getModifiers())) {
					if ((signature.length >= 2) && (signature[0] == Evaluator.class)) {
						registerMethod(m, signature, ENHANCER_METHOD_WRAPPER_FACTORY);
					} else {
						registerMethod(m, signature, INSTANCE_METHOD_WRAPPER_FACTORY);
					}
				} else if (!isEnhancer) {
					registerMethod(m, signature, INSTANCE_METHOD_WRAPPER_FACTORY);
				}
			}
		}
	}

	// Inserts at the position binarySearch reports, which keeps the list sorted. An enhancer whose
	// enhanced class compares equal to one already present (the same class, or a primitive and its
	// wrapper) is not added. The lock stops concurrent registrations from computing positions
	// against the same snapshot.
	private static void registerEnhancer(Enhancer e) {
		synchronized (_enhancerList) {
			final int index = Collections.binarySearch(_enhancerList, e, EnhancerComparator.INSTANCE);
			if (index < 0) {
				_enhancerList.add(-index - 1, e);
			}
		}
	}

  // Public entry point for registering a single method as a plain wrapper.
  public static void registerMethod(Method method) {
    registerMethod(method, method.getParameterTypes(), INSTANCE_METHOD_WRAPPER_FACTORY);
  }

	// Creates one wrapper and stores it under the method name plus, for bean-style names, two
	// aliases. getMyValue is also stored under MyValue and myValue, and isActive under Active and
	// active. getter or get is stored only under itself, because the fourth character is lower
	// case or missing. A setter's aliases coincide with its getter's; the two stay apart by
	// signature length, so myValue with no argument reaches the getter and with one argument the
	// setter.
	private static MethodWrapper registerMethod(Method m, Class<?>[] signature, MethodWrapperFactory factory) {
		final String name = m.getName();
		final MethodWrapper wrapper = factory.create(m, signature);
		registerMethodWrapper(name, wrapper);

		if ((name.startsWith("get") || name.startsWith("set")) && name.length() > 3) {
			final char c = name.charAt(3);
			if (Character.isUpperCase(c)) {
				// "alias" register for this.getMyValue():
				// MyValue
				registerMethodWrapper(name.substring(3), wrapper);
				// myValue
				registerMethodWrapper(Character.toLowerCase(name.charAt(3)) + name.substring(4), wrapper);
			}
		} else if (name.startsWith("is") && name.length() > 2) {
			final char c = name.charAt(2);
			if (Character.isUpperCase(c)) {
				// "alias" register for this.isMyValue():
				// MyValue
				registerMethodWrapper(name.substring(2), wrapper);
				// myValue
				registerMethodWrapper(Character.toLowerCase(name.charAt(2)) + name.substring(3), wrapper);
			}
		}
		return wrapper;
	}

	// Adds the wrapper to the list for name in the map of its declaring class's loader.
	// putIfAbsent followed by a fresh get makes racing threads end up with the same list. The
	// sorted insert runs under the list's lock, which the lookup methods also hold while
	// iterating. A wrapper that compares equal to one already present is dropped, so registering
	// the same method again adds nothing.
	private static void registerMethodWrapper(final String name, final MethodWrapper wrapper) {
		final ClassLoader classLoader = wrapper.getDeclaringClass().getClassLoader();
		final ConcurrentMap<String, List<MethodWrapper>> methodCache = getMethodCache(classLoader);
		List<MethodWrapper> list = methodCache.get(name);
		if (list == null) {
			list = new ArrayList<MethodWrapper>();
			methodCache.putIfAbsent(name, list);
			list = methodCache.get(name);
		}

		synchronized (list) {
			final int index = Collections.binarySearch(list, wrapper);

			if (index < 0) {
				final int pos = -(index + 1);
				list.add(pos, wrapper);
				methodCache.put(name, list);
			}
		}
	}

	// Collects the wrappers usable on clazz and registers any not yet cached. The recursive calls
	// on the superclass and interfaces run only for their registration effect; their returned sets
	// are discarded. The result gets every public method of clazz, plus every wrapper in clazz's
	// loader map whose declaring class is a supertype of clazz, which brings in aliases, enhancer
	// helpers and field wrappers registered there.
	public static Set<MethodWrapper> getAllMethods(Class<?> clazz) {
		final Class<?> superclass = clazz.getSuperclass();
		if (superclass != null) {
			if (superclass != Object.class && superclass != Class.class) {
				getAllMethods(superclass);
			}
		}
		if (clazz != Object.class && clazz != Class.class) {
			final Class<?>[] iface = clazz.getInterfaces();
			for (final Class<?> anIface : iface) {
				getAllMethods(anIface);
			}
		}
		final Set<MethodWrapper> result = new HashSet<MethodWrapper>();
		for (final Method m : clazz.getMethods()) {
			if (Modifier.isPublic(m.getModifiers())) {
				final Class<?>[] signature = m.getParameterTypes();
				// Looks up by the declaring class, because registerMethodWrapper files a wrapper
				// under its declaring class's loader.
				MethodWrapper methodWrapper = findCachedMethod(m.getDeclaringClass(), m.getName(), signature);
				try {
					if (methodWrapper == null) {
						methodWrapper = registerMethod(m, signature, INSTANCE_METHOD_WRAPPER_FACTORY);
					}
					result.add(methodWrapper);
				} catch (Exception e) {
					Logging.logDebug("cannot access method " + m, e, Invoker.class);
				}
			}
		}
		final ConcurrentMap<String, List<MethodWrapper>> methodCache = getMethodCache(clazz.getClassLoader());
		for (Map.Entry<String, List<MethodWrapper>> entry : methodCache.entrySet()) {
			Collection<MethodWrapper> methodWrappers = entry.getValue();
			synchronized (methodWrappers) {
			for (MethodWrapper methodWrapper : methodWrappers) {
				if (methodWrapper.getDeclaringClass().isAssignableFrom(clazz)) {
					result.add(methodWrapper);
				}
			}
			}
		}
		return result;
	}

	// Runs the lookup and turns a miss into an Undefined of kind METHOD that describes the
	// attempted call. For name foo with arguments 1 and null on a String, the text is
	// java.lang.String#foo(java.lang.Integer, java.lang.Object); null and Undefined arguments are
	// shown as Object.
	static Object invokeMethod(Evaluator ctx, final String name, final Class<?> clazz, final Object toInvokeOn, final List<Object> argList) throws Exception {
		final Object result = invokeMethod(ctx, toInvokeOn, clazz, name, argList);
		if (result != NO_SUCH_METHOD) {
			return result;
		} else {
			final StringBuilder msg = new StringBuilder();
			msg.append(clazz.getName());
			msg.append('#');
			msg.append(name);
			msg.append('(');
			if (!argList.isEmpty()) {
				final Iterator<?> iter = argList.iterator();
				while (true) {
					final Object arg = iter.next();
					if (arg == null || arg instanceof Undefined) {
						msg.append(Object.class.getName());
					} else {
						msg.append(arg.getClass().getName());
					}
					if (iter.hasNext()) msg.append(", ");
					else break;
				}
			}
			msg.append(')');
			return new Undefined(msg.toString(), Undefined.Kind.METHOD);
		}
	}

	// Reads an attribute by first calling name as a zero-argument method, which through
	// findRegisterAndInvokeMethod also tries the getName and isName forms. On a miss, the NULL
	// receiver yields null; otherwise a public field of that name is read, and a GetFieldWrapper
	// is registered so the next read is served from the cache. A missing or inaccessible field
	// gives null with a debug log for Dict receivers, and an Undefined of kind FIELD for all
	// others.
	static Object resolveAttribute(String name, Class<?> clazz, Object toInvokeOn, Evaluator ctx) throws Exception {
		final Object result = invokeMethod(ctx, toInvokeOn, clazz, name, Collections.<Object>emptyList());
		if (result != NO_SUCH_METHOD) {
			return result;
		} else if (toInvokeOn == NULL) {
			return null;
		}
		try {
			final Field f = clazz.getField(name);
			f.setAccessible(true);
			final Object o;
			o = f.get(toInvokeOn);
			final GetFieldWrapper wrapper = new GetFieldWrapper(f);
			registerMethodWrapper(name, wrapper);
			return o;
		} catch (IllegalAccessException | NoSuchFieldException ignore) {
			if (toInvokeOn instanceof Dict) {
				if (ctx.isDebugging()) {
					ctx.logDebug("Tried accessing non-existing attribute '"+name+"'!");
				}
				return null;
			}
			return new Undefined(name, Undefined.Kind.FIELD);
		}
	}

	// A cached wrapper wins; only a cache miss triggers the reflective search, which also
	// registers what it finds.
	static Object invokeMethod(Evaluator ctx, Object toInvokeOn, final Class<?> clazz, final String name, final List<Object> argList) throws Exception {
		final MethodWrapper method = findCachedMethod(clazz, name, argList);
		if (method != null) {
			return method.invoke(ctx, toInvokeOn, argList);
		} else {
			return findRegisterAndInvokeMethod(ctx, name, clazz, toInvokeOn, argList);
		}
	}

	// A name without a get, set or is prefix is tried with all three added: title searches title,
	// getTitle, setTitle and isTitle, so one argument can reach a setter and none a getter. A
	// found method is registered before it is called. Without a method, a one-argument setX call
	// writes a public non-final field x directly, and a no-argument empty or isEmpty answers
	// false. An InvocationTargetException is unwrapped so the callee's own exception or error
	// propagates.
	private static Object findRegisterAndInvokeMethod(Evaluator ctx, final String name, final Class<?> clazz, final Object toInvokeOn, final List<Object> argList) throws Exception {
		final Set<String> m = new HashSet<String>(4);
		m.add(name);
		if (!name.startsWith("get") && !name.startsWith("set") && !name.startsWith("is")) {
			final String nameUp = Character.toUpperCase(name.charAt(0)) + name.substring(1);
			m.add("get" + nameUp);
			m.add("set" + nameUp);
			m.add("is" + nameUp);
		}
		try {
			final Method foundMethod = findClassMethod(clazz, m, argList);
			if (foundMethod != null) {
				final Class<?>[] paramTypes = foundMethod.getParameterTypes();
				final MethodWrapper wrapper = registerMethod(foundMethod, paramTypes, INSTANCE_METHOD_WRAPPER_FACTORY);
				if (Logging.isTraceEnabled(Invoker.class)) {
					Logging.logTrace("method called by reflection - " + foundMethod, Invoker.class);
				}
				return wrapper.invoke(ctx, toInvokeOn, argList);
			} else if ((argList.size() == 1) && name.startsWith("set") && (name.length() > 3)) {
				Field f;
				final String fieldName = Character.toLowerCase(name.charAt(3)) + name.substring(4);
				try {
					f = clazz.getField(fieldName);
				} catch (Exception ignore) {
					return NO_SUCH_METHOD;
				}
				// A final field falls through to the NO_SUCH_METHOD return at the end.
				if (!Modifier.isFinal(f.getModifiers())) {
					// setter method, set field instead
					final SetFieldWrapper wrapper = new SetFieldWrapper(f);
					final Object ret = wrapper.invoke(null, toInvokeOn, argList);
					registerMethodWrapper(name, wrapper);
					return ret;
				}
			} else if (argList.isEmpty() && ("empty".equals(name) || "isEmpty".equals(name))) {
				return false;
			} else {
				return NO_SUCH_METHOD;
			}
		} catch (InvocationTargetException e) {
			if (e.getTargetException() instanceof Exception) {
				throw (Exception) e.getTargetException();
			} else {
				throw (Error) e.getTargetException();
			}
		}
		return NO_SUCH_METHOD;
	}

	// Searches the public classes in clazz's superclass chain, excluding Object, for a public
	// declared method with a name in m, the same parameter count as args, and every argument
	// convertible to its parameter. Non-public classes are skipped, but their interfaces are still
	// searched afterwards, recursively. The first match is returned; getDeclaredMethods has no
	// defined order, so among several overloads that accept the arguments any one may be picked.
	private static Method findClassMethod(Class<?> clazz, Set<String> m, List<?> args) {
		final List<Class<?>> lst = new LinkedList<Class<?>>();
		Class<?> cls = clazz;
		while (cls != null && cls != Object.class) {
			final int modifiers = cls.getModifiers();
			if (Modifier.isPublic(modifiers)) {
				for (final Method method : cls.getDeclaredMethods()) {
					if (Modifier.isPublic(method.getModifiers()) && m.contains(method.getName()) && method.getParameterTypes().length == args.size()) {
						final Class<?>[] signature = method.getParameterTypes();
						int i = signature.length;
						// The post-decrement starts i at the last index, and reaching -1 means
						// every parameter passed: with two parameters i runs 1, 0, then -1 and the
						// method is returned.
						while (i-- >= 0) {
							if (i == -1) {
								return method;
							}
							final Object toCheck = args.get(i);
							if (!isConvertable(toCheck, signature[i])) {
								break;
							}
						}
					}
				}
			}
			lst.add(cls);
			cls = cls.getSuperclass();
		}

		for (final Class<?> c : lst) {
			final Class<?>[] interfaces = c.getInterfaces();
			for (final Class<?> ifs : interfaces) {
				final Method method = findClassMethod(ifs, m, args);
				if (method != null) {
					return method;
				}
			}
		}
		return null;
	}

	// Looks for a wrapper with exactly matching parameter types, in the map of clazz's loader
	// only. Lists are sorted by signature length, so shorter entries are skipped and the first
	// longer one ends the search. A primitive declaring class, as an enhancer helper keyed on int
	// would have, is compared as its wrapper, so Integer receivers match it.
	private static MethodWrapper findCachedMethod(final Class<?> clazz, final String name, final Class<?>[] signature) {
		final int l = signature.length;
		final Collection<MethodWrapper> methods = getMethodCache(clazz.getClassLoader()).get(name);
		if (methods == null) return null;
		synchronized (methods) {
		for (final MethodWrapper method : methods) {
			final int len = method.getSignatureLength();
			if (len < l) continue;
			else if (len > l) return null;
			Class<?> ccls = method.getDeclaringClass();
			if (ccls.isPrimitive()) ccls = PRIMITIVE_TO_NONPRIMITIVE.get(ccls);
			if (ccls.isAssignableFrom(clazz)) {
				if (checkSignature(method, signature)) {
					return method;
				}
			}
		}
		}
		return null;
	}

	// Each given parameter type must be convertible to the wrapper's parameter type at the same
	// position.
	private static boolean checkSignature(MethodWrapper method, Class<?>[] signature) {
		final int l = method.getSignatureLength();
		for (int i = l - 1; i >= 0; i--) {
			if (!isConvertable(signature[i], method.getSignature(i))) {
				return false;
			}
		}
		return true;
	}

	// Looks for a wrapper that accepts the runtime arguments, trying clazz's loader and then each
	// parent loader, so wrappers registered for library classes are found for application classes.
	// The null loader at the end of the chain is mapped to the system loader's map by
	// getMethodCache. Within one list, shorter entries are skipped and the first longer one ends
	// that list: for one argument and lengths 0, 1, 1, 2, only the two one-parameter entries are
	// checked, most specific first.
	static MethodWrapper findCachedMethod(final Class<?> clazz, final String name, final List<?> argList) {
		final int l = argList.size();
		ClassLoader cl = clazz.getClassLoader();
		while (true) {
			final Collection<MethodWrapper> methods = getMethodCache(cl).get(name);
			if (methods != null) {
				synchronized (methods) {
				for (final MethodWrapper method : methods) {
					final int len = method.getSignatureLength();
					if (len < l) continue;
					else if (len > l) break;
					Class<?> ccls = method.getDeclaringClass();
					if (ccls.isPrimitive()) ccls = PRIMITIVE_TO_NONPRIMITIVE.get(ccls);
					if (ccls.isAssignableFrom(clazz)) {
						if (checkSignature(method, argList)) {
							return method;
						}
					}
				}
				}
			}
			if (cl == null) break;
			cl = cl.getParent();
		}
		return null;
	}

	// Checks from the last argument down; a null or Undefined argument fits any non-primitive
	// parameter.
	private static boolean checkSignature(MethodWrapper method, List<?> argList) {
		final int l = method.getSignatureLength();
		for (int i = l - 1; i >= 0; i--) {
			final Object toCheck = argList.get(i);
			if (!isConvertable(toCheck, method.getSignature(i))) {
				return false;
			}
		}
		return true;
	}

	// Converts in place each non-null argument whose class does not fit its parameter, treating
	// primitive parameters as their wrappers; signature must be at least as long as argsArray.
	static void coerce(Object[] argsArray, Class<?>[] signature) {
		for (int i = 0; i < argsArray.length; i++) {
			final Object argument = argsArray[i];
			if (argument != null) {
				Class<?> sig = signature[i];
				if (sig.isPrimitive()) sig = PRIMITIVE_TO_NONPRIMITIVE.get(sig);
				if (!sig.isAssignableFrom(argument.getClass())) {
					argsArray[i] = coerce(argument, sig);
				}
			}
		}
	}

	/**
	 * Converts the given object to the type specified by the given class instance.
	 *
	 * @param o		the object to convert
	 * @param clazz	the target class
	 * @return the converted object, or null if o was null or undefined
	 */
	@SuppressWarnings({"unchecked"})
	public static <T> T coerce(final Object o, final Class<T> clazz) {
		return clazz.cast(tryToCoerce(o, clazz));
	}

	// An argument already of the target type comes back unchanged, and null and Undefined become
	// null. Numbers are converted through the Number accessors, so 2.7 to Integer gives 2.
	// BigDecimal goes through toString, so the Double 0.1 becomes the BigDecimal 0.1 rather than
	// its binary expansion. Anything else is returned unchanged, and coerce(Object, Class) then
	// throws a ClassCastException in Class.cast if it does not fit.
	private static Object tryToCoerce(final Object o, final Class<?> clazz) {
		if (o == null) {
			return null;
		}
		if (o instanceof Undefined) {
			return null;
		}

		final Class<?> cls = o.getClass();
		if (cls == clazz || clazz.isAssignableFrom(cls)) {
			return o;
		}
		if (o instanceof Number) {
			if (BigInteger.class == clazz) {
				return BigInteger.valueOf(((Number) o).longValue());
			} else if (Long.class == clazz) {
				return ((Number) o).longValue();
			} else if (Integer.class == clazz) {
				return ((Number) o).intValue();
			} else if (Byte.class == clazz) {
				return ((Number) o).byteValue();
			} else if (Short.class == clazz) {
				return ((Number) o).shortValue();
			} else if (Float.class == clazz) {
				return ((Number) o).floatValue();
			} else if (BigDecimal.class == clazz) {
				return new BigDecimal(o.toString());
			} else if (Double.class == clazz) {
				return ((Number) o).doubleValue();
			}
		}
		if (Boolean.class == clazz) {
			return o;
		}
		if (Character.class == clazz) {
			return o.toString().charAt(0);
		}
		if (String.class == clazz) {
			return o.toString();
		}
		if (CharSequence.class == clazz) {
			if (o instanceof CharSequence) {
				return o;
			} else {
				return o.toString();
			}
		}
		// A string names an enum constant case-insensitively by its toString text, so "red"
		// selects a constant that prints as RED; without a match the string itself is returned.
		if (Enum.class.isAssignableFrom(clazz) && cls == String.class) {
			String s = (String) o;
			for (Object e : clazz.getEnumConstants()) {
				if (s.equalsIgnoreCase(e.toString())) {
					return e;
				}
			}
		}
		return o;
	}

	// Besides the class-level rules, a one-character String fits a Character parameter, and
	// tryToCoerce later turns it into its first char.
	static boolean isConvertable(final Object toCheck, final Class<?> type) {
		if ((toCheck != null) && !(toCheck instanceof Undefined)) {
			return isConvertable(toCheck.getClass(), type) ||
					(type == Character.class && toCheck instanceof String && 1 == toCheck.toString().length());
		} else {
			// null objects are convertable into any non primitive class
			return !type.isPrimitive();
		}
	}

	// Accepts supertypes, String to any enum, and the extra targets listed in CONVERTABLES:
	// Integer to long is true through the integral set, Integer to double is false.
	private static boolean isConvertable(final Class<?> from, final Class<?> to) {
		if (to == from || to.isAssignableFrom(from)) {
			return true;
		}
		if (Enum.class.isAssignableFrom(to) && from == String.class) {
			return true;
		}
		Set<Class<?>> cs = CONVERTABLES.get(from);
		return cs != null && cs.contains(to);
	}

	/**
	 * Compares two class instances for ordering methods and enhancers.<br>
	 * Primitive classes are compared as their wrapper classes.
	 * A supertype is sorted after its subtypes, so more specific classes come first.
	 * Unrelated classes are ordered by their depth in the type hierarchy (deeper first),
	 * classes of equal depth by their names in reverse order.
	 *
	 * @param lhs the left class
	 * @param rhs the right class
	 * @return 0 if lhs == rhs, 1 if lhs is a supertype of rhs, -1 if rhs is a supertype of lhs,
	 * otherwise the result of the depth or name comparison
	 */
	public static int compareClass(Class<?> lhs, Class<?> rhs) {
		// EnhancerComparator and MethodWrapper.compareTo use this so that sorting places specific
		// types before their supertypes.
		if (lhs == rhs) {
			return 0;
		}
		if (lhs.isPrimitive()) lhs = PRIMITIVE_TO_NONPRIMITIVE.get(lhs);
		if (rhs.isPrimitive()) rhs = PRIMITIVE_TO_NONPRIMITIVE.get(rhs);
		if (lhs == rhs) {
			return 0;
		}
		if (lhs.isAssignableFrom(rhs)) {
			return 1;
		} else if (rhs.isAssignableFrom(lhs)) {
			return -1;
		} else {
			// Two unrelated classes that each extend Object directly and implement one interface
			// without superinterfaces both have depth 2, so they are ordered by name in reverse
			// and a class named B sorts before one named A.
			int depth1 = getClassDepth(lhs);
			int depth2 = getClassDepth(rhs);
			if (depth1 == depth2) {
				return rhs.getName().compareTo(lhs.getName());
			} else {
				return depth2 - depth1;
			}
		}
	}

	/**
	 * <b>The class relation depth</b> of a class is 0 for Object, otherwise one more than the
	 * largest depth of its superclass and its interfaces (at least 1).
	 * @param clazz the class to check
	 * @return >= 0
	 */
	static int getClassDepth(Class<?> clazz) {
		// An interface has no superclass and starts at 1; each level of supertype adds one, taking
		// the deepest of the superclass and the interfaces.
		if (clazz == Object.class) {
			return 0;
		}
		int depth = 1;
		Class<?> sc = clazz.getSuperclass();
		if (sc != null) {
			depth = getClassDepth(sc) + 1;
		}
		for (Class<?> anInterface : clazz.getInterfaces()) {
			depth = StrictMath.max(getClassDepth(anInterface) + 1, depth);
		}
		return depth;
	}

	// A null loader is filed under the system loader. A missing map is created and handed to
	// setIfAbsent, and the map that call returns is the one used.
	private static ConcurrentMap<String, List<MethodWrapper>> getMethodCache(final ClassLoader loader) {
		final ClassLoader key = (loader != null) ? loader : ClassLoader.getSystemClassLoader();
		final ConcurrentMap<String, List<Invoker.MethodWrapper>> result = _methodCache.get(key);
		if (result != null) {
			return result;
		}
		return _methodCache.setIfAbsent(key, new ConcurrentHashMap<String, List<MethodWrapper>>());
	}

	// Common constructor shape for the two wrapper kinds chosen in registerMethods.
	private interface MethodWrapperFactory {
		MethodWrapper create(final Method method, final Class<?>[] signature);
	}

	// Common view of a callable member: its name, declaring (receiver) class, parameter types and
	// API documentation. Its natural order keeps the per-name lists in _methodCache sorted; the
	// defaults describe a member with no parameters and no documentation.
	public abstract static class MethodWrapper implements Comparable<MethodWrapper>, MethodInvoker {

		public abstract String getMethodName();

		public abstract Class<?> getDeclaringClass();

		public abstract Class<?> getReturnType();

		public int getSignatureLength() {
			return 0;
		}

		public Class<?> getSignature(int pos) {
			throw new IndexOutOfBoundsException(Integer.toString(pos));
		}

		/**
		 * Tie-breaker in compareTo, where higher values sort first: for identical signatures an
		 * enhancer helper (1) comes before a plain method (0), which comes before a field wrapper
		 * (-1).
		 */
		int getSignifance() {
			return 0;
		}

		public Class<?>[] getSignature() {
			final Class<?>[] c = new Class<?>[getSignatureLength()];
			for (int i = 0; i < c.length; i++) {
				c[i] = getSignature(i);
			}
			return c;
		}

		public String getComment() {
			return null;
		}

		public String getSince() {
			return null;
		}

        /**
         * Determines if the wrapped method or field is deprecated.
         *
         * @return <code>true</code> if it is deprecated or <code>false</code> otherwise.
         */
        public abstract boolean isDeprecated();

		/**
		 * registerMethodWrapper's binary search and the findCachedMethod loops rely on this order.
		 * The same method declared on a subclass sorts before its superclass version, and on one
		 * class foo(Integer) sorts before foo(Number). A result of 0 makes the binary search treat
		 * the two wrappers as duplicates.
		 */
		@Override
		@SuppressWarnings({ "FieldRepeatedlyAccessedInMethod" })
		public int compareTo(final MethodWrapper o) {
			final int myLen = getSignatureLength();
			final int otherLen = o.getSignatureLength();
			if (myLen != otherLen) {
				// prefer shorter signature
				return myLen - otherLen;
			}
			// prefer class that is deeper in structure
			final int methodClass = compareClass(getDeclaringClass(), o.getDeclaringClass());
			if (methodClass != 0) {
				return methodClass;
			}
			for (int i = 0; i < myLen; i++) {
				final int result = compareClass(getSignature(i), o.getSignature(i));
				if (result != 0) {
					return result;
				}
			}
			// still not distinct, check internal significance
			return o.getSignifance() - getSignifance();
		}

	}

	// Wraps a real Method invoked on the receiver. The Method is held softly and the declaring
	// class weakly, and parameter classes from loaders that shouldCache rejects are held weakly
	// too, so cached wrappers do not keep such classes alive.
	private static class MethodWrapperImpl extends MethodWrapper {
		private final List<Object> _signature;
		private Reference<Method> _method;
		private final WeakReference<Class<?>> _declaringClass;
		private final String _methodName;
		private final boolean _isDeprecated;
        private final boolean _isVoid;
        private final boolean _hideDeprecationWarning;

		MethodWrapperImpl(final Method m, final Class<?>[] signature) {
		    this(m, signature, m.getDeclaringClass());
		}

		MethodWrapperImpl(final Method m, final Class<?>[] signature, final Class<?> methodClass) {
			_method = new SoftReference<Method>(m);
			_methodName = m.getName();
			_declaringClass = new WeakReference<Class<?>>(methodClass);
			if (signature.length == 0) {
				_signature = Collections.emptyList();
			} else {
				_signature = new ArrayList<Object>(signature.length);
				Collections.addAll(_signature, signature);
			}
			for (int i = 0; i < signature.length; i++) {
				final Class<?> clazz = signature[i];
				if (!shouldCache(clazz)) {
					_signature.set(i, new WeakReference<Class<?>>(clazz));
				}
			}
			_isDeprecated = m.getAnnotation(Deprecated.class) != null;
			_hideDeprecationWarning = _isDeprecated && m.getAnnotation(HideDeprecationWarning.class) != null;
			_isVoid = void.class == m.getReturnType();
		}

		/**
		 * Recovers a cleared Method by looking it up again from the defining class with the real
		 * signature; from then on it is held through a WeakReference.
		 */
		private Method getMethod() {
			Method method = _method.get();
			if (method == null) {
				Class<?>[] paramTypes = getRealSignature();
				try {
					method = getDefiningClass().getMethod(getMethodName(), paramTypes);
					_method = new WeakReference<Method>(method);
				} catch (final NoSuchMethodException e) {
					// this cannot happen
					throw new IllegalStateException(e);
				}
			}
			return method;
		}

		Class<?> getDefiningClass() {
			return getDeclaringClass();
		}

		Class<?>[] getRealSignature() {
			return getSignature();
		}

		@Override
		public String getComment() {
			final ApiDoc apiDocAnnotation = getMethod().getAnnotation(ApiDoc.class);
			if (apiDocAnnotation != null) {
				return apiDocAnnotation.comment();
			}
			return "";
		}

		@Override
		public String getSince() {
			final ApiDoc apiDocAnnotation = getMethod().getAnnotation(ApiDoc.class);
			if (apiDocAnnotation != null) {
				return apiDocAnnotation.since();
			}
			return null;
		}

		@Override
		public Object invoke(Evaluator ctx, Object obj, List<Object> args) throws Exception {
			// A deprecated method logs a warning on every call unless it is also marked
			// HideDeprecationWarning.
			if (_isDeprecated && !_hideDeprecationWarning) {
				ctx.logWarning("deprecated usage of " + getDeclaringClass().getName() + '#' + _methodName);
			}
			final Method m = getMethod();
			// Parameter types come from the Method itself, so an EnhancerMethodWrapper gets the
			// full list, including the Evaluator and receiver slots.
			Object[] argsArray = coerce(args, m.getParameterTypes(), ctx, obj);

			try {
				Object result = invokeMethod(ctx, m, obj, argsArray);
				// A void method returns Nothing.INSTANCE, which keeps it apart from a method that
				// returned null.
				return _isVoid ? Nothing.INSTANCE : result;
			} catch (final InvocationTargetException e) {
				final Throwable targetException = e.getTargetException();
				if (targetException instanceof Exception) {
					throw (Exception) targetException;
				} else if (targetException instanceof Error) {
					throw (Error) targetException;
				} else {
					throw e;
				}
			}
		}

		/**
		 * Converts each script argument to its parameter's boxed type; ctx and obj are not used
		 * here but are needed by the EnhancerMethodWrapper override.
		 */
		Object[] coerce(List<Object> args, Class<?>[] argTypes, Evaluator ctx, Object obj) {
			final Object[] result = new Object[args.size()];
			for (int i = 0; i < args.size(); i++) {
			  final Object arg = args.get(i);
			  Class<?> type = argTypes[i];
			  if (type.isPrimitive()) {
			    type = PRIMITIVE_TO_NONPRIMITIVE.get(type);
			  }
				Object coerced = Invoker.coerce(arg, type);
				result[i] = coerced;
			}
			return result;
		}

		@Override
		public String getMethodName() {
			return _methodName;
		}

		@Override
		public Class<?> getDeclaringClass() {
			final Class<?> clazz = _declaringClass.get();
			if (clazz == null) {
				// this cannot happen
				throw new IllegalStateException();
			}
			return clazz;
		}

		@Override
		public int getSignatureLength() {
			return _signature.size();
		}

		@Override
		public Class<?> getSignature(int pos) {
			// Each entry is either a Class or a WeakReference to one, depending on the shouldCache
			// decision made in the constructor.
			Object o = _signature.get(pos);
			if (o instanceof WeakReference) {
				o = ((WeakReference<Class<?>>) o).get();
			}
			return (Class<?>) o;
		}

		@Override
		public Class<?> getReturnType() {
			return getMethod().getReturnType();
		}

	    @Override
	    public boolean isDeprecated() {
            return _isDeprecated;
        }

		@Override
		public String toString() {
			return super.toString() + '{' + _method.get() + '}';
		}

        /**
         * Invokes the method; with feature TS_212160 enabled and an access control context available,
         * the call runs privileged within that context.
         */
        private Object invokeMethod(final Evaluator evaluator, final Method method, final Object instance, final Object[] args) throws InvocationTargetException, IllegalAccessException {
            // doPrivileged wraps checked exceptions from the action in PrivilegedActionException.
            // Unpacking it lets callers see the same InvocationTargetException or
            // IllegalAccessException as with a direct call; any other cause is wrapped as an
            // InvocationTargetException.
            AccessControlContext accessControlContext = getAccessControlContext(evaluator);
            if (TsFeatures.TS_212160.isEnabled() && accessControlContext != null) {
                try {
                    return AccessController.doPrivileged((PrivilegedExceptionAction<Object>) () -> method.invoke(instance, args), accessControlContext);
                } catch (PrivilegedActionException e) {
                    final Exception cause = e.getException();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    } else if (cause instanceof InvocationTargetException) {
                        throw (InvocationTargetException) cause;
                    } else if (cause instanceof IllegalAccessException) {
                        throw (IllegalAccessException) cause;
                    } else {
                        throw new InvocationTargetException(cause);
                    }
                }
            }
			return method.invoke(instance, args);
		}

        private AccessControlContext getAccessControlContext(Evaluator evaluator) {
            if (evaluator != null) {
                return evaluator.getAccessControlContext();
            } else {
                return null;
            }
        }
	}

	// Wraps a static helper shaped (Evaluator, receiver, args...). To lookups it looks like a
	// method of the receiver type with only the trailing parameters: for foo(Evaluator, String,
	// int), the declaring class is String, the signature length is 1 and getSignature(0) is int.
	// The class that holds the static method is kept separately for re-lookup.
	private static class EnhancerMethodWrapper extends MethodWrapperImpl {
		/**
		 * signature length minus 2
		 */
		private final int _len;

		private final Reference<Class<?>> _definingClass;

		EnhancerMethodWrapper(final Method m, final Class<?>[] signature) {
			// signature[1] is the receiver type; registerMethods only creates this wrapper when
			// the signature has at least two entries.
			super(m, signature, signature[1]);
			_definingClass = new SoftReference<Class<?>>(m.getDeclaringClass());
			_len = signature.length - 2;
		}

		@Override
		int getSignifance() {
			return 1;
		}

		@Override
		public int getSignatureLength() {
			return _len;
		}

		@Override
		public Class<?> getSignature(int pos) {
			return super.getSignature(pos + 2);
		}

		@Override
		Object[] coerce(List<Object> args, Class<?>[] argTypes, Evaluator ctx, Object obj) {
			// Builds the real argument array: the evaluator, the receiver, then the script
			// arguments converted against parameter types shifted by two.
			final Object[] result = new Object[args.size() + 2];
			result[0] = ctx;
			result[1] = obj;
			for (int i = 0; i < args.size(); i++) {
			  final Object arg = args.get(i);
				Class<?> type = argTypes[i + 2];
				if (type.isPrimitive()) {
          type = PRIMITIVE_TO_NONPRIMITIVE.get(type);
        }
				Object coerced = Invoker.coerce(arg, type);
				result[i + 2] = coerced;
			}
			return result;
		}

		@Override
		Class<?>[] getRealSignature() {
			// Rebuilds the full parameter list for getMethod; slot 1 takes the receiver type
			// captured at construction, which is the original second parameter.
			final int signatureLength = getSignatureLength();
			final Class<?>[] result = new Class<?>[signatureLength + 2];
			result[0] = Evaluator.class;
			result[1] = getDeclaringClass();
			for (int i = 0; i < signatureLength; i++) {
				result[i + 2] = getSignature(i);
			}
			return result;
		}

		@Override
		Class<?> getDefiningClass() {
			Class<?> result = _definingClass.get();
			if (result == null) {
				// this cannot happen
				throw new IllegalStateException();
			}
			return result;
		}
	}

	/**
	 * Invoking {@link #invoke(de.galbevo.firstspirit.access.template.Evaluator, Object, java.util.List)} reads a public field
	 * by calling {@link Field#get(Object)}.
	 */
	private static class GetFieldWrapper extends MethodWrapper {
		/**
		 * Held softly and fetched again by name from the weakly held declaring class when cleared;
		 * the wrapper acts as a member with zero parameters.
		 */
		Reference<Field> _field;
		private final String _fieldName;
		private final WeakReference<Class<?>> _declaringClass;

		GetFieldWrapper(Field key) {
			_field = new SoftReference<Field>(key);
			_fieldName = key.getName();
      _declaringClass = new WeakReference<Class<?>>(key.getDeclaringClass());
    }

		Field getField() {
			Field f = _field.get();
			if (f == null) {
				try {
					f = getDeclaringClass().getField(_fieldName);
					_field = new SoftReference<Field>(f);
				} catch (final NoSuchFieldException e) {
					// this cannot happen
					throw new IllegalStateException(e);
				}
			}
			return f;
		}

		@Override
		public Class<?> getReturnType() {
			return void.class;
		}

		@Override
		public Object invoke(Evaluator ctx, Object obj, List<Object> args) throws Exception {
			return getField().get(obj);
		}

		@Override
		public String getMethodName() {
			return _fieldName;
		}

		@Override
		public Class<?> getDeclaringClass() {
			Class<?> clazz = _declaringClass.get();
			if (clazz == null) {
				// this cannot happen
				throw new IllegalStateException();
			}
			return clazz;
		}

		/**
		 * Sorts a field read after a method with the same name and signature, so a registered
		 * getter or alias takes priority.
		 */
		@Override
		int getSignifance() {
			return -1;
		}

        @Override
        public boolean isDeprecated() {
            return getField().getAnnotation(Deprecated.class) != null;
        }
    }


	/**
	 * Invoking {@link #invoke(de.galbevo.firstspirit.access.template.Evaluator, Object, java.util.List)} writes a public field
	 * by calling {@link Field#set(Object, Object)}.
	 */
	private static class SetFieldWrapper extends GetFieldWrapper {
		SetFieldWrapper(Field key) {
			super(key);
		}

		@Override
		public Object invoke(Evaluator ctx, Object obj, List<Object> args) throws Exception {
			// Writes the first argument as given, without coercion to the field type; Field.set
			// throws IllegalArgumentException for a value it cannot assign or unbox.
			getField().set(obj, args.get(0));
			return null;
		}
	}

	// Orders enhancers by their enhanced class through compareClass, so an enhancer for a subclass
	// comes before one for its superclass in _enhancerList.
	private static final class EnhancerComparator implements Comparator<Enhancer> {
		static final EnhancerComparator INSTANCE = new EnhancerComparator();

		@Override
		public int compare(Enhancer e1, Enhancer e2) {
			return compareClass(e1.getEnhancedClass(), e2.getEnhancedClass());
		}
	}

	/**
	 * Provides a list view of an array. This class works as if {@link java.util.Arrays#asList(Object[])}, but with arrays only known at runtime.
	 */
	private static class ArrayToListWrapper extends AbstractList<Object> {
		/**
		 * Fixed-size view: AbstractList rejects add and remove, while set writes through to the
		 * array.
		 */
		private final Object _array;
		private final int _size;
		private final Class<?> _componentType;

		ArrayToListWrapper(Object array) {
			_array = array;
			_size = Array.getLength(array);
			final Class<?> componentType = array.getClass().getComponentType();
			// A primitive component type is replaced by its wrapper, so set can coerce a Long for
			// an int[] into an Integer, which Array.set then unboxes.
			_componentType = componentType.isPrimitive()
					? PRIMITIVE_TO_NONPRIMITIVE.get(componentType)
					: componentType;
		}

		@Override
		public Object get(int index) {
			return Array.get(_array, index);
		}

		@Override
		public int size() {
			return _size;
		}

		@Override
		public Object set(int index, Object element) {
			Object result = get(index);
			Array.set(_array, index, coerce(element, _componentType));
			return result;
		}
	}

	// Combines several enhancers that apply to one class; each call asks them in list order, most
	// specific first, and returns the first answer other than NO_SUCH_METHOD.
	private static class ChainedEnhancer implements Enhancer {
		private final Class<?> _clazz;
		private final List<Enhancer> _enhancers;

		ChainedEnhancer(Class<?> clazz, List<Enhancer> enhancers) {
			_clazz = clazz;
			_enhancers = enhancers;
		}

		@Override
		public Class<?> getEnhancedClass() {
			return _clazz;
		}

		@Override
		public Object invokeMethod(String name, Class clazz, Object object, List argList, Evaluator ctx) throws Exception {
			for (final Enhancer enhancer : _enhancers) {
				final Object result = enhancer.invokeMethod(name, clazz, object, argList, ctx);
				if (result != NO_SUCH_METHOD) {
					return result;
				}
			}
			return NO_SUCH_METHOD;
		}

		@Override
		public Object resolveAttribute(String name, Class clazz, Object object, Evaluator ctx) throws Exception {
			for (final Enhancer enhancer : _enhancers) {
				final Object result = enhancer.resolveAttribute(name, clazz, object, ctx);
				if (result != NO_SUCH_METHOD) {
					return result;
				}
			}
			return NO_SUCH_METHOD;
		}
	}
}
