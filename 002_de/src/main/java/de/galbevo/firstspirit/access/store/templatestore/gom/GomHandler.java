package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.common.Implied;
import de.galbevo.common.InterruptedError;
import de.galbevo.common.Mandatory;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.text.ValueOfContractor;
import de.galbevo.common.util.AnnotationUtil;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.CachingFactory;
import de.galbevo.common.util.EnumUtil;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.agency.LegacyAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.SpecialistsEmployer;
import de.galbevo.firstspirit.client.io.ProjectConnection;
import de.galbevo.firstspirit.server.io.AbstractServerConnection;

import java.io.Closeable;
import java.lang.annotation.Annotation;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Housekeeping for the include configurations and the GOM meta information.
 * Analyzes types, if they provide the required annotations.
 */
public abstract class GomHandler {

	/**
	 * Registered include configurations identified by their root name.
	 */
	private static final Map<String, MetaElement> _includeConfigurations = new ConcurrentHashMap<String, MetaElement>();

	/** Special element version to mark null values in a typesafe manner. */
	private static final MetaElement NULL_MASK = new MetaElement("", Object.class);

	/** Cache for the above MetaElement instances. */
	private static final ConcurrentMap<Connection, CachingFactory<Pair<String, Class>, MetaElement>>
			META_ELEMENT_CACHE = new ConcurrentHashMap<Connection, CachingFactory<Pair<String, Class>,
			MetaElement>>();

	/**
	 * Gets the meta element for configuring the include handling, if there is one.
	 *
	 * @param tag The tag of the embedded element.
	 *
	 * @return Maybe null, if no such configuration is available.
	 */
	protected static MetaElement getIncludeConfiguration(final String tag,
			final SpecialistsBroker specialistsBroker) {
		// Double-checked lookup: the lock is taken only for tags not yet seen, and the second
		// check keeps two threads from both building and storing a configuration for the same tag.
		if (!_includeConfigurations.containsKey(tag)) {
			synchronized(GomIncludeConfiguration.class) {
				if (!_includeConfigurations.containsKey(tag)) {
					Class<? extends GomIncludeConfiguration> includeConfiguration
						= GomIncludeConfigurationRegistry.get(tag);
					final MetaElement metaIncludeConfiguration = includeConfiguration == null
							? null
							: MetaElement.createMetaElement(tag, includeConfiguration, specialistsBroker);
					// A ConcurrentHashMap cannot hold null values, so a tag without a
					// configuration is stored as NULL_MASK. The miss is then remembered and the
					// registry is not asked again for that tag.
					_includeConfigurations
						.put(tag, maskNull(metaIncludeConfiguration));
				}
			}
		}
		// Turns the stored NULL_MASK back into null, so callers only ever see a real configuration
		// or null.
		return unmaskNull(_includeConfigurations.get(tag));
	}

	/**
	 * Maps null to the NULL_MASK sentinel; unmaskNull reverses this by identity, so NULL_MASK
	 * itself must never be handed out.
	 */
	private static MetaElement maskNull(final MetaElement t) {
		return t == null ? NULL_MASK : t;
	}

	private static MetaElement unmaskNull(final MetaElement t) {
		return t == NULL_MASK ? null : t;
	}

	protected GomIncludeConfiguration getTransientIncludeConfiguration() {
		return GomIncludeConfigurationRegistry.getTransient();
	}

	protected boolean isTransientIncludeConfiguration(final GomIncludeConfiguration includeConfiguration) {
		return GomIncludeConfigurationRegistry.isTransient(includeConfiguration);
	}

	/**
	 * Base class for elements and attributes.
	 */
	public static abstract class AbstractMetaElement implements  Comparable<AbstractMetaElement> {

		/** Name of the attribute indicating the textual content. */
		protected static final String TEXTUAL_CONTENT_ATTRIBUTE = "text";
		/** Indicates that there is no annotation. */
		protected static final GomDoc EMPTY_GOM_DOC = new GomDoc() {

			// Sentinel meaning "no GomDoc present". getGomDoc compares against it by identity and
			// never returns it, so these values are never read through the public getters.
			@Override
			public String description() {
				return "";
			}

			@Override
			public String since() {
				return "";
			}

			@Override
			public Class<? extends Annotation> annotationType() {
				return null;
			}
		};

