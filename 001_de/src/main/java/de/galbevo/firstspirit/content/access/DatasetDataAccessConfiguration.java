/*
 * Holds the GOM configuration of a dataset data access: a mandatory table template UID and an
 * optional query. verify only checks that a template is set. validate runs verify, looks the UID
 * up in the non-release template store, and throws a GomValidationError if the element is missing
 * or is not a table template. That error carries an error code, context values and a regex that
 * finds the template tag. A set query is validated only after the template passes. getQuery
 * creates an empty query on first access, so hasQuery tests for one without creating it.
 */
package de.galbevo.firstspirit.content.access;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomCheckable;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomQuery;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTableTemplateProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomValidationError;
import de.galbevo.firstspirit.access.store.templatestore.gom.TableTemplateReference;
import de.galbevo.firstspirit.agency.StoreAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Holds the configuration of a dataset data access.
 * @since 5.2
 */
@GomDoc(since = "5.2", description = "Configuration of the dataset data access.")
public class DatasetDataAccessConfiguration extends AbstractGomElement implements GomCheckable {
	//<editor-fold desc="SVUID">
	private static final long serialVersionUID = 1L;

	//</editor-fold>

	//<editor-fold desc="Members">
	private GomTemplateUid _template;
	/**
	 * Null means no query is configured; getQuery creates it on demand.
	 */
	private GomQuery       _query;
	//</editor-fold>

	//<editor-fold desc="Method Overrides">
	@Override
	protected String getDefaultTag() {
		return "DATASET_DATAACCESS_CONFIGURATION";
	}
	//</editor-fold>

	//<editor-fold desc="Properties">
	@GomDoc(since = "5.2", description = "Universal identifier of the editing template.")
	@Mandatory
	public GomTemplateUid getTemplate() {return _template;}
	public void setTemplate( GomTemplateUid template ) {_template = template;}

	public boolean hasQuery() {return _query != null;}
	@GomDoc(since = "5.2", description = "Query to be used for entry selection.")
	public GomQuery getQuery() {
		// Creating the query here means hasQuery turns true after the first getQuery call.
		if( _query == null ) {
			_query = new GomQuery();
		}
		return _query;
	}
	//</editor-fold>

	//<editor-fold desc="GomCheckable">
	public void verify() throws IllegalStateException {
		// A null template is the only failure; the UID itself is checked only in validate.
		if( _template == null ) {
			throw new IllegalStateException( "Template must be defined." );
		}
	}

	public void validate( final Context context ) throws GomValidationError {
		verify();

		final String templateUid = _template.getUid();

		final StoreAgent storeAgent = context.requireSpecialist( StoreAgent.TYPE );
		// The false flag picks the non-release variant, so validation checks the current
		// templates.
		final Store store = storeAgent.getStore( Store.Type.TEMPLATESTORE, false );

		// check template for validity
		final IDProvider provider = store.getStoreElement( templateUid, TableTemplate.UID_TYPE );
		// For a missing element, the error lists as allowed values the UIDs of all table templates
		// found in the store.
		if( provider == null ) {
			String tag = _template.getGomElementTag();
			// The regex matches the template tag with optional spaces around its name and captures
			// the quoted UID; tag T and UID news match both <T>news</T> and < T >news</ T >.
			String regex = "< *" + Pattern.quote( tag ) + " *>" + "(" + Pattern.quote( templateUid ) + ")" + "</ *" + Pattern.quote( tag ) + " *>";
			GomValidationError gomValidationError = new GomValidationError( "The referenced table template '" + templateUid + "' is invalid. Please set a valid table template uid", this, regex );
			gomValidationError.setErrorCode( "de.galbevo.firstspirit.access.store.templatestore.gom_TemplateReferenceNotFoundError" );
			gomValidationError.putContext( "uid", templateUid );
			gomValidationError.putContext( "sourceType", "Table" );
			gomValidationError.putContext( "allowed", Arrays.toString( getAllowedTemplateUids( store ).toArray() ) );
			throw gomValidationError;
		} else if( !( provider instanceof TableTemplate ) ) {
			String tag = _template.getGomElementTag();
			String regex = "< *" + Pattern.quote( tag ) + " *>" + "(" + Pattern.quote( templateUid ) + ")" + "</ *" + Pattern.quote( tag ) + " *>";
			GomValidationError gomValidationError = new GomValidationError( "The referenced element '" + templateUid + "' must refer to a table template, but is a '" + provider.getClass() + "'. Please set a valid table template uid", this, regex );
			gomValidationError.setErrorCode( "fs-resource.fs.access.store.templatestore.gom_TemplateReferenceTypeInvalid" );
			gomValidationError.putContext( "uid", templateUid );
			gomValidationError.putContext( "sourceType", "Table" );
			gomValidationError.putContext( "tagetType", provider.getClass().getSimpleName() );
			throw gomValidationError;
		}

		if( _query != null ) {
			// Pins the table to this configuration's template UID; setTable does nothing, so the
			// query is always checked against this template.
			GomTableTemplateProvider templateProvider = new GomTableTemplateProvider() {
				@Override
				public TableTemplateReference getTable() {
					return TableTemplateReference.valueOf( templateUid );
				}

				@Override
				public void setTable( final TableTemplateReference table ) {}
			};
			_query.validate( context, templateProvider, _template );
		}
	}

	/**
	 * Get all allowed table uids.
	 * @param store table store.
	 * @return all allowed table uids.
	 */
	private ArrayList<String> getAllowedTemplateUids( final Store store ) {
		ArrayList<String> uids = new ArrayList<String>();
		// Collects the UID of every table template getChildren returns; with none, the allowed
		// list shows as [].
		final Listable<TableTemplate> children = store.getChildren( TableTemplate.class, true );
		for( TableTemplate tableTemplate : children ) {
			uids.add( tableTemplate.getUid() );
		}

		return uids;
	}
	//</editor-fold>
}
