/*
 * Holds the progress of a store element copy action: the status text, finished flag and progress
 * value kept by the superclass, plus the set of ids of elements copied so far.
 */
package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.firstspirit.access.store.CopyProgress;
import de.galbevo.firstspirit.server.AbstractActionProgress;

import java.util.HashSet;
import java.util.Set;

/**
 * Progress Implementierung für Store-Element-Kopieraktionen.
 * 
 */
public class CopyProgressImpl extends AbstractActionProgress implements CopyProgress
{
  private static final long serialVersionUID = 1L;
  private final Set<Long> _copiedElements;
  
  
  CopyProgressImpl()
  {
    this("", false, 0, new HashSet<Long>());
  }
  
  
  CopyProgressImpl(final CopyProgressImpl progress)
  {
    // The id set is copied into a new HashSet, so later ids added to the source progress do not
    // show up in this snapshot.
    this(progress.getStatus(), progress.isFinished(), progress.getProgress(), new HashSet<Long>(progress.getCopiedElements()));
  }
  
  
  private CopyProgressImpl(final String status, final boolean finished, final int progress, final Set<Long> copiedElements)
  {
    super(status, progress, finished);
    _copiedElements = copiedElements;
  }
  

  public Set<Long> getCopiedElements()
  {
    return _copiedElements;
  }

  
  void addCopiedElement(final long elementId)
  {
    _copiedElements.add(elementId);
  }
}
