package de.galbevo.firstspirit.store.access.mediastore;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.access.store.mediastore.UploadRejectedException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This exception is thrown if an used media does not satisfy the constraints defined in the format.<br>
 * It is thrown if the filename, mime type or size of the selected media does not match the element type configuration.
 */
public class MediaConstraintsException extends UploadRejectedException {
	private static final long serialVersionUID = 1L;

	private EXCEPTION_VARIANT _exceptionVariant;

	/**
	 * Describes the origin of the exception for e.g. internationalisation by providing a default message.
	 */
	public enum EXCEPTION_VARIANT {

		/**
		 * This variant is used when no other variant is applicable. It describes a general constraint violation.
		 */
		MEDIA_NO_TYPE {
			@Override
			public String getDefaultMessage(final Map<String, String> params) {
				return "Media constraint violated.";
			}
		},
		/**
		 * Size of the media is to large.
		 */
		MEDIA_SIZE_EXCEEDED {
			@Override
			public String getDefaultMessage(final Map<String, String> params) {
				final String size = params.get("size");
				final String allowedSize = params.get("allowed_size");
				return "The file size (" + size + ") exceeds the set limit of " + allowedSize + '.';
			}
		},
		/**
		 * The filename extension of the media does not match the allowed list.
		 */
		MEDIA_EXTENSION_REJECTED {
			@Override
			public String getDefaultMessage(final Map<String, String> params) {
				final String extension = params.get("extension");
				final String mimeType = params.get("mime_type");
				final String allowedExtensions = params.get("allowed_extensions");

				return "The filename extension '" + extension + " (" + mimeType + ")' is not included in the list of allowed extensions (" + allowedExtensions + ").";
			}
		},
		/**
		 * The filename extension of the media does not match to the mimetype of the file content.
		 */
		MEDIA_EXTENSION_MIME_MISMATCH {
			@Override
			public String getDefaultMessage(final Map<String, String> params) {
				final String mimeType = params.get("mime_type");
				final String allowedExtensions = params.get("allowed_extensions");

				return "The detected mime-type (" + mimeType + ") does not match any of the allowed extensions (" + allowedExtensions + ").";
			}
		},
		/**
		 * The filename extension is not supported by FS.
		 */
		MEDIA_EXTENSION_UNSUPPORTED {
			@Override
			public String getDefaultMessage(final Map<String, String> params) {
				final String extension = params.get("extension");
				final String mimeType = params.get("mime_type");
				final String supportedExtensions = params.get("supported_extensions");

				return "The filename extension '" + extension + " (" + mimeType + ")' is not included in the list of supported extensions (" + supportedExtensions + ").";
			}
		};

		private EXCEPTION_VARIANT() {}
		
		/**
		 * Returns the human-readable English default message returned by {@link MediaConstraintsException} instances if no message and no localizable exception has been used.
		 * <p>
		 * Can be used to read the embedded variables for localization.
		 * @param params a {@link java.util.HashMap} with all parameters used in the message (can be retrieved by {@link MediaConstraintsException#getParams()} from an exception)
		 * @return the default message (english) as {@link String}
		 */
		abstract public String getDefaultMessage(Map<String, String> params);
	}

	/**
	 * Creates a new exception with this class as the cause and the specified detail message.
	 *
	 * @param message Message which will describe the cause of the exception to the user.
	 */
	public MediaConstraintsException(String message) {
		super(message);
	}

	/**
	 * Creates a new exception with this class as the cause and the specified detail message and set of parameters.
	 *
	 * @param message Message which will describe the cause of the exception to the user.
	 * @param params parameters that can be used to internationalize or format the message. (Additional to the parameters
	 * 		  provided by the exception variant.)
	 * @see de.galbevo.firstspirit.store.access.mediastore.MediaConstraintsException.EXCEPTION_VARIANT#getDefaultMessage(java.util.Map)
	 * 		See EXCEPTION_VARIANT#getDefaultMessage(Map) for key-value-pairs on each variant
	 */
	public MediaConstraintsException(final String message, final Map<String, String> params) {
		this(message, params, EXCEPTION_VARIANT.MEDIA_NO_TYPE);
	}

