/*
 * Keeps static tables that describe each kind of store element (its tag, UID type, help id, folder
 * flag and resource key) and answers lookups by class, simple name, tag or UID type. When a class
 * has no entry of its own, lookups fall back to the first registered supertype. The static
 * initializer fills these tables once, in a fixed order: elements first, then one child filter per
 * store, then extra resource keys attached to the template-store containers, a step that relies on
 * the registered features. FeaturesMap remembers insertion order, so every supertype scan gives
 * the same result each time. Alongside these, small helpers compare elements across connections,
 * test deletion up the parent chain, resolve sections by their cleaned-up name and collect
 * revision providers.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.common.function.BinaryFunction;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.util.ElementProvider;
import de.galbevo.common.util.Listable;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.ProjectRoot;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.access.store.StoreElementFolder;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.ContentFolder;
import de.galbevo.firstspirit.access.store.contentstore.ContentStoreRoot;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.globalstore.GCABody;
import de.galbevo.firstspirit.access.store.globalstore.GCAFolder;
import de.galbevo.firstspirit.access.store.globalstore.GCAPage;
import de.galbevo.firstspirit.access.store.globalstore.GCASection;
import de.galbevo.firstspirit.access.store.globalstore.GlobalContentArea;
import de.galbevo.firstspirit.access.store.globalstore.GlobalStoreRoot;
import de.galbevo.firstspirit.access.store.globalstore.ProjectProperties;
import de.galbevo.firstspirit.access.store.globalstore.URLProperties;
import de.galbevo.firstspirit.access.store.globalstore.UserProperties;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Content2Section;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.PageFolder;
import de.galbevo.firstspirit.access.store.pagestore.PageStoreRoot;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.pagestore.SectionReference;
import de.galbevo.firstspirit.access.store.sitestore.Content2Params;
import de.galbevo.firstspirit.access.store.sitestore.DocLink;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.access.store.sitestore.FolderLangSpec;
import de.galbevo.firstspirit.access.store.sitestore.PageGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageLangSpec;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.Allowed;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplates;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplates;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplates;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.SchemaFolder;
import de.galbevo.firstspirit.access.store.templatestore.Schemes;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.ScriptFolder;
import de.galbevo.firstspirit.access.store.templatestore.Scripts;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplates;
import de.galbevo.firstspirit.access.store.templatestore.StyleTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableFormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateBody;
import de.galbevo.firstspirit.access.store.templatestore.TemplateExtension;
import de.galbevo.firstspirit.access.store.templatestore.TemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowFolder;
import de.galbevo.firstspirit.access.store.templatestore.Workflows;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.storage.Revision;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Utility class to register and look up the features of {@link StoreElement}s.
 */
public class StoreElements {

    /**
     * Package prefix that determineElementType strips from interface names; only names under it
     * that have at least one further package segment yield a type name.
     */
    static final String TYPE_NAME_PREFIX = "de.galbevo.firstspirit.access.store.";


    /**
     * Features of the store elements.
     */
    static final FeaturesMap _features = new FeaturesMap();

    /**
     * Maps a tag to an element class. Several classes share a tag, so the last put wins;
     * registerElements puts SECTION and TEMPLATE again afterwards, pinning them to Section and
     * PageTemplate.
     */
    private static final Map<String, Class<? extends StoreElement>> _tags
            = new HashMap<String, Class<? extends StoreElement>>();

    /**
     * One child filter per store type, filled by registerFilters; CONTENTSTORE and GLOBALSTORE
     * share a single instance.
     */
    private static final EnumMap<Store.Type, StoreElementFilter> _storeFilters
            = new EnumMap<Store.Type, StoreElementFilter>(Store.Type.class);

    /**
     * Maps a UID type to an element class. Unlike _tags, the first registration wins, and a null
     * UID type is never stored.
     */
    private static final Map<IDProvider.UidType, Class<? extends StoreElement>> _uids
            = new EnumMap<>(IDProvider.UidType.class);


    static {
        // Static initializers run in textual order, so the four maps declared above already exist
        // here. registerTemplateStoreNames must come after registerElements because it fetches
        // Features through getFeatures, which throws NoSuchElementException for any container that
        // is not yet registered.
        registerElements();

        // configure store filters
        registerFilters();

        registerTemplateStoreNames();
    }

    /**
     * Only static members exist, so no instances are created.
     */
    private StoreElements() {
    }


    /* ***************************************************
     *** GENERAL HELPER METHODS
     *****************************************************/

    /**
     * Tests two StoreElements for equality, including their project and connection.
     * Two {@code null} references are seen as identical.
     *
     * @param s1 the StoreElement to compare
     * @param s2 the 2nd StoreElement to compare
     * @return true if the two {@link StoreElement}s are identical.
     */
    public static boolean identical(final StoreElement s1, final StoreElement s2) {
        // Reference equality is checked first; it also makes two nulls identical without calling
        // equals.
        if (s1 == s2) {
            return true; // includes case: s1 == null && s2 == null
        }
        // Only s1 can be null at this point, since the case where both are null has already
        // returned.
        if (s1 == null) {
            return false;
        }
        // By the equals contract, a true result also means s2 is non-null. Equal elements still
        // count as different unless their projects are equal and their connections are equal.
        if (s1.equals(s2)) {
            return NullSafe.equal(s1.getProject(), s2.getProject()) && haveSameConnection(s1, s2);
        }
        return false;
    }