		/** Name of the represented element. */
		private final String _name;
		/** Eventually lazy loaded annotations. */
		private volatile List<Pair<Class<?>, Annotation>> _annotations;
		/** Eventually lazy loaded doc. */
		private volatile GomDoc _gomDoc;

		protected AbstractMetaElement(final String name) {
			_name = name;
		}

		/**
		 * Gets the name for use with GOM documentation.
		 *
		 * @return A not empty string.
		 *
		 * @since 4.0
		 */
		@ApiDoc(comment = "Gets the name for use with GOM documentation.", since = "4.0")
		public String getName() {
			return _name;
		}

		protected List<Pair<Class<?>, Annotation>> getAnnotations() {

			// Lazy load guarded by isInitialized: only the first caller runs the block, and the
			// finally releases any threads waiting on the same id. If AnnotationUtil throws, later
			// callers may still see null here.
			if (_annotations == null && !isInitialized("annotations")) {

				try {
					_annotations = AnnotationUtil.getAnnotations(getSource());

				} finally {
					setInitializationFinished("annotations");
				}
			}
			return _annotations;
		}

		protected GomDoc getGomDoc() {

			// Same lazy protocol as getAnnotations, under its own id, so the two can be
			// initialised independently without blocking each other.
			if (_gomDoc == null && !isInitialized("gomdoc")) {

				try {
					final List<Pair<Class<?>, Annotation>> annotations = getAnnotations();
					for (final Pair<Class<?>, Annotation> pair : annotations) {
						if (pair.getValue() instanceof GomDoc) {
							_gomDoc = (GomDoc) pair.getValue();
							break;
						}
					}

					// Stores the sentinel when no GomDoc annotation exists, so the search runs
					// once instead of on every call.
					if (_gomDoc == null) {
						_gomDoc = EMPTY_GOM_DOC;
					}

				} finally {
					setInitializationFinished("gomdoc");
				}
			}

			// The sentinel is translated back to null; getDescription and getSince rely on this
			// null to report "no documentation".
			if (_gomDoc == EMPTY_GOM_DOC) {
				return null;
			} else {
				return _gomDoc;
			}
		}

		/**
		 * Gets the description.
		 *
		 * @return A not empty string, or null.
		 *
		 * @since 4.0
		 */
		@ApiDoc(comment = "Gets the description.", since = "4.0")
		public String getDescription() {
			final GomDoc gomDoc = getGomDoc();
			if (gomDoc != null) {
				return gomDoc.description();
			}
			return null;
		}

		/**
		 * Gets the version information.
		 *
		 * @return A not empty string, or null.
		 *
		 * @since 4.0
		 */
		@ApiDoc(comment = "Gets the version information.", since = "4.0")
		public String getSince() {
			final GomDoc gomDoc = getGomDoc();
			if (gomDoc != null) {
				return gomDoc.since();
			}
			return null;
		}

		/**
		 * Returns true, if marked as deprecated.
		 *
		 * @since 4.0
		 */
		@ApiDoc(comment = "Returns true, if marked as deprecated.", since = "4.0")
		public boolean isDeprecated() {
			return getSource().getAnnotation(Deprecated.class) != null;
		}

		/**
		 * Returns true, if marked as mandatory.
		 *
		 * @since 4.0
		 */
		@ApiDoc(comment = "Returns true, if marked as mandatory.", since = "4.0")
		public boolean isMandatory() {
			return getSource().getAnnotation(Mandatory.class) != null;
		}

		/**
		 * Compares by name.
		 */
		@Override
		public int compareTo(final AbstractMetaElement o) {
			// Ordering uses only the name, consistent with equals and hashCode, so getChilds sorts
			// alphabetically by attribute name.
			return getName().compareTo(o.getName());
		}

		/**
		 * Compares by {@link #getName()}.
		 */
		@Override
		public boolean equals(final Object o) {
			if (o == this) {
				return true;
			} else if (o instanceof AbstractMetaElement) {
				// Two meta elements with the same name are equal even if they describe different
				// types.
				return Objects.equal(getName(), ((AbstractMetaElement) o).getName());
			} else {
				return false;
			}
		}

