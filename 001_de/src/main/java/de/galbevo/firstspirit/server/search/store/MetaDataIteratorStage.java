/*
 * Feeds the pipeline with each input element plus its descendants of the child type that have no
 * meta data of their own, descending only through such elements. For every DTO that resolves to an
 * element, start registers the element itself and a depth-first iterator. That iterator's results
 * pass through the same NoMetaDataFilter, so children with their own meta data are neither
 * returned nor entered.
 */
package de.galbevo.firstspirit.server.search.store;

import de.galbevo.common.DepthFirstIterator;
import de.galbevo.common.TypedFilter;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.common.FilteredIterator;
import de.galbevo.firstspirit.server.search.SearchEnvironment;
import de.galbevo.firstspirit.server.search.SearchResultDTO;

import java.util.Collection;
import java.util.Iterator;

public class MetaDataIteratorStage<E extends IDProvider> extends IDProviderIteratorStage<E>
{
  MetaDataIteratorStage(final SearchEnvironment env, final Class<E> childType)
  {
    super(env, childType);
  }


  @Override
  public void start(final Collection<SearchResultDTO> data)
  {
    for (SearchResultDTO t : data)
    {
      final E element = fromT(t);
      if (element != null)
      {
        addSingleElement(element);
        final NoMetaDataFilter<E> filter = new NoMetaDataFilter<E>(getChildType());
        addIterator(FilteredIterator.create(new NoMetaDataDepthFirstIterator<E>(element, filter), filter));
      }
    }
  }


  /**
   * Accepts elements of the given type that have no meta data.
   */
  private static class NoMetaDataFilter<T extends IDProvider> extends TypedFilter<T>
  {
    private static final long serialVersionUID = 0L;


    NoMetaDataFilter(final Class<T> type)
    {
      super(type);
    }


    public boolean accept(final T element)
    {
      return !element.hasMeta();
    }
  }


  private static class NoMetaDataDepthFirstIterator<T extends IDProvider> extends DepthFirstIterator<T>
  {
    private final TypedFilter<T> _filter;


    NoMetaDataDepthFirstIterator(final T root, final TypedFilter<T> filter)
    {
      // Iteration starts at the root's filtered children, so the root itself is supplied only by
      // addSingleElement.
      super(root.getChildren(filter, false).iterator());
      _filter = filter;
    }


    @Override
    public Iterator<T> getChildIterator(final T element)
    {
      // Elements with their own meta data return null, so their subtree is not visited; children
      // returned here are fetched by type only, and those with meta data are dropped later by the
      // FilteredIterator.
      if (_filter.accept(element))
        return element.getChildren(_filter.getType()).iterator();
      return null;
    }
  }
}
