/*
 * Paints a list item as a header strip of getListOffset() width on the start side, holding the
 * list image or the item's index text, with the flowed content in the remaining width. The same
 * offset is added to horizontal sizes and to coordinate mapping, and vertical spans are kept at
 * least as tall as the header. setListItemHeader sets the header fields that paint and the span
 * methods read, so it must run before the item is measured or painted. When the parent is not a
 * ListView, the offset is 0 and the item's own style is used.
 */
package jalnevia.list.view;

import jalnevia.view.ContainerView;
import jalnevia.view.FlowView;
import jalnevia.view.LayeredPainter;
import jalnevia.view.Position;
import jalnevia.view.Style;
import jalnevia.view.View;

import java.awt.Rectangle;
import java.awt.Shape;

import org.w3c.dom.Element;

public class ListItemView extends FlowView
{
	/** Image to paint */
	public View img;
	/** Index to paint */
	public char _chars[];
	/** Index of this item */
	public int _index;
	/** the header width */
	public int _headerWidth;
	/** the header height*/
	public int _headerHeight;
	public ListItemView(ContainerView parent, Element element, Style style)
	{
		super(parent, element, style);
	}
	/**
	 * A text direction of zero or more counts as left-to-right; a negative value puts the header
	 * on the right.
	 */
	public boolean isL2R()
	{
		return this.getStyle().getTextDirection() >= 0;
	}
	public void paint(LayeredPainter painter, Shape rect)
	{
		Rectangle r = rect.getBounds();
		// Margins are taken off so the header lies inside them, then put back before super.paint,
		// which gets a rectangle that includes margins.
		m_style.removeMargin(r);
		int w;
		int x;
		int off = getListOffset();
		x = r.x;
		// Example: width 200 and offset 30 give content width 170. Left-to-right puts the header
		// at r.x and the content at r.x+30. Right-to-left puts the header at r.x+170 and the
		// content at r.x.
		w = r.width - off;
		if (!this.isL2R()) {
			r.x += w;
			r.width = off;
		} else {
			x += off;
			r.width = off;
		}
		// The image painted is the parent ListView's image, not the img field itself.
		if (img != null) {
			((ListView) this.getParent()).getImage().paint(painter, r);
		} else if (_chars != null) {
			//draw the index on leftOrigin with textWidth
			getListStyle().drawText(painter, _chars, 0, _chars.length, r,
					this.isL2R() ? ALIGN_LEFT : ALIGN_RIGHT, _headerWidth);
		}
		r.x = x;
		r.width = w;
		m_style.addMargin(r);
		super.paint(painter, r);
	}
	public int getListOffset()
	{
		if (this.getParent() instanceof ListView) {
			return ((ListView) getParent()).getListOffset();
		} else {
			return 0;
		}
	}
	public Style getListStyle()
	{
		if (this.getParent() instanceof ListView) {
			return ((ListView) this.getParent()).getListStyle();
		} else {
			return getStyle();
		}
	}
	public Rectangle modelToView(Position pos)
	{
		int offset = getListOffset();
		Rectangle r = super.modelToView(pos);
		// Only left-to-right content is shifted, because right-to-left content already starts at
		// the item's left edge.
		if (isL2R()) {
			r.x += offset;
		}
		return r;
	}
	public Position viewToModel(int x, int y)
	{
		if (isL2R()) {
			x -= getListOffset();
		}
		return super.viewToModel(x, y);
	}
	public int minimumSpan(int axis)
	{
		if (axis == AXIS_X) {
			return super.minimumSpan(axis) + getListOffset();
		} else if (axis == AXIS_Y || axis == AXIS_ASCENT) {// overwrite axis
			return Math.max(_headerHeight, super.minimumSpan(axis));
		}
		return super.minimumSpan(axis);
	}
	public int getSpan(int axis, int span)
	{
		if (axis == AXIS_X) {
			int offset = getListOffset();
			int w;
			if (span == SPAN_CURRENT) {
				w = super.getSpan(axis, SPAN_CURRENT) + offset;
			} else {
				// The offset is taken off the given span before the content is asked, and never
				// below 0. Example: a span of 100 with offset 30 asks for 70 and adds 30 back. A
				// span of 20 asks for 0.
				w = super.getSpan(AXIS_X, Math.max(0, span - offset)) + offset;
			}
			return w;
		} else if (axis == AXIS_Y || axis == AXIS_ASCENT) {
			return Math.max(_headerHeight, super.getSpan(axis, span));
		} else {
			return super.getSpan(axis, span);
		}
	}
	public int getHeaderWidth()
	{
		return _headerWidth;
	}
	public int getIndex()
	{
		return _index;
	}
	/** initialize listitem header*/
	public void setListItemHeader(int index, int type, Style headerStyle)
	{
		img = null;
		_chars = null;
		_index = index;
		// Because of the modulo, type 9 acts like type 1.
		switch (type % 8) {
				case 1:
					img = ((ListView) getParent()).getImage();
					// The image header is the image width plus twice the left margin, and the
					// image height plus 4.
					_headerWidth = img.getSpan(AXIS_X, 0) + m_style.m_marginLeft * 2;
					_headerHeight = img.getSpan(AXIS_Y, 0) + 4;
					break;
				// Type 7 has no header.
				case 7:
					_headerWidth = 0;
					_headerHeight = 0;
					break;
				default:
					// The width is measured on the parent's count, not index, so every item gets the
					// same header width. Example: a count of 12 measures the width of "12" plus 4.
					int count = ((ListView) getParent()).getCount();
					{
						final char[] countChars = Integer.toString(count).toCharArray();
						_headerWidth = headerStyle.getTextWidth(countChars, 0, countChars.length) + 4;
						_headerHeight = headerStyle.getTextSpan(AXIS_Y);
						_chars = Integer.toString(index).toCharArray();
					}
					((ListView) getParent()).setHeaderWidth(_headerWidth);
					break;
		}
	}
	/**
	 * Overwrites the sizes chosen by setListItemHeader.
	 */
	public void setHeaderSize(int width, int height)
	{
		_headerWidth = width;
		_headerHeight = height;
	}
}
