/*
 * Turns Image wrappers, snippet thumbnails and store elements into Swing icons or URL strings for
 * display. Each Image entry point passes an anonymous Consumer to supply, so the source kind picks
 * the branch: icons pass through or are scaled, media go through the store's preview bytes, and
 * URLs are loaded or returned. Media are read only when they have no permission support or the
 * permission allows reading, and load failures are logged, so callers must expect null.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.base.Logging;
import de.galbevo.common.imaging.IconUtil;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.mediastore.PictureResolution;
import de.galbevo.firstspirit.access.store.templatestore.PreviewImageProvider;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public enum Images {;

	public static final Class<Images> LOGGER = Images.class;

	/**
	 * Bound in pixels for both width and height in the snippet and element overloads; being a
	 * mutable static, changing it alters every later default-size call.
	 */
	public static int DEFAULT_PREVIEW_IMAGE_MAX_SIZE = 30;

	/**
	 * Returns an unscaled icon: an icon source as is, a medium's preview image at its own size, or
	 * an icon loaded from the URL.
	 */
	public static Icon getIcon(final Image<?> image, final Language language) {
		if (image == null) {
			return null;
		}
		return image.supply(new Image.Consumer<Icon>() {

			@Override
			public Icon consume(final Icon defaultIcon) {
				return defaultIcon;
			}

			@Override
			public Icon consume(final Media media) {
				final java.awt.Image previewImage = getPreviewImageFromMedium(media, language);
				if (previewImage != null) {
					return new ImageIcon(previewImage);
				}
				return null;
			}

			@Override
			public Icon consume(final String url) {
				return createIconFromUrl(url);
			}

		});
	}

	/**
	 * Icons become a data URL of their rendered image, URL sources come back unchanged, and media
	 * go through the private overload below.
	 */
	public static String getUrl(final Image<?> image, final Language language) {
		if (image == null) {
			return null;
		}
		return image.supply(new Image.Consumer<String>() {

			@Override
			public String consume(final Icon defaultIcon) {
				return ImageUtil.computeDataUrl(ImageUtil.iconToImage(defaultIcon));
			}

			@Override
			public String consume(final Media media) {
				return getUrl(media, language);
			}

			@Override
			public String consume(final String url) {
				return url;
			}

		});
	}

	private static String getUrl(final Media media, final Language language) {
		// Readable when the medium has no permission support at all or the permission grants read;
		// otherwise the method falls through to null.
		if (!media.isPermissionSupported() || media.getPermission().canRead()) {
			// Language-independent media are asked for their picture with a null language, so the
			// given language only matters for language-dependent media.
			final Picture picture = media.getPicture(media.isLanguageDependent() ? language : null);
			if (picture != null) {
				final Project project = media.getProject();
				final Resolution originalResolution = project.getOriginalResolution();
				// The extension in the data URL comes from the picture's resolution at the
				// project's original resolution, not from the preview bytes.
				final PictureResolution pictureResolution = picture.getPictureResolution(originalResolution);
				try {
					final byte[] preview = picture.getPreviewImage();
					if (preview == null) {
						return null;
					}
					return ImageUtil.computeDataUrl(preview, pictureResolution.getExtension());
				} catch (final IOException e) {
					Logging.logError("Failed loading preview image", e, Images.class, false);
				}
			}
		}
		return null;
	}

	/**
	 * Same dispatch as the unscaled overload, but each result passes through
	 * ImageUtil.computeFittingImage or IconUtil.scaleIcon with maxWidth and maxHeight.
	 */
	public static Icon getIcon(final Image<?> image, final int maxWidth, final int maxHeight, final Language language) {
		if (image == null) {
			return null;
		}
		return image.supply(new Image.Consumer<Icon>() {

			@Override
			public Icon consume(final Icon defaultIcon) {
				return createImageIcon(ImageUtil.iconToImage(defaultIcon), maxWidth, maxHeight);
			}

			@Override
			public Icon consume(final Media media) {
				return createImageIcon(media, language, maxWidth, maxHeight);
			}

			@Override
			public Icon consume(final String url) {
				return createIconFromUrl(url, maxWidth, maxHeight);
			}

		});
	}

	/**
	 * Uses the provider's thumbnail for the language at the default preview size; a null provider,
	 * missing thumbnail or failed conversion all give null.
	 */
	public static Icon getIcon(final SnippetProvider snippetProvider, final Language language) {
		if (snippetProvider != null) {
			final Image<?> thumb = snippetProvider.getThumbnail(language);
			if (thumb != null) {
				final Icon icon = getIcon(thumb, DEFAULT_PREVIEW_IMAGE_MAX_SIZE, DEFAULT_PREVIEW_IMAGE_MAX_SIZE, language);
				if (icon != null) {
					return icon;
				}
			}
		}
		return null;
	}

	/**
	 * Media are checked first, so an element that is both media and a preview image provider takes
	 * the media path; any other element type yields null. Provider decoding errors and runtime
	 * exceptions are logged at debug level and give null.
	 */
	public static Icon getIcon(final IDProvider element, final Language language) {
		final Icon icon;
		if (element instanceof Media) {
			icon = createImageIcon((Media) element, language, DEFAULT_PREVIEW_IMAGE_MAX_SIZE, DEFAULT_PREVIEW_IMAGE_MAX_SIZE);
		} else if (element instanceof PreviewImageProvider) {
			try {
				final byte[] previewImage = ((PreviewImageProvider) element).getPreviewImage();
				if (previewImage == null) {
					return null;
				}
				final BufferedImage image = ImageUtil.loadImageFromByteArray(previewImage);
				icon = createImageIcon(image, DEFAULT_PREVIEW_IMAGE_MAX_SIZE, DEFAULT_PREVIEW_IMAGE_MAX_SIZE);
			} catch (final RuntimeException | IOException e) {
				Logging.logDebug("cannot generate thumbnail for " + element, e, LOGGER);
				return null;
			}
		} else {
			icon = null;
		}
		return icon;
	}

	public static ImageIcon createImageIcon(final Media media, final Language language, final int maxWidth, final int maxHeight) {
		return createImageIcon(getPreviewImageFromMedium(media, language), maxWidth, maxHeight);
	}

	/**
	 * Null in gives null out, and so does a null fitting image from ImageUtil.
	 */
	public static ImageIcon createImageIcon(final java.awt.Image image, final int maxWidth, final int maxHeight) {
		if (image == null) {
			return null;
		}
		final java.awt.Image fittingImage = ImageUtil.computeFittingImage(image, maxWidth, maxHeight);
		return fittingImage != null ? new ImageIcon(fittingImage) : null;
	}

	public static Icon createIconFromUrl(final String url) {
		try {
			// Only a malformed URL gives null; a well-formed URL yields an ImageIcon even if
			// nothing could be loaded from it.
			return new ImageIcon(new URL(url));
		} catch (final MalformedURLException ignore) {
			return null;
		}
	}

	public static Icon createIconFromUrl(final String url, final int maxWidth, final int maxHeight) {
		final Icon i = createIconFromUrl(url);
		return i != null ? IconUtil.scaleIcon(i, maxWidth, maxHeight) : null;
	}

	/**
	 * Decodes the preview bytes of a picture or file medium, passing the language through
	 * unchanged unlike the URL path; a null medium, unreadable permission, other media types,
	 * missing or empty preview data and logged load failures all return null.
	 */
	public static java.awt.Image getPreviewImageFromMedium(final Media medium, final Language language) {
		if (medium == null) {
			return null;
		}
		if (!medium.isPermissionSupported() || medium.getPermission().canRead()) {
			// media type 1: picture
			if (medium.getType() == Media.PICTURE) {
				final Picture picture = medium.getPicture(language);
				if (picture != null) {
					try {
						final byte[] previewImage = picture.getPreviewImage();
						if (previewImage == null || previewImage.length <= 0) {
							return null;
						}
						return ImageUtil.loadImageFromByteArray(previewImage);
					} catch (final SecurityException | IOException e) {
						Logging.logError("Failed loading preview image.", e, Images.class);
					}
				}
			// media type 0: file
			} else if (medium.getType() == Media.FILE) {
				final File file = medium.getFile(language);
				if (file != null) {
					try {
						final byte[] previewImage = file.getPreviewImage();
						if (previewImage == null || previewImage.length <= 0) {
							return null;
						}
						return ImageUtil.loadImageFromByteArray(previewImage);
					} catch (final SecurityException | IOException e) {
						Logging.logError("Failed loading preview image.", e, Images.class);
					}
				}
			}
		}
		return null;
	}

}