		/**
		 * Hashes by {@link #getName()}.
		 */
		@Override
		public int hashCode() {
			return HashCodeBuilder.hash(7, getName());
		}

		/**
		 * Gets the declaration source for the returned type.
		 */
		public abstract AnnotatedElement getSource();

		/**
		 * Gets the type.
		 *
		 * @since 4.0
		 */
		@ApiDoc(comment = "Gets the type.", since = "4.0")
		public abstract Class<?> getType();

		/**
		 * Gets the child attributes.
		 *
		 * @since 4.0
		 */
		@ApiDoc(comment = "Gets the child attributes.", since = "4.0")
		public abstract List<MetaAttribute> getChilds();

		/**
		 * Simple to string.
		 */
		@Override
		public String toString() {
			return super.toString() + '{' + _name + '}';
		}

		/**
		 * Creates a new instance of the represented GOM structure.
		 */
		public Object createInstance() {
			try {
				return getType().newInstance();

			} catch (InstantiationException e) {
				throw new IllegalStateException(getDebugString(), e);

			} catch (IllegalAccessException e) {
				throw new IllegalStateException(getDebugString(), e);
			}
		}

		/**
		 * Adds the type name to toString, so instantiation errors show which class failed.
		 */
		String getDebugString() {
			return toString() + '{' + getName() + ';' + getType().getName() + '}';
		}

		/**
		 * Creates a new instance of the represented {@link GomElement} and sets its GOM element tag.
		 *
		 * @param tag An arbitrary tag name.
		 *
		 * @return A new instance of the represented GOM structure.
		 */
		public GomElement createInstance(final String tag) {
			// The cast fails with ClassCastException unless getType() is a GomElement, which is
			// the case exactly when isElement() holds.
			final GomElement instance = (GomElement) createInstance();
			instance.setGomElementTag(tag);
			return instance;
		}

		/**
		 * Returns true, if the type is a GOM element {@link GomElement}.
		 *
		 * @since 4.0
		 */
		@ApiDoc(comment = "Returns true, if the type is a GOM element", since = "4.0")
		public boolean isElement() {
			return GomElement.class.isAssignableFrom(getType());
		}

		/**
		 * Returns true, if the type is a GOM list {@link GomList}.
		 *
		 * @since 4.0
		 */
		@ApiDoc(comment = "Returns true, if the type is a GOM list", since = "4.0")
		public boolean isList() {
			return GomList.class.isAssignableFrom(getType());
		}

		/**
		 * Shared identifiers while initializing something.
		 */
		private final Set<String> _waiters = new HashSet<String>(3);

		/**
		 * Blocked until the other thread has performed the initialization code.
		 */
		protected boolean isInitialized(final String id) {

			// Returns false to exactly one thread per id, and that thread must call
			// setInitializationFinished in a finally block, or every later caller waits forever.
			// All other callers block until the id is removed and then return true, which means
			// "do not initialise" and says nothing about success.
			synchronized (_waiters) {

				if (_waiters.add(id)) {
					return false;
				}

				do {
					try {
						// Waits in a loop because notifyAll is shared by all ids and wakes waiters
						// of unrelated ids too.
						_waiters.wait();

					} catch (final InterruptedException e) {
						throw new InterruptedError(Thread.currentThread().toString());
					}
				} while (_waiters.contains(id));
			}
			return true;
		}

		protected void setInitializationFinished(final String id) {

			synchronized(_waiters) {
				_waiters.remove(id);
				// notifyAll rather than notify, since waiters for different ids share this one
				// monitor.
				_waiters.notifyAll();
			}
		}
	}

	/**
	 * Type information for a GOM structure; either a XML tag or an attribute.
	 */
	public static class MetaElement extends AbstractMetaElement {

		/** Specification of the represented structure. */
		private final WeakReference<Class<?>> _contentClass;
		/** Attributes and elements of this structure. */
		private final Map<String, MetaAttribute> _children;
		/** GOM entry types by element name, lazily initialized. */
		private volatile Map<String, MetaElement> _elements;
		/** Type attribute in polymorphic structures. */
		private volatile Class<? extends GomVariantContractor> _mixinType;

