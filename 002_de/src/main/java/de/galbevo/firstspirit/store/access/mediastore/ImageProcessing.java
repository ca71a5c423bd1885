package de.galbevo.firstspirit.store.access.mediastore;

import com.google.common.annotations.GwtCompatible;

/**
 * Description of tilt and mirror, of pictures and videos.
 */
@GwtCompatible
public enum ImageProcessing {

	/** Identical to picture */
	NORMAL_0(0, false),
	/** Rotated to the right for 90 */
	NORMAL_90(90, false),
	/** Rotated for 180 degrees */
	NORMAL_180(180, false),
	/** Rotated to the right for 270 degrees */
	NORMAL_270(270, false),
	/** Flipped horizontally */
	FLIPPED_0(0, true),
	/** Flipped horizontally, rotated to the right for 90 */
	FLIPPED_90(90, true),
	/** Flipped, rotated for 180 degrees */
	FLIPPED_180(180, true),
	/** Flipped, rotated to the right for 270 degrees */
	FLIPPED_270(270, true);

	private int _degree;
	private boolean _flipped;

	ImageProcessing(final int degree, final boolean flipped) {
		_degree = degree;
		_flipped = flipped;
	}

	/**
	 * Returns the combination of the current rotation and flipping.
	 * @param left the direction
	 * @return the resulting value of the image rotation
	 */
	public ImageProcessing rotate(final boolean left) {
		// Rotating left from 0 would give -90, and Java's % keeps the sign, so valueOf would
		// reject it; 0 is mapped to 270 directly.
		if (left && getDegree() == 0) {
			return ImageProcessing.valueOf(270, isFlipped());
		}
		else {
			// Rotating right from 270 gives 360, which valueOf folds back to 0; rotating left from
			// 90 gives 0.
			return ImageProcessing.valueOf(getDegree() + (left ? -1 : 1) * 90, isFlipped());
		}
	}

	/**
	 * Flip image horizontally or vertically
	 * @param horizontal whether to flip horizontally
	 * @return the result of flipping
	 */
	public ImageProcessing flip(final boolean horizontal) {
		// A flip across the other axis equals a horizontal flip plus a half turn, so when the axes
		// differ the degree moves by 180, e.g. NORMAL_0 flipped vertically gives FLIPPED_180.
		if ((horizontal && getDegree() % 180 == 90) || (!horizontal && getDegree() % 180 == 0)) {
			return ImageProcessing.valueOf(getDegree() + 180, !isFlipped());
		}
		else {
			return ImageProcessing.valueOf(getDegree(), !isFlipped());
		}
	}


	/**
	 * Gives the rotation direction
	 * @return rotation in degrees: 0, 90, 180, 270
	 */
	public int getDegree() {
		return _degree;
	}

	/**
	 * Returns if the image has implict flipping
	 * @return <code>true</code> if flipped
	 */
	public boolean isFlipped() {
		return _flipped;
	}

	/**
	 * Returns if the image has an implict tilt.
	 * @return <code>true</code> if the rotation is approximately perpendicular to the original
	 */
	public boolean isTilted() {
		return (getDegree() % 180 == 90);
	}

	/**
	 * {@link ImageProcessing}-Factory
	 *
	 * @param degree {@link #getDegree()}-value.
	 * @param flipped {@link #isFlipped()} -value.
	 * @return Matching {@link ImageProcessing}-Enum-Value
	 * @exception IllegalArgumentException if no {@link ImageProcessing} exists having the given values
	 */
	public static ImageProcessing valueOf(int degree, final boolean flipped) {
		// Only non-negative multiples of 90 are accepted; a negative input keeps its sign after %
		// and falls through to the exception, e.g. -90 is rejected while 450 gives 90.
		degree = degree % 360;
		if (!flipped) {
			switch(degree) {
				case 0: return NORMAL_0;
				case 90: return NORMAL_90;
				case 180: return NORMAL_180;
				case 270: return NORMAL_270;
			}
		} else {
			switch (degree) {
				case 0: return FLIPPED_0;
				case 90: return FLIPPED_90;
				case 180: return FLIPPED_180;
				case 270: return FLIPPED_270;
			}
		}
		throw new IllegalArgumentException("degree must fit to: 0\u00b0, 90\u00b0, 180\u00b0 or 270\u00b0");
	}
}
