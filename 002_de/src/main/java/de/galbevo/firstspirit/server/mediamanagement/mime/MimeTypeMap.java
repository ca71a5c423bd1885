/*
 * Keeps an in-memory table that maps MIME types to file extensions and back, plus a separate table
 * of support levels per MIME type, and answers lookups against both. init() loads the fixed table
 * once into the single eager instance through loadEntry, then marks every loaded type as supported
 * in the level table; the set... methods later overwrite levels by category. Each direction uses
 * two ordered maps: the first value loaded for a key goes in a single-value map and later values
 * go in a list map, so load order decides what the single-value getters return.
 * mimeTypeSupportLevel folds stored levels into its return range, preferredMimeType ranks
 * candidates by that level, and nearest matches a type by substring against the level table.
 */
package de.galbevo.firstspirit.server.mediamanagement.mime;

import de.galbevo.common.base.Logging;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * The MimeTypeMap class contains a Map of mime types to filename extensions.
 *
 */
@SuppressWarnings("SpellCheckingInspection")
class MimeTypeMap {
	/**
	 * Class handed to every Logging call in this file.
	 */
	private static final Class<?> LOGGER = MimeTypeMap.class;
	/**
	 * Created eagerly at class load with empty maps; init() fills it on its first call and returns
	 * it, and the private constructor means no other instance is made here.
	 */
	private static final MimeTypeMap INSTANCE = new MimeTypeMap();

	/**
	 * First extension loaded for each MIME type, in load order. Every loaded type has a key here,
	 * and initMimeTypes() takes this key set as the supported types.
	 */
	private final HashMap<String, String> _mimeTypeToExtensionMap = new LinkedHashMap<String, String>();
	/**
	 * Extensions loaded for a MIME type after its first one. The list is created on the second
	 * call for that type and starts with that call's extension, even when it equals the first one,
	 * so a repeated pair also lands here.
	 */
	private final HashMap<String, List<String>> _mimeTypeToExtensionMap2 = new LinkedHashMap<String, List<String>>();
	/**
	 * First MIME type loaded for each extension. getMimeTypeFromExtension and hasExtension read
	 * only this map, so html answers text/html because that pair is loaded before application/html
	 * and text/plain.
	 */
	private final HashMap<String, String> _extensionToMimeTypeMap = new LinkedHashMap<String, String>();
	/**
	 * MIME types loaded for an extension after its first one, without repeats within the list; a
	 * repeat of the first pair would also put the first type in here.
	 */
	private final HashMap<String, List<String>> _extensionToMimeTypeMap2 = new LinkedHashMap<String, List<String>>();
	/**
	 * Static flag shared by all callers. init() sets it to true before loading, so later calls
	 * skip the loading block.
	 */
	private static final AtomicBoolean _isInitialized = new AtomicBoolean();
	/**
	 * MIME type, trimmed and lowercased, mapped to its stored support level. Insertion order is
	 * kept, and nearest() relies on it when it returns the first substring match; a later setter
	 * call for the same type overwrites the level but keeps the original position.
	 */
	private final Map<String,Integer> _typeMap = new LinkedHashMap<String, Integer>();

	/**
	 * Support level returned for mime types that are not in the type map.
	 */
	private int _unknownMimeTypeSupportLevel = 1;

	/**
	 * Constructor is private to enforce the singleton.
	 */
	private MimeTypeMap() {
	}

	/**
	 * Initialize MIME type support levels
	 */
	private void initMimeTypes() {
		// Gives every type loaded by init() the supported base level 4. Before any setter runs, a
		// loaded vnd. type therefore reads 5, an x- type 3 and any other type 4.
		setSupportedMimeTypes( _mimeTypeToExtensionMap.keySet() );
	}

	/**
	 * Insert the given mime types with a support level.
	 * A support level of zero is replaced by -1, a support level of 1 or 2 is raised to 3.
	 * The stored level depends on the form of the mime type:
	 * <ul>
	 *     <li>Mime types without /: support level - 2</li>
	 *     <li>Mime types with prefix x- or subtype x-: support level - 1</li>
	 *     <li>Mime types with subtype vnd.: support level + 1</li>
	 *     <li>All other mime types: support level</li>
	 * </ul>
	 */
	@findbugs.SuppressWarnings("RV_CHECK_FOR_POSITIVE_INDEXOF")
	private void initMimeTypes( final Set<String> mimeTypes, int supportLevel ) {
		// A null or empty set changes nothing, so previously stored levels stay.
		if ( mimeTypes == null || mimeTypes.isEmpty() ) {
			return;
		}
		// Zero moves to -1, and 1 or 2 moves to 3, before the offsets below are applied. The bases
		// passed by the setters here are 8, 4, -1 and -5, which none of these rules touch.
		if ( supportLevel == 0 ) {
			supportLevel = -1;
		} else if ( supportLevel > 0 && supportLevel < 3 ) {
			supportLevel = 3;
		}
		// Offsets by form around the base: with the supported base 4 the four levels are 2, 3, 4
		// and 5; with the excluded base -5 they are -7, -6, -5 and -4.
		final Integer level0 = supportLevel - 2;
		final Integer level1 = supportLevel - 1;
		final Integer level2 = supportLevel;
		final Integer level3 = supportLevel + 1;
		final Iterator<String> iterator = mimeTypes.iterator();
		while ( iterator.hasNext() ) {
			// Keys are stored trimmed and lowercased with the English locale, so
			// text/plain;charset=UTF-8 is stored as text/plain;charset=utf-8.
			String mimeType = iterator.next().trim().toLowerCase( Locale.ENGLISH );
			// A value with no slash, such as a bare top-level type, gets the lowest offset;
			// mimeTypeSupportLevel looks up such keys when the full type is unknown. An empty or
			// blank element also has no slash, so it lands here under the empty key.
			if ( mimeType.indexOf( '/' ) < 0 ) {
				_typeMap.put( mimeType, level0 );
			} else if ( mimeType.startsWith( "x-" ) || mimeType.indexOf( "/x-" ) > 0 ) {
				_typeMap.put( mimeType, level1 );
			} else if ( mimeType.indexOf( "/vnd." ) > 0 ) {
				_typeMap.put( mimeType, level3 );
			} else if ( !mimeType.isEmpty() ) {
				_typeMap.put( mimeType, level2 );
			}
		}
	}

	/**
	 * Set the support level used for unknown MIME types.
	 */
	public void setUnknownMimeTypeSupportLevel( int unknownMimeTypeSupportLevel ) {
		Logging.logDebug( "Setting unknownMimeTypeSupportLevel to " + unknownMimeTypeSupportLevel, LOGGER );
		// mimeTypeSupportLevel returns this value as-is for types with no stored level. It skips
		// the folding applied to stored levels, so a value such as -5 comes back as -5, not -1.
		_unknownMimeTypeSupportLevel = unknownMimeTypeSupportLevel;
	}

