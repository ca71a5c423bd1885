/*
 * Base for filter entries with the same tag and include configuration storage as other GOM
 * elements. verify() only requires a type to be present, and validate() accepts everything.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

public abstract class AbstractGomFilterEntry
		implements GomFilterEntry, GomCheckable
{
	private static final long serialVersionUID = 0L;

	private String _tag;
	private GomIncludeConfiguration _includeConfiguration;

	public AbstractGomFilterEntry ()
	{
		// As with other elements, getDefaultTag() is called before subclass fields are set, so it
		// must return a value that needs no instance state.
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

	@Override
	public void verify () throws IllegalStateException
	{
		// A missing type is a state error, so a filter entry with no type fails verification.
		if ( getType () == null )
			throw new IllegalStateException ( "Must provide a type definition!" );
	}

	@Override
	public void validate ( Context context ) throws GomValidationError
	{
		// nothing to validate here
	}

}
