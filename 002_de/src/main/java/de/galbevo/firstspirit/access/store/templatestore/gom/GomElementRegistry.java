package de.galbevo.firstspirit.access.store.templatestore.gom;

/**
 * Registry for GOM elements <br>
 * The implementers of this interface are able to register all elements with
 * their indexes.
 */
public interface GomElementRegistry {
  /**
   * registers a gom element with his start and end position in the whole xml
   * 
   * @param element
   *          , {@link GomElement} the element to register
   * @param startpos
   *          ,int the position where the xml of the element starts
   * @param endpos
   *          , int the position where the xml of the element ends
   */
  void register(final GomElement element, final int startpos, final int endpos);
}
