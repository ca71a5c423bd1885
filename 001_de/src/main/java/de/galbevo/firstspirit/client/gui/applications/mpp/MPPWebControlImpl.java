package de.galbevo.firstspirit.client.gui.applications.mpp;

import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.editor.value.OptionFactoryProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomCheckbox;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.client.gui.SwingFormView;
import de.galbevo.firstspirit.client.mpp.MPPWebControl;
import de.galbevo.firstspirit.client.mpp.PreviewParameterImpl;
import de.galbevo.firstspirit.client.plugin.timeline.TimelineEntry;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.RemoteFormField;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Injectable MPP web control implementation, able to interact with a preview timeline and a parameter form.
 */
class MPPWebControlImpl implements MPPWebControl
{
	/** The timeline instance to update upon changes within the exposed time parameter */
	private final TimelineModel<TimelineEntry> _timeline;

	/**
	 * To get current values of the fields or set new ones,
	 * we use the form view here.
	 */
	private final SwingFormView _formView;

	/**
	 * The form data, used to look up the form element definition
	 * of a parameter before setting a new value.
	 */
	private final FormData _formData;

	MPPWebControlImpl( final TimelineModel<TimelineEntry> timeline, final SwingFormView formView, final FormData formData )
	{
		_timeline = timeline;
		_formView = formView;
		_formData = formData;
	}

	@Override
	public boolean isParameterized()
	{
		return true;
	}

	@Override
	public void addParameterizedListener( final ParameterizedListener listener )
	{
		// Listeners are not supported.
	}

	@Override
	public Object getParameter( final String name )
	{
		// Without a parameter form every parameter reads as null.
		if ( _formView != null )
		{
			final Object value = _formView.getFormField( name ).get();

			// Converts specific object types into their simple representation, so that serialization always works smoothly
			return PreviewParameterImpl.simplify( value );
		}
		return null;
	}

	@Override
	public void setParameter( final String name, final Object value )
	{
		if ( _formView != null )
		{
			// Looks up the form element for the parameter to set; options and sets of options are converted as needed
			final GomFormElement gom = _formData.getForm().findEditor( name );
			if ( gom != null )
			{
				final RemoteFormField<?> formField = _formView.getFormField( name );
				final Class<?> expectedType = formField.getType();
				final Object converted = convert( value, expectedType, gom );

				// Raw cast, since the field's value type is only known at runtime.
				( (RemoteFormField) formField ).set( converted );
			}
		}
	}

	@Override
	public void addParameterListener( final ParameterListener listener )
	{
		// Listeners are not supported.
	}

	@Override
	public Object getTimeParameter()
	{
		final TimelineModel.TimelinePoint<TimelineEntry> timelineSelection = _timeline.getSelection();
		if ( !NullSafe.equal( timelineSelection, _timeline.getPresent() ) )
		{
			return timelineSelection.getTimestamp();
		}

		return null; // Present
	}

	@Override
	public void setTimeParameter( final Object parameter )
	{
		// Values other than null or a Date are ignored. Null selects the present.
		if ( parameter == null || parameter instanceof Date )
		{
			_timeline.select( (Date) parameter );
		}
	}

	@Override
	public void addTimeParameterListener( TimeParameterListener dataListener )
	{
		// Listeners are not supported.
	}

	/**
	 * Converts a given value to a value of the expected type, e.g. by creating an option from this value.
	 * @param value the value to convert
	 * @param expectedType the type of the remote form field which will hold it
	 * @param gom the form definition
	 * @return the converted value
	 */
	private static Object convert( final Object value, final Class<?> expectedType, final GomFormElement gom )
	{
		// Values already assignable to the field type are returned unchanged. Conversion handles
		// only option fields and checkbox sets, so a script can pass a raw key or a list of keys.
		if ( value != null && !expectedType.isAssignableFrom( value.getClass() ) )
		{
			if ( Option.class.isAssignableFrom( expectedType ) )
			{
				return ( (OptionFactoryProvider) gom ).getOptionFactory().create( value );
			}
			else if ( Set.class.isAssignableFrom( expectedType ) && gom instanceof GomCheckbox )
			{
				// A list becomes a set of options, and keys the factory cannot map are dropped.
				// For example, [a, x] with only a known yields {a}.
				if ( value instanceof List<?> )
				{
					final Set<Option> converted = new HashSet<Option>();
					for ( final Object entry : (List<?>) value )
					{
						final Option option = ( (OptionFactoryProvider) gom ).getOptionFactory().create( entry );
						if ( option != null )
						{
							converted.add( option );
						}
					}

					return converted;
				}
				else
				{
					// A single value becomes a one-element set. If it maps to no option, the raw
					// value is returned unchanged.
					final Option option = ( (OptionFactoryProvider) gom ).getOptionFactory().create( value );
					if ( option != null )
					{
						return Collections.singleton( option );
					}
				}
			}
		}

		return value;
	}

}