    /**
     * Compares the connections behind both elements' user services. If either store is null the
     * result is false, even when both are null, so elements without a store are never identical.
     */
    private static boolean haveSameConnection(final StoreElement s1, final StoreElement s2) {
        final Store store1 = s1.getStore();
        final Store store2 = s2.getStore();
        if (store1 != null && store2 != null) {
            final Connection c1 = store1.getUserService().getConnection();
            final Connection c2 = store2.getUserService().getConnection();
            return c1.equals(c2);
        }
        return false;
    }

    /**
     * @param element a store element
     * @return true, if this element is remote, false otherwise
     */
    public static boolean isRemote(final StoreElement element) {
        // An element without a store counts as local.
        final Store store = element.getStore();
        if (store != null) {
            return store.getUserService().getConnection().isRemote();
        }
        return false;
    }

    /**
     * Returns the name of the remote project configuration, or {@code null} if this is a local
     * element or when it is unknown.
     *
     * @param element a store element
     * @return name or {@code null}
     */
    public static String getRemoteProjectConfigurationName(final StoreElement element) {
        final Store store = element.getStore();
        if (store != null) {
            final Connection connection = store.getUserService().getConnection();
            // Only a ServerConnection carries a remote configuration name; any other connection
            // type yields null.
            if (connection instanceof ServerConnection) {
                return ((ServerConnection) connection).getRemoteProjectConfigurationName();
            }
        }
        return null;
    }

    /**
     * Returns the section of the given page (or of the page of the given page reference) whose
     * cleaned up name is the given section name; the first match over all bodies wins.
     *
     * @param element the page or page reference
     * @param sectionName the section name as stored in references
     * @return the section, or {@code null} if there is none or the element holds no sections
     */
    public static Section<?> resolveSection(final IDProvider element, final String sectionName) {
        // A PageRef is resolved to its page, which may itself be null; any element that is neither
        // a PageRef nor a Page yields no page.
        final Page page = element instanceof PageRef ? ((PageRef) element).getPage() : element instanceof Page ? (Page) element : null;
        // The given name is not cleaned here, while each section's own name goes through
        // FilenameCleaner.cleanupSectionName, so callers must pass the already cleaned-up form.
        if (page == null || sectionName == null || sectionName.isEmpty()) {
            return null;
        }
        // Bodies are visited in the order getChildren returns them, and so are the sections within
        // each body, so a name found in two bodies resolves to the section in the earlier body.
        for (final Body body : page.getChildren(Body.class)) {
            for (final Section<?> section : body.getChildren(Section.class)) {
                if (FilenameCleaner.cleanupSectionName(section.getName()).equals(sectionName)) {
                    return section;
                }
            }
        }
        return null;
    }

    /**
     * Checks if this {@code StoreElement} or one of its parent elements is deleted.
     * An element without a {@link Store} among its ancestors is treated as deleted.
     *
     * @param element a store element
     * @return {@code true} if marked as deleted or one of the parent-elements is deleted.
     *         {@code false} otherwise.
     */
    public static boolean isDeleted(final StoreElement element) {
        // Walks from the element itself up through getParent. Reaching a Store ends the walk
        // before that store's own deleted flag is read. A null element skips the loop entirely and
        // counts as deleted.
        for (StoreElement parent = element; parent != null; parent = parent.getParent()) {
            if (parent instanceof Store) {
                return false;
            }
            if (parent.isDeleted()) {
                return true;
            }
        }
        return true;
    }

    /**
     * Returns the effective revision of the given element.
     *
     * @param element a store element
     * @return the effective revision
     */
    public static Revision getEffectiveRevision(final IDProvider element) {
        // The store's user-service revision takes precedence over the element's own; only an
        // element without a store reports its own revision.
        final Store store = element.getStore();
        if (store == null) {
            return element.getRevision();
        }
        return store.getUserService().getRevision();

    }


    /* ***************************************************
     *** FEATURES METHODS
     *****************************************************/

    public static Features getFeatures(final Class<? extends StoreElement> elementClass) throws NoSuchElementException {
        // need to resolve the correct feature set
        final Features features = _getFeatures(elementClass);
        // Reached for a null class or for a class that has no registered supertype; the message
        // embeds the class, so a null class reads as 'null'.
        if (features == null) {
            throw new NoSuchElementException("No such element '" + elementClass + "'!");
        }
        return features;
    }

    /**
     * Works like getFeatures but matches by simple class name, e.g. "Page" finds Page.class;
     * throws NoSuchElementException when no registered class has that simple name.
     */
    public static Features guessFeatures(final String simpleClassName) throws NoSuchElementException {
        // need to resolve the correct feature set
        final Features features = _guessFeatures(simpleClassName);
        if (features == null) {
            throw new NoSuchElementException("No such element '" + simpleClassName + "'!");
        }
        return features;
    }


