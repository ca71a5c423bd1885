package de.galbevo.firstspirit.ui.views.aspects;

import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormContext;

/**
 * Enables a view to react on the opening and closing of child form views
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public interface ChildFormViewAware {
	/**
	 * {@link AspectType} for this {@link ChildFormViewAware view}.
	 */
	AspectType<ChildFormViewAware> TYPE = new AspectType<ChildFormViewAware>() {
	};

	// Called when a child form view is opened; the context and the child form identify which one.
	void openChildFormView(
		ChildFormContext context,
		ChildForm childForm);

	// Called when the child form view of the given context is closed.
	void closeChildFormView(ChildFormContext context);
	// Called when a child form view is discarded, as opposed to closed.
	void discardChildFormView(
		ChildFormContext context,
		ChildForm childForm);

	// The following act on every open child form view together rather than on a single context.
	void closeAll();
	void invalidateAll();
	void validateAll();
	void storeChanges();
}