	/**
	 * Initialize MIME type support levels
	 */
	public void setPreferredMimeTypes( final Set<String> mimeTypes ) {
		// Needs a non-null set: toString() is called on it before initMimeTypes checks for null.
		Logging.logDebug( "Setting preferred mime types to " + mimeTypes.toString(), LOGGER );
		// Base 8 gives 6 for a slash-less value, 7 for x-, 9 for vnd. and 8 otherwise. Each is
		// above every supported level, whose highest is 5, so preferredMimeType picks these over
		// plain loaded types.
		initMimeTypes( mimeTypes, 8 );
	}

	/**
	 * Initialize MIME type support levels
	 */
	public void setSupportedMimeTypes( final Set<String> mimeTypes ) {
		Logging.logDebug( "Setting supported mime types to " + mimeTypes.toString(), LOGGER );
		// Base 4 is the level init() gives every loaded type, so calling this again for a type
		// restores that level after an unsupported or excluded setting.
		initMimeTypes( mimeTypes, 4 );
	}

	/**
	 * Initialize MIME type support levels
	 */
	public void setUnsupportedMimeTypes( final Set<String> mimeTypes ) {
		Logging.logDebug( "Setting unsupported mime types to " + mimeTypes.toString(), LOGGER );
		// Base -1 stores -3, -2, 0 or -1 depending on form; mimeTypeSupportLevel folds each of
		// these to 0.
		initMimeTypes( mimeTypes, -1 );
	}

	/**
	 * Initialize MIME type support levels
	 */
	public void setExcludedMimeTypes( final Set<String> mimeTypes ) {
		Logging.logDebug( "Setting excluded mime types to " + mimeTypes.toString(), LOGGER );
		// Base -5 stores -7, -6, -4 or -5 depending on form. Each is below -3, so
		// mimeTypeSupportLevel reports -1, which ranks below an unsupported type's 0.
		initMimeTypes( mimeTypes, -5 );
	}

	/**
	 * Determine the MIME type support level.
	 * The check is done for the whole MIME type name first, then for the part before the slash,
	 * e.g.<ul>
	 * <li>application/vnd.oasis.opendocument.text-master</li>
	 * <li>application</li>
	 * </ul>
	 * @return a positive level if supported, 0 or -1 if not; the unknown level if the type is not known
	 */
	public int mimeTypeSupportLevel( final String mimeType ) {
		// Stays null when the argument is null, which leads to the unknown level.
		Integer result = null;
		if ( mimeType != null ) {
			// The full-type lookup trims and lowercases like the stored keys, so Image/PNG finds
			// image/png.
			result = _typeMap.get( mimeType.trim().toLowerCase( Locale.ENGLISH ) );
			if ( result == null ) {
				// The fallback uses the argument as given, not trimmed or lowercased, so it finds
				// a top-level key only when the prefix is already lowercase with no leading
				// spaces. A slash at index 0 skips the fallback.
				final int slashIndex = mimeType.indexOf( '/' );
				if ( slashIndex > 0 ) {
					// This only hits keys stored by a setter given a slash-less value. For
					// example, setExcludedMimeTypes with video stores -7, so an unknown video/foo
					// falls back to video and returns -1.
					result = _typeMap.get( mimeType.substring( 0, slashIndex ) );
				}
			}
		}
		final int supportLevel;
		if ( result == null ) {
			// The default is 1, so an unknown type outranks unsupported (0) and excluded (-1)
			// types but not any loaded type, whose lowest level is 3.
			supportLevel = _unknownMimeTypeSupportLevel;
		} else {
			// Folds stored levels: positive values are kept, -3 through 0 become 0, and anything
			// below -3 becomes -1. For example, an excluded vnd. type stored at -4 returns -1, and
			// an unsupported vnd. type stored at 0 returns 0.
			supportLevel = result > 0 ? result : (result < -3 ? -1 : 0);
		}
		if (Logging.isDebugEnabled(LOGGER)) {
			Logging.logDebug("Mime type support level for " + mimeType + " is " + supportLevel, LOGGER);
		}
		return supportLevel;
	}

	/**
	 * Determine the best MIME type, select by length - assume this contains the least modifiers.
	 */
	public String preferredMimeType( final Set<String> mimeTypes ) {
		// A null or empty set gives null.
		if ( mimeTypes == null || mimeTypes.isEmpty() ) {
			return null;
		}
		// Starting at the lowest int means the first element always becomes best, unless the
		// unknown level was set to Integer.MIN_VALUE. That is the only case where best is still
		// null on a tie, hence the null checks below.
		int bestLevel = Integer.MIN_VALUE;
		String bestMimeType = null;
		for ( String mimeType : mimeTypes ) {
			final int thisLevel = mimeTypeSupportLevel( mimeType );
			// Only a strictly higher level replaces the best. Ties go through the rules below, so
			// the result can depend on the set's iteration order.
			if ( thisLevel > bestLevel ) {
				bestLevel = thisLevel;
				bestMimeType = mimeType;
			} else if ( thisLevel == bestLevel ) {
				// A tied candidate starting with application is returned at once, even if later
				// elements rank higher. With text/html first and application/xhtml+xml second
				// (both level 4) the result is application/xhtml+xml; in the other order,
				// text/html wins on length below.
				if ( mimeType.startsWith( "application" ) ) {
					return mimeType;
				} else if ( bestMimeType != null &&
						bestMimeType.startsWith( "image" ) &&
						mimeType.startsWith( "image" )) {
					// Two tied image types return the current best at once, keeping the earlier
					// one and skipping every later element.
					return bestMimeType;
				} else if ( bestMimeType != null && mimeType.trim().length() < bestMimeType.trim().length() ) {
					// Otherwise the shorter trimmed string wins a tie, and equal lengths keep the
					// earlier element.
					bestMimeType = mimeType;
				}
			}
		}
		// Logged only when the loop runs to its end; the early returns above skip this message.
		if (Logging.isDebugEnabled(LOGGER)) {
			Logging.logDebug("Preferred mime type from " + mimeTypes.toString() + " is " + bestMimeType, LOGGER);
		}
		return bestMimeType;
	}

