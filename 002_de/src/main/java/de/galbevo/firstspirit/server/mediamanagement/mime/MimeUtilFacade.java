/*
 * Static front end for MIME detection and extension lookup, built on the mime-util library and a
 * shared MimeTypeMap table. Loading the class registers the content, extension and
 * desktop-database detectors and two text handlers, so they are in place before the first guess.
 * The guessMimeTypes overloads turn files, paths, bytes, images, streams and URLs into library
 * calls and wrap the results as MimeTypeList. getBestMimeType reconciles the detected types with a
 * caller-supplied extension. A feature flag chooses between the image/file split and the older
 * combined routine. Every extension and type lookup reads MIME_TYPE_MAP, which addEntry can extend
 * at runtime.
 */
package de.galbevo.firstspirit.server.mediamanagement.mime;

import de.galbevo.common.base.Logging;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.OsUtil;
import eu.medsea.mimeutil.MimeException;
import eu.medsea.mimeutil.MimeUtil;
import eu.medsea.mimeutil.TextMimeDetector;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.TsFeatures;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MimeUtilFacade {

    /**
     * Serves as the fallback in three places: it is the only entry when a file cannot be opened,
     * it is stripped out before a preference is chosen, and its string is returned when nothing
     * else is left.
     */
    public final static MimeType UNKNOWN_MIME_TYPE = new MimeTypeImpl("application/octet-stream");
    /**
     * Static state shared by every lookup in the class, so an entry added through addEntry changes
     * the results of all later calls.
     */
    private final static MimeTypeMap MIME_TYPE_MAP = MimeTypeMap.init();

	// Register mime-initializers
	static {
		// The detectors are registered once, when the class loads; the Windows registry detector
		// is added only on Windows hosts.
		MimeUtil.registerMimeDetector("de.galbevo.firstspirit.server.mediamanagement.mime.MagicMimeDetector");
		MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.ExtensionMimeDetector");
		MimeUtil.registerMimeDetector("de.galbevo.firstspirit.server.mediamanagement.mime.OpenDesktopMimeDetector");
		TextMimeDetector.registerTextMimeHandler(new TextPlainContentTypeGuesser());
		TextMimeDetector.registerTextMimeHandler(new JsonContentTypeGuesser());
		if (OsUtil.isWindows())
			MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.WindowsRegistryMimeDetector");
	}

	/**
	 * Only the static methods are meant to be used, so no instances are created.
	 */
	private MimeUtilFacade() {
	}

    public static void addEntry(final String mimeType, final String extension) {
        MIME_TYPE_MAP.loadEntry(mimeType, extension);
    }

    public static List<MimeType> guessMimeTypes(final File file) {
		return MimeTypeList.from(MimeUtil.getMimeTypes(file));
	}

    public static List<MimeType> guessMimeTypes(final Path path) {
            // The Path is converted to a File, so the result matches the File overload.
            return MimeTypeList.from(MimeUtil.getMimeTypes(path.toFile()));
    }

    public static MimeType guessMimeType(final BufferedImage bufferedImage) {
        final List<MimeType> mimeTypes = guessMimeTypes(bufferedImage);
        // A null extension is passed, so the choice rests only on the detected types.
        return getBestMimeType(mimeTypes, null);
    }

    public static List<MimeType> guessMimeTypes(final BufferedImage bufferedImage) {
        // The image is serialized into memory and then detected by content like any other byte
        // array.
        final byte[] imageBytes = ImageUtil.saveImageToByteArray(bufferedImage, null);
        return guessMimeTypes(imageBytes);
    }

    public static List<MimeType> guessMimeTypes(final byte[] bytes) {
        return MimeTypeList.from(MimeUtil.getMimeTypes(bytes));
    }

    public static MimeTypeList guessMimeTypes(final InputStream inputStream) {
		return guessMimeTypes(inputStream, false);
	}

    /**
     * The stream is wrapped unless it already is a MimeTypeInputStream that supports mark. When
     * closeStream is true, the caller's stream is closed after detection.
     */
    public static MimeTypeList guessMimeTypes(final InputStream inputStream, final boolean closeStream) {
		InputStream is = inputStream;
		if (!inputStream.markSupported() || !(inputStream instanceof MimeTypeInputStream)) {
			is = new MimeTypeInputStream(inputStream);
 		}

		try {
			// An IOException from reset, such as one thrown when no mark was set, is swallowed so
			// that detection still runs.
			inputStream.reset();
		} catch (final IOException ignore) {
		}

		final MimeTypeList result = MimeTypeList.from(MimeUtil.getMimeTypes(is));

		if (closeStream) IoUtil.safeClose(inputStream);
		return result;
	}

    public static List<MimeType> guessMimeTypes(final String fileName) {
		return MimeTypeList.from(MimeUtil.getMimeTypes(new File(fileName)));
	}

    @findbugs.SuppressWarnings("NP_LOAD_OF_KNOWN_NULL_VALUE")
	public static List<MimeType> guessMimeTypes(final URL url) {
		try {
            final Collection<eu.medsea.mimeutil.MimeType> mimeTypes = MimeUtil.getMimeTypes(url);
			return MimeTypeList.from(mimeTypes);
		} catch (final MimeException e) {

			Logging.logDebug("Mime-Type guessing failure. ...Trying from stream...", e, MimeUtilFacade.class);

			//Try to guess from the Stream.
			InputStream in = null;
			try {

				in = url.openStream();
				// closeStream is false here, so the finally block closes the stream.
				return guessMimeTypes(in);

			} catch (final IOException ignore) {

				Logging.logDebug("Mime-Type guessing failure. ...Trying from extension...", e, MimeUtilFacade.class);

				// finally try to guess from extension
				final String path = url.getPath();
				final String extension = FileUtilities.extractExtension(path.substring(path.lastIndexOf('/') + 1));
				final MimeType mimeForExtension = getMimeForExtension(extension);
				// If the extension is unknown, getMimeForExtension returns null, and that null
				// becomes the list's single element.
				return new MimeTypeList(Collections.singletonList(mimeForExtension));
			}

			finally {
				IoUtil.safeClose(in);
			}
		}
	}


    /**
     * Returns null for a null, empty or unmapped extension. The lookup uses lower case, but the
     * result keeps the caller's spelling: "JPG" is looked up as "jpg" and returned with "JPG".
     */
    public static MimeType getMimeForExtension(final String extension) {
        if (extension == null || extension.length() == 0) {
            return null;
        }
        final String lowerCaseExtension = extension.toLowerCase(Locale.ENGLISH);
        final String mimeTypeFromExtension = MIME_TYPE_MAP.getMimeTypeFromExtension(lowerCaseExtension);
        if (mimeTypeFromExtension == null) {
            return null;
        }
        return new MimeTypeImpl(mimeTypeFromExtension, extension);
    }

    public static List<String> getMimeTypesForExtension(final String extension) {
        return MIME_TYPE_MAP.getMimeTypesFromExtension(extension);
    }

    public static List<String> getExtensionsForMimeType(final MimeType mimeType) {
        if (mimeType == null) {
            // A null type has no extensions, so an empty list is returned.
            return Collections.emptyList();
        }
        return MIME_TYPE_MAP.getExtensionsForMimeType(mimeType.toString());
    }

    public static boolean isValidExtension(final String extension) {
        return MIME_TYPE_MAP.hasExtension(extension);
    }

    public static String notNull(final MimeType mimeType) {
        // Maps null to the empty string so callers can concatenate or compare without a check.
        return mimeType == null ? "" : mimeType.toString();
    }

    public static String getExtensionForMimeType(final MimeType mimeType) {
		// The type's own extension is kept if getBestExtension finds it valid for that type.
		final String extension = mimeType != null ? mimeType.getExtension() : null;
		return getBestExtension(mimeType, extension);
	}

    public static String getExtensionForMimeType(final String mimeType) {
        return MIME_TYPE_MAP.getExtensionFromMimeType(mimeType);
    }

    public static List<String> getExtensionsForMimeType(final String mimeType) {
        return MIME_TYPE_MAP.getExtensionsForMimeType(mimeType);
    }

    /**
     * Each extension is tested as given and in lower case, and the first hit returns true.
     * Example: "PDF" matches an allowed set holding "pdf". An empty iterable gives false.
     */
    public static boolean contains(final Iterable<String> extensions, final Collection<String> allowedExtension) {
		for (final String extension : extensions) {
			if (allowedExtension.contains(extension) || allowedExtension.contains(extension.toLowerCase(Locale.ENGLISH))) {
				return true;
			}
		}
		return false;
	}

    public static String getFileExtensionFromUrl(final String url) {
        return MimeTypeMap.getFileExtensionFromUrl(url);
    }

    public static boolean hasMimeType(final String mimeType) {
        return MIME_TYPE_MAP.hasMimeType(mimeType);
    }

    public static String getMimeTypeFromExtension(final String extension) {
        return MIME_TYPE_MAP.getMimeTypeFromExtension(extension);
    }

    public static List<String> getMimeTypesFromExtension(final String extension) {
        return MIME_TYPE_MAP.getMimeTypesFromExtension(extension);
    }

    public static List<MimeType> getMimeTypesByExtension(final String extension) {
        return MIME_TYPE_MAP.getMimeTypesByExtension(extension);
    }

    public static boolean hasExtension(final String extension) {
        return MIME_TYPE_MAP.hasExtension(extension);
    }

    public static String getExtensionFromMimeType(final String mimeType) {
        return MIME_TYPE_MAP.getExtensionFromMimeType(mimeType);
    }

    public static String getExtensionFromMimeType(final MimeType mimeType) {
        return MIME_TYPE_MAP.getExtensionFromMimeType(mimeType);
    }

    public static MimeType getPrimaryMimeType(final List<MimeType> mimeTypes) {
        // Relies on the list being non-empty; on an empty list, List.get(0) throws
        // IndexOutOfBoundsException.
        return mimeTypes.get(0);
    }

    @findbugs.SuppressWarnings("RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE")
    private static MimeType getBestMimeTypeOld(final List<MimeType> mimeTypes, final String givenExtension) {
        if (mimeTypes == null) {
            return getMimeForExtension(givenExtension);
        } else {
            final List<String> mimeTypesForExtension = getMimeTypesForExtension(givenExtension);
            final MimeType primaryMimeType = getPrimaryMimeType(mimeTypes);
            // There are several types of input path:
            // 1.) A GIF file or GIF data is handed to the method. The extension is "gif".
            // 2.) A bitmap image (jpg, png, gif,...) is handed to the method and 'mimeTypes' contain a type representing a simple byte[].
            // For picture extensions the extension is taken from the primary (detected) mime type instead of the given one.
            final String guessedExt = ImageUtil.PICTURE_EXTENSIONS.contains(givenExtension) ? getExtensionForMimeType(primaryMimeType) : givenExtension;
            // Clash branch: the primary type is neither listed for the extension nor a text type.
            // A primary type with a picture extension keeps that extension. A given picture
            // extension returns the primary type unchanged. Otherwise the extension's own types
            // are tried.
            if (!mimeTypesForExtension.contains(primaryMimeType.toString()) && !"text".equals(primaryMimeType.getBaseType())) {
                if (ImageUtil.PICTURE_EXTENSIONS.contains(primaryMimeType.getExtension())) {
                    return new MimeTypeImpl(primaryMimeType.toString(), primaryMimeType.getExtension());
                } else {
                    //Point 2.) The primary type clashes with the given extension. So we are trying to figure out the best MimeType related to the extension.
                    if (ImageUtil.PICTURE_EXTENSIONS.contains(givenExtension)) {
                        return primaryMimeType;
                    } else {
                        final List<MimeType> mimeTypesByExtension = getMimeTypesByExtension(givenExtension);
                        if (mimeTypesByExtension.contains(primaryMimeType)) {
                            return new MimeTypeImpl(primaryMimeType.toString(), givenExtension);
                        } else {
                            // An extension with no registered types falls back to the first
                            // detected type, still labelled with the given extension.
                            final MimeType type = mimeTypesByExtension.isEmpty() ? getPrimaryMimeType(mimeTypes) : getPrimaryMimeType(mimeTypesByExtension);
                            return new MimeTypeImpl(type.toString(), givenExtension);
                        }
                    }
                }
            } else {
                // Detected types are walked in order. A type whose extension equals the given one
                // is returned as is; a type listed for the extension yields the extension-based
                // type instead.
                for (final MimeType mimeType : mimeTypes) {   // check if parameter extension is compatible to assigned mimeType
                    final String ext = mimeType.getExtension();
                    if (ext != null && ext.equals(givenExtension)) {    // if yes then ok
                        return mimeType;
                    }
                    if (mimeTypesForExtension.contains(mimeType.toString())) {
                        return getMimeForExtension(givenExtension);
                    }
                }

                // if mimeType doesn't match extension then change it so it does match extension
                String typeString = pickBestMimeType(mimeTypes);
                if (typeString != null) {
                    return new MimeTypeImpl(typeString, guessedExt);
                }
                return new MimeTypeImpl(primaryMimeType.toString(), givenExtension);   // otherwise, at least we try best guess...
            }
        }
    }

    public static MimeType getBestMimeType(final List<MimeType> mimeTypes, final String givenExtension, final boolean strictMimeChecking) {
        // With the flag on, the first element is read, so the list must not be empty. If either
        // the given extension or the first type's extension is a picture extension, the image path
        // decides.
        if (TsFeatures.TS_200055.isEnabled()) {
            if (shouldBePicture(givenExtension, mimeTypes.get(0).getExtension())) {
                return getBestImageMimeType(mimeTypes.get(0).toString(), givenExtension);
            }
            return getBestFileMimeType(mimeTypes, givenExtension, strictMimeChecking);
        }
        return getBestMimeTypeOld(mimeTypes, givenExtension);
    }

    public static MimeType getBestMimeType(final List<MimeType> mimeTypes, final String givenExtension) {
        return getBestMimeType(mimeTypes, givenExtension, false);
    }

    public static MimeType getBestMimeType(final File file, final String extension, final boolean strictMimeChecking) {
        List<MimeType> mimeTypes;
        // Strict checking reads the actual bytes through a stream; otherwise detection goes
        // through the File overload. A missing file yields only the unknown type.
        if (strictMimeChecking) {
            try {
                // closeStream is true, so the FileInputStream is closed once detection finishes.
                mimeTypes = guessMimeTypes(new BufferedInputStream(new FileInputStream(file)), true);
            } catch (final FileNotFoundException e) {
                mimeTypes = new MimeTypeList();
                mimeTypes.add(UNKNOWN_MIME_TYPE);
                Logging.logDebug("Error trying to open file " + file.getName(), e, MimeUtilFacade.class);
            }
        } else {
            mimeTypes = guessMimeTypes(file);
        }
        return getBestMimeType(mimeTypes, extension, strictMimeChecking);
    }

    /**
     * An extension that maps to no types lets the first detected type win. The result always
     * carries the given extension, even when that extension is null.
     */
    private static MimeType getBestFileMimeType(final List<MimeType> mimeTypes, final String givenExtension, final boolean strictMimeChecking) {
        final String bestType;

        if (getMimeTypesForExtension(givenExtension).isEmpty()) {
            bestType = mimeTypes.get(0).toString();
        } else {
            bestType = pickMimeTypeForKnownExtension(mimeTypes, givenExtension, strictMimeChecking);
        }
        return new MimeTypeImpl(bestType, givenExtension);
    }

    /**
     * The given extension is kept, in lower case, only when it maps to the same type, compared
     * case-insensitively. Example: for "image/png" with "PNG", the lookup of "png" gives
     * "image/png" if the table holds that entry, so the result is ("image/png", "png"). Otherwise
     * the table's extension for the type is used.
     */
    static MimeType getBestImageMimeType(final String bestMimeType, final String givenExtension) {
        if (givenExtension != null) {
            final MimeType mimeForGivenExtension = getMimeForExtension(givenExtension);
            if (mimeForGivenExtension != null && bestMimeType.equalsIgnoreCase(mimeForGivenExtension.toString())) {
                return new MimeTypeImpl(bestMimeType, givenExtension.toLowerCase(Locale.ROOT));
            }
        }
        return new MimeTypeImpl(bestMimeType, getExtensionForMimeType(bestMimeType));
    }

    private static boolean shouldBePicture(final String givenExtension, final String detectedMimeTypeExtension) {
        return ImageUtil.PICTURE_EXTENSIONS.contains(detectedMimeTypeExtension) || ImageUtil.PICTURE_EXTENSIONS.contains(givenExtension);
    }

    /**
     * Returns the first detected type whose extension equals the given one, or the extension-based
     * type for the first detected type found among mimeTypesByExtension. Returns null when neither
     * happens.
     */
    private static MimeType matchExtensionToMimeType(final List<MimeType> mimeTypes, final List<MimeType> mimeTypesByExtension,
                                                     final String givenExtension) {
        for (final MimeType mimeType : mimeTypes) {   // check if parameter extension is compatible to assigned mimeType
            final String ext = mimeType.getExtension();
            if (ext != null && ext.equals(givenExtension)) {    // if yes then ok
                return mimeType;
            }
            if (mimeTypesByExtension != null && mimeTypesByExtension.contains(mimeType)) {
                return getMimeForExtension(givenExtension);
            }
        }
        return null;
    }

    /**
     * Used only after getBestFileMimeType has found the extension to be known.
     */
    private static String pickMimeTypeForKnownExtension(final List<MimeType> mimeTypes, final String givenExtension, final boolean strictMimeChecking) {
        final List<MimeType> mimeTypesByExtension;
        mimeTypesByExtension = getMimeTypesByExtension(givenExtension);
        final MimeType bestType = matchExtensionToMimeType(mimeTypes, mimeTypesByExtension, givenExtension);
        // When nothing matches, the order is: a text primary type is kept; strict mode prefers
        // among the detected types; otherwise the extension's first type is used if it is text, or
        // else the preferred type among the extension's types. A null choice becomes the empty
        // string.
        if (bestType == null) {
            // if mimeType doesn't match extension then change it so it does match extension
            final String typeString;
            if ("text".equals(mimeTypes.get(0).getBaseType())) {
                typeString = mimeTypes.get(0).toString();
            } else {
                if (strictMimeChecking) {
                    typeString = pickBestMimeType(mimeTypes);
                } else {
                    if ("text".equals(mimeTypesByExtension.get(0).getBaseType())) {
                        typeString = mimeTypesByExtension.get(0).toString();
                    } else {
                        typeString = pickBestMimeType(mimeTypesByExtension);
                    }
                }
            }
            return typeString == null ? "" : typeString;
        }
        return bestType.toString();
    }

    /**
     * Content types are added before extension types into an insertion-ordered set, so duplicates
     * collapse and content comes first. UNKNOWN_MIME_TYPE is removed from the argument collections
     * themselves, which changes the callers' lists. If no names remain, the octet-stream string is
     * returned.
     */
    private static String pickBestMimeType(final Collection<MimeType> extensionMimeTypes, final Collection<MimeType> contentMimeTypes) {
        final Set<String> mimeTypeNames = new LinkedHashSet<>();
        if (contentMimeTypes != null) {
            contentMimeTypes.remove(UNKNOWN_MIME_TYPE);

            for (final MimeType mimeType : contentMimeTypes) {
                mimeTypeNames.add(mimeTypeStringValue(mimeType));
            }
        }

        if (extensionMimeTypes != null) {
            extensionMimeTypes.remove(UNKNOWN_MIME_TYPE);

            for (final MimeType mimeType : extensionMimeTypes) {
                mimeTypeNames.add(mimeTypeStringValue(mimeType));
            }
        }
        if (mimeTypeNames.isEmpty()) {
            return UNKNOWN_MIME_TYPE.toString();
        }

        return MIME_TYPE_MAP.preferredMimeType(mimeTypeNames);
    }

    private static String pickBestMimeType(final Collection<MimeType> mimeTypes) {
        return pickBestMimeType(mimeTypes, null);
    }

    private static String mimeTypeStringValue(final MimeType mimeType) {
        // The cast requires a MimeTypeImpl; any other implementation throws ClassCastException.
        // Only media type and subtype are joined.
        return ((MimeTypeImpl) mimeType).getMediaType() + '/' + mimeType.getSubType();
    }

    /**
     * The proposed extension, in lower case, is kept if the type lists it. Otherwise the table's
     * extension for the type is used when the type has any. Failing both, including a null type,
     * the proposal is returned unchanged. Example: "JPEG" becomes "jpeg" if that extension is
     * listed for the type.
     */
    @findbugs.SuppressWarnings("NP_LOAD_OF_KNOWN_NULL_VALUE")
    public static String getBestExtension(final MimeType mimeType, final String proposedExtension) {
		final List<String> extensionsForMimeType = getExtensionsForMimeType(mimeType);
        final String extLowerCase = proposedExtension != null ? proposedExtension.toLowerCase(Locale.ENGLISH) : null;
        if (extensionsForMimeType.contains(extLowerCase)) {
            return extLowerCase;
        } else if (!extensionsForMimeType.isEmpty()) {
            return MIME_TYPE_MAP.getExtensionFromMimeType(mimeType);
        }
        return proposedExtension;
	}


}