    /* INTERNAL
     * note: may return null if no features are availabe!
     */
    private static Features _getFeatures(final Class<? extends StoreElement> elementClass) {
        // need to resolve the correct feature set
        Features features = _features.get(elementClass);
        // Returns on an exact hit, and also for a null class, where the lookup has already given
        // null and the scan below could not pass null to isAssignableFrom.
        if (features != null || elementClass == null) {
            return features;
        }
        // use discovery over inheritance hierachy
        for (Class<? extends StoreElement> clazz : _features.keySet()) {
            // The scan follows registration order, so the first registered supertype wins; a more
            // specific type must be registered before any type it extends if it is to be chosen
            // for its implementations.
            if (clazz.isAssignableFrom(elementClass)) {
                return _features.get(clazz);
            }
        }
        return null;
    }

    /* INTERNAL
     * note: may return null if no features are availabe!
     */
    private static Features _guessFeatures(final String simpleClassName) {
        // need to resolve the correct feature set
        Features features = _features.get(simpleClassName);
        if (features != null) {
            return features;
        }
        // match registered classes by their simple name
        for (Class<? extends StoreElement> clazz : _features.keySet()) {
            // Simple names ignore the package, so if two registered classes share one, the class
            // registered earlier is returned.
            if (clazz.getSimpleName().equals(simpleClassName)) {
                return _features.get(clazz);
            }
        }
        return null;
    }

    /**
     * @param tag element tag
     * @return features for tag
     */
    public static Features getFeatures(final String tag) throws NoSuchElementException {
        // An unknown tag maps to a null class, which getFeatures rejects with
        // NoSuchElementException. A shared tag resolves to whatever _tags holds last, e.g.
        // TEMPLATE resolves to PageTemplate.
        return getFeatures(_tags.get(tag));
    }

    /* INTERNAL */
    public static Map<Class<? extends StoreElement>, Features> getFeatures() {
        // Read-only view: callers cannot add or remove registrations, but the Features values
        // remain mutable through Features.put.
        return Collections.unmodifiableMap(_features);
    }

    /**
     * @param tag element tag
     * @return element class for tag
     */
    public static Class<? extends StoreElement> getElementClass(final String tag) {
        // Returns null for an unknown tag; for a shared tag such as TEMPLATE it gives the class
        // pinned last in registerElements, PageTemplate.
        return _tags.get(tag);
    }

    /**
     * @param type uid type of the element
     * @return element class for uid type
     */
    public static Class<? extends StoreElement> getElementClass(final IDProvider.UidType type) {
        // Gives the first class registered with this UID type, or null if no class was registered
        // with it.
        return _uids.get(type);
    }

    /**
     * @param element a store element
     * @return filter for SE in store
     */
    public static StoreElementFilter getFilter(final StoreElement element) {
        // Expects an element that has a store, since the store type is read from it. A store type
        // without a registered filter yields null.
        return _storeFilters.get(element.getStore().getType());
    }

    /**
     * Finds the element type definition for the given element.
     *
     * @param storeElement the store element
     * @param provider     provider for a specific information for the store element definition type
     * @param <T>          result type
     * @return information for the element
     */
    public static <T> T find(final StoreElement storeElement,
                             final BinaryFunction<T, Class<? extends StoreElement>, Features> provider) {

        // A runtime class is never an interface, so findType goes straight to its directly
        // implemented interfaces. The provider is applied to the first of them that has features,
        // either its own or those of a registered supertype. If none matches, findType's final
        // call with null makes the result null.
        return findType(storeElement.getClass(), new UnaryFunction<T, Class<? extends StoreElement>>() {
            @Override
            public T invoke(final Class<? extends StoreElement> clazz) {
                if (clazz == null) {
                    return null;
                }
                // An interface without an entry of its own still resolves through the first
                // registered type that is assignable from it.
                final Features features = _getFeatures(clazz);
                if (features != null) {
                    return provider.invoke(clazz, features);
                }
                return null;
            }
        });
    }

    /**
     * Discover the generic type name of the element.
     *
     * @param elementClass the element class (maybe concrete or not)
     * @param fallback     name returned if no type is found; if {@code null}, the class name is used
     * @return the element type name
     */
    public static String determineElementType(final Class<? extends StoreElement> elementClass, final String fallback) {

        // elementClass must be non-null because findType reads it. The first candidate interface
        // whose name yields a type is accepted; if every candidate yields null, findType's final
        // null call returns the fallback, or the class name when no fallback is given.
        return findType(elementClass, new UnaryFunction<String, Class<? extends StoreElement>>() {
            @Override
            public String invoke(final Class<? extends StoreElement> clazz) {
                if (clazz == null) {
                    return (fallback == null ? elementClass.getName() : fallback);
                }
                String name = clazz.getName();
                // Only types under the store access package count; e.g.
                // "de.galbevo.firstspirit.access.store.pagestore.Page" gives "Page". A class
                // directly in that package (no further dot) returns null so the search continues.
                if (name.startsWith(TYPE_NAME_PREFIX)) {
                    name = name.substring(TYPE_NAME_PREFIX.length());
                    if (name.indexOf('.') != -1) {
                        // lastIndexOf keeps only the final segment, however many package levels
                        // follow the prefix.
                        return name.substring(name.lastIndexOf('.') + 1);
                    }
                }
                return null;
            }
        });
    }

