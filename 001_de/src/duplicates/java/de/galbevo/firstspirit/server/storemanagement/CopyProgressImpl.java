/*
 * Holds a copy action's status, progress and finished flag in the base class, plus the IDs of the
 * elements copied so far. The package-private copy constructor makes a snapshot with its own
 * HashSet, so later addCopiedElement calls on the source do not show up in it.
 */
package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.firstspirit.access.store.CopyProgress;
import de.galbevo.firstspirit.server.AbstractActionProgress;

import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of the {@link CopyProgress} interface.
 */
public class CopyProgressImpl extends AbstractActionProgress implements CopyProgress
{

	private static final long serialVersionUID = 1L;
	private final Set<Long> _copiedElements;

	CopyProgressImpl()
	{
		// Starts with an empty status, not finished, at progress 0 and with no copied IDs.
		this("", false, 0, new HashSet<Long>());
	}

	CopyProgressImpl(final CopyProgressImpl progress)
	{
		this(progress.getStatus(), progress.isFinished(), progress.getProgress(), new HashSet<Long>(progress.getCopiedElements()));
	}

	private CopyProgressImpl(final String status, final boolean finished, final int progress, final Set<Long> copiedElements)
	{
		super(status, progress, finished, null);
		_copiedElements = copiedElements;
	}

	@Override
	public Set<Long> getCopiedElements()
	{
		// Returns the live set itself, so addCopiedElement calls made later are visible through
		// it.
		return _copiedElements;
	}

	void addCopiedElement(long elementId)
	{
		_copiedElements.add(elementId);
	}

}
