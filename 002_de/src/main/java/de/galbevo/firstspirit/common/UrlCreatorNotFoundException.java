package de.galbevo.firstspirit.common;

/**
 * Exception that should get thrown if an instance of {@link UrlCreator} could not be found.
 */
public class UrlCreatorNotFoundException extends IllegalStateException {

	private static final long serialVersionUID = 8343108258238581554L;

	private final String _specificationName;

	/**
	 * Constructor with error message.
	 * @param message Error message.
	 * @param specificationName Name of the specification on which the {@link UrlCreator} was not found.
	 */
	public UrlCreatorNotFoundException(String message, String specificationName) {
		// A null cause leaves the exception without a cause.
		this(message, specificationName, null);
	}

	/**
	 * Constructor with error message and cause.
	 * @param message Error message.
	 * @param cause Cause of the exception.
	 * @param specificationName Name of the specification on which the {@link UrlCreator} was not found.
	 */
	public UrlCreatorNotFoundException(String message, String specificationName, Throwable cause) {
		super(message, cause);
		// The specification name may be null. It is stored as given and never checked.
		_specificationName = specificationName;
	}

	/**
	 * Returns the name of the specification on which the {@link UrlCreator} was not found.
	 * @return Name of the specification on which the {@link UrlCreator} was not found.
	 */
	public String getSpecificationName() {
		return _specificationName;
	}
}