	/**
	 * Creates a new exception with this class as the cause and the specified detail message and parameters.
	 *
	 * @param message Message which will describe the cause of the exception to the user.
	 * @param params parameters that can be used to internationalize or format the message. (Additional to the parameters
	 * 		  provided by the exception variant.)
	 * @param type exception variant.
	 * @see de.galbevo.firstspirit.store.access.mediastore.MediaConstraintsException.EXCEPTION_VARIANT#getDefaultMessage(java.util.Map)
	 * 		See EXCEPTION_VARIANT#getDefaultMessage(Map) for key-value-pairs on each variant.
	 */
	public MediaConstraintsException(String message, final Map<String, String> params, final EXCEPTION_VARIANT type) {
		super(message);
		// For MEDIA_SIZE_EXCEEDED every value is parsed as a long, so a non-numeric value there
		// throws NumberFormatException from this constructor.
		this._params = getHumanReadableSize(params, type);
		this._exceptionVariant = type;
	}

	/**
	 * Internal constructor to support multi language messages.
	 *
	 * @param localizableCause the localizable exception
	 * @param params the params for the exception
	 * @param type the type of the exception
	 * @hidden
	 */
	@HideJavaDoc
	MediaConstraintsException(final Throwable localizableCause, final Map<String, String> params, final EXCEPTION_VARIANT type) {
		super(null, localizableCause);
		// The one-argument overload leaves params as given, because it uses MEDIA_NO_TYPE; any
		// size formatting is expected to be done by the caller.
		this._params = getHumanReadableSize(params);
		this._exceptionVariant = type;
	}

	/**
	 * Get the params with the file size as human-readable value (depending on the size).
	 *
	 * @param params Map of parameters provided by the exception constructor.
	 * @return <i>params</i> unchanged, as no size variant is given.
	 */
	public static Map<String, String> getHumanReadableSize(final Map<String, String> params) {
		return getHumanReadableSize(params, EXCEPTION_VARIANT.MEDIA_NO_TYPE);
	}

	/**
	 * Get the params with the file size as human-readable value (depending on the size).
	 *
	 * @param params Map of parameters provided by the exception constructor.
	 * @param exceptionVariant the exception variant.
	 * @return for {@link EXCEPTION_VARIANT#MEDIA_SIZE_EXCEEDED} a copy of <i>params</i> with all values in a
	 * human-readable size form, otherwise <i>params</i> itself.
	 */
	@HideJavaDoc
	protected static Map<String, String> getHumanReadableSize(final Map<String, String> params, final EXCEPTION_VARIANT exceptionVariant) {
		// Only the size variant is converted; every entry must hold a number, and a null map
		// throws here but is passed on unchanged for other variants.
		if (exceptionVariant == EXCEPTION_VARIANT.MEDIA_SIZE_EXCEEDED) {
			final Map<String, String> map = new HashMap<>();
			for (final Map.Entry<String, String> entry : params.entrySet()) {
				final long value = Long.valueOf(entry.getValue());
				map.put(entry.getKey(), StringUtil.getHumanReadableSize(value, StringUtil.SizeUnit.DYNAMIC, true, 2));
			}
			return map;
		} else {
			return params;
		}
	}

	/**
	 * Get the exception variant that describes the origin of the exception.
	 *
	 * @return {@link EXCEPTION_VARIANT} set.
	 */
	public EXCEPTION_VARIANT getExceptionType() {
		return _exceptionVariant;
	}

	/**
	 * List of parameters used in the exception message.<br>
	 *
	 * @return a map with parameters that may be used in the message.
	 * @see de.galbevo.firstspirit.store.access.mediastore.MediaConstraintsException.EXCEPTION_VARIANT#getDefaultMessage(java.util.Map)
	 */
	public Map<String, String> getParams() {
		// This wraps the stored map without copying it, so a caller's map given for a non-size
		// variant can still change what this returns.
		return Collections.unmodifiableMap(_params);
	}

	@Override
	public String getMessage() {
		final String originalMessage = super.getMessage();
		if (originalMessage == null || originalMessage.isEmpty()) {
			// With the message-only constructor both _params and _exceptionVariant stay null, so
			// an empty message here throws NullPointerException.
			return _exceptionVariant.getDefaultMessage(_params);
		} else {
			return originalMessage;
		}
	}

	private Map<String, String> _params;
	private String _fallbackMessage;
}
