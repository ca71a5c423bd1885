package de.galbevo.firstspirit.service.treedata;

import java.util.Collection;
import java.util.Map;

/**
 * Service that manages {@link TNode}s by using specified {@link TNodeProvider}s.
 * The application requesting nodes for a specific list must use the id of a known {@link TNodeProvider};
 *
 * <p> This service registers and deregisters {@link TNodeProvider} by name.
 *
 * @see de.galbevo.firstspirit.service.treedata.TNode
 * @see de.galbevo.firstspirit.service.treedata.TNodeProvider
 */
public interface TNodeService
{

  /**
   * Registers a {@link TNodeProvider} with the specified <code>name</code>.
   * <p>If the {@link TNodeProvider} is already present, its properties are updated.
   */
  public void addProvider ( String name, String className ) throws IllegalArgumentException;

  /**
   * Retrieves the registered provider instances.
   *
   * @return collection of the registered providers.
   */
  public Collection<String> getProviderNames ();


  /**
   * Retrieves the classname of a registered provider.
   *
   * @param name name of the provider
   * @return class name of the provider
   */
  public String getProviderClass ( String name );
  /**
   * Checks whether a registered {@link TNodeProvider} with the specified <code>name</code> is present.
   *
   * @return {@code true} if the provider is registered.
   */
  public boolean isProviderKnown ( String name );

   /**
   * Returns a registered {@link TNodeProvider} with the specified <code>name</code>.
   * <p>If there is no {@link TNodeProvider} with the specified name, an {@link IllegalArgumentException} is thrown.
   * <p>This requires the {@link TNodeService} to be instantiated with specified properties, or an {@link IllegalStateException} is thrown.
   */
  public TNodeProvider getProvider ( String name ) throws IllegalArgumentException, IllegalStateException;


  /**
   * Safely retrieves properties associated to a registered {@link TNodeProvider}
   * <p>
   * This may be used by {@link TNodeProvider}` implementations to retrieve instantiation <code>properties</code> for this service.
   * If the {@link TNodeService} instance was <em>not</em> instantiated with such properties, a {@link IllegalArgumentException} is thrown.
   *
   * <p> {@link #setProviderProperties(String, java.util.Map)}
   *
   * @return the map of properties associated with a {@link TNodeProvider} this should not be modified.
   * @throws IllegalArgumentException if the service was instantiated without properties.
   */
  public Map<String, String> getProviderProperties ( String name ) throws IllegalArgumentException;

  /**
   * Modifies the properties set associated to a registered {@link TNodeProvider}
   * <p>
   * You should only modify providers properties using this service implementation.
   *
   * @throws IllegalArgumentException if a provider with <code>name</code> does not exist
   * @see #getProviderProperties(String)
   */
  public void setProviderProperties ( String name, Map<String, String> properties ) throws IllegalArgumentException;

  /**
   * Removes a {@link TNodeProvider}  with the specified <code>name</code>.
   */
  public void removeProvider ( final String name ) throws IllegalArgumentException;

}
