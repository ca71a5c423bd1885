package de.galbevo.firstspirit.store.access.mediastore;

import com.google.common.annotations.GwtCompatible;

/**
 * Represents the possible combinations of tilting and flipping an image would have.
 * <p>
 * Please take notice of the terminology used in this API:
 * <ul>
 * <li>Tilting: rotating an image by a positive multiple of 90° in mathematical direction.</li>
 * <li>Flipping: changing the index of the first pixel from top left (0°) to top right (90°)
 * 			or bottom left (180°) or bottom right (270°).</li>
 * </ul>
 * </p>
 * For example the image presented below is originally oriented as drawn in position 1.
 * <ul>
 * <li><b>tilting:</b> The tilting of the image would change the position of the index of
 * 				the first pixel (the point). In positions 2, 3 and 4 the image is tilted by
 * 				90°, 180° or 270°.</li>
 * <li><b>flipping:</b> The flipping of the image would keep it at position 1 but change the
 * 				axis below the text. Axis points opposite to the flipping so the image would
 * 				be flipped on the x-axis if its axis of rotation is the x-axis.
 * 				In images 5 and 6 you'd see the mirrored letters through tilting around the
 * 				flipping-axis.
 * 				(If you want to find a logical difference (a mathematical group) in combining
 * 				the two processes you can say that tilting is the neutral element, or 0°.)
 * 				</li>
 * </ul>
 * <p>
 * <pre>
 *                          /-----------------|--> x
 *    positions 1 - 4:     | |          axis   |
 *    flipping at 0°       | v textbox         v
 *    has no visible       | [nichtsymmetrischer Text]
 *    effect (0*)!                              *
 *                         |                    0°
 *                         |
 *                         y
 *
 *                                             |--> x  axis
 *    positions 5 and 6:                       |      /
 *    flipping at 180°                         v     /
 *    has visible effect! *   [nicᴗƧʎɯɯǝʇɹᴉɔ ʇǝxʇ]  <----
 *    (180* is the same as 0*  ●                    |
 *    with an additional 180°  |                     \
 *    tilting during flipping) |                      \
 *                             v                       y
 *                             y
 *
 *                             y
 *                             ^
 *                             |      axis
 *    positions 7 and 8:       |      /
 *    flipping at 270°      ●  |     /
 *    effect as like 90°    ⌐[ʇxǝʇ sᴉʇǝɯɔ]       <---
 *    flipping but has      |                \
 *    180° tilting axis     |                 \
 *                          ^                  \
 *                          |                   \
 *                          |--> x               x
 *
 *    Now take a look at this schema again and mirror it at the x axis
 *    or at the y axis and you'll get the positions 10 to 13 or 14 to 17.
 *
 *
 * </pre>
 * The image has an axis like with coordinates but its origin is top left
 * of the image.
 * </p>
 * <p>
 * These are the resulting possible combinations called <code>Orientations</code>.
 * Reminder: flipping is <b>not</b> equivalent to flipping on x or y-axis.
 * Here (images 7 and 8) you see that a 270° flipping results in the same image
 * like a 270 ° rotation with an additional flipping at x-axis. So
 * <code>ImageOrientation.FLIPPED_270</code> is not equivalent to a vertically flipped
 * image but to a horizontally flipped one with an additional 180° tilting.
 * </p>
 * <p>
 * In the following listing flipping is to be understood through
 * the transitions <code>NORMAL_nnn &lt;&dash;&dash;&gt; FLIPPED_nnn</code>.
 * Remember that a tilting by 180° would be the same like a flipping whether
 * vertically or horizontally.
 * <hr/>
 * <img src="doc-files/image-orientations.png" class="image-orientations" style="border:solid; border-width:2px;" alt="Summary of image orientations."/>
 * </p>
 */
@GwtCompatible
public enum ImageOrientation {

    /**
     * Represents an unflipped image which is not tilted.
     */
    NORMAL_0    (0, false),

    /**
     * Represents an unflipped image which is tilted 90° in mathematical direction.
     */
    NORMAL_90   (90, false),

    /**
     * Represents an unflipped image which is tilted 180° in mathematical direction.
     */
    NORMAL_180  (180, false),

    /**
     * Represents an unflipped image which is tilted 270° in mathematical direction.
     */
    NORMAL_270  (270, false),

    /**
     * Represents a flipped image which is not tilted.
     */
    FLIPPED_0   (0, true),