    /**
     * Candidates are tried in this order: the class itself if it is an interface, then its direct
     * interfaces from getInterfaces that extend StoreElement, then null. Interfaces inherited
     * through superclasses or superinterfaces are not visited, so a concrete class whose store
     * interface comes only through its superclass goes straight to the null call.
     */
    private static <T> T findType(final Class<? extends StoreElement> clazz,
                                  final UnaryFunction<T, Class<? extends StoreElement>> selector) {

        if (clazz.isInterface()) {
            final T t = selector.invoke(clazz);
            if (t != null) {
                return t;
            }
        }

        for (final Class<?> iface : clazz.getInterfaces()) {
            if (StoreElement.class.isAssignableFrom(iface)) {
                // The isAssignableFrom check above guarantees that the interface extends
                // StoreElement, which this unchecked cast relies on.
                @SuppressWarnings("unchecked") final Class<? extends StoreElement> interfaceExtendsStoreElement = (Class<? extends StoreElement>) iface;
                final T t = selector.invoke(interfaceExtendsStoreElement);
                if (t != null) {
                    return t;
                }
            }
        }

        // The selector decides the result for null: find returns null, while determineElementType
        // returns its fallback name.
        return selector.invoke(null);
    }

    /**
     * @param tag element tag
     * @return element type for tag
     */
    public static String determineElementType(final String tag) {
        // The tag must be registered: an unknown tag gives a null class, and findType needs a
        // non-null one.
        return determineElementType(_tags.get(tag), null);
    }

    /**
     * Unlike _getFeatures, there is no exact lookup first. The first registered type assignable
     * from clazz is returned, so a registered class comes back as itself only when no type
     * registered earlier is a supertype of it. An unregistered hierarchy yields null.
     */
    public static Class<? extends StoreElement> findDefinitionType(final Class<? extends StoreElement> clazz) {
        for (final Class<? extends StoreElement> type : _features.keySet()) {
            if (type.isAssignableFrom(clazz)) {
                return type;
            }
        }
        // unknown element!
        return null;
    }


    /* ***************************************************
     *** ELEMENT FEATURES
     *****************************************************/
    /**
     * Class to store features of a {@link StoreElement}.
     */
    public static class Features {

        private final String _tag;
        private final IDProvider.UidType _uidType;
        private final String _help;
        /**
         * Holds extra entries beyond the fixed fields; registerTemplateStoreNames keys them by
         * child element class, with resource-key strings as values. Keys and values are not
         * otherwise constrained.
         */
        private final Map<Object, Object> _features;
        /**
         * Derived by _register from whether the class is a StoreElementFolder subtype.
         */
        private final boolean _isFolder;
        private final String _resourceKey;


        public Features(final String tag, final IDProvider.UidType uidType, final String help, final boolean isFolder, final String resourceKey) {
            _tag = tag;
            _uidType = uidType;
            _help = help;
            _isFolder = isFolder;
            _resourceKey = resourceKey;
            _features = new HashMap<Object, Object>();
        }

        /**
         * Returns null for an absent key; on the PageTemplates features, for example,
         * get(PageTemplate.class) returns the resource key set in registerTemplateStoreNames.
         */
        public Object get(final Object key) {
            return _features.get(key);
        }

        /**
         * Overwrites any previous value for the key. These Features live in a static registry, so
         * every later lookup sees the change.
         */
        public void put(final Object key, final Object value) {
            _features.put(key, value);
        }

        public String tag() {
            return _tag;
        }

        public IDProvider.UidType uidType() {
            return _uidType;
        }

        public String help() {
            return _help;
        }

        public boolean isFolder() {
            return _isFolder;
        }

        public String getResourceKey() {
            return _resourceKey;
        }
    }


    /* ***************************************************
     *** STATIC HELPERS
     *****************************************************/

    /**
     * Collect revision providers for a store element.
     *
     * @param element the element to get the providers for
     * @return the list of providers
     */
    public static List<ElementProvider<Revision>> collectRevisionProviders(final StoreElement element) {
        // Elements that are not IDProviders have no revision provider and get an empty list.
        if (element instanceof IDProvider) {
            final IDProvider idProvider = (IDProvider) element;
            // Only pages and bodies also collect their children, using getChildren with the flag
            // set to true; the element's own provider is always listed first.
            if (element instanceof Page || element instanceof Body) {
                final ArrayList<ElementProvider<Revision>> providers = new ArrayList<ElementProvider<Revision>>();
                providers.add(idProvider.asRevisionProvider());
                final Listable<IDProvider> children = element.getChildren(IDProvider.class, true);
                for (final IDProvider child : children) {
                    providers.add(child.asRevisionProvider());
                }
                return providers;
            } else {
                // The single-element and empty results are immutable; only the page and body case
                // returns a modifiable ArrayList.
                return Collections.singletonList(idProvider.asRevisionProvider());
            }
        }
        return Collections.emptyList();
    }

