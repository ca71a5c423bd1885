/*
 * Holds the validation reports of one store element, one report per validation scope, and keeps
 * the element's id, store type, release flag and dataset entity id so the element can be looked up
 * again. The element reference is transient, so after deserialization only getElement(broker) can
 * restore it: it reloads the element from the store through the broker and, for a dataset, finds
 * its entity again. The element counts as valid while no report has been put.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.ElementValidationReport;
import de.galbevo.firstspirit.agency.MultiFormValidationReport;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.ValidationAgent;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.or.schema.Entity;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

public class ElementValidationReportImpl
		implements ElementValidationReport
{
	private static final long serialVersionUID = 1L;

	private final Map<ValidationAgent.ValidationScope, MultiFormValidationReport> _reports;

	/**
	 * Transient, so it is null after deserialization; getElement() then throws
	 * UnsupportedOperationException until getElement(broker) has set it again.
	 */
	private transient IDProvider _element;
	private final String _elementIdent;
	private final boolean _release;
	private final long _id;
	private final Store.Type _type;
	/**
	 * Technical id of the dataset's entity, or -1 when the element is not a Dataset; -1 makes
	 * getElement(broker) return the plain store element.
	 */
	private long _entityId;

	public ElementValidationReportImpl( final IDProvider element )
	{
		_element = element;
		_id = element.getId();
		_type = _element.getStore().getType();

		if ( element instanceof Dataset ) {
			_entityId = ContentUtil.getTechnicalId( ( (Dataset)element ).getEntity() );
		} else {
			_entityId = -1;
		}
		_elementIdent = initElementIdentifier( element, _entityId );
		_release = _element.getStore().isRelease();

		_reports = new HashMap<ValidationAgent.ValidationScope, MultiFormValidationReport>();
	}

	@Override
	public boolean isValid()
	{
		// Valid only while the scope map is empty, so putting any report, valid or not, makes this
		// report invalid.
		return _reports.isEmpty();
	}

	@Override
	public IDProvider getElement()
	{
		if ( _element == null ) {
			throw new UnsupportedOperationException();
		}
		return _element;
	}

	@Override
	public IDProvider getElement ( final SpecialistsBroker broker ) throws NoSuchElementException
	{
		// The type and release flag select the same store the element came from, such as the
		// release store when the element was read from it.
		final Store store = broker.requireSpecialist( StoreAgent.TYPE ).getStore( _type, _release );
		final IDProvider storeElement = store.getStoreElement( _id );
		if ( storeElement == null ) {
			throw new NoSuchElementException( "No element in '" + _type + "' with id '" + _id + "'." );
		}

		// A dataset is rebuilt in two steps: its Content2 is found by id, then its entity is found
		// by the entity type name and the saved entity id in that Content2's schema session.
		if (storeElement instanceof Content2 && _entityId != -1) {
			Content2 content2 = (Content2) storeElement;
			Entity entity = content2.getSchema().getSession().find( content2.getEntityType().getName(),
					_entityId );
			if ( entity == null ) {
				throw new NoSuchElementException( "No dataset entry in '" + content2.getEntityType().getName() + "' with id '" + _entityId
						+ "'."
				);
			}

			_element = content2.getDataset( entity );
		} else {
			_element = storeElement;
		}

		return Objects.requireNonNull( _element );
	}

	public String getElementIdentifier()
	{
		return _elementIdent;
	}

	private static String initElementIdentifier( final IDProvider element, final long entityId )
	{
		final String ident = AccessImplUtil.getElementLogString( element, true );
		if ( element instanceof Content2 && entityId != -1 ) {
			// Adds the entity type and entity id so that records of the same Content2 can be told
			// apart.
			return ident + " (datarecord: " + ( (Content2)element ).getEntityType().getName() + '#' + entityId + ')';
		} else {
			return ident;
		}
	}

	@Override
	public MultiFormValidationReport getReport( final ValidationAgent.ValidationScope scope )
	{
		return _reports.get( scope );
	}

	public void put( final ValidationAgent.ValidationScope scope, final MultiFormValidationReport reports )
	{
		// A second report for the same scope replaces the first.
		_reports.put( scope, reports );
	}
}
