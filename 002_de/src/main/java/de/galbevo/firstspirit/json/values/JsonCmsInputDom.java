package de.galbevo.firstspirit.json.values;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.editor.value.DomElement;
import de.galbevo.firstspirit.generate.AbstractGenerationContext;
import de.galbevo.firstspirit.generate.ElementRenderer;
import de.galbevo.firstspirit.generate.ElementTemplateProvider;
import de.galbevo.firstspirit.generate.LinkRenderer;
import de.galbevo.firstspirit.generate.ParserUtil;
import de.galbevo.firstspirit.generate.StyleRenderer;
import de.galbevo.firstspirit.generate.functions.json.HtmlTemplateProvider;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.JsonStringEscapeWriter;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandlerUtils;

import java.io.IOException;
import java.io.Writer;

/**
 * @suppress
 * Class used internally by FirstSpirit to provide the ability to render DomElements with registered ElementRenderer.
 *
 */
public class JsonCmsInputDom extends AbstractJsonElement<DomElement> {

	/** the first spirit generation context */
	private final AbstractGenerationContext _generationContext;

	/**
	 * The generation context is resolved once here and reused by every writeTo call.
	 */
	public JsonCmsInputDom(final JsonGenerationContext context, final DomElement value) {
		super(value);
		_generationContext = JsonHandlerUtils.getFirstSpiritGenerationContext(context);
	}

	@Override
	public void writeTo(final Writer out) throws IOException {
		// start with the quotes
		out.write('\"');

		// The context output is swapped temporarily so the renderer writes into this JSON string
		// through an escaping writer. Without the escaping, quotes or backslashes in the rendered
		// HTML would break the surrounding JSON.
		final Writer oldWriter = _generationContext.getOut();
		_generationContext.setOut(new JsonStringEscapeWriter(out));
		try {
			ElementRenderer.printElementUsing(_generationContext, from(_generationContext.getJson().getHtmlTemplateProvider()), getValue().get());
		} finally {
			// Restored in finally so a failing renderer does not leave the shared context writing
			// into this JSON output.
			_generationContext.setOut(oldWriter);
		}

		// end with the quotes
		out.write('\"');
	}

	/**
	 * Creates a new ElementTemplateProvider for the provided HtmlTemplateProvider instance.
	 *
	 * @param templateProvider
	 * 		the template provider instance
	 *
	 * @return the new created ElementTemplateProvider or {@code null} if the specified HtmlTemplateProvider is {@code null}.
	 */
	static ElementTemplateProvider from(final HtmlTemplateProvider templateProvider) {
		// A null provider yields a null ElementTemplateProvider, which is passed on unchanged to
		// the renderer.
		if (templateProvider == null) {
			return null;
		}

		return elementRenderer -> {
			String tagName = elementRenderer.getElement().getTagName();

			// try to get correct type according to ElementRenderer implementation
			HtmlTemplateProvider.HtmlTemplateType type = HtmlTemplateProvider.HtmlTemplateType.FORMAT;
			// FORMAT is the default type; StyleRenderer and LinkRenderer select STYLE and LINK
			// instead.
			if (elementRenderer instanceof StyleRenderer) {
				type = HtmlTemplateProvider.HtmlTemplateType.STYLE;
			} else if (elementRenderer instanceof LinkRenderer) {
				type = HtmlTemplateProvider.HtmlTemplateType.LINK;
			}

			// get the provided source for element and parse it
			String template = templateProvider.getTemplateSource(type, tagName);
			// A missing template source gives null for this element, the same result as a template
			// that fails to parse.
			if (template != null) {
				try {
					return ParserUtil.parseTemplate(template);
				} catch (final RuntimeException e) {
					Logging.logError("cannot parse template for tag '" + type + '.' + tagName + '\'', e, JsonCmsInputDom.class);
					return null;
				}
			}

			return null;
		};
	}

}