    public static void forceRefresh(final StoreElement element) {
        // DefaultStoreElement gets its own forceRefresh; other elements fall back to refresh, and
        // null is ignored because instanceof is false for null.
        if (element instanceof DefaultStoreElement) {
            ((DefaultStoreElement) element).forceRefresh();
        } else {
            if (element != null) {
                element.refresh();
            }
        }
    }

    public static void refreshWithReferences(final StoreElement element) {
        // Same dispatch as forceRefresh: the reference-aware refresh exists only on
        // DefaultStoreElement; other elements get a plain refresh, and null is ignored.
        if (element instanceof DefaultStoreElement) {
            ((DefaultStoreElement) element).refreshWithReferences();
        } else {
            if (element != null) {
                element.refresh();
            }
        }
    }

    /**
     * Get the unique revision ID.
     *
     * @param element the element to get the revision ID for
     * @return the revision ID
     */
    public static long getRevisionId(final IDProvider element) {
        // DefaultStoreElement answers directly; any other element must return a non-null Revision
        // from getRevision.
        if (element instanceof DefaultStoreElement) {
            return ((DefaultStoreElement) element).getRevisionId();
        }
        return element.getRevision().getId();
    }

    /* ***************************************************
     *** REGISTER STORE ELEMENTS AND FEATURES
     *****************************************************/
    private static void _register(
            final Class<? extends StoreElement> elementClass,
            final String tag,
            final IDProvider.UidType uidType,
            final String help,
            final String resourceKey) {

        // isFolder is derived here, so a folder class needs no separate flag.
        final Features features = new Features(tag, uidType, help, StoreElementFolder.class
                .isAssignableFrom(elementClass), resourceKey);
        // Registering the same class again replaces its Features and moves it to the end of the
        // registration order.
        _features.put(elementClass, features);
        // For a tag, the last writer wins.
        _tags.put(tag, elementClass);
        // For a UID type, the first writer wins; null UID types are not recorded.
        if (uidType != null && !_uids.containsKey(uidType)) {
            _uids.put(uidType, elementClass);
        }
    }

