/*
 * Callback contract for a submitted view request: onSuccess gets the typed result, onFailure and
 * onReject report the other two outcomes. Adapter has empty bodies, so callers override only what
 * they need.
 */
package de.galbevo.firstspirit.ui.views.aspects.requests;

public interface ViewRequest<R>
{
	void onSuccess(R result);

	void onFailure();

	void onReject();

	// //////////////////////////////////////////////////////////////////////////////////////// //
	// | STATIC                                                                             | //
	// //////////////////////////////////////////////////////////////////////////////////////// //

	public static class Adapter<R> implements ViewRequest<R>
	{

		@Override
		public void onSuccess(R result)
		{
		}

		@Override
		public void onFailure()
		{
		}

		@Override
		public void onReject()
		{
		}
	}
}
