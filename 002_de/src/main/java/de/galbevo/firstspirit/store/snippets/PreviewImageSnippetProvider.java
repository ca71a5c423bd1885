/*
 * Turns an element's stored preview image bytes into a thumbnail. The bytes are decoded, scaled
 * down to fit 400x300 if they are larger, wrapped in an icon, and converted by the image agent.
 * Header and extract keep the empty base values.
 */
package de.galbevo.firstspirit.store.snippets;

import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.PreviewImageProvider;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.ImageAgent;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.ImageIcon;

/**
 * A {@link SnippetProvider} implementation for {@link PreviewImageProvider}s that uses the preview image as thumbnail.
 */
public class PreviewImageSnippetProvider extends BasicIDProviderSnippetProvider<PreviewImageProvider> {

	public PreviewImageSnippetProvider(final PreviewImageProvider imageProvider, final BaseContext context) {
		super(imageProvider, context);
	}

	@Override
	public Image<?> getThumbnail(final Language language) {
		try {
			final byte[] previewImage = _element.getPreviewImage();
			if (previewImage == null) {
				return null;
			}
			final ImageAgent imageAgent = _context.requireSpecialist(ImageAgent.TYPE);
			final BufferedImage image = ImageUtil.loadImageFromByteArray(previewImage);
			// Missing bytes, bytes that decode to no image, and read errors all give a null
			// thumbnail rather than a failure.
			if (image == null) {
				return null;
			}
			return imageAgent.getImageFromIcon(generateIcon(image));
		} catch (final IOException e) {
			return null;
		}
	}

	// scales the image down to fit into 400x300, smaller images are kept as they are
	private ImageIcon generateIcon(BufferedImage image) {
		// The smaller of the two ratios keeps the aspect ratio. For example, 800x300 gives
		// min(0.5, 1.0) = 0.5 and becomes 400x150. 200x100 gives 2.0 and is left unscaled.
		final float factor = Math.min(400.0f / (float) image.getWidth(), 300.0f / (float) image.getHeight());
		if (factor < 1.0f) {
			image = ImageUtil.getThumbnail(image, factor);
		}
		return new ImageIcon(image);
	}

}