    /**
     * Register store elements.
     */
    private static void registerElements() {
        // The order of these calls becomes the scan order for every supertype lookup. ProjectRoot
        // takes the empty tag and no UID type.
        _register(ProjectRoot.class, "", null, "projectRoot", "de.galbevo.firstspirit.client_ProjectMsg");
        _register(GlobalStoreRoot.class, "GLOBALSTORE", IDProvider.UidType.GLOBALSTORE, "globalstore",
                "fs-resource.fs.stores_globalStore");
        _register(GlobalContentArea.class, "GLOBALCONTENT", null, "globalcontent",
                "fs-resource.fs.stores.globalstore_GCA");
        _register(GCAFolder.class, "GLOBALCONTENTNODE", null, "globalcontent",
                "fs-resource.fs.stores.globalstore_GCAFolder");
        _register(GCAPage.class, "GCA_PAGE", GCAPage.UID_TYPE, "globalcontent",
                "fs-resource.fs.stores.globalstore_GCAPage");
        _register(GCABody.class, "GCA_BODY", null, "globalcontent", "fs-resource.fs.stores.globalstore_GCABody");
        _register(GCASection.class, "GCA_SECTION", null, "globalcontent",
                "fs-resource.fs.stores.globalstore_GCASection");
        _register(ProjectProperties.class, "PROJECTSETTINGS", null, "projectsettings",
                "fs-resource.fs.stores.globalstore_ProjectSettings");
        _register(UserProperties.class, "USERSETTINGS", null, "usersettings",
                "fs-resource.fs.stores.globalstore_UserSettings");
        _register(URLProperties.class, "URLSETTINGS", null, "urlsettings",
                "fs-resource.fs.stores.globalstore_URLSettings");
        _register(PageStoreRoot.class, "PAGESTORE", PageStoreRoot.UID_TYPE, "pagestore", "fs-resource.fs.stores_pageStore");
        _register(PageFolder.class, "PAGENODE", PageFolder.UID_TYPE, "pagestore", "fs-resource.fs.stores_pageStoreFolder");
        _register(Page.class, "PAGE", Page.UID_TYPE, "pagestore", "fs-resource.global_Page");
        _register(Body.class, "BODY", null, "pagestore", "fs-resource.global_Body");
        // Content2Section and SectionReference are registered before Section, so they come ahead
        // of it in the registration-order scans.
        _register(Content2Section.class, "SECTION", null, "pagestore", "fs-resource.global_Section");
        _register(SectionReference.class, "SECTION", null, "pagestore", "fs-resource.global_SectionReference");
        _register(Section.class, "SECTION", null, "pagestore", "fs-resource.global_Section");
        _tags.put("SECTION", Section.class);
        _register(ContentStoreRoot.class, "CONTENTSTORE", IDProvider.UidType.CONTENTSTORE, "contentstore",
                "fs-resource.fs.stores_contentStore");
        _register(ContentFolder.class, "CONTENTFOLDER", null, "contentstore",
                "fs-resource.fs.stores_contentStoreFolder");
        _register(Content2.class, "CONTENT2", Content2.UID_TYPE, "contentstore",
                "fs-resource.fs.stores.contentstore_Content");
        _register(Dataset.class, "DATASET", null, "contentstore", "fs-resource.global_Dataset");
        _register(MediaStoreRoot.class, "MEDIASTORE", MediaStoreRoot.UID_TYPE, "mediastore",
                "fs-resource.fs.stores_mediaStore");
        _register(MediaFolder.class, "MEDIANODE", MediaFolder.UID_TYPE, "mediastore",
                "fs-resource.fs.stores_mediaStoreFolder");
        // Media, File and Picture all use Media.UID_TYPE; because Media is registered first, _uids
        // maps that type to Media.
        _register(Media.class, "MEDIUM", Media.UID_TYPE, "mediastore", "fs-resource.fs.stores_mediaStoreMedia");
        _register(File.class, "FILE", Media.UID_TYPE, "mediastore", "de.galbevo.firstspirit.client_FileTypeString");
        _register(
                Picture.class,
                "PICTURE",
                Media.UID_TYPE,
                "mediastore",
                "de.galbevo.firstspirit.client_PictureTypeString");
        _register(SiteStoreRoot.class, "SITESTORE", SiteStoreRoot.UID_TYPE, "sitestore",
                "fs-resource.fs.stores_siteStore");
        _register(PageRefFolder.class, "SITENODE", PageRefFolder.UID_TYPE, "sitestore",
                "fs-resource.fs.stores_siteStoreFolder");
        _register(PageRef.class, "PAGEREF", PageRef.UID_TYPE, "sitestore",
                "de.galbevo.firstspirit.client_PageReferenceMsg");
        _register(DocumentGroup.class, "DOCGROUP", DocumentGroup.UID_TYPE, "documentgroup",
                "fs-resource.fs.client.gui.tree.store.sitestore.SSDocumentGroupView_DocumentGroupTab");
        _register(TemplateStoreRoot.class, "TEMPLATESTORE", IDProvider.UidType.TEMPLATESTORE, "templatestore",
                "fs-resource.fs.stores_templateStore");
        _register(PageTemplate.class, "TEMPLATE", PageTemplate.UID_TYPE, "pagetemplates",
                "fs-resource.fs.store.access.templatestore.PageTemplate_Name");
        _register(PageTemplates.class, "PAGETEMPLATES", null, "pagetemplates",
                "fs-resource.fs.stores.templatestore_PageTemplates");
        _register(TemplateFolder.class, "TEMPLATEFOLDER", null, "templatestore",
                "fs-resource.fs.stores_templateStoreFolder");
        _register(TableTemplate.class, "TABLE", TableTemplate.UID_TYPE, "tabletemplates",
                "fs-resource.fs.store.access.templatestore.TableTemplate_Name");
        // SectionTemplate reuses the TEMPLATE tag and, being registered after PageTemplate, holds
        // it until the explicit put below.
        _register(SectionTemplate.class, "TEMPLATE", SectionTemplate.UID_TYPE, "sectiontemplates",
                "fs-resource.fs.store.access.templatestore.SectionTemplate_Name");
        _register(SectionTemplates.class, "SECTIONTEMPLATES", null, "sectiontemplates",
                "fs-resource.fs.stores.templatestore_SectionTemplates");
        // Allowed has no resource key, so its Features report null from getResourceKey.
        _register(Allowed.class, "ALLOWED", null, "pagetemplates", null);
        // Restores TEMPLATE to PageTemplate after SectionTemplate overwrote it; getElementClass
        // and determineElementType for TEMPLATE depend on this line staying after both
        // registrations.
        _tags.put("TEMPLATE", PageTemplate.class);

        _register(FormatTemplates.class, "FORMATTEMPLATES", null, "formattemplates",
                "fs-resource.fs.stores.templatestore_FormatTemplates");
        _register(FormatTemplateFolder.class, "FORMATTEMPLATEFOLDER", null, "formattemplates",
                "fs-resource.fs.store.access.templatestore.FormatTemplateFolder_Name");
        _register(FormatTemplate.class, "FORMATTEMPLATE", FormatTemplate.UID_TYPE, "formattemplates",
                "fs-resource.fs.store.access.templatestore.FormatTemplate_Name");
        _register(TableFormatTemplate.class, "TABLEFORMATTEMPLATE", TableFormatTemplate.UID_TYPE,
                "tableformattemplates",
                "fs-resource.fs.store.access.templatestore.TableFormatTemplate_Name");
        _register(StyleTemplate.class, "STYLETEMPLATE", StyleTemplate.UID_TYPE, "styletemplates",
                "fs-resource.fs.store.access.templatestore.StyleTemplate_Name");

        _register(LinkTemplates.class, "LINKTEMPLATES", null, "linktemplates",
                "fs-resource.fs.stores.templatestore_LinkTemplates");
        _register(LinkTemplateFolder.class, "LINKTEMPLATEFOLDER", LinkTemplateFolder.UID_TYPE, "linktemplates",
                "fs-resource.fs.store.access.templatestore.LinkTemplateFolder_Name");
        _register(LinkTemplate.class, "LINKTEMPLATE", LinkTemplate.UID_TYPE, "linktemplates",
                "fs-resource.fs.store.access.templatestore.LinkTemplate_Name");
        _register(Scripts.class, "SCRIPTS", null, "scripts", "fs-resource.fs.stores.templatestore_Scripts");
        _register(ScriptFolder.class, "SCRIPTFOLDER", null, "scripts",
                "fs-resource.fs.store.access.templatestore.ScriptFolder_Name");
        _register(Script.class, "SCRIPT", Script.UID_TYPE, "scripts",
                "fs-resource.fs.store.access.templatestore.Script_Name");
        _register(Schemes.class, "SCHEMES", null, "databaseschemata", "fs-resource.fs.stores.templatestore_Schemes");
        _register(SchemaFolder.class, "SCHEMAFOLDER", null, "databaseschemata",
                "fs-resource.fs.store.access.templatestore.SchemaFolder_Name");
        _register(Schema.class, "SCHEMA", Schema.UID_TYPE, "databaseschemata",
                "fs-resource.fs.store.access.templatestore.Schema_Name");
        _register(Query.class, "QUERY", Query.UID_TYPE, "queries",
                "fs-resource.fs.store.access.templatestore.Query_Name");
        _register(Workflows.class, "WORKFLOWS", null, "workflows", "fs-resource.fs.stores.templatestore_Workflows");
        _register(WorkflowFolder.class, "WORKFLOWFOLDER", null, "workflows",
                "fs-resource.fs.store.access.templatestore.WorkflowFolder_Name");
        _register(Workflow.class, "WORKFLOW", Workflow.UID_TYPE, "workflows",
                "fs-resource.fs.store.access.templatestore.Workflow_Name");

    }

