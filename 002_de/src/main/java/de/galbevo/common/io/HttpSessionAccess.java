package de.galbevo.common.io;

/**
 * This interface allows to extract attributes from a servlet session or an HttpServletRequest. It can be used
 * to get access to objects that are bound to the session using {@link javax.servlet.http.HttpSession#setAttribute(String, Object)}.
 */
public interface HttpSessionAccess {

  /**
   * Returns the object that is bound to the respective session under the given name,
   * cast to an instance of the given type. If the request object has no session associated,
   * or if there is no object bound to the session under the given name, {@code null} is returned.
   *
   * @param requestOrSession either an {@link javax.servlet.http.HttpServletRequest} or an {@link javax.servlet.http.HttpSession}. Must not be {@code null}.
   * @param name the name under which the attribute has been bound.
   * @param type the expected type of the attribute.
   * @param <C> the expected type of the attribute.
   * @return the value of the attribute or {@code null}.
   * @throws ClassCastException if the attribute value is not of the expected type.
   */
  <C> C getAttribute(Object requestOrSession, String name, Class<C> type) throws ClassCastException;

}
