package de.galbevo.firstspirit.ui.common;

/**
 * The callback interface can be used to announce a successful or cancelled execution.
 */
@SuppressWarnings({"UnusedDeclaration", "EmptyMethod"})
public interface ActionCallback {
	
	/**
	 * Called when the execution was successful.
	 */
	void onCommit();
	
	/**
	 * Called when the execution was cancelled.
	 */
	void onCancel();

	/**
	 * An empty adapter that can be used to implement the interface partially.
	 */
	public static class Adapter implements ActionCallback {

		/**
		 * Does nothing, so subclasses that only care about cancellation need not override this.
		 */
		@Override
		public void onCommit() {
		}

		@Override
		public void onCancel() {
		}
	}

}
