/*
 * Builds the editing control for URL properties from two views, SEO URL settings and short URL
 * settings. Both views share one ValidationEnvironment created from the context's
 * UrlRegistryAgent. A status bar aspect adds only task and revision entries, with no filler or
 * template reference. isReadOnly answers false for any URL properties.
 */
package de.galbevo.firstspirit.ui.views.controls.globalstore;

import de.galbevo.firstspirit.access.store.globalstore.URLProperties;
import de.galbevo.firstspirit.agency.UrlRegistryAgent;
import de.galbevo.firstspirit.client.gui.tree.store.globalstore.url.ValidationEnvironment;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;
import de.galbevo.firstspirit.ui.views.swing.globalstore.urls.SeoUrlSettingsView;
import de.galbevo.firstspirit.ui.views.swing.globalstore.urls.ShortUrlSettingsView;

/**
 * Control factory for url properties
 * 
 * 
 */
public class URLPropertiesControlFactory extends IDProviderControlFactory<URLProperties> {

    @Override
    protected void setUp(final IDProviderControl<URLProperties> control,
        final URLProperties properties,
        final ControlContext context) {
        final ViewContext viewContext = ViewContextImpl.from(context);

        // One environment is built per control and handed to both views, so they validate against
        // the same registry agent. The agent is required from the raw ControlContext, not the
        // derived ViewContext.
        final ValidationEnvironment validationEnvironment =
            new ValidationEnvironment(context.requireSpecialist(UrlRegistryAgent.TYPE));
        control.addView(new SeoUrlSettingsView(properties, viewContext, validationEnvironment));
        control.addView(new ShortUrlSettingsView(properties, viewContext, validationEnvironment));

        control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp() {
            @Override
            public void setUp(final Statusbar statusBar) {
                // The callback reuses the captured properties and context each time the status bar
                // is set up.
                IDProviderControls.Status.addTask(statusBar, properties, context);
                IDProviderControls.Status.addRevision(statusBar, properties, context);
            }
        });
    }

    @Override
    protected boolean isReadOnly(URLProperties model) {
        return false;
    }
}
