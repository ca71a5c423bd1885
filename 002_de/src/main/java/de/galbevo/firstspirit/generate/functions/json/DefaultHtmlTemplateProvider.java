/*
 * Supplies fixed template source strings for rendering HTML fields: one for links, one for style
 * attributes and a per-tag table for formatting elements. The constructor fills all three once.
 * getTemplateSource then picks one by template type. For FORMAT, a tag missing from the table gets
 * a generic div that carries the tag name.
 */
package de.galbevo.firstspirit.generate.functions.json;

import de.galbevo.common.HideJavaDoc;

import java.util.HashMap;

/**
 * Default implementation of {@link HtmlTemplateProvider}.
 */
@HideJavaDoc
public class DefaultHtmlTemplateProvider implements HtmlTemplateProvider {

    /**
     * Set once by initialize() from the constructor and only read afterwards by getTemplateSource.
     */
    private String _linkTemplateSource;
    private String _styleTemplateSource;
    /**
     * Keyed by tag name; each value wraps the rendered #content in the matching element, e.g. "b"
     * gives <b>…</b>.
     */
    private HashMap<String, String> _formatTemplates;

    public DefaultHtmlTemplateProvider() {
        initialize();
    }

    private void initialize() {
        _linkTemplateSource = "<div data-fs-type=\"link.$CMS_VALUE(#link.template.uid)$\"><script type=\"application/json\">$CMS_VALUE(json(#link.formData))$</script><a>$CMS_VALUE(#link.text.convert2, default:\"\")$</a></div>";

        // Starts with a space so it can be appended inside an opening tag. It always writes
        // data-fs-style and adds a style attribute only when color, align or bgcolor is non-empty;
        // align "block" is written as "justify".
        _styleTemplateSource = " data-fs-style=\"$CMS_VALUE(#template.uid, default: \"\")$\"$CMS_IF(!color.isEmpty || !align.isEmpty || !bgcolor.isEmpty)$ style='$CMS_VALUE(if(!color.isEmpty, \"color:\" + color + \";\"))$$CMS_VALUE(if(!align.isEmpty, \"text-align:\" + if(align == \"block\", \"justify\", align) + \";\"))$$CMS_VALUE(if(!bgcolor.isEmpty, \"background-color:\" + bgcolor + \";\"))$'$CMS_END_IF$";

        _formatTemplates = new HashMap<>();
        // "DOM" passes the content through without any wrapping element.
        _formatTemplates.put("DOM", "$CMS_VALUE(#content)$");
        _formatTemplates.put("b", "<b>$CMS_VALUE(#content)$</b>");
        _formatTemplates.put("u", "<u>$CMS_VALUE(#content)$</u>");
        _formatTemplates.put("i", "<i>$CMS_VALUE(#content)$</i>");
        _formatTemplates.put("p", "<p>$CMS_VALUE(#content)$</p>");
        // The list style is written as data-fs-style only when it differs from 1, so default lists
        // stay plain <ul>.
        _formatTemplates.put("ul", "<ul$CMS_IF(#list.style!=1)$ data-fs-style=\"$CMS_VALUE(#list.style)$\"$CMS_END_IF$>$CMS_VALUE(#content)$</ul>");
        // data-fs-style is written only when the item has a non-empty index text.
        _formatTemplates.put("li", "<li$CMS_IF(!#listitem.indexText.isEmpty)$ data-fs-style=\"$CMS_VALUE(#listitem.indexText)$\"$CMS_END_IF$>$CMS_VALUE(#content)$</li>");
        _formatTemplates.put("tr", "<tr>$CMS_VALUE(#content)$</tr>");
        // When #style is null the cell falls back to inline color, align and bgcolor attributes;
        // otherwise #style replaces all three. Spans are written only above 1, and an empty cell
        // gets "&nbsp;".
        _formatTemplates.put("td", "<td$CMS_IF(#style.isNull)$$CMS_VALUE(if(!#cell.color.isEmpty, \" style='color:\" + #cell.color + \";'\"))$$CMS_VALUE(if(!#cell.align.isEmpty, \" align='\" + if(#cell.align == \"block\", \"justify\", #cell.align) + \"'\"))$$CMS_VALUE(if(!#cell.bgcolor.isEmpty, \" bgcolor='\" + #cell.bgcolor + \"'\"))$$CMS_ELSE$$CMS_VALUE(#style)$$CMS_END_IF$$CMS_VALUE(if(#cell.rowspan > 1, \" rowspan='\" + #cell.rowspan + \"'\"))$$CMS_VALUE(if(#cell.colspan > 1, \" colspan='\" + #cell.colspan + \"'\"))$>$CMS_VALUE(if(#content.isEmpty, \"&nbsp;\", #content))$</td>");
        _formatTemplates.put("br", "<br>");
        _formatTemplates.put("pre", "<pre>$CMS_VALUE(#content)$</pre>");
        // A table without a style uid still gets the attribute, with an empty value.
        _formatTemplates.put("table", "<table data-fs-style=\"$CMS_VALUE(#table.style.uid, default: \"\")$\">$CMS_VALUE(#content)$</table>");
    }

    @Override
    public String getTemplateSource(final HtmlTemplateType type, final String tag) {
        if (HtmlTemplateType.LINK == type) {
            return _linkTemplateSource;
        }

        if (HtmlTemplateType.STYLE == type) {
            return _styleTemplateSource;
        }

        // Tags found in the table win; any other tag, including null (HashMap.get(null) finds no
        // entry here), falls back to the generic div.
        if (HtmlTemplateType.FORMAT == type) {
            final String template = _formatTemplates.get(tag);
            if (template != null) return template;

            return genericHtmlTemplateFor(tag);
        }

        throw new IllegalStateException("Unknown HtmlTemplateType: '" + type.toString() + "'");
    }

    // fallback for tags without a dedicated template
    private String genericHtmlTemplateFor(String tag) {
        // The tag name is inserted as is, e.g. tag "h1" gives <div
        // data-fs-style="format.h1">…</div>.
        return "<div data-fs-style=\"format." + tag + "\">$CMS_VALUE(#content)$</div>";
    }
}
