/*
 * Presents one layer in two tabs, raw parameter text and a connection wizard. Switching tabs
 * copies the data from the tab being left into the tab being shown. The copy goes through the
 * layer's parameter map and a cached ConnectionConfiguration. Conversions between map and
 * configuration are done by the de.galbevo.or.Layer that matches the "jdbc.layerclass" parameter
 * or the configuration's layer id.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.database.Layer;
import de.galbevo.or.ConnectionConfiguration;
import de.galbevo.or.ORException;
import de.galbevo.or.impl.mysql.MySQLLayer;

import java.awt.Component;
import java.util.Map;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@findbugs.SuppressWarnings("SE_BAD_FIELD")
public class LayerTabbedPane
  extends JTabbedPane {

  private ConnectionPanel _pnlWizard;
  private LayerParameterPanel _pnlText;
  private final Layer _layer;
  private GuiHost _host;

  /**
   * Null until getConnectionConfiguration or updateWizardPanel builds it. While it is null,
   * updateTextPanel does nothing.
   */
  private ConnectionConfiguration _config;

  LayerTabbedPane(Layer layer, GuiHost host) {
    _layer = layer;
    _host = host;

    _pnlText = new LayerParameterPanel(layer);
    add(_host.getResourceBundle().getString("fs-resource.fs.admin.database.LayerTabbedPanel_Parameter"), _pnlText);
    _pnlWizard = new ConnectionPanel(_layer, host);
    add(_host.getResourceBundle().getString("fs-resource.fs.admin.database.LayerTabbedPanel_ConnectionConfig"), _pnlWizard);

    // The listener runs after the selection changed, so the selected component is the new tab.
    // Entering the wizard parses the text into the configuration. Entering the text tab writes the
    // wizard's configuration into the layer and then re-renders the text.
    addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent event) {

        Component selectedComponent = getSelectedComponent();
        if ( selectedComponent == _pnlWizard ) {
          updateWizardPanel();
        }
        else {
          updateTextPanel();
          _pnlText.updateView();
        }
      }
    });
  }

  /**
   * Built lazily and then returned unchanged until updateWizardPanel replaces it. If no layer
   * class matches "jdbc.layerclass", an ORException is thrown whose localized message includes
   * that class name.
   */
  ConnectionConfiguration getConnectionConfiguration() throws ORException {

    if ( _config == null ) {
      Map<String,String> properties = _layer.getParameters();
      String className = properties.get("jdbc.layerclass");

      // get specific layer for properties
      de.galbevo.or.Layer dbLayer = _layer.getLayerByClassName(className);
      if ( dbLayer == null ) {
        throw new ORException(_host.getResourceBundle().getString("fs-resource.fs.admin.database.LayerTabbedPane_LayerNotFound", className));
      }
      // create configuration
      _config = dbLayer.convertConfiguration( properties );
    }

    return _config;
  }

  /**
   * Flushes the tab currently shown into the other representation, so both the layer and _config
   * hold the latest edits. The wizard is written into the layer; text is parsed into the layer and
   * _config.
   */
  void updateData() {
    Component selectedComponent = getSelectedComponent();
    if ( selectedComponent == _pnlWizard ) {
      updateTextPanel();
    }
    else {
      updateWizardPanel();
    }
  }

  /**
   * The wizard's edits are first copied into _config. The layer is then cleared and refilled only
   * with the keys the configuration converts back to. If no layer matches the configuration's id,
   * neither the layer nor _config changes.
   */
  void updateTextPanel() {
    if ( _config != null ) {
      _pnlWizard.updateData();
      de.galbevo.or.Layer dbLayer = _layer.getLayerById(_config.getLayer());
      if ( dbLayer != null ) {
        Map<String,String> properties = dbLayer.convertConfiguration( _config );
        _layer.clear();
        for ( Map.Entry<String, String> entry : properties.entrySet() ) {
          _layer.setParameter(entry.getKey(), entry.getValue());
          // overwrite all generic properties (all single entries) with properties returned from configuration
          _config.setGenericProperty(entry.getKey(), entry.getValue());
        }
        // override driver property
        _config.setDriver(properties.get("jdbc.DRIVER"));
      }
    }
  }

  void updateWizardPanel() {
    // The text is parsed into the layer first, so the map read next reflects the edited text.
    _pnlText.updateData();
    Map<String,String> properties = _layer.getParameters();
    // get specific layer for properties
    de.galbevo.or.Layer dbLayer = _layer.getLayerByClassName(properties.get("jdbc.layerclass"));
    if ( dbLayer != null ) {
      // create configuration
      _config = dbLayer.convertConfiguration( properties );
    }
    else { // init configuration with mysql layer
      // Also used when "jdbc.layerclass" is missing or names an unknown class.
      _config = new MySQLLayer().convertConfiguration(properties);
    }

    _pnlWizard.setConfiguration( _config );
  }

}
