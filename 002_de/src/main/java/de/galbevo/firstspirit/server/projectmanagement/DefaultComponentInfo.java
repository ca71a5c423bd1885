/*
 * Describes a named component inside a package. It holds its package, name, per-language info
 * texts, version and export properties, and renders them in toString. Version and export
 * properties change only through protected setters, so they stay null until code in this package
 * or a subclass sets them.
 */
package de.galbevo.firstspirit.server.projectmanagement;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class DefaultComponentInfo implements Serializable {

  static final long serialVersionUID = -2225513068831082276L;
  
  private final DefaultPackageInfo _package;
  private final String _name;
  private final Map<String, String> _infos;
  private Properties _exportProperties;
  private String _version;

  public DefaultComponentInfo(DefaultPackageInfo pack, String name) {
    _package = pack;
    _name = name;
    _infos = new HashMap<String, String>();
  }

  public DefaultPackageInfo getPackage() {
    return _package;
  }

  public String getName() {
    return _name;
  }

  public String getInfo(String language) {
    return _infos.get(language);
  }

  public void addInfo(String language, String info) {
    _infos.put(language, info);
  }

  public String getVersion() {
    return _version;
  }

  protected void setVersion(final String version) {
    _version = version;
  }

  public Properties getExportProperties() {
    return _exportProperties;
  }

  protected void setExportProperties(final Properties properties) {
    _exportProperties = properties;
  }

  @Override
  public String toString() {
    // Calls getName on the package, so a component built with a null package throws here.
    return super.toString() + " (package=" + _package.getName() + ", name=" + _name + ", version="
            + _version + ", infos=" + _infos + ")";
  }

}
