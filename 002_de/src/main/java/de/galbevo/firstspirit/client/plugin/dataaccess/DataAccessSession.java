package de.galbevo.firstspirit.client.plugin.dataaccess;

import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.SessionAspectType;

import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Session for accessing the data objects of a data access plug-in.
 *
 * @param <D> The type of the data objects.
 */
public interface DataAccessSession<D>
{

  <A> A getAspect( SessionAspectType<A> type );

  /**
   * Throws NoSuchElementException when no data object matches the identifier.
   */
  D getData( String identifier ) throws NoSuchElementException;

  List<D> getData( Collection<String> identifiers );

  /**
   * The counterpart of getData(String): an identifier returned here is meant to resolve back to
   * the object through getData.
   */
  String getIdentifier( D object ) throws NoSuchElementException;

  DataSnippetProvider<D> createDataSnippetProvider();

  /**
   * Creates a new {@link de.galbevo.firstspirit.client.plugin.dataaccess.DataStreamBuilder} instance.
   *
   * @return The new data stream builder.
   */
  DataStreamBuilder<D> createDataStreamBuilder();


}
