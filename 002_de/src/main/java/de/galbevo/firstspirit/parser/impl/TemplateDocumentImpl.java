/*
 * Template element for a whole document or an anonymous block, holding an arbitrary source object
 * beside its children. Before it prints for the first time, it passes itself to the evaluator's
 * document transformer, and later prints go straight to the inherited output.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.TemplateDocument;

import java.io.IOException;

/**
 * Document implementation.
 */
public class TemplateDocumentImpl extends TemplateElementImpl implements TemplateDocument
{
	//~ Instance fields ------------------------------------------------------------------------------------------------
	private boolean _anonymous;
	private Object _source;
	/**
	 * Set once the transformer has run on this document, so later prints skip it.
	 */
	private boolean _processed;

	//~ Constructors ---------------------------------------------------------------------------------------------------

	TemplateDocumentImpl(int l, int c)
	{
		this(l, c, false);
	}



	public TemplateDocumentImpl(int l, int c, final boolean anonymousBlock)
	{
		super(l, c);
		this._anonymous = anonymousBlock;
	}

	//~ Methods --------------------------------------------------------------------------------------------------------

	@Override
	public boolean isAnonymous()
	{
		// A document without info also counts as anonymous, even when it was not created as an
		// anonymous block.
		return _anonymous || super.getInfo() == null;
	}

	@Override
	public final void setSourceObject(final Object source)
	{
		_source = source;
	}

	@Override
	public Object getSourceObject()
	{
		return _source;
	}

	@Override
	public void print(final Evaluator eval) throws IOException
	{
		// The flag is set only after the transformer returns, so if it throws, the next print
		// tries again.
		if (!_processed)
		{
			eval.getTemplateDocumentTransformer().invoke(this);
			_processed = true;
		}
		super.print(eval);
	}
}
