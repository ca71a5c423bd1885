package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.common.base.Logging;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.Images;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeUtilFacade;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A parameter set in which values can be inserted either as objects of the respective FSM model classes
 * (when they are known) or as plain strings. They will be converted into strings (for text and attribute values)
 * or HTML real HTML content as part of the template rendering.
 */
public class ParameterSetImpl implements DataTemplating.ParameterSet, Iterable<Map.Entry<String, ParameterSetImpl.Renderer>> {

	/**
	 * Produces the final markup for one parameter; the language is passed so language-dependent
	 * values such as media URLs and display names resolve at render time, not when added.
	 */
	public interface Renderer {
		String render(Language language);
	}

	/**
	 * Decides how a stored string is escaped on output: normalized for element content, normalized
	 * for attribute values, or passed through unchanged.
	 */
	private enum TextMode {
		HTML { @Override String render(String text) { return XmlUtilities.normalizeText(text); } },
		ATTRIBUTE { @Override String render(String text) { return XmlUtilities.normalizeAttribute(text); } },
		PLAIN { @Override String render(String text) { return text; } };

		abstract String render(String text);
	}

	private static class Text implements Renderer {
		private final String _text;
		private final TextMode _mode;

		private Text(final String text, final TextMode mode) {
			_text = text;
			_mode = mode;
		}

		@Override
		public String render(final Language language) {
			return _mode.render(_text);
		}
	}

	/**
	 * Renders an agency image as an img tag whose URL is looked up per language; only the alt text
	 * is normalized, the URL is inserted as returned.
	 */
	private static class Img implements Renderer {
		private final Image<?> _image;
		private final String _altText;

		private Img(final Image<?> image, final String altText) {
			_image = image;
			_altText = altText;
		}

		@Override
		public String render(final Language language) {
			final String url = Images.getUrl(_image, language);
			return "<img src=\"" + url + "\" alt=\"" + XmlUtilities.normalizeAttribute(_altText) + "\"/>";
		}
	}

	/**
	 * Renders a picture medium inline as a data URL so the output needs no further request for the
	 * image; anything else falls back to an underlined display name.
	 */
	private static class Medium implements Renderer {
		private final Media _media;
		private final Resolution _resolution;

		private Medium(final Media media, final Resolution resolution) {
			_media = media;
			_resolution = resolution;
		}

		@Override
		public String render(final Language language) {
			final String displayName = _media.getDisplayName(language);
			// type 1: picture media
			if (_media.getType() == 1) {
				final Picture picture = _media.getPicture(language);
				assert picture != null;

				Resolution resolution = _resolution;
				// Used when no resolution is given or the given one is rejected, because the
				// original is then read and labelled as jpg.
				String extension = "jpg"; // directly use original as jpg or generate jpg from original
				if (resolution != null) {
					try {
						// An IllegalStateException here means the resolution is invalid for this
						// picture; the resolution is reset so the original is read instead.
						extension = picture.getPictureResolution(resolution).getExtension();
					} catch(IllegalStateException e) {
						// fall back to original if resolution is invalid
						resolution = null;
					}
				}
				if (resolution == null) {
					// Covers both a null resolution from the caller and one rejected above.
					resolution = _media.getProject().getOriginalResolution();
				}
				try {
					final InputStream inputStream = picture.getInputStream(resolution);
					if (inputStream != null) {
						// The whole picture is read into memory before encoding, so large
						// originals produce correspondingly large data URLs.
						byte[] bytes = IoUtil.inputStreamToByteArray(inputStream, -1, true);
						final String mimeType = MimeUtilFacade.getMimeTypeFromExtension(extension);
						// Falls back to image/jpeg when the extension has no known MIME type.
						final String url = ImageUtil.computeDataUrl(bytes, mimeType != null ? mimeType : "image/jpeg");
						return "<img src=\"" + url + "\" alt=\"" + XmlUtilities.normalizeAttribute(StringUtil.stripHtml(displayName)) + "\"/>";
					} else {
						Logging.logWarning("Image '" + displayName + "' has no image data for the requested resolution '"
								+ resolution.getUid() + "'.", ParameterSetImpl.class);
					}
				} catch (IOException e) {
					Logging.logWarning("Could not load image for '" + displayName + "'.", e, ParameterSetImpl.class);
				}
			} else {
				Logging.logWarning("Unsupported media type.", ParameterSetImpl.class);
			}
			// Reached when the media is not a picture, has no data for the resolution, or fails to
			// load; HTML is stripped from the name before normalizing.
			return "<span style=\"text-decoration: underline;\">'" + XmlUtilities.normalizeAttribute(StringUtil.stripHtml(displayName)) + "'</span>";
		}
	}

	/**
	 * Keyed by parameter name; adding a name that already exists replaces its earlier renderer.
	 */
	private final HashMap<String, Renderer> _parameters = new HashMap<String, Renderer>();

	/**
	 * Adds a plain text parameter to this parameter set.
	 */
	public void addText(final String name, final String text) {
		_parameters.put(name, new Text(text, TextMode.HTML));
	}

	/**
	 * Adds a HTML formatted text parameter to this parameter set.
	 */
	public void addHtml(final String name, final String html) {
		_parameters.put(name, new Text(html, TextMode.PLAIN));
	}

	/**
	 * Adds a plain text attribute parameter to this parameter set.
	 */
	public void addAttribute(final String name, final String text) {
		_parameters.put(name, new Text(text, TextMode.ATTRIBUTE));
	}

	/**
	 * Adds an image media parameter.
	 */
	public void addImage(final String name, final Image<?> image, final String altText) {
		_parameters.put(name, new Img(image, altText));
	}

	/**
	 * Adds a media, e.g. an image or an file, as parameter.
	 *
	 * @param name the name of the parameter
	 * @param media the media object, not allowed to be null
	 * @param resolution the resolution to use, may be null; in that case the original resolution is used
	 */
	public void addMedium(final String name, final Media media, final Resolution resolution) {
		_parameters.put(name, new Medium(media, resolution));
	}

	/**
	 * Gets the value of the given parameter.
	 */
	public Renderer get(final String name) {
		// Returns null for a name that was never added.
		return _parameters.get(name);
	}

	@Override
	public Iterator<Map.Entry<String, Renderer>> iterator() {
		// Iteration order follows HashMap and is not the order of insertion.
		return _parameters.entrySet().iterator();
	}
}
