/*
 * Adds a maximum-length check on top of the null rule inherited from NullValidator.
 */
package de.galbevo.or.schema;

public class StringValidator extends NullValidator<String>
{
	private static final long serialVersionUID = 0;

	private int _maxLength;

	public StringValidator() {
	}

	public StringValidator(int maxLength)
	{
		_maxLength = maxLength;
	}

	public StringValidator(boolean isNullAllowed, int maxLength)
	{
		super(isNullAllowed);
		_maxLength = maxLength;
	}
	
	public int getMaxLength()
	{
		return _maxLength;
	}

	public boolean isValid(String value)
	{
		if (super.isValid(value))
		{
			// A maximum length of zero or less, as left by the no-argument constructor, disables
			// the limit; null values are judged only by the superclass.
			if (_maxLength > 0 && value != null)
			{
				if(value.length() > _maxLength) return false;
			}

			return true;
		}

		return false;
	}
}
