/*
 * Holds one transfer type: a descriptor string, a Java class and a java.awt DataFlavor, none of
 * which change after construction. It can be built from a MIME descriptor, which is parsed into a
 * flavor, or from an existing flavor, whose MIME type then becomes the descriptor.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects.transfer;

import de.galbevo.common.HideJavaDoc;

import java.awt.datatransfer.DataFlavor;

public final class TransferTypeImpl<T> extends TransferType<T>
{
  private final String _descriptor;
  private final Class<T> _type;
  private final DataFlavor _dataFlavor;

  public TransferTypeImpl( final String descriptor, final Class<T> type )
  {
    this( descriptor, type, createDataFlavor( descriptor, type ) );
  }

  /**
   * Parses the descriptor as a DataFlavor MIME string with the class loader of the given type, so
   * that a representation class named in it can be resolved. A class that cannot be found is
   * rethrown as IllegalArgumentException.
   */
  private static <T> DataFlavor createDataFlavor( final String descriptor, final Class<T> type )
  {
    try
    {
      return new DataFlavor( descriptor, null, type.getClassLoader() );
    }
    catch( ClassNotFoundException e )
    {
      throw new IllegalArgumentException( "Representation class in descriptor does not match requested transfer class! ", e );
    }
  }

  public TransferTypeImpl( DataFlavor dataFlavor, final Class<T> type )
  {
    // The descriptor is the flavor's full MIME type, so toString shows that string.
    this( dataFlavor.getMimeType(), type, dataFlavor );
  }

  private TransferTypeImpl( final String descriptor, final Class<T> type, final DataFlavor dataFlavor )
  {
    _descriptor = descriptor;
    _type = type;
    _dataFlavor = dataFlavor;
  }

  @Override
  public DataFlavor getDataFlavor()
  {
    return _dataFlavor;
  }

  @Override
  public String getDescriptor()
  {
    return _descriptor;
  }

  @Override
  public Class<T> getType()
  {
    return _type;
  }

  @HideJavaDoc
  @Override
  public final String toString()
  {
    return "TT[" + _descriptor + "]";
  }

  /**
   * Equality needs the same class and an equal flavor; the descriptor is not compared. hashCode
   * uses only the flavor, which keeps the two consistent.
   */
  @Override
  public boolean equals( final Object obj )
  {
    if( this == obj )
    {
      return true;
    }
    if( obj instanceof TransferTypeImpl )
    {
      final TransferTypeImpl<?> tt = (TransferTypeImpl<?>)obj;
      if( !_type.equals( tt._type ) )
      {
        return false;
      }
      return _dataFlavor.equals( tt._dataFlavor );
    }
    else
    {
      return false;
    }
  }

  @Override
  public int hashCode()
  {
    return _dataFlavor.hashCode();
  }
}
