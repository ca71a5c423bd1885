/*
 * Keeps viewport configurations in an ArrayList in insertion order, starting with one
 * MPPViewportImpl per PreviewViewport given to the constructor, in list order.
 */
package de.galbevo.firstspirit.access.project.mpp;

import de.galbevo.firstspirit.access.project.PreviewViewport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * List capable of holding PreviewViewport configurations.
 */
public class MPPViewportsImpl implements MPPViewports
{
  private final ArrayList<MPPViewport> _configurations = new ArrayList<MPPViewport>();

  public MPPViewportsImpl(final List<PreviewViewport> previewViewports)
  {
    for(final PreviewViewport previewViewport : previewViewports)
    {
      _configurations.add(new MPPViewportImpl(previewViewport));
    }
  }

  @Override
  public MPPViewport.Builder builder()
  {
    return new MPPViewportImpl.Builder();
  }

  @Override
  public void add(MPPViewport viewport)
  {
    _configurations.add(viewport);
  }

  @Override
  public boolean remove(MPPViewport viewport)
  {
    // ArrayList.remove matches by equals; MPPViewportImpl does not override it, so such an entry
    // is removed only when the very same object is passed.
    return _configurations.remove(viewport);
  }

  @Override
  public Iterator<MPPViewport> iterator()
  {
    return _configurations.iterator();
  }
}