		/**
		 * Creates a new meta information instance.
		 *
		 * @param contentClass Specification of the represented structure. May not be null.
		 */
		private MetaElement(final String name, final Class<?> contentClass) {
			super(name);
			// Held weakly so the cache does not keep the content class from being unloaded;
			// getType then fails once it is collected.
			_contentClass = new WeakReference<Class<?>>(contentClass);

			_children = new HashMap<String, MetaAttribute>();
			final Set<String> hiddenMethods = new HashSet<String>();
			// Methods of the class itself are added before those of its interfaces, and the first
			// attribute with a given lower-cased name wins. So a class getter takes precedence
			// over an interface getter of the same name.
			addMethods(contentClass, hiddenMethods);

			// Walks superclasses only to collect their interfaces; superclass getters are already
			// covered by getMethods() on contentClass.
			for (Class<?> clazz = contentClass;
				clazz != null && clazz != Object.class;
				clazz = clazz.getSuperclass()) {
				for (final Class<?> intf : clazz.getInterfaces()) {
					addMethods(intf, hiddenMethods);
				}
			}
		}

		/**
		 * Gets the mixin type, if there is one.
		 *
		 * @return Maybe null.
		 */
		public Class<? extends GomVariantContractor> getMixinType() {

			final Class<?> contentClass = getType();
			// The getMixins lookup runs at most once and only for GomPolymorphic types; for other
			// types this always returns null.
			if (GomPolymorphic.class.isAssignableFrom(contentClass)
					&& _mixinType == null
					&& !isInitialized("mixinType")) {

				try {
					// getDeclaredMethod is used, so getMixins must be declared on the content
					// class itself; an inherited one leads to NoSuchMethodException, which is
					// rethrown as IllegalStateException.
					final Method getMixins = contentClass.getDeclaredMethod("getMixins", (Class[]) null);
					final List<Pair<Class<?>, Annotation>> annotations = AnnotationUtil.getAnnotations(getMixins);

					if (annotations != null) {
						for (final Pair<Class<?>, Annotation> pair : annotations) {
							if (pair.getValue() instanceof GomVariants) {
								final GomVariants variants = (GomVariants) pair.getValue();
								_mixinType = variants.value();
								break;
							}
						}
					}
				} catch (final SecurityException e) {
					throw new IllegalStateException(e);
				} catch (final NoSuchMethodException e) {
					throw new IllegalStateException(e);
				} finally {
					setInitializationFinished("mixinType");
				}
			}
			return _mixinType;
		}

		/**
		 * Gets the attribute which identifies the mixin configuration.
		 *
		 * @return Maybe null.
		 */
		public MetaAttribute getMixinTypeAttribute() {

			final Class<? extends GomVariantContractor> mixinType = getMixinType();
			if (mixinType != null) {

				for (final Map.Entry<String, MetaAttribute> entry : _children.entrySet()) {
					final MetaAttribute metaAttribute = entry.getValue();
					// Matched by exact class identity with the mixin type, not by assignability;
					// if several attributes match, the first one in hash order is returned.
					if (metaAttribute.getType() == mixinType) {
						return metaAttribute;
					}
				}
			}
			return null;
		}

		@Override
		public AnnotatedElement getSource() {
			return getType();
		}

		@Override
		public Class<?> getType() {
			// Throws NullPointerException once the weakly held class has been collected.
			return java.util.Objects.requireNonNull(_contentClass.get());
		}

		@Override
		public List<MetaAttribute> getChilds() {
			// Returns a fresh sorted copy, so callers cannot change _children.
			final List<MetaAttribute> childs = new ArrayList<MetaAttribute>(_children.values());
			Collections.sort(childs);
			return childs;
		}

		private void addMethods(final Class<?> clazz, final Set<String> hiddenMethods) {

			for (final Method method : clazz.getMethods()) {
				final String name = method.getName();
				// Only public, non-synthetic, non-bridge, argument-less getters count, and
				// Object's getClass is excluded explicitly.
				if (!method.isSynthetic()
					&& !method.isBridge()
					&& name.startsWith("get")
					&& method.getParameterTypes().length == 0
					&& method.getDeclaringClass() != Object.class) {

					final MetaAttribute ma = MetaAttribute.create(method);
					// A getter without GomDoc hides its name: a later getter with the same
					// lower-cased name, for example from an interface, is then not added either.
					if (ma == null) {
						// Keys are lower-cased in English, so getFooBar is stored under "foobar"
						// whether its name is "fooBar" (attribute) or "FOOBAR" (element).
						final String attrName = MetaAttribute.createName(method).toLowerCase(Locale.ENGLISH);
						hiddenMethods.add(attrName);
					} else {
						final String attrName = ma.getName().toLowerCase(Locale.ENGLISH);
						if (!_children.containsKey(attrName)
								&& !hiddenMethods.contains(attrName)) {
							_children.put(attrName, ma);
						}
					}
				}
			}
		}

