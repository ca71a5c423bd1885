/*
 * Holds one reference to a template by name, written as a TEMPLATE element. It reports that name
 * as its UID, with the section-template UID type, so callers can resolve the referenced template.
 * A name is required, which verify enforces, while validate adds no further checks.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.common.text.ReferenceName;

@GomDoc( description = "Name referencing a template.", since = "4.0")
@SuppressWarnings("UnusedDeclaration")
public class GomTemplateReferenceEntry
		extends AbstractGomElement
		implements GomCheckable, GomUidProviding, GomUidTypeProviding
{
	private static final long serialVersionUID = 1L;

	public static final String TAG = "TEMPLATE";
	private ReferenceName _name;

	public GomTemplateReferenceEntry( String pName )
	{
		super();
		_name = ReferenceName.valueOf( pName );
	}

	/**
	 * Leaves the name null until setName is called, so verify fails on an instance built this way
	 * until a name is assigned.
	 */
	public GomTemplateReferenceEntry()
	{
		super();
	}

	@Override
  protected String getDefaultTag()
	{
		return TAG;
	}

	@GomDoc( description = "The actual reference name.",
		since = "3.0")
	@Mandatory
	public ReferenceName getName()
	{
		return _name;
	}

	public void setName( ReferenceName pName )
	{
		_name = pName;
	}

	@Override
	public IDProvider.UidType getUidType()
	{
		return SectionTemplate.UID_TYPE;
	}

	/**
	 * Calls toString on the stored name and so assumes a name has been set, which verify demands.
	 * name() returns the same string.
	 */
	@Override
	public String getUid()
	{
		return getName().toString();
	}

	public String name()
	{
		return getName().toString();
	}

	@Override
  public void verify() throws IllegalStateException
	{
		if ( getName() == null )
		{
			throw new IllegalStateException( "The reference name must be set." );
		}
	}

	@Override
	public void validate( Context pContext ) throws GomValidationError
	{
	}

}
