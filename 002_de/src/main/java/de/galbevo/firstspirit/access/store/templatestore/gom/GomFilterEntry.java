package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFolder;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.ContentFolder;
import de.galbevo.firstspirit.access.store.globalstore.GCAFolder;
import de.galbevo.firstspirit.access.store.globalstore.GCAPage;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.PageFolder;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.RootFolder;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.StyleTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableFormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.store.access.StoreElements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * A generic type for defining filter entries <i>ALLOW</i> and <i>HIDE</i>.
 *
 * @since 4.2
 */
@GomDoc(
        description = "Define filter entries like <ALLOW type='picture'/> <HIDE type='picture'/> to allow or hide(deny) the selection of the specified element filter type.",
        since = "4.2")
public interface GomFilterEntry extends GomElement {

	/**
	 * @return the filter type.
	 */
	FilterType getType();

	/**
	 * @return a human readable string of the filters type.
	 */
	String getStringRepresentation();

	/**
	 * @return the filter entry type can be allow or hide.
	 */
	EntryType getEntryType();

    @GomDoc(
            description = "Set possible element selection tpye to allowed or hide.",
            since = "4.2")
    enum EntryType {

        ALLOW,

        HIDE
    }

    /**
     * An enumeration type of the filter types.
     */
    @GomDoc(description = "The possible element selection types for a filter entry. e.g. <ALLOW type='picture'/> <HIDE type='picture'/>",
            since = "4.2")
    enum FilterType {

        @GomDoc(description = "Element type to allow/hide PICTURE selections.", since = "4.2")
		PICTURE(Picture.class, "PICTURE"),

        @GomDoc(description = "Element type to allow/hide FILE selections.", since = "4.2")
        FILE(File.class, "FILE"),

        @GomDoc(description = "Element type to allow/hide MEDIAFOLDER selections.", since = "4.2")
        MEDIAFOLDER(MediaFolder.class, "MEDIAFOLDER"),

        @GomDoc(description = "Element type to allow/hide PAGEREFFOLDER selections.", since = "4.2")
        PAGEREFFOLDER(PageRefFolder.class, "PAGEREFFOLDER"),

        @GomDoc(description = "Element type to allow/hide PAGEREF selections.", since = "4.2")
        PAGEREF(PageRef.class, "PAGEREF"),

        @GomDoc(description = "Element type to allow/hide PAGE selections.", since = "4.2")
        PAGE(Page.class, "PAGE", GCAPage.class),

        @GomDoc(description = "Element type to allow/hide PAGEFOLDER selections.", since = "4.2")
        PAGEFOLDER(PageFolder.class, "PAGEFOLDER"),

		@GomDoc(description = "Element type to allow/hide SITESTOREFFOLDER selections.", since = "4.2")
		SITESTOREFOLDER(PageRefFolder.class, "SITESTOREFOLDER"),

		@GomDoc(description = "Element type to allow/hide CONTENT selections.", since = "4.2")
        CONTENT2(Content2.class, "CONTENT2"),

        @GomDoc(description = "Element type to allow/hide CONTENTFOLDER navigation.", since = "4.2")
        CONTENTFOLDER(ContentFolder.class, "CONTENTFOLDER"),

        @GomDoc(description = "Element type to allow/hide DOCUMENTGROUP selections.", since = "4.2")
        DOCUMENTGROUP(DocumentGroup.class, "DOCUMENTGROUP"),

        @GomDoc(description = "Element type to allow/hide GCAFOLDER navigation.", since = "4.2")
        GCAFOLDER(GCAFolder.class, "GCAFOLDER"),

        @GomDoc(description = "Element type to allow/hide GCAPAGE selections.", since = "4.2")
        GCAPAGE(GCAPage.class, "GCAPAGE"),

        @GomDoc(description = "Element type to allow/hide TEMPLATE selections.", since = "4.2")
        TEMPLATE(Template.class, "TEMPLATE"),

        @GomDoc(description = "Element type to allow/hide TEMPLATEFOLDER for navigation.", since = "4.2")
        TEMPLATEFOLDER(TemplateFolder.class, "TEMPLATEFOLDER"),

