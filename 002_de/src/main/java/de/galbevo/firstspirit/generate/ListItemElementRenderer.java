/*
 * Gives each list item a renderer bound under "#listitem" that knows its parent list. The item's
 * index is its position among its siblings, offset by the list's start value. The marker text
 * comes from the list's style code: style 8 yields the parent's parsed pre template, and every
 * other code goes through decodeListStyle.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.common.Roman;
import de.galbevo.firstspirit.common.StringUtil;

import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implements variables for $CMS_LIST_ITEM$s.
 */
public class ListItemElementRenderer extends ElementRenderer {
	private static final String CONTEXT_NAME = "#listitem";

	/**
	 * Parent list; supplies start, style and the pre attribute.
	 */
	private final ListElementRenderer _list;
	/**
	 * -1 until getIndex has computed the position.
	 */
	private int _index;
	ListItemElementRenderer(final AbstractGenerationContext gc, final ListElementRenderer parent, final Element element) {
		super(gc, element, parent.getElementTemplateProvider());
		this._list = parent;
		this._index = -1;
		this._setVariableValue(CONTEXT_NAME, this);
	}

	/**
	 * @return this child's position in its parent list, starting at the list's start value
	 */
	public int getIndex() {
		// Index = start + number of preceding siblings of any node type. Example: start 1, two
		// previous siblings gives 3.
		if(this._index == -1) {
			this._index = this._list.getStart();
			Node n = getElement().getPreviousSibling();
			while(n != null) {
				n = n.getPreviousSibling();
				this._index++;
			}
		}
		return this._index;
	}

	/**
	 * @return the pre attribute of the parent list
	 */
	public String getPre() {
		// Returns the raw attribute text, not the parsed template that the list's own getPre
		// returns.
		return this._list.getElement().getAttribute("pre");
	}

	/**
	 * @return the text which starts this list item
	 */
	public Object getIndexText() {
		final int style = this._list.getStyle();
		// Exactly 8 returns the parsed template object, which is why the return type is Object.
		if(style == 8) {
			return this._list.getPre();
		}
		return decodeListStyle(style, this.getIndex(), null);
	}

	public static String decodeListStyle(final int style, final int index, @SuppressWarnings("SameParameterValue") final String pre) {
		// The style is taken modulo 9, so 11 behaves like 2 (decimal). A negative style leaves a
		// negative remainder and falls through to "-".
		switch(style % 9) {
			case 0:
				return "-";
			case 1:
				return "";
			case 2:
				return Integer.toString(index);
			case 3:
				return StringUtil.numberToLetterCode(index);
			case 4:
				return StringUtil.numberToLetterCode(index).toUpperCase(Locale.ENGLISH);
			case 5:
				// If the Roman conversion throws NumberFormatException, the plain decimal index is
				// returned instead.
				try {
					return Roman.toString(index).toLowerCase(Locale.ENGLISH);
				} catch(final NumberFormatException e) {
					return Integer.toString(index);
				}
			case 6:
				try {
					return Roman.toString(index);
				} catch(final NumberFormatException e) {
					return Integer.toString(index);
				}
			case 7:
				return "";
			case 8:
				// Substitutes the decimal index for every %index% in the given pre text.
				return StringUtil.replaceInString(pre, "%index%", Integer.toString(index));
		}
		// Reached only when style % 9 is negative.
		return "-";
	}
}
