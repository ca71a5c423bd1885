/*
 * Exposes the report list renderer through the homepage renderer interface; the constructor passes
 * every argument unchanged to ResultListRenderer.
 */
package de.galbevo.firstspirit.client.gui.navigation.report;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.navigation.homepage.HomepageReportRenderer;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataSnippetProvider;
import de.galbevo.firstspirit.client.plugin.dataaccess.ReportingDataAccessPluginWrapper;

public class HomepageReportPluginRenderer<T> extends ResultListRenderer<T> implements HomepageReportRenderer<T> {

  /**
   * Package-private, so instances are created within this package, as in
   * HomepageReportPluginModel.createRenderer.
   */
  HomepageReportPluginRenderer(final SpecialistsBroker broker, final ReportingDataAccessPluginWrapper<T> plugin, final DataSnippetProvider<T> renderer, final ImageLoader<T> imageLoader) {
    super(broker, plugin, renderer, imageLoader);
  }

}