		public MetaAttribute getAttribute(final String name) {
			// Lookup is case-insensitive, matching how addMethods stores keys; "Text", "TEXT" and
			// "text" all find the same child.
			return _children.get(name.toLowerCase(Locale.ENGLISH));
		}

		public MetaAttribute getTextualContentAttribute() {
			return getAttribute(TEXTUAL_CONTENT_ATTRIBUTE);
		}

		/**
		 * Returns a map of elements. Empty, if {@link #isList()} does not hold.
		 * The map key is the element name.
		 *
		 * @since 4.0
		 */
		@ApiDoc(comment = "Returns a map of elements. Empty, if this is no GOM list.", since = "4.0")
		public Map<String, MetaElement> getElements(final SpecialistsBroker specialistsBroker) {

			if (isList()) {

				// The first thread builds the map from a fresh list instance; concurrent callers
				// wait for it.
				if (_elements == null && !isInitialized("elements")) {

					final Map<String, MetaElement> elements = new HashMap<String, MetaElement>();
					try {
						final GomList<?> list = (GomList<?>) createInstance();
						if (list instanceof SpecialistsEmployer) {
							((SpecialistsEmployer) list).setSpecialistsBroker(specialistsBroker);
						}
						final Map<String, ? extends Class<?>> mappings = list.getGomElementMappings();
						for (final Map.Entry<String, ? extends Class<?>> mapping : mappings.entrySet()) {
							elements.put(mapping.getKey(),
									createMetaElement(mapping.getKey(), mapping.getValue(), specialistsBroker));
						}
						// Published only after the whole map is filled, so readers never see a
						// partial map.
						_elements = elements;

					} catch (final RuntimeException e) {
						Logging.logError("failed to initialize elements of "
								+ _contentClass.get() + " - " + e, e, GomHandler.class);

						throw e;

					} finally {
						setInitializationFinished("elements");
					}
				}
				// If the initialising thread failed, waiting threads find _elements still null and
				// fail here with NullPointerException; a later call retries, because the id has
				// been removed.
				return java.util.Objects.requireNonNull(_elements);
			}
			return Collections.emptyMap();
		}

		public MetaElement getElement(final String name, final SpecialistsBroker specialistsBroker)
				throws NoSuchElementException, UnsupportedOperationException {

			if (!isList()) {
				throw new UnsupportedOperationException();
			}

			// Keys of the element map are used as given, without lower-casing.
			final MetaElement element = getElements(specialistsBroker).get(name);

			if (element == null) {
				throw new NoSuchElementException("Unknown element: '" + name + "'!");
			}
			return element;
		}

		/**
		 * Creates a meta information for the given name and type.
		 */
		public static MetaElement createMetaElement(final String name, final Class<?> contentClass,
				final SpecialistsBroker specialistsBroker) {

			// Assuming that a FirstSpirit store access allows access to at most one project,
			// a single cache map for each IS / FirstSpirit server installation can be used.
			final Connection connection = getCacheKey(specialistsBroker);
			// First level: one factory per connection key; second level: one MetaElement per name
			// and class pair.
			CachingFactory<Pair<String, Class>, MetaElement> map = META_ELEMENT_CACHE.get(connection);
			if (map == null) {
				final CachingFactory<Pair<String, Class>, MetaElement> newMap
					= CachingFactory.create(
							new UnaryFunction<MetaElement, Pair<String, Class>>() {

								@Override
								public MetaElement invoke(final Pair<String, Class> nameClassPair) {
									return new MetaElement(nameClassPair.getKey(), nameClassPair.getValue());
								}
							}, CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION, CacheType.HARD);
				// Of two racing threads, only the one whose factory is stored also registers the
				// close hook; the other adopts the stored factory and discards its own.
				map = META_ELEMENT_CACHE.putIfAbsent(connection, newMap);
				if (map == null) {
					map = newMap;
					if (connection instanceof AbstractServerConnection) {
						((AbstractServerConnection) connection).addClosable(new Closeable() {

							@Override
							public void close() {
								META_ELEMENT_CACHE.remove(connection);
							}
						});
					}
				}
			}

			final Pair<String, Class> secondLevelKey = Pair.create(name, contentClass);
			return map.get(secondLevelKey);
		}

