/*
 * Wraps a mime-util MimeType and forwards base type, sub type, equality, hash code, specificity
 * and ordering to it. The file extension comes from the two-argument constructor or, if none was
 * given, is looked up through MimeUtilFacade on first request and cached.
 */
package de.galbevo.firstspirit.server.mediamanagement.mime;

import eu.medsea.mimeutil.MimeException;
import eu.medsea.mimeutil.TextMimeType;

import java.util.Collection;
import java.util.List;

/**
 * Impl of the mime type with utility functions to get the extension of the mime type. This is necessary to be able to
 * override the default extension of this mime type.
 */
public final class MimeTypeImpl implements MimeType {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("NonSerializableFieldInSerializableClass")
	private final eu.medsea.mimeutil.MimeType _delegate;
	/**
	 * Stays null until set by the two-argument constructor or filled by the first getExtension
	 * call.
	 */
	private String _extension;

	MimeTypeImpl(final eu.medsea.mimeutil.MimeType delegate) {
		_delegate = delegate;
	}

	public MimeTypeImpl(final String mimeType, final String extension) {
		_extension = extension;
		try {
			_delegate = new eu.medsea.mimeutil.MimeType(mimeType);
		} catch (final MimeException e) {
			// Parse failures from the library surface as the unchecked MimeTypeException with the
			// same message.
			throw new MimeTypeException(e.getMessage());
		}
	}

	public MimeTypeImpl(final String mimeType) {
		try {
			_delegate = new eu.medsea.mimeutil.MimeType(mimeType);
		} catch (final MimeException e) {
			throw new MimeTypeException(e.getMessage());
		}
	}

	@Override
	public String getExtension() {
		if (_extension == null) {
			// The looked-up value is cached; if the lookup yields null, it runs again on every
			// later call.
			_extension = MimeUtilFacade.getBestExtension(this, null);
		}
		return _extension;
	}

	@Override
	public Collection<String> getExtensions() {
		final List<String> extensions = MimeUtilFacade.getExtensionsForMimeType(this);
		// With no registered extensions, the single best extension, including one given at
		// construction, is added so the result is not left empty.
		if (extensions.isEmpty()) {
			final String extension = getExtension();
			if (extension != null) {
				extensions.add(extension);
			}
		}
		return extensions;
	}

	@Override
	public String getBaseType() {
		return _delegate.getMediaType();
	}

	@Override
	public String getSubType() {
		return _delegate.getSubType();
	}

	public String getMediaType() {
		return _delegate.getMediaType();
	}

	@Override
	public int hashCode() {
		return _delegate.hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		// Only the delegate is compared, matching hashCode, so two instances differing only in
		// extension are equal.
		if (o instanceof MimeTypeImpl) {
			final MimeTypeImpl mimeType = (MimeTypeImpl) o;
			return _delegate.equals(mimeType._delegate);
		}
		return false;
	}

	@Override
	public String toString() {
		// For text types the string is built from media type and sub type alone.
		if (_delegate instanceof TextMimeType) {
			return _delegate.getMediaType() + '/' + _delegate.getSubType();
		} else {
			return _delegate.toString();
		}
	}

	public int getSpecificity() {
		return _delegate.getSpecificity();
	}

	public int compareTo(@SuppressWarnings("ParameterHidesMemberVariable") final Object delegate) {
		return _delegate.compareTo(delegate);
	}
}