        @Deprecated
        @GomDoc(description = "Element type to allow/hide LINKTEMPLATEFOLDER for navigation.", since = "4.2")
        LINKTEMPLATEFOLDER(LinkTemplateFolder.class, "LINKTEMPLATEFOLDER"),

        @GomDoc(description = "Element type to allow/hide FORMATTEMPLATE selections.", since = "4.2")
        FORMATTEMPLATE(FormatTemplate.class, "FORMATTEMPLATE"),

        @GomDoc(description = "Element type to allow/hide SECTIONTEMPLATE selections.", since = "4.2")
        SECTIONTEMPLATE(SectionTemplate.class, "SECTIONTEMPLATE"),

        @GomDoc(description = "Element type to allow/hide LINKTEMPLATE selections.", since = "4.2")
        LINKTEMPLATE(LinkTemplate.class, "LINKTEMPLATE"),

		@GomDoc(description = "Element type to allow/hide FORMATTEMPLATEFOLDER for navigation.", since = "4.2")
		FORMATTEMPLATEFOLDER(FormatTemplateFolder.class, "FORMATTEMPLATEFOLDER"),

		@GomDoc(description = "Element type to allow/hide STYLETEMPLATE selections.", since = "5.0")
		STYLETEMPLATE(StyleTemplate.class, "STYLETEMPLATE"),

		@GomDoc(description = "Element type to allow/hide TABLEFORMATTEMPLATE selections.", since = "5.0")
		TABLEFORMATTEMPLATE(TableFormatTemplate.class, "TABLEFORMATTEMPLATE"),

		@GomDoc(description = "Element type to allow/hide SCRIPT selections.", since = "5.0")
		SCRIPT(Script.class, "SCRIPT"),

		@GomDoc(description = "Element type to allow/hide SCHEMA selections.", since = "5.0")
		SCHEMA(Schema.class, "SCHEMA"),

		@GomDoc(description = "Element type to allow/hide WORKFLOW selections.", since = "5.0")
		WORKFLOW(Workflow.class, "WORKFLOW"),

        @GomDoc(description = "Element type to allow/hide all types of PICTURE and FILE.", since = "4.2")
        MEDIA(Media.class, "MEDIA"),

        @GomDoc(description = "Element wildcard type to allow/hide all FOLDERS.", since = "4.2")
		FOLDERS(Folders.class, "FOLDERS"),

		@GomDoc(description = "Element wildcard type to allow/hide all.", since = "4.2")
		ALL(All.class, "ALL");

		private final Class<?> _type;
		private final String _stringRepresentation;
		private final boolean _hasUid;
        private final List<Class<? extends StoreElement>> _excludes;

		/**
		 * Creates the filter type.
		 *
		 * @param type the underlying type
		 * @param stringRepresentation the readable representation
		 */
        FilterType(final Class<?> type, final String stringRepresentation) {
			// Delegates with an empty exclude array, so getExcludes() yields an empty list and
			// isBlacklisted() always returns false for such entries.
			this(type, stringRepresentation, new Class[0]);
        }

		/**
		 * Creates the filter type with exclude list.
		 */
        @SuppressWarnings("unchecked")
		FilterType(final Class<?> type, final String stringRepresentation, final Class<? extends StoreElement>... excludes) {
            _type = type;
			_stringRepresentation = stringRepresentation;
			boolean hasUid;
			try {
				// A type has a UID only if it is a StoreElement and either is Template itself or
				// its store features declare a UID type; non-store wildcard types such as Folders
				// and All end up false here.
				hasUid =
						StoreElement.class.isAssignableFrom(_type) &&
								(_type == Template.class || // templates always count as having a UID
										StoreElements.getFeatures(_type.asSubclass(StoreElement.class)).uidType() != null);
			} catch(final NoSuchElementException e) {
				// When no store features are registered for the type, the lookup throws
				// NoSuchElementException; the entry is then treated as having no UID instead of
				// failing enum initialisation.
				hasUid = false;
			}
			_hasUid = hasUid;
            // Arrays.asList gives a fixed-size view over the varargs array, so callers cannot add
            // or remove excludes through getExcludes().
            _excludes = Arrays.asList(excludes);
		}

        /**
		 * Returns the underlying type.
		 *
		 * @return The underlying type.
		 */
		public Class<?> getType() {
			return _type;
		}

