/*
 * Checked exception with an optional message and cause; hasThrowable and getThrowable report the
 * cause passed to the two-argument constructor.
 */
package de.galbevo.firstspirit.common;

/**
 * Checked CMS application exception.
 */
public class CMSException extends Exception
{
  static final long serialVersionUID = -3197789611593281216L;

  public CMSException()
  {
    this(null);
  }

  public CMSException(final String s)
  {
    //noinspection NullableProblems
    super(s);
  }

  public CMSException(final String s, final Throwable t)
  {
    super(s, t);
  }

  public boolean hasThrowable()
  {
    return getCause() != null;
  }

  public Throwable getThrowable()
  {
    return getCause();
  }
}
