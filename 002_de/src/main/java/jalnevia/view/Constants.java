package jalnevia.view;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public interface Constants
{
	/** A constant representing the x axis (horizontal). */
	public final static int AXIS_X = 0;
	
	/** A constant representing the y axis (vertical). */
	public final static int AXIS_Y = 1;
	
	/** A constant representing the z axis (depth). */
	public final static int AXIS_Z = 2;
	
	/** A constant representing the ascent axis. */
	public final static int AXIS_ASCENT = 3;
	
	/** A constant representing the descent axis. */
	public final static int AXIS_DESCENT = 4;
	
	/** A constant representing the total number of axis elements. */
	public final static int AXIS_COUNT = 5;
	
	// layout direction
	public final static int LAYOUT_X = 0x01;
	/**
	 * LAYOUT_MASK covers both axis bits, so invalidating with it clears X and Y layout together.
	 */
	public final static int LAYOUT_Y = 0x02;
	
	/** A constant representing position depth. */
	public final static int LAYOUT_Z = 0x03;
	public final static int LAYOUT_MASK = 0x03;

	/** Query for the minimum length about of an axis of the view. */
	public final static int SPAN_MINIMUM = 0;
	
	/**
	 * Query for the current length for an axis, for example the
	 * space used to represent a character, line, paragraph, block, etc.
	 */
	public final static int SPAN_CURRENT = -1;
	
	/**
	 * Query for the maximum length on an axis, for example the
	 * maximum width of a character, line, paragraph, or block on
	 * on the x axis (y axis can't be done). The length can also
	 * be used to specify a width to use to find some preferred
	 * length. This is used for example to determine the longest
	 * line with breaks at certain places after loading but before
	 * the view is visible.
	 */
	public final static int SPAN_MAXIMUM = 0x7fffffff;
	
	/** Specifies that no spacing is required above or below. */
	public final static short SPACE_NONE = 0;
	
	/** Specifies that spacing should be placed on a new line. */
	public final static short SPACE_NEWLINE = Short.MAX_VALUE;
	
	// directions
	public final static int DIR_UP = 0;
	public final static int DIR_DOWN = 1;
	public final static int DIR_LEFT = 2;
	public final static int DIR_RIGHT = 3;
	public final static int DIR_BACKWARD = 4;
	public final static int DIR_FORWARD = 5;
	
	// alignments
	public final static int ALIGN_LEFT = 0;
	public final static int ALIGN_RIGHT = 1;
	public final static int ALIGN_CENTER = 2;
	public final static int ALIGN_BLOCK = 4;
	
	public final static int POS_START = 0;
	public final static int POS_END = 1;
	
	/** A starting offset value. */
	public final static int OFFSET_START = 0;
	
	/** An ending offset value. */
	public final static int OFFSET_END = Integer.MAX_VALUE;
	
	/** Constants used to indicate left to right text direction. */
	public final static int TEXT_DIR_L2R = 2;
	
	/** A weak indication of left to right text direction. */
	public final static int TEXT_DIR_L2R_WEAK = 1;
	
	/** A constant used to indicate an neutral text direction. */
	public final static int TEXT_DIR_NEUTRAL = 0;
	
	/** A weak indication of right to left text direction. */
	public final static int TEXT_DIR_R2L_WEAK = -1;
	
	/** A constant used to indicate right to left text direction. */
	public final static int TEXT_DIR_R2L = -2;
	
	/** Specifies to only invalidate the visual content of the view. */
	public final static int UPDATE_CONTENT = 0x01;
	
	/** Specifies to update the visual layout. */
	public final static int UPDATE_LAYOUT = 0x02;
	
	/** Specifies to update the entire view (paint). */
	public final static int UPDATE_PAINT = 0x04;
	
	public final static int TYPE_NONE = 0;
	public final static int TYPE_BLOCK = 1;
	public final static int TYPE_PARAGRAPH = 2;
	public final static int TYPE_INLINE = 3;
	public final static int TYPE_ATTRIBUTES = 4;
	
	public final static char[] EMPTY_CHARS = new char[0];
	
	/**
	 * Shared empty enumeration; nextElement always throws NoSuchElementException.
	 */
	public static final Enumeration EMPTY_ENUMERATION = new Enumeration () {
        public boolean hasMoreElements () {
            return false;
        }

        public Object nextElement () {
            throw new NoSuchElementException ();
        }
	};
}
