package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.server.mediamanagement.mime.MimeType;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeTypeList;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * The MimeTypeAgent allows to determine the mime type of input streams.
 * It is possible to add custom mime types with the server property {@code mime.types.additional},
 * a semicolon separated list of colon separated mappings.
 */
public interface MimeTypeAgent {

	/**
	 * SpecialistType for the MimeTypeAgent.
	 */
	SpecialistType<MimeTypeAgent> TYPE = new SpecialistType<MimeTypeAgent>() {
	};

	/**
	 * Add a custom mapping to extend the supported mime types.
	 *
	 * @param mimeType  the MIME type
	 * @param extension the extension
	 */
	void addMimeType(String mimeType, String extension);

	/**
	 * Guess the MIME type from the given input stream.
	 *
	 * @param inputStream the stream of bytes to evaluate
	 * @return the guessed MIME types, most likely first
	 */
	MimeTypeList guessMimeTypes(InputStream inputStream);

	/**
	 * Guess the MIME type from the given input file.
	 *
	 * @param inputFile the file to evaluate
	 * @return the guessed MIME types, most likely first
	 */
	List<MimeType> guessMimeTypes(File inputFile);

	/**
	 * Guess the MIME type from the given image.
	 *
	 * @param image the image to evaluate
	 * @return the guessed MIME types, most likely first
	 */
	List<MimeType> guessMimeTypes(BufferedImage image);

	/**
	 * Reduce the given list of mime types to a single, best mime type.
	 * If a list of extensions is returned by MimeTypes, this method tries to find and return the best match.
	 * If no match is found, the first mime type in the list (the most likely) will be returned.
	 *
	 * @param mimeTypes the list of mime types
	 * @param extension the extension of the file to evaluate
	 * @return the "very best" mime type
	 */
	MimeType getBestMimeType(List<MimeType> mimeTypes, String extension);

	/**
	 * Determines the best file extension for the given mime type.
	 *
	 * If the given mime type can be associated with multiple file extensions, only one will be returned.
	 * To support a better selection, it is possible to pass the extension of a proposed file.
	 * If the extension goes together with the given mime type, it will be returned. Otherwise, the first entry of the
	 * extensions list will be returned.
	 *
	 * @param mimeType          a guessed mime type
	 * @param proposedExtension an optional proposal
	 * @return the "very best" extension for the given mime type
	 */
	String getBestExtension(MimeType mimeType, String proposedExtension);
}
