/*
 * Collects failed validation results per element in the order the elements were first reported,
 * keeping one ElementValidationReportImpl per element. Valid results are dropped, so every
 * collected report holds at least one invalid scope. Callers add results for all elements and then
 * call throwIfInvalid to fail with everything collected at once.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.ElementValidationReport;
import de.galbevo.firstspirit.agency.ElementValidationReportsException;
import de.galbevo.firstspirit.agency.MultiFormValidationReport;
import de.galbevo.firstspirit.agency.ValidationAgent;
import de.galbevo.firstspirit.forms.rules.Rule;

import java.util.Collection;
import java.util.LinkedHashMap;

public class ElementsValidationCollector
{
	private final LinkedHashMap<IDProvider, ElementValidationReportImpl> _reports;

	public ElementsValidationCollector()
	{
		_reports = new LinkedHashMap<IDProvider, ElementValidationReportImpl>();
	}

	public void addReportsIfInvalid( final IDProvider element, final Rule.Scope scope, final MultiFormValidationReport reports )
	{
		if ( !reports.isValid() ) {
			// The report is created on the element's first invalid result; later scopes are added
			// to the same report.
			if ( !_reports.containsKey( element ) ) {
				_reports.put( element, new ElementValidationReportImpl( element ) );
			}
			final ElementValidationReportImpl elementValidationReports = _reports.get( element );
			elementValidationReports.put( toValidationScope( scope ), reports );
		}
	}

	private static ValidationAgent.ValidationScope toValidationScope( final Rule.Scope scope )
	{
		// Only SAVE and RELEASE are mapped; any other rule scope throws
		// UnsupportedOperationException.
		switch ( scope ) {
			case SAVE:
				return ValidationAgent.ValidationScope.SAVE;
			case RELEASE:
				return ValidationAgent.ValidationScope.RELEASE;
			default:
				throw new UnsupportedOperationException( String.valueOf( scope ) );
		}
	}

	public Collection<? extends ElementValidationReport> getReports()
	{
		return _reports.values();
	}

	public void throwIfInvalid() throws ElementValidationReportsException
	{
		// An empty map means every result added so far was valid.
		if ( !_reports.isEmpty() ) {
			throw new ElementValidationReportsException( _reports.values() );
		}
	}
}
