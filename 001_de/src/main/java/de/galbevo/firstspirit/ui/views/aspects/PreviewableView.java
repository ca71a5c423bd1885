package de.galbevo.firstspirit.ui.views.aspects;

import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.ui.views.View;

/**
 * Conveys the information what views are previewable and with what other view they correspond.
 */
@SuppressWarnings("unused")
public interface PreviewableView {
	/**
	 * {@link AspectType} for this {@link PreviewableView}.
	 */
	AspectType<PreviewableView> TYPE = new AspectType<PreviewableView>() {
	};

	/**
	 * Returns the possibly related {@link View.Identifier} for the {@link PreviewableView}.
	 */
	View.Identifier getIdentifier();

	/**
	 * Host that the view hands the preview action to.
	 */
	@SuppressWarnings("WeakerAccess")
	interface PreviewHost {
		/**
		 * Shows the preview outside the view itself.
		 */
		void showExternalPreview();
	}

	/**
	 * Executes the actual preview action in the given host.
	 */
	void preview(PreviewHost host);
}
