package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

/**
 * Interface for providing the query segments to identify an entity.
 *
 */
public interface QuerySegmentProviding<D>
{

  /**
   * The type (singleton) for this control aspect.
   */
  static final SessionAspectType<QuerySegmentProviding> TYPE = SessionAspectType.create( QuerySegmentProviding.class );

  /**
   * Returns the query segment of the given object for the according query.
   * <p/>
   * While this is merely a recommendation of how the query expression is, it is still good practice to obey the standard.
   * <p/>
   * Recommended form:
   * <pre>
   * 	"?name=\"RSS\""
   * </pre>
   *
   * @param data The object to get the segment for.
   * @return The query segment of the given object for the according query or an empty string.
   */
  String getQuerySegment( D data );

}
