/*
 * Wraps a BufferedImage as a transfer item with a caller-supplied label and input stream. The
 * header comes from the label and image size, the extract from the color model, and the thumbnail
 * is cached. Equality checks class and project name, compares the images by size, color model and
 * pixels through equalTo, then falls back to payload equality. Dispose releases a
 * ByteNIOBufferedImage payload, runs the parent dispose and drops the cached thumbnail.
 */
package de.galbevo.firstspirit.client.datatransfer.io;

import de.galbevo.common.base.Logging;
import de.galbevo.common.imaging.ByteNIOBufferedImage;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.util.NullSafe;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A simple standard transfer-item that contains BufferedImages.
 * Note that the BufferedImage's data is allowed to be disposed.
 * So the implementation has to know about that and can not rely on it's data.
 */
public class BufferedImageTransferDataItem<T extends BufferedImage> extends SimpleTransferDataItem<T> {


	/**
	 * Shared generator, created on first use, that picks sample pixels when large images are
	 * compared.
	 */
	private static Random _random;

	private final String _label;
	private final InputStream _inputStream;

	private ImageIcon _thumb;

	private String _header;

	public BufferedImageTransferDataItem(final T data, final String label, final InputStream inputStream) {
		super(data);
		_label = label;
		_inputStream = inputStream;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return _inputStream;
	}

	@Override
	public String getHeader() {
		// Built on first call and cached, e.g. label "shot" with a 640x480 image gives "shot (w*h
		// 640*480)".
		if (_header == null) {
			final StringBuilder label = new StringBuilder();
			label.append(_label);
			label.append(" (w*h ");
			label.append(getData().getWidth()).append('*').append(getData().getHeight());
			label.append(')');
			_header = label.toString();
		}
		return _header;
	}

	@Override
	public String getExtract() {
		return getData().getColorModel().toString();
	}

	@Override
	public Icon getThumbnail() {
		// Once built, the thumbnail is cached. For images no larger than 40 pixels on both sides
		// it stays null, so this returns null and repeats the check on every call.
		if (_thumb == null) {
			final int imgWidth = getData().getWidth(null);
			final int imgHeight = getData().getHeight(null);
			float factor = Math.min(40.0f / imgWidth, 40.0f / imgHeight);
			// A factor below 1 means the image is wider or taller than 40 pixels, e.g. 400x100
			// gives min(0.1, 0.4) = 0.1 as the scale.
			if (factor < 1.0F) {
				_thumb = new ImageIcon(ImageUtil.getThumbnail(getData(), factor));
			}
		}
		return _thumb;
	}

	@Override
	protected void finalize() throws Throwable {
		dispose();
		super.finalize();
	}

	@Override
	public void dispose() throws IOException {
		final T data = getData();
		// Only ByteNIOBufferedImage payloads have their data released here; other BufferedImage
		// types are not touched.
		if (data != null && data instanceof ByteNIOBufferedImage) {
			((ByteNIOBufferedImage) data).dispose();
		}

		super.dispose();

		// Drops the cached thumbnail; a later getThumbnail call would build it again from the
		// payload.
		_thumb = null;
	}

	private static Random getRandom() {
		if (_random == null) {
			_random = new Random();
		}
		return _random;
	}

	@Override
	protected boolean equalTo(final AbstractTransferDataItem<T> that) {
		if (this == that) {
			return true;
		}

		if (!(that instanceof BufferedImageTransferDataItem)) {
			return false;
		} else {
			final BufferedImage img0, img1;

			final BufferedImageTransferDataItem<?> thatO = (BufferedImageTransferDataItem<?>) that;

			// The other item's image is img0 and this one's is img1; comparePics reads the same
			// coordinates from both, so the order does not change the result.
			img0 = (BufferedImage) thatO.getData();
			img1 = (BufferedImage) this.getData();

			if (!comparePics(img0, img1)) {
				return false;
			}
		}

		return true;
	}


	private static boolean comparePics(final BufferedImage img1, final BufferedImage img2) {
		if (img1 == img2) {
			return true;
		}
		if (img1 == null || img2 == null) {
			return false;
		}

		// Size and color model are checked first, so mismatched images are rejected without
		// reading any pixel.
		if (img1.getWidth() != img2.getWidth()) {
			return false;
		}
		if (img1.getHeight() != img2.getHeight()) {
			return false;
		}

		if (!img1.getColorModel().equals(img2.getColorModel())) {
			return false;
		}

		return comparePixels(img1, img2);
	}

	private static boolean comparePixels(final BufferedImage img1, final BufferedImage img2) {
		final int width = img1.getWidth();
		final int height = img1.getHeight();
		int pixelToCheck;

		try {
			/*
			Compare the images pixel by pixel.
			 */
			if (width <= (300) && height <= (300) || width * height <= 5000) {
				// Full comparison runs when both sides are at most 300, or the area is at most
				// 5000. For example, 1000x5 (area 5000) is checked pixel by pixel, while 400x300
				// goes to sampling.
				for (int i = 0; i < width; i++) {
					for (int j = 0; j < height; j++) {
						int c1 = img1.getRGB(i, j);
						int c2 = img2.getRGB(i, j);
						if (c1 != c2) {
							return false;
						}
					}
				}
				return true;
			}
			/*
			 * comparing huge pictures takes too long so we randomly check some pixels.
			 * the count of pixel is not fix.
			 * but we count 5 pixel per hundred.
			 */
			else {
				// Samples 5 pixels per hundred, dividing before multiplying: 400x300 gives 120000
				// / 100 * 5 = 6000 random positions, and positions may repeat. Differences at
				// pixels that were not sampled are not seen.
				pixelToCheck = width * height / 100 * 5;

				final Random rand = getRandom();

				for (int count = 0; count < pixelToCheck; count++) {
					final int x = rand.nextInt(width);
					final int y = rand.nextInt(height);

					final int c1 = img1.getRGB(x, y);
					final int c2 = img2.getRGB(x, y);

					if (c1 != c2) {
						return false;
					}
				}
				return true;
			}
		} catch (RuntimeException e) {
			// Any runtime failure while reading pixels is logged at trace level and counted as not
			// equal.
			Logging.logTrace(e.toString(), e, SystemTransferables.class);
			return false;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!this.getClass().isInstance(obj)) {
			return false;
		}
		final AbstractTransferDataItem<?> that = (AbstractTransferDataItem<?>) this.getClass().cast(obj);

		if (!NullSafe.equal(getProjectname(), that.getProjectname())) {
			return false;
		}

		// Unlike the base equals, pixel equality through equalTo is tried first, so two distinct
		// image objects with the same content count as equal. Payload equality only decides when
		// that check fails.
		if (equalTo((AbstractTransferDataItem<T>) that)) {
			return true;
		}

		if (!NullSafe.equal(getData(), that.getData())) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result;
		result = (getData() != null ? getData().getWidth() : 0);
		// Mixes only the image size, which items that compare equal always share.
		result = 31 * result + (getData() != null ? getData().getHeight() : 0);
		return result;
	}
}