	static String getFileExtensionFromUrl( String url ) {
		// Null or empty input gives an empty string rather than null.
		if ( url == null || url.isEmpty() ) {
			return "";
		}
		// Only the text from the last ? onward is cut, and a ? in the first position is left in
		// place.
		int query = url.lastIndexOf( '?' );
		if ( query > 0 ) {
			url = url.substring( 0, query );
		}
		// With no slash, the whole remaining string is the file name; a trailing slash leaves an
		// empty name, which returns an empty string.
		int filenamePos = url.lastIndexOf( '/' );
		final String filename =
				0 <= filenamePos ? url.substring( filenamePos + 1 ) : url;

		// if the filename contains special characters, we don't
		// consider it valid for our matching purposes:
		if ( !filename.isEmpty() && Pattern.matches( "[a-zA-Z_0-9\\.\\-\\(\\)]+", filename ) ) {
			// The pattern allows only letters, digits, underscore, dot, hyphen and parentheses, so
			// my file.pdf (with a space) or a name with # gives an empty string. The last dot is
			// used, so archive.tar.gz gives gz and a name ending in a dot gives an empty
			// extension.
			final int dotPos = filename.lastIndexOf( '.' );
			if ( 0 <= dotPos ) {
				return filename.substring( dotPos + 1 );
			}
		}

		return "";
	}

	/**
	 * Add an entry to the map.
	 */
	void loadEntry( final String mimeType, final String extension ) {
		// Neither key is trimmed or lowercased, so loaded keys such as VOB and pcf.Z keep their
		// case. A type already present keeps its first extension in the single-value map, and
		// later extensions go to its list.
		if ( _mimeTypeToExtensionMap.containsKey( mimeType ) ) {
			List<String> stringList = _mimeTypeToExtensionMap2.get( mimeType );
			// The new list already holds this extension, so the contains check below does not add
			// it twice.
			if ( stringList == null ) {
				stringList = new LinkedList<String>();
				stringList.add( extension );
				_mimeTypeToExtensionMap2.put( mimeType, stringList );
			}
			if ( !stringList.contains( extension ) ) {
				stringList.add( extension );
			}
		} else {
			// On the first call for a type, the extension becomes its primary, which
			// getExtensionFromMimeType returns.
			_mimeTypeToExtensionMap.put( mimeType, extension );
		}
		// The same split applies in the other direction: the first type loaded for an extension
		// stays its primary, and later types go to the extension's list without repeats.
		if ( !_extensionToMimeTypeMap.containsKey( extension ) ) {
			_extensionToMimeTypeMap.put( extension, mimeType );
		} else {
			List<String> stringList = _extensionToMimeTypeMap2.get( extension );
			if ( stringList == null ) {
				stringList = new LinkedList<String>();
				stringList.add( mimeType );
				_extensionToMimeTypeMap2.put( extension, stringList );
			}
			if ( !stringList.contains( mimeType ) ) {
				stringList.add( mimeType );
			}
		}
	}

	/**
	 * Is the MimeType known by the system?
	 */
	boolean hasMimeType( final String mimeType ) {
		// Exact, case-sensitive key test on the single-value map, which holds every loaded type,
		// including the charset variants of text/plain. Types known only from the setters do not
		// count.
		if ( mimeType == null || mimeType.isEmpty() ) {
			return false;
		}
		return _mimeTypeToExtensionMap.containsKey( mimeType );
	}

	/**
	 * Returns the MIME type for the specified extension.
	 */
	String getMimeTypeFromExtension( final String extension ) {
		// Returns only the first MIME type loaded for the extension, matched exactly with its
		// case: js gives text/javascript, and xml gives text/plain because that pair is loaded
		// before text/xml.
		if ( extension == null || extension.isEmpty() ) {
			return null;
		}
		return _extensionToMimeTypeMap.get( extension );
	}

	/**
	 * Returns all MIME types for the specified extension.
	 */
	List<String> getMimeTypesFromExtension( final String extension ) {
		// Always returns a new list, which is empty for null or empty input.
		final List<String> result = new LinkedList<String>();
		if ( extension == null || extension.isEmpty() ) {
			return result;
		}
		// Only the argument is lowercased and stored extensions keep their case, so the loaded VOB
		// entry is never found here.
		final String lowerCaseExtension = extension.toLowerCase( Locale.ENGLISH );
		// find all mime types for a file extension:
		for ( Map.Entry<String, String> entry : _mimeTypeToExtensionMap.entrySet() ) {
			// Both maps are scanned in full. Types whose primary extension matches come first, in
			// load order, followed by types that hold the extension in their list; for js that
			// gives text/javascript, text/x-javascript, application/x-javascript and
			// application/javascript, then text/plain.
			if ( entry.getValue().equals( lowerCaseExtension ) ) {
				result.add( entry.getKey() );
			}
		}
		// A type that holds the extension both as primary and in its list is added a second time
		// here.
		for ( Map.Entry<String, List<String>> entry : _mimeTypeToExtensionMap2.entrySet() ) {
			if ( entry.getValue().contains( lowerCaseExtension ) ) {
				result.add( entry.getKey() );
			}
		}

		return result;
	}

	/**
	 * Returns all MIME types for the specified extension.
	 */
	@SuppressWarnings("deprecation")
	List<MimeType> getMimeTypesByExtension( final String extension ) {
		// Runs the same search as getMimeTypesFromExtension, but wraps each hit in a new
		// MimeTypeImpl with the extension as the caller passed it, not lowercased.
		final List<MimeType> result = new LinkedList<MimeType>();
		if ( extension == null || extension.isEmpty() ) {
			return result;
		}
		final String lowerCaseExtension = extension.toLowerCase( Locale.ENGLISH );
		// find all mime types for a file extension:
		for ( Map.Entry<String, String> entry : _mimeTypeToExtensionMap.entrySet() ) {
			if ( entry.getValue().equals( lowerCaseExtension ) ) {
				result.add( new MimeTypeImpl( entry.getKey(), extension ) );
			}
		}
		for ( Map.Entry<String, List<String>> entry : _mimeTypeToExtensionMap2.entrySet() ) {
			if ( entry.getValue().contains( lowerCaseExtension ) ) {
				result.add( new MimeTypeImpl( entry.getKey(), extension ) );
			}
		}

		return result;
	}

	/**
	 * Returns all file extensions for the MIME type
	 */
	List<String> getExtensionsForMimeType( final String mimeType ) {
		// Reads the extension-keyed maps, so extensions whose first type is this one come first,
		// followed by extensions that list it later; the type must match exactly, case included.
		// For text/plain, txt and xml come before html and js.
		final List<String> result = new LinkedList<String>();
	    if ( mimeType == null || mimeType.isEmpty() ) {
		    return result;
	    }
		for ( Map.Entry<String, String> entry : _extensionToMimeTypeMap.entrySet() ) {
			if ( entry.getValue().equals( mimeType ) ) {
				result.add( entry.getKey() );
			}
		}
		for ( Map.Entry<String, List<String>> entry : _extensionToMimeTypeMap2.entrySet() ) {
			if ( entry.getValue().contains( mimeType ) ) {
				result.add( entry.getKey() );
			}
		}

		return result;
	}

