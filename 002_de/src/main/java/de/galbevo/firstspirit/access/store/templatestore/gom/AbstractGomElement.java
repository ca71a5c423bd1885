/*
 * Base for GOM elements that stores the element tag and the include configuration. The constructor
 * sets the tag from the subclass default, and hasRepresentation() always answers true.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

public abstract class AbstractGomElement implements GomElement
{
	private static final long serialVersionUID = 1L;

	private String _tag;
	private GomIncludeConfiguration _includeConfiguration;

	public AbstractGomElement ()
	{
		// getDefaultTag() runs here, before subclass fields are initialized, so it must not depend
		// on subclass instance state; setGomElementTag is final so this call cannot reach an
		// override.
		setGomElementTag ( getDefaultTag () );
	}

	protected abstract String getDefaultTag ();

	@Override
	public final void setGomElementTag ( String tag )
	{
		_tag = tag;
	}

	@Override
	public String getGomElementTag ()
	{
		return _tag;
	}

	@Override
	public GomIncludeConfiguration getIncludeConfiguration ()
	{
		return _includeConfiguration;
	}

	@Override
	public void setIncludeConfiguration ( GomIncludeConfiguration config )
	{
		_includeConfiguration = config;
	}

	@Override
	public boolean hasRepresentation ()
	{
		return true;
	}

}