    /**
     * Attaches to each template-store container the resource keys of the child kinds it holds,
     * keyed by child class. TemplateFolder appears under both PageTemplates and SectionTemplates
     * with different keys, so its name depends on which container is asked.
     */
    private static void registerTemplateStoreNames() {

        // getFeatures finds these containers by exact class, so it throws if registerElements has
        // not run first.
        Features features = getFeatures(PageTemplates.class);
        features.put(PageTemplate.class, "fs-resource.fs.store.access.templatestore.PageTemplate_Name");
        features.put(TemplateFolder.class, "fs-resource.fs.store.access.templatestore.PageTemplateFolder_Name");

        features = getFeatures(SectionTemplates.class);
        features.put(SectionTemplate.class, "fs-resource.fs.store.access.templatestore.SectionTemplate_Name");
        features.put(TemplateFolder.class, "fs-resource.fs.store.access.templatestore.SectionTemplateFolder_Name");

        features = getFeatures(FormatTemplates.class);
        features.put(FormatTemplate.class, "fs-resource.fs.store.access.templatestore.FormatTemplate_Name");
        features.put(TableFormatTemplate.class,
                "fs-resource.fs.store.access.templatestore.TableFormatTemplate_Name");
        features.put(StyleTemplate.class, "fs-resource.fs.store.access.templatestore.StyleTemplate_Name");
        features.put(FormatTemplateFolder.class,
                "fs-resource.fs.store.access.templatestore.FormatTemplateFolder_Name");

        features = getFeatures(LinkTemplates.class);
        features.put(LinkTemplate.class, "fs-resource.fs.store.access.templatestore.LinkTemplate_Name");
        features.put(LinkTemplateFolder.class,
                "fs-resource.fs.store.access.templatestore.LinkTemplateFolder_Name");

        features = getFeatures(Scripts.class);
        features.put(Script.class, "fs-resource.fs.store.access.templatestore.Script_Name");
        features.put(ScriptFolder.class, "fs-resource.fs.store.access.templatestore.ScriptFolder_Name");

        // Besides schemas and schema folders, the Schemes container also names TableTemplate and
        // Query children.
        features = getFeatures(Schemes.class);
        features.put(SchemaFolder.class, "fs-resource.fs.store.access.templatestore.SchemaFolder_Name");
        features.put(Schema.class, "fs-resource.fs.store.access.templatestore.Schema_Name");
        features.put(TableTemplate.class, "fs-resource.fs.store.access.templatestore.TableTemplate_Name");
        features.put(Query.class, "fs-resource.fs.store.access.templatestore.Query_Name");

        features = getFeatures(Workflows.class);
        features.put(Workflow.class, "fs-resource.fs.store.access.templatestore.Workflow_Name");
        features.put(WorkflowFolder.class, "fs-resource.fs.store.access.templatestore.WorkflowFolder_Name");

    }

