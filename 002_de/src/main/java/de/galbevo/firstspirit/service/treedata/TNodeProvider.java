package de.galbevo.firstspirit.service.treedata;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * This interface provides the {@link TNode} elements of a tree-like data structure.
 * <p/>
 *     <br>
 *     <br>
 *     In this package, {@link TNode} and {@link TNodeProvider} are used to abstract and handle tree-like data structures.
 *     <br>
 *     Products can use this API and the associated infrastructure to offer "generically" available tree
 *     based data to be browsed inside FX3 without the need to implement custom UI components,
 *     without the need for custom extensions on the server and without returning a large amount of data to the client
 *
 */
public interface TNodeProvider<I, R>
{

  /**
   * Bit flags meant to be OR-ed into searchOptions, e.g. SEARCH_ID | SEARCH_EXACT gives 0b101,
   * which is 5.
   */
  public final static int SEARCH_ID = 0b001;
  public final static int SEARCH_DATA = 0b010;
  public final static int SEARCH_EXACT = 0b100;

  /**
   * Create a request for the given properties.
   */
  public R createRequest ( final UserService userService, final Map<String,String> props );

  /**
   * Create a request for the given properties.
   */
  public R createRequest ( final IDProvider idProvider, final Map<String,String> props );

  /**
   * Return the class of the ids this request provides.
   */
  public Class<? extends I> getIdClass();

  /**
   * Returns the top level {@link TNode} in the path,
   * maybe not the only "real" root element of the underlying tree.
   * <p> The scope of the {@code root} {@link TNode} and the properties used by the internal {@link #getPath}
   * method should be taken into account (i.e. for permission settings) here.
   */
  public TNode<I> getRoot (  R request );

  /**
   * Request the list of nodes with the given (unique) {@code ids}.
   *
   * @param ids valid ids for this node request
   */
  public List<TNode<I>> getNodes ( R request, final Collection<I> ids );

  /**
   * Returns the list of all {@link TNode} elements from the root to the given element with the specified {@code stopId}.
   * <p>
   * The method is free to verify the scope of access (i.e. for permission settings) specified by the user provided properties.
   * The path thus may stop (prematurely) anywhere in the path providing only a partial path in error or restriction cases.
   * The actual implementation may choose to return an empty path [or a path with a single element] in such cases.
   * <p>
   * The user of such "opaque" paths use the information of each {@link TNode} to build and verify the actual path.
   * The actual implementation, however, is free to add additional "opaque" information which can be used internally though.
   * <p>
   * If the leaf element for the {@code stopId} {@link TNode} does not exist,
   * this method returns the path to its "nearest" {@link TNode} using an implementation/product specific scheme.
   */
  public Iterable<TNode<I>> getPath ( R request, I stopId );

  /**
   * Returns a real {@link TNode} subset of the list of all {@link TNode} elements matching the provided {@code pattern}
   * using the provided {@code searchOptions}.
   */
  public Iterable<TNode<I>> search ( R request, final String pattern, final int searchOptions );

}