    /**
     * Represents a flipped image which is tilted 90° in mathematical direction.
     */
    FLIPPED_90  (90, true),

    /**
     * Represents a flipped image which is tilted 180° in mathematical direction.
     */
    FLIPPED_180 (180, true),

    /**
     * Represents a flipped image which is tilted 270° in mathematical direction.
     */
    FLIPPED_270 (270, true);

    private final int     _degree;
    private final boolean _flipped;

    /**
     * Degree is always one of 0, 90, 180 or 270; the valueOf switch depends on this.
     */
    ImageOrientation(final int degree, final boolean flipped) {
        _degree = degree;
        _flipped = flipped;
    }

    /**
     * Returns an <code>ImageOrientation</code> which is clock-wise tilted 90 degree.
     *
     * @return The tilted <code>ImageOrientation</code>.
     */
    public ImageOrientation rotateLeft() {
        // Special case for 0 because 0 - 90 is -90, and -90 % 360 is -90 in Java, which valueOf
        // rejects.
        if (getDegree() == 0)
            return ImageOrientation.valueOf(270, this.isFlipped());
        return ImageOrientation.valueOf(getDegree() - 90, this.isFlipped());
    }

    /**
     * Returns an <code>ImageOrientation</code> which is counter-clock-wise tilted 90 degree.
     *
     * @return The tilted <code>ImageOrientation</code>.
     */
    public ImageOrientation rotateRight() {
        // 270 + 90 = 360 wraps to 0 in valueOf through the modulo.
        return ImageOrientation.valueOf(getDegree() + 90, this.isFlipped());
    }

    /**
     * Returns an <code>ImageOrientation</code> which is flipped horizontally.
     *
     * @return The flipped <code>ImageOrientation</code>.
     */
    public ImageOrientation flipHorizontally() {
        // At 90 or 270 the axes are swapped, so a horizontal flip also adds 180 degrees; e.g.
        // NORMAL_90 gives FLIPPED_270.
        if (getDegree() % 180 == 90)
            return ImageOrientation.valueOf(getDegree() + 180, !isFlipped());
        return ImageOrientation.valueOf(getDegree(), !isFlipped());
    }

    /**
     * Returns an <code>ImageOrientation</code> which is flipped vertically.
     *
     * @return The flipped <code>ImageOrientation</code>.
     */
    public ImageOrientation flipVertically() {
        // At 0 or 180 a vertical flip is a horizontal flip plus 180 degrees; e.g. NORMAL_0 gives
        // FLIPPED_180.
        if (getDegree() % 180 == 0)
            return ImageOrientation.valueOf(getDegree() + 180, !isFlipped());
        return ImageOrientation.valueOf(getDegree(), !isFlipped());
    }

    /**
     * Returns the internal degree value describing the counter-clock-wise tilting (0, 90, 180 or 270).
     *
     * @return The tilt in degree.
     */
    public int getDegree() {
        return _degree;
    }

    /**
     * Indicates a flipped orientation.
     *
     * @return <code>true</code> if the image is flipped, else <code>false</code>.
     */
    public boolean isFlipped() {
        return _flipped;
    }

    /**
     * Returns <code>true</code> if the internal degree value indicates a tilt of 90 or 270 degrees.
     *
     * @return <code>true</code> if the internal degree value results in a 90 or 270 degrees tilt, else <code>false</code>.
     */
    public boolean isTilted() {
        return getDegree() % 180 == 90;
    }

    /**
     * Returns an image orientation according to the specified values.
     *
     * @param degree The tilt in degree.
     * @param flipped Whether the orientation is flipped.
     * @return The <code>ImageOrientation</code> with the given degree and flipping.
     * @throws IllegalArgumentException if the degree doesn't fit to 0, 90, 180 or 270. Other values are not supported.
     */
    public static ImageOrientation valueOf(final int degree, final boolean flipped) {
        // Only non-negative multiples of 90 are accepted; 450 maps to 90, while negative values
        // such as -90 leave a negative remainder and throw.
        switch (degree % 360) {
            case 0:
                return (flipped) ? FLIPPED_0 : NORMAL_0;
            case 90:
                return (flipped) ? FLIPPED_90 : NORMAL_90;
            case 180:
                return (flipped) ? FLIPPED_180 : NORMAL_180;
            case 270:
                return (flipped) ? FLIPPED_270 : NORMAL_270;
        }
        throw new IllegalArgumentException("degree must fit to: 0°, 90°, 180° or 270°");
    }
}
