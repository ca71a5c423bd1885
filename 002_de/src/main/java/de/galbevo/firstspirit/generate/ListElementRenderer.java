/*
 * Renders a list element and publishes its list-wide values under the context name "#list" so that
 * templates and the item renderers can read them. Count, start, count2 and style are computed on
 * first use and cached, with -1 meaning "not yet computed". The "pre" attribute is rewritten into
 * a template and parsed once. ListItemElementRenderer reads start, style and the parsed pre
 * through its parent reference.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.template.EmptyTemplateDocument;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.parser.impl.Parser;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implements $CMS_LIST$ and its automatic variables. See {@link de.galbevo.firstspirit.generate.ListItemElementRenderer}.
 */
public class ListElementRenderer extends ElementRenderer {
	/**
	 * Name this renderer is bound under; the rewritten pre template refers to it as #list.count,
	 * #list.count2 and #list.start.
	 */
	static final String CONTEXT_NAME = "#list";

	/**
	 * Each of these -1 values is replaced by its getter on first call and reused afterwards.
	 */
	private int _count = -1;
	private int _count2 = -1;
	private int _start = -1;
	private int _style = -1;
	private TemplateDocument _pre;
	ListElementRenderer(final AbstractGenerationContext gc, final Element element, final ElementTemplateProvider templateProvider) {
		super(gc, element, templateProvider);
		// Binds this renderer under CONTEXT_NAME so #list expressions resolve to this instance.
		this._setVariableValue(CONTEXT_NAME, this);
	}

	/**
	 * works in element renderer when preparing for the $CMS_LIST_ITEM$s
	 */
    TemplateDocument getPre() {
		// Only a parsed result is cached; an empty attribute is not, so that case is checked again
		// on every call.
		if(this._pre == null) {
			String s = this.getElement().getAttribute("pre");
			if(s.length() == 0) {
				return EmptyTemplateDocument.INSTANCE;
			}
			// Placeholders become template expressions before parsing, e.g. "%start%." becomes
			// "$CMS_VALUE(#list.start)$.". %index% points at #listitem, so the result only makes
			// sense when evaluated for an item.
			s = StringUtil.replaceInString(s, "%count%", "$CMS_VALUE(#list.count)$");
			s = StringUtil.replaceInString(s, "%count2%", "$CMS_VALUE(#list.count2)$");
			s = StringUtil.replaceInString(s, "%start%", "$CMS_VALUE(#list.start)$");
			s = StringUtil.replaceInString(s, "%index%", "$CMS_VALUE(#listitem.index)$");
			try {
				this._pre = Parser.parseTemplate(s);
			} catch(final ParsingError parsingError) {
				// The empty document is cached after a parse error, so the text is not parsed or
				// logged again.
				Logging.logError("cannot parse -->" + s + "<-- " + parsingError, parsingError, ListElementRenderer.class);
				this._pre = EmptyTemplateDocument.INSTANCE;
			}
		}
		return this._pre;
	}

	/**
	 * @return number of children
	 */
	public int getCount() {
		if(this._count == -1) {
			this._count = 0;
			// Counts every child node, including text and comment nodes, not only elements.
			for(Node n = getElement().getFirstChild(); n != null; n = n.getNextSibling()) {
				this._count++;
			}
		}
		return this._count;
	}

	/**
	 * @return start + count - 1
	 */
	public Number getCount2() {
		if(this._count2 == -1) {
			// Example: start 3 and 4 children give 3 + 4 - 1 = 6, the index of the last item.
			this._count2 = this.getCount() + this.getStart() - 1;
		}
		return this._count2;
	}

	/**
	 * @return the start attribute value or 1
	 */
	public int getStart() {
		if(this._start == -1) {
			final Attr attr = this.getElement().getAttributeNode("start");
			// A missing or empty attribute gives 1; a non-numeric value makes parseInt throw
			// NumberFormatException.
			if((attr == null) || (attr.getNodeValue().length() == 0)) {
				this._start = 1;
			} else {
				this._start = Integer.parseInt(attr.getNodeValue());
			}
		}
		return this._start;
	}

	/**
	 * @return the style attribute value, or 1
	 */
	public int getStyle() {
		if(this._style == -1) {
			final Attr attr = this.getElement().getAttributeNode("style");
			// Unlike start, only a missing attribute gives 1; an empty value reaches parseInt and
			// throws.
			if(attr == null) {
				this._style = 1;
			} else {
				this._style = Integer.parseInt(attr.getNodeValue());
			}
		}
		return this._style;
	}
}
