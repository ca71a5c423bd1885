/*
 * Builds the content of a control for data providers. For any provider that is not a
 * Content2Section it adds a data view and a metadata view that share one view context; a
 * Content2Section gets no views at all.
 */
package de.galbevo.firstspirit.client.dialog.create.control;

import de.galbevo.firstspirit.access.store.pagestore.Content2Section;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;

/**
 * The {@link DataProviderControlFactory} creates {@link IDProviderControl}s
 * for {@link DataProvider}s.
 */
public class DataProviderControlFactory extends IDProviderControlFactory<DataProvider> {

  @Override
  protected void setUp(final IDProviderControl<DataProvider> control, final DataProvider element, final ControlContext context) {
    // Show views only if we don't have a content2section
    if (!(element instanceof Content2Section)) {
      // The view context is derived once from the control context and passed to both views added
      // below.
      final ViewContext viewContext = ViewContextImpl.from(context);
      IDProviderControls.addDataView(control, element, false, viewContext);
      IDProviderControls.addMetaDataView(control, element, viewContext, control.isReadOnly());
    }
  }

  @Override
  protected boolean isReadOnly(final DataProvider model) {
    // Every data provider is reported as read-only, whatever model is passed in.
    return true;
  }
}