		/**
		 * Caching impacts the {@link Connection} object and some additional things. Identical
		 * objects indicate an equivalent backend access.
		 */
		private static Connection getCacheKey(final SpecialistsBroker specialistsBroker) {

			// Without a LegacyAgent, all such brokers share one cache keyed by the single proxy
			// connection.
			final LegacyAgent legacyAgent = specialistsBroker.requestSpecialist(LegacyAgent.TYPE);
			if (legacyAgent == null) {
				return DummyConnectionProvider.CONNECTION;

			}

			// prefer the parent connection of a project connection, if available
			final Connection firstLevelKey = legacyAgent.getUserService().getConnection();
			// Project connections of the same server share the parent's cache, which relies on
			// meta elements not differing per project.
			if (firstLevelKey instanceof ProjectConnection) {
				final Connection parentConnection = ((ProjectConnection) firstLevelKey).getParentConnection();
				if (parentConnection != null) {
					return parentConnection;
				}
			}
			return firstLevelKey;
		}

		/**
		 * Flushes the cache used for creating {@link MetaElement}s.
		 */
		public static void clearCache() {
			META_ELEMENT_CACHE.clear();
		}
	}

	/**
	 * Type information for an attribute.
	 */
	public static class MetaAttribute extends AbstractMetaElement {

		/**
		 * Declaring type for this attribute, held weakly so the class can be unloaded.
		 */
		final WeakReference<Class> _declaringClass;
		/**
		 * Parameter signature, because method overloading is allowed.
		 */
		final List<String> _signature;
		/**
		 * Method name.
		 */
		final String _methodName;
		/**
		 * Getter method, reconstructed when the reference was cleared.
		 */
		Reference<Method> _getMethod;
		/** Lazily created element view of this attribute. */
		MetaElement _content;

		/**
		 * Describes what to do with the attribute in the GOM.
		 */
		private MetaAttribute(final Method method) {
			super(createName(method));
			// Only the class, name and parameter type names are stored strongly, so the getter can
			// be found again after the Method reference is cleared.
			_declaringClass = new WeakReference<Class>(method.getDeclaringClass());
			_methodName = method.getName();
			final Class<?>[] parameterTypes = method.getParameterTypes();
			if (parameterTypes.length == 0) {
				_signature = Collections.emptyList();

			} else {
				_signature = new ArrayList<String>(parameterTypes.length);
				for (final Class<?> parameterType : parameterTypes) {
					_signature.add(parameterType.getName());
				}
			}
			// Starts as a SoftReference; after a rebuild a WeakReference is used, so a rebuilt
			// Method may be collected sooner.
			_getMethod = new SoftReference<Method>(method);
		}

		@Override
		String getDebugString() {
			return toString() + '{' + getName() + ';' + getter() + '}';
		}

		private Method setter() {

			if (isList()) {
				return null;
			}

			final Method getMethod = getter();

			// Derives the setter from the getter name, for example getColor gives setColor, with
			// the getter's return type as the parameter type. A missing setter is an
			// IllegalStateException and not a null result.
			final String setterName = "set" + _methodName.substring(3);
			try {
				return getMethod.getDeclaringClass().getMethod(setterName, getMethod.getReturnType());
			} catch (final NoSuchMethodException e) {
				throw new IllegalStateException("Missing method "
					+ getMethod.getDeclaringClass().getName() + '.' + setterName);
			}
		}

		private Method getter() {
			Method method = _getMethod.get();
			if (method == null) {
				method = reconstructGetter();
				_getMethod = new WeakReference<Method>(method);
			}
			return method;
		}

