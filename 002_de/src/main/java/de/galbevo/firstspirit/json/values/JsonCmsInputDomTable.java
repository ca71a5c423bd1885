package de.galbevo.firstspirit.json.values;

import de.galbevo.firstspirit.access.editor.value.Table;
import de.galbevo.firstspirit.generate.AbstractGenerationContext;
import de.galbevo.firstspirit.generate.ElementRenderer;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.JsonStringEscapeWriter;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandlerUtils;

import java.io.IOException;
import java.io.Writer;

/**
 * @suppress
 * Class used internally by FirstSpirit to provide the ability to render Table with registered
 * ElementRenderer.
 */
public class JsonCmsInputDomTable extends AbstractJsonElement<Table> {

	/** the first spirit generation context */
	private final AbstractGenerationContext _generationContext;

	/**
	 * Same rendering as JsonCmsInputDom, but for a Table whose DOM comes from getDom().
	 */
	public JsonCmsInputDomTable(final JsonGenerationContext context, final Table value) {
		super(value);
		_generationContext = JsonHandlerUtils.getFirstSpiritGenerationContext(context);
	}

	@Override
	public void writeTo(final Writer out) throws IOException {
		// start with the quotes
		out.write('\"');

		final Writer oldWriter = _generationContext.getOut();
		// The escaping writer keeps the rendered table markup valid inside the quotes written
		// before and after it.
		_generationContext.setOut(new JsonStringEscapeWriter(out));
		try {
			ElementRenderer.printElementUsing(_generationContext, JsonCmsInputDom.from(_generationContext.getJson().getHtmlTemplateProvider()), getValue().getDom());
		} finally {
			// Always restores the previous writer so later output of the shared context is not
			// redirected.
			_generationContext.setOut(oldWriter);
		}

		// end with the quotes
		out.write('\"');
	}
}
