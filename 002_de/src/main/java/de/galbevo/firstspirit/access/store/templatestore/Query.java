package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.or.EntityList;
import de.galbevo.or.query.Select;

/**
 * Represents a query which belongs to a schema.
 */
public interface Query extends PackagePoolItem, StoreElement, TemplateStoreElement
{
	/**
	 * Queries use TEMPLATESTORE_SCHEMA, not the generic TEMPLATESTORE type of the Schema that owns
	 * them. A lookup of a query by UID has to pass this type.
	 */
	final IDProvider.UidType UID_TYPE = IDProvider.UidType.TEMPLATESTORE_SCHEMA;

	/**
	 * {@inheritDoc}
	 */
	@Override
	IDProvider.UidType getUidType();

	/**
	 * Redeclared only to mark the inherited name accessor deprecated for queries.
	 */
	@Override
	@Deprecated
	String getName();

	/**
	 * Returns the select statement of this query.
	 */
	Select getSelectStatement();

	/**
	 * Returns the select statement of this query as string.
	 */
	String getSelectStatementAsString();

	/**
	 * Sets the select statement of this query.
	 */
	void setSelectStatement( final Select selectStatement );

	/**
	 * Sets the select statement of this query from a string.
	 */
	void setSelectStatement( String query );

	/**
	 * Returns the resulting data of this query.
	 */
	EntityList getData();

	/**
	 * Gets the name of the result table for this query.
	 */
    String getResultTableName();

   /**
    * Indicates if the wizard mode is active for this query.
    *
    * @return {@code true} if the wizard mode is active, {@code false} otherwise
    */
   boolean getWizardMode();

   /**
    * Sets the wizard mode of this query.
    *
    * @param wizardMode Value to be applied as wizard mode.
    */
   void setWizardMode(boolean wizardMode);

   /**
    * Returns the schema which the query selects from
    */
   Schema getSchema();
}