		/**
		 * Returns <code>true</code> if the type has a uid type
		 * in order to do a lookup by UID.
		 *
		 * @return <code>true</code> if type has UID.
		 */
		public boolean hasUid() {
			return _hasUid;
		}

		/**
		 * Returns the humanly readable representation of this filter
		 * type.
		 *
		 * @return Readable string representation.
		 */
		public String getStringRepresentation() {
			return _stringRepresentation;
		}

		/**
		 * Find filter by name. The lookup is case insensitive.
		 *
		 * @param name name of the filter to find
		 *
		 * @return the filter
		 */
		public static FilterType forName(final String name) {
			// The name is upper-cased with Locale.ENGLISH so that "picture" maps to PICTURE
			// whatever the default locale is. An unknown name throws IllegalArgumentException from
			// valueOf, and a null name throws NullPointerException.
			return valueOf(name.toUpperCase(Locale.ENGLISH));
		}

		/**
		 * Find filter by type while the type {@link Class#isAssignableFrom(Class) can be assigned from}
		 * the list of given filter types.
		 *
		 * @param type store type
		 *
		 * @return matching filter or <i>ALL</i> if no filter matches
		 */
		public static FilterType fromType(final Class<?> type) {
			// Search order is declaration order and the first assignable constant wins, so a
			// specific constant must stay declared before any broader one that also matches; for
			// example Media must come after PICTURE and FILE. Because PAGEREFFOLDER precedes
			// SITESTOREFOLDER with the same class, SITESTOREFOLDER is never returned here.
			for (final FilterType filterType : FilterType.values()) {
				if (filterType.getType().isAssignableFrom(type)) {
					return filterType;
				}
			}

			// Only reached when no constant's type is a supertype of the given type.
			return ALL;
		}

		/**
		 * @return the excluded store element types for this filter which match a store type.
		 */
        public List<Class<? extends StoreElement>> getExcludes() {
            return _excludes;
        }

		/**
		 * Check if the supplied store type matches any of the excluded types on this filter.
		 *
		 * @param element the store type to check.
		 *
		 * @return <code>true</code> if the supplied store type is blacklisted.
		 */
        public boolean isBlacklisted(final Class<? extends StoreElement> element) {
			// Matching is by assignability, so excluding GCAPage from PAGE also excludes any
			// subtype of GCAPage.
			for (final Class<? extends StoreElement> exclude : this._excludes) {
				if (exclude.isAssignableFrom(element)) {
					return true;
				}
			}
			return false;
        }

		/**
		 * Simple inner type for keeping track of {@link de.galbevo.firstspirit.access.store.templatestore.gom.GomFilterEntry.FilterType#FOLDERS}s or {@link de.galbevo.firstspirit.access.store.templatestore.gom.GomFilterEntry.FilterType#ALL}s.
		 */
		public enum WildCardFilterTypesRegistry {

			/**
			 * All types corresponding to {@link de.galbevo.firstspirit.access.store.templatestore.gom.GomFilterEntry.FilterType.Folders}
			 */
			FOLDERS(Folders.class, Folders.FOLDER_TYPES),

			/**
			 * All types corresponding to {@link de.galbevo.firstspirit.access.store.templatestore.gom.GomFilterEntry.FilterType.All}
			 */
			ALL(All.class, All.ALL_TYPES);

			private final Class<? extends FilterEntryWildcardType> _type;
			private final List<Class<?>> _types;

			WildCardFilterTypesRegistry(final Class<? extends FilterEntryWildcardType> type, final List<Class<?>> types) {
				this._type = type;
				this._types = types;
			}

			/**
			 * @return the registered {@link WildCardFilterTypesRegistry} type.
			 */
			public Class<? extends FilterEntryWildcardType> getType() {
				return _type;
			}

			/**
			 * @return all registered types.
			 */
			public List<Class<?>> getTypes() {
				// The wrapper is read-only but still backed by the live static list in Folders or
				// All.
				return Collections.unmodifiableList(_types);
			}

