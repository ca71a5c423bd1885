/*
 * Wraps a form field so that reads, type queries and validation pass straight to the wrapped
 * field, while both ways of changing its value throw UnmodifiableException naming the field.
 * create is a typed factory that returns the wrapper as a RemoteFormField.
 */
package de.galbevo.firstspirit.forms;

/**
 * {@link FormField} that functions as a wrapper around another {@link FormField} but allows no modifications.
 */
public class ReadOnlyWrappingFormField<T> implements RemoteFormField<T> {

    private final FormField<T> _delegate;

    public ReadOnlyWrappingFormField( final FormField<T> delegate ) {
        _delegate = delegate;
    }

    public static <T> RemoteFormField<T> create( final FormField<T> delegate ) {
        return new ReadOnlyWrappingFormField<T>( delegate );
    }

    @Override
    public String getName() {
        return _delegate.getName();
    }

    @Override
    public Class<T> getType() {
        return _delegate.getType();
    }

    @Override
    public boolean isSet() {
        return _delegate.isSet();
    }

    @Override
    public boolean isEmpty() {
        return _delegate.isEmpty();
    }

    @Override
    public boolean isDefault() {
        return _delegate.isDefault();
    }

    @Override
    public T get() {
        return _delegate.get();
    }

    @Override
    public void set( final Object value ) throws InappropriateValueException, UnsupportedOperationException {
        // Fails before touching the delegate, so the wrapped field keeps its value; the message
        // uses getName, which asks the delegate.
        throw new UnmodifiableException( "tried setting value for '"+ getName() +"' in read only form" );
    }

    @Override
    public void setToDefault() throws UnsupportedOperationException {
        throw new UnmodifiableException( "tried setting value for '"+ getName() +"' in read only form" );
    }

    @Override
    public void validate( final T value ) throws InappropriateValueException {
        // Validation changes nothing, so it is still delegated and can report an unsuitable value.
        _delegate.validate( value );
    }
}