		private Method reconstructGetter() {
			Class clazz = java.util.Objects.requireNonNull(_declaringClass.get());
			// Searches only methods declared on the stored class, which is the getter's declaring
			// class, matching by name and parameter type names.
			for (final Method m : clazz.getDeclaredMethods()) {
				if (!m.isSynthetic()
							&& _methodName.equals(m.getName())
							&& correctSignature(m.getParameterTypes())) {
					return m;
				}
			}
			throw new IllegalStateException(
					"cannot find method " + clazz.getName() + '.'
					+ _methodName + '(' + StringUtil.toString(_signature) + ')');
		}

		private boolean correctSignature(final Class<?>[] parameterTypes) {
			if (parameterTypes.length == _signature.size()) {
				for (int i = 0; i < parameterTypes.length; i++) {
					if (!_signature.get(i).equals(parameterTypes[i].getName())) {
						return false;
					}
				}
				return true;
			}
			return false;
		}

		/**
		 * Gets the default value for an attribute.
		 *
		 * @return Maybe null, if there is no such value.
		 */
		public String getDefault() {
			final Default defaultValue = getSource().getAnnotation(Default.class);

			if (defaultValue != null) {
				return defaultValue.value();
			}
			return null;
		}

		/**
		 * Gets the constant value for an implied attribute.
		 *
		 * @return Maybe null, if there is no such value.
		 */
		public String getImplied() {
			final Implied implied = getSource().getAnnotation(Implied.class);

			if (implied != null) {
				return implied.value();
			}
			return null;
		}

		/**
		 * Gets the suggester for completing the value.
		 *
		 * @return Maybe null, if there is no such value.
		 */
		public Class<? extends GomSuggester> getSuggester() {
			final GomCompletion implied = getSource().getAnnotation(GomCompletion.class);

			if (implied != null) {
				return implied.value();
			}
			return null;
		}

		@Override
		public AnnotatedElement getSource() {
			return getter();
		}

		@Override
		public Class<?> getType() {
			return getter().getReturnType();
		}

		/**
		 * Returns true, if the attribute defines a XML attribute.
		 * Otherwise it is an XML element.
		 *
		 * @since 4.0
		 */
		@ApiDoc(comment = "Returns true, if the attribute defines an XML attribute,"
				+ " false, if it is an XML element.", since = "4.0")
		public boolean isXmlAttribute() {
			return isXmlAttribute(getName(), getType());
		}

		/**
		 * Returns true, if the attribute represents the textual content of a tag.
		 *
		 * @since 4.0
		 */
		@ApiDoc(comment = "Returns true, if the attribute represents the textual content of a tag.", since = "4.0")
		public boolean isTextualContentAttribute() {
			return isTextualContentAttribute(getName());
		}

		/**
		 * Gets the attribute value.
		 *
		 * @param instance A {@link #getSource()} instance.
		 *
		 * @return Maybe null.
		 */
		public Object getValue(final Object instance) {
			try {
				return getter().invoke(instance);

			} catch (final IllegalAccessException e) {
				throw new IllegalStateException(e);

			} catch (final InvocationTargetException e) {
				return Objects.rethrowTargetException(e);
			}
		}

		/**
		 * Gets the attribute value and sets its GOM element tag.
		 *
		 * @param instance A {@link #getSource()} instance.
		 * @param tag An arbitrary tag name.
		 *
		 * @return Maybe null, if the attribute value is itself null.
		 */
		public GomElement getValue(final Object instance, final String tag) {
			final GomElement value = (GomElement) getValue(instance);

			if (value != null) {
				value.setGomElementTag(tag);
			}
			return value;
		}

