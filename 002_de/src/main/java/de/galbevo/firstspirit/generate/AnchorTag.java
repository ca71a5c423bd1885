/*
 * Writes an empty HTML anchor named after the current section whenever the template evaluator is
 * inside a section context, and writes nothing elsewhere.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.parser.Printable;
import de.galbevo.firstspirit.parser.impl.AbstractPrintable;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * A printable adding a section-dependent anchor to the output (only if #global.section is set)
 */
public class AnchorTag extends AbstractPrintable
{
	public static final Printable INSTANCE = new AnchorTag();

	private AnchorTag()
	{
		super(0, 0, "automatic anchor tag");
	}

	@Override
	public void print(final Evaluator evaluator) throws IOException
	{
		// Any context not named section produces no output at all.
		if (!"section".equals(evaluator.getContext().getName())) return;

		// The evaluator must be an AbstractGenerationContext; any other evaluator fails here with
		// ClassCastException.
		final AbstractGenerationContext gc = (AbstractGenerationContext) evaluator;

		final Section<?> section = gc.getSection();
		if (section == null)
		{
			Logging.logWarning("could not generate anchor tag, section not set", AnchorTag.class);
			return;
		}

		// The cleaned name fills both the id and the name attribute, so the two always match.
		final String name = FilenameCleaner.makeFilename(section.getName());

		final Writer out = evaluator.getOut();
		out.write("<a id=\"");
		out.write(name);
		out.write("\" name=\"");
		out.write(name);
		out.write("\"></a>\n");
	}

	@Override
	public void printSource(final PrintWriter out)
	{
		out.print("<a id=\"$CMS_VALUE(#global.section.name)$\" name=\"$CMS_VALUE(#global.section.name)$\"></a>");
	}

	@Override
	public boolean isEmpty()
	{
		return false;
	}
}
