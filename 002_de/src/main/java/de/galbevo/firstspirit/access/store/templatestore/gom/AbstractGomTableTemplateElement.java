package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;

import java.util.regex.Pattern;

/**
 * Base of form elements that work on the entities of a table template (attribute <code>table</code>).
 */
public abstract class AbstractGomTableTemplateElement extends AbstractGomFormElement implements GomTableTemplateProvider
{
	private static final long serialVersionUID = 1L;

	private TableTemplateReference _table;

	@Override
	@GomDoc ( description = "Reference to the table template." , since = "3.0" )
	@Mandatory
	public TableTemplateReference getTable ()
	{
		return _table;
	}

	@Override
	public void setTable ( TableTemplateReference table )
	{
		_table = table;
	}

	@Override
	public void validate ( final Context context ) throws GomValidationError
	{
		super.validate ( context );
		// Runs the inherited checks first, then requires that the referenced table template
		// exists.
		validate ( context, getTable (), this );
	}

	public static void validate ( final GomCheckable.Context context, final TableTemplateReference table, final GomElement gomElement )
	{
		validateTableTemplate ( context, table, gomElement );
	}

	/**
	 * @return the referenced table template
	 * @throws GomValidationError if the table template does not exist
	 */
	public static TableTemplate validateTableTemplate ( final GomCheckable.Context context, final TableTemplateReference table, final GomElement gomElement )
	{
		// A missing reference and a reference without a name both skip the lookup and end in the
		// same error, with the name shown as "null".
		final String name = ( table == null ) ? null : table.getName ();
		final IDProvider element = ( name == null ) ? null : context.getUserService ().getTemplateStore ().getStoreElement ( name, TableTemplate.UID_TYPE );
		// Also false when the uid belongs to a store element that is not a table template, which
		// gives the same error.
		if ( element instanceof TableTemplate )
			return ( TableTemplate ) element;

		// Regex that finds the attribute in the form source. Example: for the name "products" it
		// matches table="products" or table = 'products'. The name is quoted so that characters
		// like '.' match only themselves.
		final String detail = "\\btable *= *[\"\'](" + Pattern.quote ( String.valueOf ( name ) ) + ")[\"\']";
		final GomValidationError error = new GomValidationError ( "The referenced table template \'" + name + "\' does not exist.", gomElement, detail );
		error.setErrorCode ( "fs-resource.fs.access.exception_NoSuchTableTemplate" );
		error.putContext ( "uid", String.valueOf ( name ) );
		throw error;
	}
}