		/**
		 * Sets the value.
		 *
		 * @param instance A {@link #getSource()} instance.
		 * @param value An instance of the {@link #getType()}.
		 */
		public void setValue(final Object instance, final Object value) {

			final Method setMethod = setter();
			if (setMethod == null) {
				return;
			}

			try {
				final Class<?> paramClass = getType();
				// Values already of the attribute's type are passed as they are; otherwise they
				// are converted from their text.
				if (paramClass.isAssignableFrom(value.getClass())) {
					setMethod.invoke(instance, value);

				} else if (paramClass.isAssignableFrom(boolean.class)) {

					// Boolean conversion accepts "1" and "true" (in any case) as true.
					setMethod.invoke(instance, "1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));

				} else if (paramClass.isEnum()) {

					@SuppressWarnings("unchecked")
					final Class<Enum<?>> enumClazz = (Class<Enum<?>>) paramClass;
					// The cast requires a String value for enum attributes.
					setMethod.invoke(instance, EnumUtil.parse(enumClazz, (String) value));

				} else {
					try {
						// Fallback for other types goes through a static valueOf, for example
						// Integer.valueOf; types without one give IllegalArgumentException.
						setMethod.invoke(instance, ValueOfContractor.Invoke.valueOf(paramClass, value));

					} catch (final NoSuchMethodException e) {
						throw new IllegalArgumentException("Cannot set '" + paramClass
								+ "' from '" + value.getClass() + " (" + getName() + ")!");
					}
				}

			} catch (final IllegalAccessException e) {
				throw new IllegalStateException(e);

			} catch (final InvocationTargetException e) {
				Objects.rethrowTargetException(e);

			} catch (final SecurityException e) {
				throw new IllegalArgumentException(e);
			}
		}

		/**
		 * Attribute has no childs.
		 */
		@Override
		public List<MetaAttribute> getChilds() {
			return Collections.emptyList();
		}

		/**
		 * Treat the attribute like an element.
		 */
		public MetaElement asMetaElement(final SpecialistsBroker specialistsBroker) {
			// Created lazily and cached per attribute; the broker of the first call decides which
			// cache the element comes from.
			if (_content == null) {
				_content = MetaElement.createMetaElement(getName(), getType(), specialistsBroker);
			}
			return _content;
		}

		/**
		 * Returns null, if attribute is not relevant for GOM.
		 */
		public static MetaAttribute create(final Method method) throws IllegalStateException {

			final MetaAttribute metaAttribute = new MetaAttribute(method);

			// GOM relevance is decided only by the GomDoc annotation on the getter; without it the
			// attribute is ignored.
			if (metaAttribute.getDescription() == null) {
				return null;
			}
			return metaAttribute;
		}

		private static String createName(final Method method) {
			// Strips the "get" prefix. getColor returning String gives "color", an attribute.
			// getItems returning a list gives "ITEMS", an element. getText always gives "TEXT".
			final String name = method.getName().substring(3);
			if (isXmlAttribute(name, method.getReturnType())) {
				return name.substring(0, 1).toLowerCase(Locale.ENGLISH) + name.substring(1);
			}
			return name.toUpperCase(Locale.ENGLISH);
		}

		private static boolean isXmlAttribute(final String name, final Class<?> type) {
			// The textual content attribute is never an XML attribute, whatever its type.
			if (isTextualContentAttribute(name)) {
				return false;
			}

			if (type.isPrimitive()
					|| type.isEnum()
					|| type == String.class) {
					return true;
			}

			// Wrapper types such as Integer count as attributes, just like primitives.
			if (Number.class.isAssignableFrom(type)) {
				return true;
			}

			return ValueOfContractor.class.isAssignableFrom(type);
		}

		private static boolean isTextualContentAttribute(final String name) {
			return TEXTUAL_CONTENT_ATTRIBUTE.equalsIgnoreCase(name);
		}
	}

	/**
	 * Helper class for creating a dummy connection.
	 */
	static class DummyConnectionProvider implements InvocationHandler {

		/**
		 * Fake connection for creating cache keys.
		 */
		static final Connection CONNECTION = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
				new Class[] {Connection.class}, new DummyConnectionProvider());

		/**
		 * Delegates methods declared by {@link Object} to this handler; all others are unsupported.
		 */
		@Override
		public Object invoke(final Object proxy, final Method method, final Object[] args) {

			try {
				// Object methods such as equals and hashCode run on this handler, so the proxy
				// keeps identity semantics and can be used as a map key.
				if (method.getDeclaringClass() == Object.class) {
					return method.invoke(this, args);
				}

			} catch (final IllegalAccessException e) {
				throw new IllegalStateException(e);

			} catch (final InvocationTargetException e) {
				throw new IllegalStateException(e);
			}

			// Every Connection method fails, so the proxy may only be used as a cache key.
			throw new UnsupportedOperationException(method.getName());
		}
	}
}