			/**
			 * Check if a type is a {@link de.galbevo.firstspirit.access.store.templatestore.gom.GomFilterEntry.FilterType.Folders} or {@link de.galbevo.firstspirit.access.store.templatestore.gom.GomFilterEntry.FilterType.All}.
			 *
			 * @param type the type to check.
			 *
			 * @return <code>true</code> if the supplied type is a registered wildcard type.
			 */
			public static boolean isWildCardFilterType(final Class<?> type) {
				// The assignability check cheaply rules out non-wildcard classes; after that, only
				// exact equality with a registered wildcard class counts.
				if (FilterEntryWildcardType.class.isAssignableFrom(type)) {
					for (final WildCardFilterTypesRegistry wildCardRegistryFilter : WildCardFilterTypesRegistry.values()) {
						if (wildCardRegistryFilter.getType().equals(type)) {
							return true;
						}
					}
				}
				return false;
			}

			/**
			 * Compares a given store element with the element type and checks if <code>elementType</code> matches <i>FOLDER</i> or <i>ALL</i> of registered wildcard filter types.
			 *
			 * @param element the store element to check against wildcards.
			 * @param elementType the element type to check.
			 *
			 * @return <code>true</code> if the element type is a <i>FOLDER</i> or <i>ALL</i> and the element matches one of its registered types.
			 */
			public static boolean isAssignableFromWildCardList(final StoreElement element, final Class<?> elementType) {
				for (final WildCardFilterTypesRegistry entry : WildCardFilterTypesRegistry.values()) {
					// The wildcard's class must be assignable to elementType, so passing
					// FilterEntryWildcardType.class or Object.class checks both FOLDERS and ALL.
					if (elementType.isAssignableFrom(entry.getType())) {
						final List<Class<?>> registeredTypes = entry.getTypes();
						for (Class<?> type: registeredTypes) {
							Class<? extends StoreElement> mediaType = getMediaType(element);
							// The element's class, its direct superclass and, for media, the File
							// or Picture type derived from its media kind are each tested. An
							// implementation class therefore matches when either it or its
							// immediate parent implements a registered type.
							if (type.isAssignableFrom(element.getClass())
							|| type.isAssignableFrom(element.getClass().getSuperclass())
							|| mediaType != null && type.isAssignableFrom(mediaType)) {
								return true;
							}
						}
					}
				}
				return false;
			}

			private static boolean isMedia(StoreElement element) {
				return element instanceof Media;
			}

			private static Class<? extends StoreElement> getMediaType(StoreElement element) {
				if (isMedia(element)) {
					// 0 maps to File and 1 to Picture; any other value yields null, so such media
					// match only by class.
					int mediaType = ((Media) element).getType();
					// 0 denotes a file, 1 a picture
					if (mediaType == Media.FILE) {
						return File.class;
					}
					else if (mediaType == Media.PICTURE) {
						return Picture.class;
					}
				}
				return null;
			}
		}

		/**
		 * A meta store type for combining store types which follow the same folder semantics like:
		 * <ul>
		 * <li>{@link MediaFolder}, {@link PageRefFolder}, {@link ContentFolder}, {@link GCAFolder},
		 * {@link TemplateFolder}, {@link PageFolder}, {@link FormatTemplateFolder}
		 * {@link LinkTemplateFolder} </li>
		 * <li>{@link RootFolder}</li>
		 * </ul>
		 */
		public static class Folders extends FilterEntryWildcardType {
			/**
			 * 7 is only the initial capacity; ten types are added below. The list is public and
			 * mutable, and getTypes() wraps it without copying.
			 */
			public static final List<Class<?>> FOLDER_TYPES = new ArrayList<>(7);

			static {
				// This static block reads other enum constants' types, which works because the
				// nested class is initialised only after FilterType's constants exist.
				FOLDER_TYPES.add(MEDIAFOLDER.getType());
				FOLDER_TYPES.add(PAGEREFFOLDER.getType());
				// SITESTOREFOLDER uses the same class as PAGEREFFOLDER, so PageRefFolder appears
				// twice in the list; the lookups only test membership, so the duplicate is
				// harmless.
				FOLDER_TYPES.add(SITESTOREFOLDER.getType());
				FOLDER_TYPES.add(CONTENTFOLDER.getType());
				FOLDER_TYPES.add(GCAFOLDER.getType());
				FOLDER_TYPES.add(TEMPLATEFOLDER.getType());
				FOLDER_TYPES.add(PAGEFOLDER.getType());
				FOLDER_TYPES.add(FORMATTEMPLATEFOLDER.getType());
				FOLDER_TYPES.add(LINKTEMPLATEFOLDER.getType());
				FOLDER_TYPES.add(RootFolder.class);
			}

