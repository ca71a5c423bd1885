package de.galbevo.firstspirit.ui.views.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * React on finish of a local editing that requires loading or saving data.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public interface DataProcessing {
	/**
	 * {@link AspectType} for this {@link DataProcessing data processing}.
	 */
	AspectType<DataProcessing> TYPE = new AspectType<DataProcessing>() {
	};

	// Enables or disables the view for data processing.
	void setEnabled(boolean enable);

	/**
	 * Reloads the data displayed by this view.
	 */
	void reload();

	// Marks the displayed data as invalid; revalidate is the counterpart that validates it again.
	void invalidate();
	void revalidate();

	/**
	 * Is called after background processing launched from this view
	 * is finished. A good place to (re) load data.
	 */
	void onFinishEditing();

	/**
	 * Is called before saving data. Checks / corrections are done here.
	 *
	 * @throws {@link Veto} Checks wasn't successful. Saving is stopped.
	 */
	void onBeforeStore() throws Veto;

	/**
	 * Is supposed to save required data.
	 */
	void store();

	/**
	 * Is called after saving data.
	 */
	void onAfterStore();

	/**
	 * Is supposed to be called on discard to prepare the removal of locks (etc.).
	 */
	void onBeforeLockRemoval();

	/**
	 * Default adapter class implementation of this data processing.
	 */
	class Adapter implements DataProcessing {
		/**
		 * Every method of this adapter is empty, so subclasses override only the callbacks they
		 * need.
		 */
		@Override
		public void setEnabled(final boolean enable) {
		}

		@Override
		public void reload() {
		}

		@Override
		public void invalidate() {
		}

		@Override
		public void revalidate() {
		}

		@Override
		public void onFinishEditing() {
		}

		/**
		 * Never throws a Veto here, so by default storing is never stopped.
		 */
		@Override
		public void onBeforeStore() throws Veto {
		}

		@Override
		public void store() {
		}

		@Override
		public void onAfterStore() {
		}

		/**
		 * Does nothing by default; override this to prepare lock removal when changes are
		 * discarded.
		 */
		@Override
		public void onBeforeLockRemoval() {
		}
	}
}