    /**
     * Register store element filters.
     */
    private static void registerFilters() {
        // Each filter hides helper child elements of its store and, where permissions apply,
        // elements failing the permission check isAllowed(CAN_SEE).
        _storeFilters.put(Store.Type.SITESTORE, new StoreElementFilter() {
            // Hides language info, folder and page language specs, page groups, content parameters
            // and doc links. The permission test is reached only for the remaining elements, and
            // getPermission is called only when isPermissionSupported is true.
            public boolean accept(final StoreElement e) {
                return !(e instanceof LanguageInfo)
                        && !(e instanceof FolderLangSpec)
                        && !(e instanceof PageLangSpec)
                        && !(e instanceof PageGroup)
                        && !(e instanceof Content2Params)
                        && !(e instanceof DocLink) && (!e.isPermissionSupported()
                        || e.getPermission().isAllowed(Permission.CAN_SEE));
            }
        });

        _storeFilters.put(Store.Type.TEMPLATESTORE, new StoreElementFilter() {
            // Besides the helper types, hides every element whose parent is a format, table-format
            // or style template, so the children of those templates never pass this filter.
            public boolean accept(final StoreElement e) {
                return !(e instanceof LanguageInfo)
                        && !(e instanceof TemplateExtension)
                        && !(e instanceof TemplateBody)
                        && !(e instanceof Allowed)
                        && !(e.getParent() != null && (e.getParent() instanceof FormatTemplate))
                        && !(e.getParent() != null && (e.getParent() instanceof TableFormatTemplate))
                        && !(e.getParent() != null && (e.getParent() instanceof StyleTemplate)) && (
                        !e.isPermissionSupported() || e.getPermission().isAllowed(Permission.CAN_SEE));
            }
        });

        _storeFilters.put(Store.Type.MEDIASTORE, new StoreElementFilter() {
            public boolean accept(final StoreElement e) {
                // Pictures and files are hidden along with language info, and any other element
                // must still pass the permission check.
                return !(e instanceof LanguageInfo)
                        && !(e instanceof Picture)
                        && !(e instanceof File)
                        && (!e.isPermissionSupported() || e.getPermission().isAllowed(Permission.CAN_SEE));
            }
        });

        // A single instance shared by CONTENTSTORE and GLOBALSTORE, which filters only language
        // info and permissions.
        final StoreElementFilter ignoreLanguageInfoFilter = new StoreElementFilter() {
            public boolean accept(final StoreElement e) {
                return !(e instanceof LanguageInfo) && (!e.isPermissionSupported() || e.getPermission().isAllowed(Permission.CAN_SEE));
            }
        };

        _storeFilters.put(Store.Type.PAGESTORE, new StoreElementFilter() {
            public boolean accept(final StoreElement e) {
                // Additionally hides bodies flagged as hidden; the Body cast is reached only after
                // the instanceof test has passed.
                return !(e instanceof LanguageInfo)
                        && (!e.isPermissionSupported() || e.getPermission().isAllowed(Permission.CAN_SEE))
                        && (!(e instanceof Body) || !((Body) e).isHidden());
            }
        });

        _storeFilters.put(Store.Type.CONTENTSTORE, ignoreLanguageInfoFilter);

        _storeFilters.put(Store.Type.GLOBALSTORE, ignoreLanguageInfoFilter);
    }

    /* ***************************************************
     *** STATIC STORECONTENTS
     *****************************************************/

    /**
     * HashMap that includes the order in which the entries are added.
     */
    @findbugs.SuppressWarnings("SE_BAD_FIELD")
    private static class FeaturesMap extends HashMap<Class<? extends StoreElement>, Features> {

        private static final long serialVersionUID = 2245327025380619271L;

        /**
         * Holds the keys in registration order, kept in step with the map by put, putAll and
         * remove; keySet iterates this list.
         */
        private final List<Class<? extends StoreElement>> _order
                = new ArrayList<Class<? extends StoreElement>>();

        @Override
        public Features put(final Class<? extends StoreElement> key, final Features value) {
            // readdKey checks containsKey before super.put adds the key, so a replaced key moves
            // to the end instead of appearing twice.
            readdKey(key);
            return super.put(key, value);
        }

        @Override
        public void putAll(final Map<? extends Class<? extends StoreElement>, ? extends Features> m) {
            // Every key is moved in _order before any entry is stored, for the same reason as in
            // put.
            for (final Class<? extends StoreElement> key : m.keySet()) {
                readdKey(key);
            }
            super.putAll(m);
        }

        @Override
        public Features remove(final Object key) {
            // List.remove(Object) drops the key's single occurrence; an absent key leaves the list
            // unchanged.
            _order.remove(key);
            return super.remove(key);
        }

        /**
         * Keeps each key at most once in _order, at the position of its latest put.
         */
        private void readdKey(final Class<? extends StoreElement> key) {
            if (containsKey(key)) {
                _order.remove(key);
            }
            _order.add(key);
        }

        @Override
        public Set<Class<? extends StoreElement>> keySet() {
            // A view over _order, so scans such as the one in _getFeatures follow registration
            // order; values() and entrySet() are inherited from HashMap and do not follow that
            // order.
            return new AbstractSet<Class<? extends StoreElement>>() {
                @Override
                public Iterator<Class<? extends StoreElement>> iterator() {
                    return _order.iterator();
                }

                @Override
                public int size() {
                    return _order.size();
                }
            };
        }
    }
}
