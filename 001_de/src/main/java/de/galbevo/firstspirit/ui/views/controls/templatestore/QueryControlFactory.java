/*
 * Builds the control for a query. It adds four views: conditions, parameters, and two results
 * views. It then registers a status bar setup that adds task and revision entries for the query.
 * Queries are never treated as read-only.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;
import de.galbevo.firstspirit.ui.views.swing.templatestore.QueryConditionsView;
import de.galbevo.firstspirit.ui.views.swing.templatestore.QueryParametersView;
import de.galbevo.firstspirit.ui.views.swing.templatestore.QueryResultsView;

/**
 * Factory for {@link Query}s.
 */
public class QueryControlFactory extends IDProviderControlFactory<Query> {

	@Override
	protected void setUp(final IDProviderControl<Query> control, final Query query, final ControlContext context) {
		final ViewContext viewContext = ViewContextImpl.from(context);

		control.addView(new QueryConditionsView(query, viewContext));
		control.addView(new QueryParametersView(query, viewContext));
		// The two results views are built from the same query and context and differ only in the
		// boolean flag, false here and true in the next line.
		control.addView(new QueryResultsView(query, viewContext, false));
		control.addView(new QueryResultsView(query, viewContext, true));

		// The setup captures query and context, so it adds task and revision entries for this
		// query when the status bar is set up.
		control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp() {
			@Override
			public void setUp(final Statusbar statusbar) {
				IDProviderControls.Status.addTask(statusbar, query, context);
				IDProviderControls.Status.addRevision(statusbar, query, context);
			}
		});
	}

	@Override
	protected boolean isReadOnly(final Query model) {
		return false;
	}
}
