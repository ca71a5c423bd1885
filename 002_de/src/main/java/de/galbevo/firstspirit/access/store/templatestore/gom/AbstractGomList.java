package de.galbevo.firstspirit.access.store.templatestore.gom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of GOM lists: an {@link ArrayList} of GOM elements that is itself a GOM element.
 */
public abstract class AbstractGomList<T extends GomElement> extends ArrayList<T> implements GomList<T>
{
	private static final long serialVersionUID = 1L;

	private String _tag;
	private GomIncludeConfiguration _includeConfiguration;

	public AbstractGomList ()
	{
		// Runs before subclass fields are set, so getDefaultTag must not rely on instance state;
		// the shown subclasses return a constant.
		setGomElementTag ( getDefaultTag () );
	}

	protected abstract String getDefaultTag ();

	@Override
	public void setGomElementTag ( String tag )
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

	/**
	 * @return a new, modifiable map; subclasses add the tags of their entries
	 */
	@Override
	public Map<String, Class<? extends GomElement>> getGomElementMappings ()
	{
		// A fresh map on each call, so subclasses can add their tags to it without touching other
		// lists.
		return new HashMap<String, Class<? extends GomElement>> ();
	}

	/**
	 * The list itself has nothing to check; its entries are verified when they are parsed.
	 */
	public void verify () throws IllegalStateException
	{
	}
}
