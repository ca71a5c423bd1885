/*
 * Data access plugin for datasets. It offers a fixed styling aspect and supplies a localized label
 * and an environment-dependent icon. It also creates session builders. setUp must run before
 * createSessionBuilder, getLabel or getIcon, because these read the stored context.
 */
package de.galbevo.firstspirit.content.access;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.ImageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessPlugin;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSessionBuilder;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.DataAccessAspectMap;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.DataAccessAspectType;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.PluginStyling;
import de.galbevo.firstspirit.ui.util.UiBridge;

import java.awt.Color;

/**
 * Dataset data access plugin.
 */
public class DatasetDataAccessPlugin implements DataAccessPlugin<Dataset> {

  /**
   * The only aspect registered is PluginStyling; any other aspect type is looked up in this map as
   * well.
   */
  private final DataAccessAspectMap _aspects = new DataAccessAspectMap();
  private BaseContext _context;

  public DatasetDataAccessPlugin() {
    _aspects.put(PluginStyling.TYPE, new PluginStyling() {
      @Override
      public Color getColor() {
        // Fixed plugin color with the RGB value 136, 115, 96.
        return new Color(136, 115, 96);
      }
    });
  }

  @Override
  public void setUp(final BaseContext context) {
    _context = context;
  }

  @Override
  public void tearDown() {
  }

  @Override
  public <A> A getAspect(final DataAccessAspectType<A> type) {
    return _aspects.get(type);
  }

  @Override
  public DataAccessSessionBuilder<Dataset> createSessionBuilder() {
    // Passes the stored context in as the builder's broker argument.
    return new DatasetDataAccessSessionBuilder(_context);
  }

  @Override
  public String getLabel() {
    // The label is the localized message for a fixed resource key.
    return _context.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.content.report.DatasetReportTitle");
  }

  @SuppressWarnings("deprecation")
  @Override
  public Image<?> getIcon() {
    final ImageAgent imageAgent = _context.requireSpecialist(ImageAgent.TYPE);
    // In the WEBEDIT environment the icon is loaded from a relative URL; elsewhere it is taken
    // from a UI icon.
    if (_context.is(BaseContext.Env.WEBEDIT)) {
      return imageAgent.getImageFromUrl("views/content.png");
    } else {
      return imageAgent.getImageFromIcon(UiBridge.getIcon("Content-Store-Content-Simple"));
    }
  }

}