	/**
	 * Is the file extension known by the system?
	 */
	boolean hasExtension( final String extension ) {
		// Exact, case-sensitive key test: hasExtension with vob is false even though VOB is
		// loaded.
		if ( extension == null || extension.isEmpty() ) {
			return false;
		}
		return _extensionToMimeTypeMap.containsKey( extension );
	}

	/**
	 * Returns the file extension, if available, for the MIME type
	 */
	String getExtensionFromMimeType( final String mimeType ) {
		// Returns the first extension loaded for the type: application/x-zip gives odb and
		// application/msword gives doc. An unknown, null or empty type gives null.
		if ( mimeType == null || mimeType.isEmpty() ) {
			return null;
		}
		return _mimeTypeToExtensionMap.get( mimeType );
	}

	/**
	 * Returns the file extension, if available, for the MIME type
	 */
	String getExtensionFromMimeType( final MimeType mimeType ) {
		// Null or an empty base type gives null. Otherwise the object's string form is the key, so
		// the lookup succeeds only when that form equals a loaded key exactly.
		if ( mimeType == null || mimeType.getBaseType().isEmpty() ) {
			return null;
		}
		return _mimeTypeToExtensionMap.get( mimeType.toString() );
	}

	/**
	 * Get the instance of the MimeTypeMap. If the instance is not yet initialized, do so now.
	 * @return a singleton instance
	 */
	static MimeTypeMap init() {
		// The same instance is returned on every call, whether or not this call does the loading.
		final MimeTypeMap map = INSTANCE;
		// The flag is set before the entries are loaded, so later calls skip this block.
		if ( !MimeTypeMap.isInitialized() ) {
			MimeTypeMap._isInitialized.set( true );
			// Load order matters here. The first type per extension and the first extension per
			// type become the answers of the single-value getters, and each type's first
			// appearance fixes its position in the level table that nearest() scans, so moving a
			// line can change those answers.
			INSTANCE.loadEntry("application/andrew-inset", "ez");
			INSTANCE.loadEntry("application/dsptype", "tsp");
			INSTANCE.loadEntry("application/futuresplash", "spl");
			INSTANCE.loadEntry("application/hta", "hta");
			INSTANCE.loadEntry("application/json", "map");
			INSTANCE.loadEntry("application/mac-binhex40", "hqx");
			INSTANCE.loadEntry("application/mac-compactpro", "cpt");
			INSTANCE.loadEntry("application/mathematica", "nb");
			INSTANCE.loadEntry("application/msaccess", "mdb");
			INSTANCE.loadEntry("application/oda", "oda");
			INSTANCE.loadEntry("application/ogg", "ogg");
			INSTANCE.loadEntry("application/pdf", "pdf");
			INSTANCE.loadEntry("application/pgp-keys", "key");
			INSTANCE.loadEntry("application/pgp-signature", "pgp");
			INSTANCE.loadEntry("application/pics-rules", "prf");
			INSTANCE.loadEntry("application/rar", "rar");
			INSTANCE.loadEntry("application/rdf+xml", "rdf");
			INSTANCE.loadEntry("application/rss+xml", "rss");
			INSTANCE.loadEntry("application/vnd.android.package-archive", "apk");
			INSTANCE.loadEntry("application/vnd.cinderella", "cdy");
			INSTANCE.loadEntry("application/vnd.ms-pki.stl", "stl");
			INSTANCE.loadEntry("application/vnd.oasis.opendocument.database", "odb");
			// application/x-zip appears here for the first time, so odb becomes its primary
			// extension; each later x-zip line only adds to its list.
			INSTANCE.loadEntry("application/x-zip", "odb");
			INSTANCE.loadEntry("application/vnd.oasis.opendocument.formula", "odf");
			INSTANCE.loadEntry("application/x-zip", "odf");
			INSTANCE.loadEntry("application/vnd.oasis.opendocument.graphics", "odg");
			INSTANCE.loadEntry("application/x-zip", "odg");
			INSTANCE.loadEntry("application/vnd.oasis.opendocument.graphics-template", "otg");
			INSTANCE.loadEntry("application/x-zip", "otg");
			INSTANCE.loadEntry("application/vnd.oasis.opendocument.image", "odi");
			INSTANCE.loadEntry("application/x-zip", "odi");
			INSTANCE.loadEntry("application/vnd.oasis.opendocument.spreadsheet", "ods");
			INSTANCE.loadEntry("application/x-zip", "ods");
			INSTANCE.loadEntry("application/vnd.oasis.opendocument.spreadsheet-template", "ots");
			INSTANCE.loadEntry("application/x-zip", "ots");
			INSTANCE.loadEntry("application/vnd.oasis.opendocument.text", "odt");
			INSTANCE.loadEntry("application/x-zip", "odt");
			INSTANCE.loadEntry("application/vnd.oasis.opendocument.text-master", "odm");
			INSTANCE.loadEntry("application/x-zip", "odm");
			INSTANCE.loadEntry("application/vnd.oasis.opendocument.text-template", "ott");
			INSTANCE.loadEntry("application/x-zip", "ott");
			INSTANCE.loadEntry("application/vnd.oasis.opendocument.text-web", "oth");
			INSTANCE.loadEntry("application/x-zip", "oth");
			INSTANCE.loadEntry("application/vnd.ms-word", "doc");
			INSTANCE.loadEntry("application/vnd.ms-word", "docm");
			INSTANCE.loadEntry("application/vnd.ms-word", "dotm");
			INSTANCE.loadEntry("application/vnd.ms-outlook", "msg");
			INSTANCE.loadEntry("application/msword", "doc");
			INSTANCE.loadEntry("application/msword", "docm");
			INSTANCE.loadEntry("application/msword", "dot");
			INSTANCE.loadEntry("application/msword", "dotm");
			INSTANCE.loadEntry("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
			INSTANCE.loadEntry("application/x-zip", "docx");
			INSTANCE.loadEntry("application/x-zip", "docm");
			INSTANCE.loadEntry("application/x-zip", "dotm");
			INSTANCE.loadEntry("application/vnd.openxmlformats-officedocument.wordprocessingml.template", "dotx");
			INSTANCE.loadEntry("application/x-zip", "dotx");
			INSTANCE.loadEntry("application/vnd.openxmlformats-officedocument.wordprocessingml.template", "docb");
			INSTANCE.loadEntry("application/x-zip", "docb");
			INSTANCE.loadEntry("application/vnd.ms-excel", "xls");
			INSTANCE.loadEntry("application/vnd.ms-excel", "xlsm");
			INSTANCE.loadEntry("application/msword", "xls");
			INSTANCE.loadEntry("application/msword", "xlsm");
			INSTANCE.loadEntry("application/excel", "xls");
			INSTANCE.loadEntry("application/excel", "xlsm");
			INSTANCE.loadEntry("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
			INSTANCE.loadEntry("application/excel", "xlsx");
			INSTANCE.loadEntry("application/x-zip", "xlsx");
			INSTANCE.loadEntry("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsm");
			INSTANCE.loadEntry("application/excel", "xlsm");
			INSTANCE.loadEntry("application/x-zip", "xlsm");
			// This repeats the pair above; the contains checks in loadEntry keep both lists from
			// getting a second copy.
			INSTANCE.loadEntry("application/x-zip", "xlsm");
			INSTANCE.loadEntry("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsb");
			INSTANCE.loadEntry("application/excel", "xlsb");
			INSTANCE.loadEntry("application/x-zip", "xlsb");
			INSTANCE.loadEntry("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xla");
			INSTANCE.loadEntry("application/excel", "xla");
			INSTANCE.loadEntry("application/x-zip", "xla");
			INSTANCE.loadEntry("application/vnd.ms-excel", "xla");
			INSTANCE.loadEntry("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlam");
			INSTANCE.loadEntry("application/excel", "xlam");
			INSTANCE.loadEntry("application/x-zip", "xlam");
			INSTANCE.loadEntry("application/vnd.ms-excel", "xlam");
			INSTANCE.loadEntry("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xll");
			INSTANCE.loadEntry("application/excel", "xll");
			INSTANCE.loadEntry("application/x-zip", "xll");
			INSTANCE.loadEntry("application/vnd.ms-excel", "xll");
			INSTANCE.loadEntry("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlw");
			INSTANCE.loadEntry("application/excel", "xlw");
			INSTANCE.loadEntry("application/x-zip", "xlw");
			INSTANCE.loadEntry("application/vnd.ms-excel", "xlw");
			INSTANCE.loadEntry("application/vnd.ms-excel", "xlt");
			INSTANCE.loadEntry("application/excel", "xlt");
			INSTANCE.loadEntry("application/vnd.ms-excel", "xlm");
			INSTANCE.loadEntry("application/excel", "xlm");
			INSTANCE.loadEntry("application/vnd.openxmlformats-officedocument.spreadsheetml.template", "xltx");
			INSTANCE.loadEntry("application/x-zip", "xltx");
			INSTANCE.loadEntry("application/vnd.openxmlformats-officedocument.spreadsheetml.template", "xltm");
			INSTANCE.loadEntry("application/x-zip", "xltm");
			INSTANCE.loadEntry("application/vnd.ms-powerpoint", "ppt");
			INSTANCE.loadEntry("application/vnd.ms-powerpoint", "pptm");
			INSTANCE.loadEntry("application/vnd.ms-powerpoint", "pot");
			INSTANCE.loadEntry("application/vnd.ms-powerpoint", "pps");
			INSTANCE.loadEntry("application/mspowerpoint", "ppt");
			INSTANCE.loadEntry("application/mspowerpoint", "pptm");
			INSTANCE.loadEntry("application/mspowerpoint", "pot");
			INSTANCE.loadEntry("application/mspowerpoint", "pps");
			INSTANCE.loadEntry("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
			INSTANCE.loadEntry("application/vnd.openxmlformats-officedocument.presentationml.template", "potx");
			INSTANCE.loadEntry("application/vnd.openxmlformats-officedocument.presentationml.slideshow", "ppsx");
			INSTANCE.loadEntry("application/x-zip", "pptx");
			INSTANCE.loadEntry("application/x-zip", "potx");
			INSTANCE.loadEntry("application/x-zip", "potm");
			INSTANCE.loadEntry("application/x-zip", "ppam");
			INSTANCE.loadEntry("application/x-zip", "ppsm");
			INSTANCE.loadEntry("application/x-zip", "sldx");
			INSTANCE.loadEntry("application/x-zip", "sldm");
			INSTANCE.loadEntry("application/x-zip", "ppsx");
			INSTANCE.loadEntry("application/x-zip", "pptm");
			INSTANCE.loadEntry("application/msword", "ppt");
			INSTANCE.loadEntry("application/vnd.rim.cod", "cod");
			INSTANCE.loadEntry("application/vnd.smaf", "mmf");
			INSTANCE.loadEntry("application/vnd.stardivision.calc", "sdc");
			INSTANCE.loadEntry("application/vnd.stardivision.draw", "sda");
			INSTANCE.loadEntry("application/vnd.stardivision.impress", "sdd");
			INSTANCE.loadEntry("application/vnd.stardivision.impress", "sdp");
			INSTANCE.loadEntry("application/vnd.stardivision.math", "smf");
			INSTANCE.loadEntry("application/vnd.stardivision.writer", "sdw");
			INSTANCE.loadEntry("application/vnd.stardivision.writer", "vor");
			INSTANCE.loadEntry("application/vnd.stardivision.writer-global", "sgl");
			INSTANCE.loadEntry("application/vnd.sun.xml.calc", "sxc");
			INSTANCE.loadEntry("application/vnd.sun.xml.calc.template", "stc");
			INSTANCE.loadEntry("application/vnd.sun.xml.draw", "sxd");
			INSTANCE.loadEntry("application/vnd.sun.xml.draw.template", "std");
			INSTANCE.loadEntry("application/vnd.sun.xml.impress", "sxi");
			INSTANCE.loadEntry("application/vnd.sun.xml.impress.template", "sti");
			INSTANCE.loadEntry("application/vnd.sun.xml.math", "sxm");
			INSTANCE.loadEntry("application/vnd.sun.xml.writer", "sxw");
			INSTANCE.loadEntry("application/vnd.sun.xml.writer.global", "sxg");
			INSTANCE.loadEntry("application/vnd.sun.xml.writer.template", "stw");
			INSTANCE.loadEntry("application/vnd.visio", "vsd");
			INSTANCE.loadEntry("application/visio", "vsd");
			INSTANCE.loadEntry("application/x-abiword", "abw");
			INSTANCE.loadEntry("application/x-apple-diskimage", "dmg");
			INSTANCE.loadEntry("application/x-bcpio", "bcpio");
			INSTANCE.loadEntry("application/x-bittorrent", "torrent");
			INSTANCE.loadEntry("application/x-cdf", "cdf");
			INSTANCE.loadEntry("application/x-cdlink", "vcd");
			INSTANCE.loadEntry("application/x-chess-pgn", "pgn");
			INSTANCE.loadEntry("application/x-cpio", "cpio");
			INSTANCE.loadEntry("application/x-debian-package", "deb");
			INSTANCE.loadEntry("application/x-debian-package", "udeb");
			INSTANCE.loadEntry("application/x-director", "dcr");
			INSTANCE.loadEntry("application/x-director", "dir");
			INSTANCE.loadEntry("application/x-director", "dxr");
			INSTANCE.loadEntry("application/x-dms", "dms");
			INSTANCE.loadEntry("application/x-doom", "wad");
			INSTANCE.loadEntry("application/x-dvi", "dvi");
			INSTANCE.loadEntry("application/x-flac", "flac");
			INSTANCE.loadEntry("application/x-font", "pfa");
			INSTANCE.loadEntry("application/x-font", "pfb");
			INSTANCE.loadEntry("application/x-font", "gsf");
			INSTANCE.loadEntry("application/x-font", "pcf");
			INSTANCE.loadEntry("application/x-font", "pcf.Z");
			INSTANCE.loadEntry("application/x-freemind", "mm");
			INSTANCE.loadEntry("application/x-futuresplash", "spl");
			INSTANCE.loadEntry("application/x-gnumeric", "gnumeric");
			INSTANCE.loadEntry("application/x-go-sgf", "sgf");
			INSTANCE.loadEntry("application/x-graphing-calculator", "gcf");
			INSTANCE.loadEntry("application/x-gzip", "gz");
			INSTANCE.loadEntry("application/x-gzip", "gtar");
			INSTANCE.loadEntry("application/x-gzip", "tgz");
			INSTANCE.loadEntry("application/x-xz", "xz");
			INSTANCE.loadEntry("application/x-bzip2", "bz2");
			INSTANCE.loadEntry("application/x-gtar", "taz");
			INSTANCE.loadEntry("application/x-hdf", "hdf");
			INSTANCE.loadEntry("application/x-ica", "ica");
			INSTANCE.loadEntry("application/x-internet-signup", "ins");
			INSTANCE.loadEntry("application/x-internet-signup", "isp");
			INSTANCE.loadEntry("application/x-iphone", "iii");
			INSTANCE.loadEntry("application/x-iso9660-image", "iso");
			INSTANCE.loadEntry("application/x-jmol", "jmz");
			INSTANCE.loadEntry("application/x-kchart", "chrt");
			INSTANCE.loadEntry("application/x-killustrator", "kil");
			INSTANCE.loadEntry("application/x-koan", "skp");
			INSTANCE.loadEntry("application/x-koan", "skd");
			INSTANCE.loadEntry("application/x-koan", "skt");
			INSTANCE.loadEntry("application/x-koan", "skm");
			INSTANCE.loadEntry("application/x-kpresenter", "kpr");
			INSTANCE.loadEntry("application/x-kpresenter", "kpt");
			INSTANCE.loadEntry("application/x-kspread", "ksp");
			INSTANCE.loadEntry("application/x-kword", "kwd");
			INSTANCE.loadEntry("application/x-kword", "kwt");
			INSTANCE.loadEntry("application/x-latex", "latex");
			INSTANCE.loadEntry("application/x-lha", "lha");
			INSTANCE.loadEntry("application/x-lzh", "lzh");
			INSTANCE.loadEntry("application/x-lzx", "lzx");
			INSTANCE.loadEntry("application/x-maker", "frm");
			INSTANCE.loadEntry("application/x-maker", "maker");
			INSTANCE.loadEntry("application/x-maker", "frame");
			INSTANCE.loadEntry("application/x-maker", "fb");
			INSTANCE.loadEntry("application/x-maker", "book");
			INSTANCE.loadEntry("application/x-maker", "fbdoc");
			INSTANCE.loadEntry("application/x-mif", "mif");
			INSTANCE.loadEntry("application/x-ms-wmd", "wmd");
			INSTANCE.loadEntry("application/x-ms-wmz", "wmz");
			INSTANCE.loadEntry("application/x-ole-storage", "msi");
			INSTANCE.loadEntry("text/mspg-legacyinfo", "msi");
			INSTANCE.loadEntry("application/x-msi", "msi");
			INSTANCE.loadEntry("application/x-ns-proxy-autoconfig", "pac");
			INSTANCE.loadEntry("application/x-nwc", "nwc");
			INSTANCE.loadEntry("application/x-object", "o");
			INSTANCE.loadEntry("application/x-oz-application", "oza");
			INSTANCE.loadEntry("application/x-pkcs12", "p12");
			INSTANCE.loadEntry("application/x-pkcs7-certreqresp", "p7r");
			INSTANCE.loadEntry("application/x-pkcs7-crl", "crl");
			INSTANCE.loadEntry("application/x-quicktimeplayer", "qtl");
			INSTANCE.loadEntry("application/x-shar", "shar");
			INSTANCE.loadEntry("application/x-stuffit", "sit");
			INSTANCE.loadEntry("application/x-shockwave-flash", "swf");
			INSTANCE.loadEntry("application/x-sv4cpio", "sv4cpio");
			INSTANCE.loadEntry("application/x-sv4crc", "sv4crc");
			INSTANCE.loadEntry("application/x-tar", "tar");
			INSTANCE.loadEntry("application/x-texinfo", "texinfo");
			INSTANCE.loadEntry("application/x-texinfo", "texi");
			INSTANCE.loadEntry("application/x-troff", "t");
			INSTANCE.loadEntry("application/x-troff", "roff");
			INSTANCE.loadEntry("application/x-troff-man", "man");
			INSTANCE.loadEntry("application/x-ustar", "ustar");
			INSTANCE.loadEntry("application/x-wais-source", "src");
			INSTANCE.loadEntry("application/x-wingz", "wz");
			INSTANCE.loadEntry("application/x-webarchive", "webarchive");
			INSTANCE.loadEntry("application/x-x509-ca-cert", "crt");
			INSTANCE.loadEntry("application/x-x509-user-cert", "crt");
			INSTANCE.loadEntry("application/x-xcf", "xcf");
			INSTANCE.loadEntry("application/x-xfig", "fig");
			INSTANCE.loadEntry("application/rtf", "rtf");
			INSTANCE.loadEntry("audio/basic", "snd");
			INSTANCE.loadEntry("audio/midi", "mid");
			INSTANCE.loadEntry("audio/midi", "midi");
			INSTANCE.loadEntry("audio/midi", "kar");
			INSTANCE.loadEntry("audio/mpeg", "mpga");
			INSTANCE.loadEntry("audio/mpeg", "mpega");
			INSTANCE.loadEntry("audio/mpeg", "mp2");
			INSTANCE.loadEntry("audio/mpeg", "mp3");
			INSTANCE.loadEntry("audio/mpeg", "m4a");
			INSTANCE.loadEntry("audio/mpegurl", "m3u");
			INSTANCE.loadEntry("audio/prs.sid", "sid");
			INSTANCE.loadEntry("audio/x-aiff", "aif");
			INSTANCE.loadEntry("audio/x-aiff", "aiff");
			INSTANCE.loadEntry("audio/x-aiff", "aifc");
			INSTANCE.loadEntry("audio/x-gsm", "gsm");
			INSTANCE.loadEntry("audio/x-mpegurl", "m3u");
			INSTANCE.loadEntry("audio/x-ms-wma", "wma");
			INSTANCE.loadEntry("audio/x-ms-wax", "wax");
			INSTANCE.loadEntry("audio/x-pn-realaudio", "ra");
			INSTANCE.loadEntry("audio/x-pn-realaudio", "rm");
			INSTANCE.loadEntry("audio/x-pn-realaudio", "ram");
			INSTANCE.loadEntry("audio/x-realaudio", "ra");
			INSTANCE.loadEntry("audio/x-scpls", "pls");
			INSTANCE.loadEntry("audio/x-sd2", "sd2");
			INSTANCE.loadEntry("audio/x-wav", "wav");
			INSTANCE.loadEntry("image/bmp", "bmp");
			INSTANCE.loadEntry("image/x-bmp", "bmp");
			INSTANCE.loadEntry("image/gif", "gif");
			INSTANCE.loadEntry("image/ico", "cur");
			INSTANCE.loadEntry("image/ico", "ico");
			INSTANCE.loadEntry("image/ief", "ief");
			INSTANCE.loadEntry("image/jpeg", "jpg");
			INSTANCE.loadEntry("image/jpeg", "jpeg");
			INSTANCE.loadEntry("image/jpeg", "jpe");
			INSTANCE.loadEntry("image/pjpeg", "jpeg");
			INSTANCE.loadEntry("image/pcx", "pcx");
			INSTANCE.loadEntry("image/png", "png");
			INSTANCE.loadEntry("image/svg+xml", "svg");
			INSTANCE.loadEntry("image/svg+xml", "svgz");
			INSTANCE.loadEntry("image/tiff", "tiff");
			INSTANCE.loadEntry("image/tiff", "tif");
			INSTANCE.loadEntry("image/vnd.djvu", "djvu");
			INSTANCE.loadEntry("image/vnd.djvu", "djv");
			INSTANCE.loadEntry("image/vnd.wap.wbmp", "wbmp");
			INSTANCE.loadEntry("image/x-cmu-raster", "ras");
			INSTANCE.loadEntry("image/x-coreldraw", "cdr");
			INSTANCE.loadEntry("image/x-coreldrawpattern", "pat");
			INSTANCE.loadEntry("image/x-coreldrawtemplate", "cdt");
			INSTANCE.loadEntry("image/x-corelphotopaint", "cpt");
			INSTANCE.loadEntry("image/x-icon", "ico");
			INSTANCE.loadEntry("image/x-jg", "art");
			INSTANCE.loadEntry("image/x-jng", "jng");
			INSTANCE.loadEntry("image/x-ms-bmp", "bmp");
			INSTANCE.loadEntry("image/x-photoshop", "psd");
			INSTANCE.loadEntry("image/x-portable-anymap", "pnm");
			INSTANCE.loadEntry("image/x-portable-bitmap", "pbm");
			INSTANCE.loadEntry("image/x-portable-graymap", "pgm");
			INSTANCE.loadEntry("image/x-portable-pixmap", "ppm");
			INSTANCE.loadEntry("image/x-rgb", "rgb");
			INSTANCE.loadEntry("image/x-xbitmap", "xbm");
			INSTANCE.loadEntry("image/x-xpixmap", "xpm");
			INSTANCE.loadEntry("image/x-xwindowdump", "xwd");
			INSTANCE.loadEntry("model/iges", "igs");
			INSTANCE.loadEntry("model/iges", "iges");
			INSTANCE.loadEntry("model/mesh", "msh");
			INSTANCE.loadEntry("model/mesh", "mesh");
			INSTANCE.loadEntry("model/mesh", "silo");
			INSTANCE.loadEntry("text/calendar", "ics");
			INSTANCE.loadEntry("text/calendar", "icz");
			INSTANCE.loadEntry("text/comma-separated-values", "csv");
			INSTANCE.loadEntry("text/h323", "323");
			INSTANCE.loadEntry("text/iuls", "uls");
			INSTANCE.loadEntry("text/mathml", "mml");
			INSTANCE.loadEntry("text/plain", "txt");
			// Each charset variant becomes a separate MIME key with txt as its extension. Each one
			// joins the extension list for txt, and initMimeTypes stores each one lowercased in
			// the level table.
			INSTANCE.loadEntry("text/plain;charset=UTF-1", "txt");
			INSTANCE.loadEntry("text/plain;charset=UTF-7", "txt");
			INSTANCE.loadEntry("text/plain;charset=UTF-8", "txt");
			INSTANCE.loadEntry("text/plain;charset=UTF-16", "txt");
			INSTANCE.loadEntry("text/plain;charset=UTF-32", "txt");
			INSTANCE.loadEntry("text/plain;charset=BOCU-1", "txt");
			INSTANCE.loadEntry("text/plain;charset=SCSU", "txt");
			INSTANCE.loadEntry("text/plain;charset=UTF-EBCDIC", "txt");
			INSTANCE.loadEntry("text/plain;charset=UTF-16LE", "txt");
			INSTANCE.loadEntry("text/plain;charset=UTF-16BE", "txt");
			INSTANCE.loadEntry("text/plain;charset=UTF-32LE", "txt");
			INSTANCE.loadEntry("text/plain;charset=UTF-32BE", "txt");
			INSTANCE.loadEntry("text/plain;charset=ISO-8859-1", "txt");
			INSTANCE.loadEntry("text/plain;charset=ISO-8859-15", "txt");
			INSTANCE.loadEntry("text/plain", "asc");
			INSTANCE.loadEntry("text/plain", "ascx");
			INSTANCE.loadEntry("text/plain", "cfg");
			INSTANCE.loadEntry("text/plain", "config");
			INSTANCE.loadEntry("text/plain", "text");
			INSTANCE.loadEntry("text/plain", "diff");
			INSTANCE.loadEntry("text/plain", "po");
			INSTANCE.loadEntry("text/plain", "sh");
			INSTANCE.loadEntry("application/x-shellscript", "sh");
			INSTANCE.loadEntry("text/richtext", "rtx");
			INSTANCE.loadEntry("text/rtf", "rtf");
			INSTANCE.loadEntry("text/html", "html");
			INSTANCE.loadEntry("application/xhtml+xml", "xhtml");
			INSTANCE.loadEntry("application/html", "html");
			INSTANCE.loadEntry("text/plain", "html");
			INSTANCE.loadEntry("text/css", "css");
			INSTANCE.loadEntry("text/plain", "css");
			INSTANCE.loadEntry("text/texmacs", "ts");
			INSTANCE.loadEntry("text/text", "phps");
			INSTANCE.loadEntry("text/tab-separated-values", "tsv");
			INSTANCE.loadEntry("text/plain", "csv");
			INSTANCE.loadEntry("text/plain", "xml");
			INSTANCE.loadEntry("text/xml", "xml");
			INSTANCE.loadEntry("text/xml", "xsd");
			INSTANCE.loadEntry("text/x-bibtex", "bib");
			INSTANCE.loadEntry("text/x-boo", "boo");
			INSTANCE.loadEntry("text/x-c++hdr", "h++");
			INSTANCE.loadEntry("text/x-c++hdr", "hpp");
			INSTANCE.loadEntry("text/x-c++hdr", "hxx");
			INSTANCE.loadEntry("text/x-c++hdr", "hh");
			INSTANCE.loadEntry("text/x-c++src", "c++");
			INSTANCE.loadEntry("text/x-c++src", "cpp");
			INSTANCE.loadEntry("text/x-c++src", "cxx");
			INSTANCE.loadEntry("text/x-chdr", "h");
			INSTANCE.loadEntry("text/x-component", "htc");
			INSTANCE.loadEntry("text/x-csh", "csh");
			INSTANCE.loadEntry("text/x-csrc", "c");
			INSTANCE.loadEntry("text/x-dsrc", "d");
			INSTANCE.loadEntry("text/x-haskell", "hs");
			INSTANCE.loadEntry("text/plain", "java");
			INSTANCE.loadEntry("text/x-java", "java");
			INSTANCE.loadEntry("text/javascript", "js");
			INSTANCE.loadEntry("text/plain", "js");
			INSTANCE.loadEntry("text/x-javascript", "js");
			INSTANCE.loadEntry("application/x-javascript", "js");
			INSTANCE.loadEntry("application/javascript", "js");
			INSTANCE.loadEntry("text/x-literate-haskell", "lhs");
			INSTANCE.loadEntry("text/x-moc", "moc");
			INSTANCE.loadEntry("text/x-pascal", "p");
			INSTANCE.loadEntry("text/x-pascal", "pas");
			INSTANCE.loadEntry("text/x-pcs-gcd", "gcd");
			INSTANCE.loadEntry("text/x-setext", "etx");
			INSTANCE.loadEntry("text/x-tcl", "tcl");
			INSTANCE.loadEntry("text/x-tex", "tex");
			INSTANCE.loadEntry("text/x-tex", "ltx");
			INSTANCE.loadEntry("text/x-tex", "sty");
			INSTANCE.loadEntry("text/x-tex", "cls");
			INSTANCE.loadEntry("text/x-vcalendar", "vcs");
			INSTANCE.loadEntry("text/x-vcard", "vcf");
			INSTANCE.loadEntry("video/3gpp", "3gp");
			INSTANCE.loadEntry("video/3gpp", "3g2");
			INSTANCE.loadEntry("video/dl", "dl");
			INSTANCE.loadEntry("video/dv", "dif");
			INSTANCE.loadEntry("video/dv", "dv");
			INSTANCE.loadEntry("video/fli", "fli");
			INSTANCE.loadEntry("video/mpeg", "mpeg");
			INSTANCE.loadEntry("video/mpeg", "mpg");
			INSTANCE.loadEntry("video/mpeg", "mpe");
			INSTANCE.loadEntry("video/mp4", "mp4");
			// Stored under the uppercase key VOB, so the lowercasing lookups never match it; only
			// exact-case calls to getMimeTypeFromExtension or hasExtension do.
			INSTANCE.loadEntry("video/mpeg", "VOB");
			INSTANCE.loadEntry("video/quicktime", "qt");
			INSTANCE.loadEntry("video/quicktime", "mov");
			INSTANCE.loadEntry("video/vnd.mpegurl", "mxu");
			INSTANCE.loadEntry("video/x-la-asf", "lsf");
			INSTANCE.loadEntry("video/x-la-asf", "lsx");
			INSTANCE.loadEntry("video/x-mng", "mng");
			INSTANCE.loadEntry("video/x-ms-asf", "asf");
			INSTANCE.loadEntry("video/x-ms-asf", "wmv");
			INSTANCE.loadEntry("video/x-ms-asf", "wma");
			INSTANCE.loadEntry("video/x-ms-asf", "asx");
			INSTANCE.loadEntry("video/x-ms-wm", "wm");
			INSTANCE.loadEntry("video/x-ms-wmv", "wmv");
			INSTANCE.loadEntry("video/x-ms-wmx", "wmx");
			INSTANCE.loadEntry("video/x-ms-wmx", "wma");
			INSTANCE.loadEntry("video/x-ms-wvx", "wvx");
			INSTANCE.loadEntry("video/x-msvideo", "avi");
			INSTANCE.loadEntry("video/x-sgi-movie", "movie");
			INSTANCE.loadEntry("x-conference/x-cooltalk", "ice");
			INSTANCE.loadEntry("x-epoc/x-sisx-app", "sisx");
			INSTANCE.loadEntry("application/zip", "zip");
			INSTANCE.loadEntry( "application/x-zip", "zip" );
			INSTANCE.loadEntry( "application/x-zip", "jar" );
			// Runs last, after every entry is loaded, so each loaded type gets the supported
			// level; setters called after init() overwrite these levels.
			INSTANCE.initMimeTypes();
		}
		return map;
	}

	@Override
	public String toString() {
		// Shows only the two single-value maps and the flag; the list maps and the level table are
		// left out.
		return "MimeTypeMap{" +
				"_mimeTypeToExtensionMap=" + _mimeTypeToExtensionMap +
				", _extensionToMimeTypeMap=" + _extensionToMimeTypeMap +
				", _isInitialized=" + _isInitialized +
				'}';
	}

	static boolean isInitialized() {
		// True from the moment init() starts loading, not only once loading has finished.
		return _isInitialized.get();
	}

	public MimeType nearest( final MimeType primaryMimeType, final String extension ) {
		// Scans the level table in insertion order, so the first matching key wins whatever its
		// stored level, excluded types included.
		for ( Map.Entry<String, Integer> typeEntry : _typeMap.entrySet() ) {
			// Matches by substring in either direction on the string form. A form of
			// text/plain;charset=utf-8 contains the earlier key text/plain and returns it, and a
			// form of xml is contained in application/rdf+xml, the first loaded key that holds it.
			if ( typeEntry.getKey().contains( primaryMimeType.toString() ) ||
					primaryMimeType.toString().contains( typeEntry.getKey() ) ) {
				// The extension is whatever MimeUtilFacade.getBestExtension returns for the
				// matched key and the given extension.
				return new MimeTypeImpl( typeEntry.getKey(),
						MimeUtilFacade.getBestExtension( new MimeTypeImpl( typeEntry.getKey() ), extension ) );
			}
		}
		// When no key matches, the primary's string form is kept with the given extension
		// unchanged.
		return new MimeTypeImpl( primaryMimeType.toString(), extension );
	}
}
