package de.galbevo.firstspirit.client.dialog.create.control;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;

/**
 * A {@link FallbackControlFactory} is used if the {@link CreateControlFactoryRegistry}
 * didn't contain a more specific {@link IDProviderControlFactory} for the content.
 */
class FallbackControlFactory<M extends IDProvider> extends IDProviderControlFactory<M> {

  // override and show nothing
  @Override
  protected void setUp(final IDProviderControl<M> control, final M element, final ControlContext context) {
  }

  /**
   * The fallback shows no views and is always read-only, so unknown content stays inert.
   */
  @Override
  protected boolean isReadOnly(final M model) {
    return true;
  }
}
