package de.galbevo.firstspirit.client.gui.tabbing;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.contentstore.DatasetProvider;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.KeyValue;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;

/**
 * A {@link TabMenuPlugin tab plug-in} that is displayed for {@link ElementTabConfiguration element tabs} that display historical revisions of existing elements.
 * In addition to an overlay icon in the tab, for which a tool-tip text is shown, this plug-in provides a context menu entry that shows
 * the element from the current store.
 * <p>
 * Historical tabs can be identified by the tab property {@link #PROPERTY_KEY} set to true.
 *
 */
public class HistoricalElementTabPlugin extends AbstractTabButtonPlugin implements TabMenuPlugin {

  /**
   * If a tab has been created from a historical revision of an existing element, this property is set to true.
   */
  public static final String PROPERTY_KEY = "HISTORICAL_PLUGIN_PROPERTY";

  /**
   * The class object serves as the logging category passed to Logging, not as a logger instance.
   */
  private static final Class<HistoricalElementTabPlugin> LOGGER = HistoricalElementTabPlugin.class;
  private final ImageIcon ICON = IconLibrary.tabTemporal;

  private final SpecialistsBroker _broker;
  private final TabContext _context;

  /**
   * Creates a tab plug-in for an element tab that currently shows a historical revision.
   *
   * @param broker  the {@link SpecialistsBroker} to be used to look up the current element
   * @param context the {@link TabContext}
   */
  public HistoricalElementTabPlugin(final SpecialistsBroker broker, final TabContext context) {
    _broker = broker;
    _context = context;
  }

  /**
   * Checks whether this tab displays a historical element revision by checking whether the property is set to true.
   *
   * @return true if displaying an historical revision
   */
  private boolean isHistorical() {
    // Only an explicit Boolean.TRUE counts; a missing property, null or any other value means the
    // tab is not historical.
    return Boolean.TRUE.equals(_context.getProperty(PROPERTY_KEY));
  }


  public TabContext getContext() {
    return _context;
  }

  @Override
  public Dimension getSize() {
    return new Dimension(ICON.getIconWidth(), ICON.getIconHeight());
  }

  @Override
  public Rectangle getBounds(final TabButton b) {
    // The overlay sits 12 pixels right of the button's icon; unselected buttons are drawn 7 pixels
    // lower, so y is 10 when selected and 17 otherwise.
    return new Rectangle(b.getIconLocation().x + 12, 10 + (b.isSelected() ? 0 : 7), getSize().width, getSize().height);
  }

  @Override
  public String getToolTipText() {
    // Null means no tool-tip, so non-historical tabs show none.
    return isHistorical() ? getResourceBundle().getString("fs-resource.fs.client.gui.tabbing.HistoricalTabPlugin_TooltipHistorical") : null;
  }

  @Override
  public void paint(final TabButton b, final Graphics g, final int x, final int y) {
    if(isHistorical()) {
      g.drawImage(ICON.getImage(), x, y, null);
    }
  }

  private static ResourceBundle getResourceBundle() {
    return LookUp.getNotNull(ResourceBundle.class);
  }

  @Override
  public void paint(final JMenuItem m, final Graphics g, final int x, final int y) {}

  @Override
  @SuppressWarnings("unchecked")
  public List<JMenuItem> getMenuItems() {
    // Non-historical tabs contribute no menu entry at all, rather than a disabled one.
    if(!isHistorical()) return Collections.emptyList();
    
    final JMenuItem showCurrentElement = new JMenuItem(LookUp.getNotNull(ResourceBundle.class).getString("fs-resource.fs.client.gui.tabbing.HistoricalTabPlugin_MenuLabel"));
    final AbstractAction action = new AbstractAction() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        // The configuration is read when the action fires, not when the menu is built, so a later
        // change of configuration is honoured.
        final TabConfiguration config = _context.getConfig();
        if(config instanceof ElementTabConfiguration) {
          final GuiStoreElement guiStoreElement = ((ElementTabConfiguration) config).getGuiStoreElement();
          final IDProvider currentElement = asCurrent(guiStoreElement);
          if(currentElement != null) {
            ClientUtil.show(currentElement).execute();
          } else {
            // A null result means the element is not found in the current store; it is only logged
            // and nothing is opened.
            Logging.logWarning("element " + AccessImplUtil.getElementLogString(guiStoreElement.getStoreElement()) + " doesn't exists in current store", LOGGER);
          }
        }
      }
    };
    showCurrentElement.addActionListener(action);
    return Collections.singletonList(showCurrentElement);
  }

  /**
   * Maps a historical element to its counterpart in the current store, or null when there is none
   * or the element is missing.
   */
  private IDProvider asCurrent(final GuiStoreElement uiElement) {
    final IDProvider element = uiElement.getStoreElement();
    if (element == null) {
      return null;
    }

    // Datasets are not looked up by store id but through their entity key, so they take a separate
    // path.
    if(element instanceof Dataset) {
      return asCurrent((Dataset) element);

    }

    final StoreAgent storeAgent = _broker.requireSpecialist(StoreAgent.TYPE);
    // The false flag asks for the current store rather than a release store, matching the purpose
    // of showing the current element.
    final Store store = storeAgent.getStore(element.getStore().getType(), false);
    return store.getStoreElement(element.getId());
  }

  /**
   * Finds the current dataset with the same entity key; returns null if the entity has no key or
   * no longer exists.
   */
  private Dataset asCurrent(final Dataset dataset) {
    final Entity entity = dataset.getEntity();
    final KeyValue keyValue = entity.getKeyValue();
    if(keyValue != null) {
      Object parent = dataset.getParent();
      if(parent == null) {
        // Without a parent the table template provides the schema; both are cast to
        // DatasetProvider.
        parent = dataset.getTableTemplate();
      }
      final Schema schema = ((DatasetProvider) parent).getSchema();
      // The session is taken with false, so the lookup runs against current data, not a historical
      // state.
      final Session session = schema.getSession(false);
      final Entity currentEntity = session.find(keyValue);
      if (currentEntity != null) {
        return ((DatasetProvider) parent).getDataset(currentEntity);
      }
    }
    return null;
  }


}
