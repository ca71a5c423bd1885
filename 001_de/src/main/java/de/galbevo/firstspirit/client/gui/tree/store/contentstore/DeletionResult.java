package de.galbevo.firstspirit.client.gui.tree.store.contentstore;

import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.LocalizationAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores the result of a dataset deletion.
 */
public class DeletionResult
{
	/** Possible states of a dataset deletion. */
	public enum State
	{
		/** Deletion was successful */
		OK,

		/** Dataset is write protected and cannot be deleted */
		WRITE_PROTECTED,

		/** Dataset is referenced and cannot be deleted */
		REFERENCED,

		/** An error occurred during deletion */
		ERROR
	}

	private final List<Dataset> _datasets;
	private final List<Dataset> _erroneousDatasets;
	private final Map<Dataset, State> _states;
	private final Map<Dataset, String> _errorMessages;
	/**
	 * Starts true and turns false at the first non-OK state. Nothing sets it back to true.
	 */
	private boolean _success;

	/**
	 * Creates a new empty result for a list of datasets.
	 *
	 * @param datasets  datasets to be deleted;
	 *                  must not be modified after result construction
	 */
	DeletionResult(final List<Dataset> datasets)
	{
		// Kept by reference, so the caller must not change the list afterwards.
		_datasets = datasets;
		_erroneousDatasets = new ArrayList<>();
		_states = new HashMap<>();
		_errorMessages = new HashMap<>();

		_success = true;
	}

	/**
	 * Returns all datasets that were supposed to be deleted.
	 *
	 * @return datasets
	 */
	public List<Dataset> getDatasets()
	{
		return _datasets;
	}

	/**
	 * Returns all datasets whose deletion state is not {@link State#OK}.
	 *
	 * @return erroneous datasets
	 */
	public List<Dataset> getErroneousDatasets()
	{
		return _erroneousDatasets;
	}

	/**
	 * Returns if all datasets were deleted successfully.
	 *
	 * @return true if all deletions were OK, otherwise false if some or all datasets could not be deleted
	 */
	public boolean getSuccess()
	{
		return _success;
	}

	/**
	 * Returns the deletion state of the given dataset.
	 *
	 * @param dataset    a dataset
	 *
	 * @return deletion state
	 */
	public State getState(final Dataset dataset)
	{
		// Returns null for a dataset whose state was never set.
		return _states.get(dataset);
	}

	/**
	 * Gets a (localized) message describing why the dataset could not be deleted.
	 *
	 * @param localizationAgent  localization agent instance
	 * @param dataset            a dataset
	 *
	 * @return localized error message
	 */
	public String getMessage(final LocalizationAgent localizationAgent, final Dataset dataset)
	{
		final State state = getState(dataset);
		// The dataset must have a state set. A null state makes this switch throw
		// NullPointerException.
		switch (state)
		{
			case WRITE_PROTECTED:
				return localizationAgent.getMessage(
						"fs.client.action.ToggleEditAction_WorkflowLockError");
			case REFERENCED:
				return localizationAgent.getMessage(
						"fs.client.gui.tree.store.AbstractGuiStoreElement_ObjectReferencedTitle");
			case ERROR:
				return _errorMessages.get(dataset);
			// OK, like any state not listed above, yields the "record deleted" message.
			case OK:
			default:
				return localizationAgent.getMessage(
						"firstspirit.client.gui.tree.store.contentstore.AbstractGuiXmlPanel.recordDeleted");
		}
	}

	/** Sets the deletion state of the given dataset. */
	void setState(final Dataset dataset, final State state)
	{
		_states.put(dataset, state);
		// Each non-OK call appends to the erroneous list again. A later OK does not remove the
		// dataset from that list and does not restore success.
		if (state != State.OK)
		{
			_success = false;
			_erroneousDatasets.add(dataset);
		}
	}

	/** Sets the error state of the given dataset. */
	void setErrorState(final Dataset dataset, final String errorMessage)
	{
		setState(dataset, State.ERROR);
		// Only the ERROR state uses this stored message in getMessage.
		_errorMessages.put(dataset, errorMessage);
	}
}