			private Folders() {
			}

			/**
			 * @return all types which are interpreted as <i>FOLDER</i>.
			 */
			public static List<Class<?>> getTypes() {
				return Collections.unmodifiableList(FOLDER_TYPES);
			}
		}

		/**
		 * A meta store type for combining all store types.
		 * <ul>
		 *     <li>{@link Folders}</li>
		 *     <li>
		 *         {@link Page}, {@link Picture}, {@link File}, {@link Content2}, {@link DocumentGroup},
		 *         {@link GCAPage}, {@link PageRef}, {@link Template}, {@link SectionTemplate},
		 *         {@link LinkTemplate}, {@link FormatTemplateFolder}, {@link LinkTemplateFolder},
		 *         {@link FormatTemplate}, {@link StyleTemplate}, {@link TableFormatTemplate},
		 *         {@link Workflow}, {@link Schema}, {@link Workflow}
		 *     </li>
		 *     <li>{@link StoreElementFolder}</li>
		 *     <li>{@link RootFolder}</li>
		 * </ul>
		 */
		public static class All extends FilterEntryWildcardType {
			/**
			 * 15 is only the initial capacity; the block adds 27 entries, including repeated
			 * classes. The lookups only test membership, so duplicates do not change their
			 * results.
			 */
			public static final List<Class<?>> ALL_TYPES = new ArrayList<>(15);

			static {
			    ALL_TYPES.add(MEDIAFOLDER.getType());
				ALL_TYPES.add(PAGEREFFOLDER.getType());
				ALL_TYPES.add(SITESTOREFOLDER.getType());
				ALL_TYPES.add(CONTENTFOLDER.getType());
				ALL_TYPES.add(GCAFOLDER.getType());
				ALL_TYPES.add(TEMPLATEFOLDER.getType());
				ALL_TYPES.add(PAGEFOLDER.getType());
				ALL_TYPES.add(PAGE.getType());
				ALL_TYPES.add(PICTURE.getType());
				ALL_TYPES.add(FILE.getType());
                ALL_TYPES.add(CONTENT2.getType());
				ALL_TYPES.add(DOCUMENTGROUP.getType());
                ALL_TYPES.add(GCAPAGE.getType());
				ALL_TYPES.add(PAGEREF.getType());
                ALL_TYPES.add(TEMPLATE.getType());
				ALL_TYPES.add(SECTIONTEMPLATE.getType());
				ALL_TYPES.add(LINKTEMPLATE.getType());
				ALL_TYPES.add(FORMATTEMPLATEFOLDER.getType());
				ALL_TYPES.add(LINKTEMPLATEFOLDER.getType());
				ALL_TYPES.add(FORMATTEMPLATE.getType());
				ALL_TYPES.add(STYLETEMPLATE.getType());
				ALL_TYPES.add(TABLEFORMATTEMPLATE.getType());
				ALL_TYPES.add(WORKFLOW.getType());
				ALL_TYPES.add(SCHEMA.getType());
				ALL_TYPES.add(WORKFLOW.getType());
				// StoreElementFolder matches any folder implementing it, including those not
				// listed individually.
				ALL_TYPES.add(StoreElementFolder.class);
				ALL_TYPES.add(RootFolder.class);
			}

			private All() {
			}

			/**
			 * @return every type.
			 */
			public static List<Class<?>> getTypes() {
				return Collections.unmodifiableList(ALL_TYPES);
			}
		}
	}

	/**
	 * Base class for {@link de.galbevo.firstspirit.access.store.templatestore.gom.GomFilterEntry.FilterType.Folders}s and {@link de.galbevo.firstspirit.access.store.templatestore.gom.GomFilterEntry.FilterType.All}s.
	 */
	abstract class FilterEntryWildcardType {
		/**
		 * @return a list of all wildcard types.
		 */
		@SuppressWarnings("unused")
		public static List<Class<?>> getTypes() {
			// Static methods are hidden rather than overridden, so a call through this base class
			// always returns this empty list and never the types of Folders or All.
			return Collections.emptyList();
		}
	}
}
