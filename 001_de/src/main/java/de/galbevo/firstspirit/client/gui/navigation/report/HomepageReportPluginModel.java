/*
 * Adapts a reporting data-access plugin to the homepage report list. Construction creates one
 * context and one data-access session, and the identifier, icon and title come from the plugin.
 * The create methods build helpers on that shared session and plugin: a provider for the data
 * stream, a renderer with its own snippet provider and image loader, a transfer handler when the
 * plugin supports transfer, and a click procedure when the plugin's click item can run in the
 * client. open asks the action-events specialist to open the navigation card for the plugin type.
 */
package de.galbevo.firstspirit.client.gui.navigation.report;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.BaseContextImpl;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.Images;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.control.ApplicationEvents;
import de.galbevo.firstspirit.client.gui.navigation.homepage.HomepageReportList;
import de.galbevo.firstspirit.client.gui.navigation.homepage.HomepageReportModel;
import de.galbevo.firstspirit.client.gui.navigation.homepage.HomepageReportProvider;
import de.galbevo.firstspirit.client.gui.navigation.homepage.HomepageReportRenderer;
import de.galbevo.firstspirit.client.gui.navigation.homepage.HomepageReportTransferHandler;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSession;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSessionBuilder;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataSnippetProvider;
import de.galbevo.firstspirit.client.plugin.dataaccess.ReportingDataAccessPluginWrapper;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer.TransferSupplying;
import de.galbevo.firstspirit.client.plugin.report.JavaClientExecutableReportItem;
import de.galbevo.firstspirit.client.plugin.report.ReportItem;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * Homepage report data model wrapping a plugin {@link ReportingDataAccessPluginWrapper}.
 */
public class HomepageReportPluginModel<T> implements HomepageReportModel<T> {

  /**
   * Class used as the logging category.
   */
  private static final Class<?> LOGGER = HomepageReportPluginModel.class;

  private final de.galbevo.firstspirit.client.plugin.dataaccess.ReportingDataAccessPluginWrapper<T> _plugin;
  private final de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSession<T> _session;
  private final BaseContext _context;

  /**
   * The constructor is private, so instances come only from this factory.
   */
  public static <D> HomepageReportPluginModel<D> from(final SpecialistsBroker broker, final de.galbevo.firstspirit.client.plugin.dataaccess.ReportingDataAccessPluginWrapper<D> accessPlugin) {
    return new HomepageReportPluginModel<>(broker, accessPlugin);
  }

  private HomepageReportPluginModel(final SpecialistsBroker broker, final de.galbevo.firstspirit.client.plugin.dataaccess.ReportingDataAccessPluginWrapper<T> plugin) {
    _plugin = plugin;
    // The context carries both the ARCHITECT and REPORT environments, and the single session built
    // on it is shared by every provider and renderer this model creates.
    _context = BaseContextImpl.createContext(broker, BaseContext.Env.ARCHITECT, BaseContext.Env.REPORT);
    final DataAccessSessionBuilder<T> sessionBuilder = _plugin.createSessionBuilder();
    _session = sessionBuilder.createSession(_context);
  }

  @Override
  public String getIdentifier() {
    // The wrapped plugin type's class name serves as the identifier.
    return _plugin.getPluginType().getName();
  }

  @Override
  public Icon getIcon() {
    return Images.getIcon(_plugin.getReportIcon(true), null);
  }

  @Override
  public String getTitle() {
    return _plugin.getLabel();
  }

  @Override
  public HomepageReportTransferHandler<T> createTransferHandler() {
    // A null result means the plugin has no transfer aspect, and the homepage list gets no
    // transfer handler.
    final TransferSupplying<T> transferSupporting = _plugin.getAspect(TransferSupplying.TYPE);

    if(transferSupporting != null) {
      return new HomepageReportPluginTransferHandler<>(transferSupporting);
    }
    return null;
  }

  @Override
  public HomepageReportProvider<T> createProvider() {
    // Each call returns a new provider, all on the same session.
    return new HomepageReportPluginProvider<>(_session);
  }

  @Override
  public HomepageReportRenderer<T> createRenderer(final HomepageReportList<T> list) {
    final DataSnippetProvider<T> snippetProvider = _session.createDataSnippetProvider();
    // Unlike the report panel, this callback repaints only the list entry for the object whose
    // image was loaded.
    final ImageLoader<T> imageLoader = new ImageLoader<>(snippetProvider, new UnaryProcedure<T>() {
      @Override
      public void invoke(final T parameter) {
        list.repaint(parameter);
      }
    });

    // The renderer and its image loader share the snippet provider just created; the model's
    // context is passed as the renderer's broker.
    return new HomepageReportPluginRenderer<>(_context, _plugin, snippetProvider, imageLoader);
  }

  @Override
  public void open() {
    final ActionEventsAgent agent = _context.requireSpecialist(ActionEventsAgent.TYPE);
    final Class<?> pluginType = _plugin.getPluginType();
    // The event targets the plugin type, the same class that getIdentifier names.
    final ActionEvent event = ApplicationEvents.openNavigationCardContext(pluginType);

    agent.process(event, null);
  }

  @Override
  public ClickProcedure<T> createClickProcedure() {
    try {
      // Null is returned when there is no click item, when the item cannot run in the client, or
      // when the catch below handles a failure.
      final ReportItem<T> defaultItem = _plugin.getClickItem();

      if(defaultItem == null) {
        return null;
      }

      if(!(defaultItem instanceof JavaClientExecutableReportItem)) {
        Logging.logInfo("Unsupported default item: " + defaultItem.getClass().getName(), LOGGER);
        return null;
      }

      return new ClickProcedure<T>() {
        @SuppressWarnings("unchecked")
        @Override
        public void onClick(final T object, final MouseEvent e) {
          // No renderer or list goes into this context, unlike the one built by the report panel.
          final ReportContextImpl<T> context = new ReportContextImpl<T>(_context, null, null, object);

          if(defaultItem.isEnabled(context)) {
            ((JavaClientExecutableReportItem<T>) defaultItem).execute(context);
          }
        }
      };
    } catch(final Throwable e) {
      // Catches Throwable, so an error raised by plugin code while preparing the item also yields
      // a null procedure instead of propagating.
      Logging.logWarning("Failed to create click procudure for plugin: " + _plugin.getPluginType().getName(), e, LOGGER);
      return null;
    }
  }
}
