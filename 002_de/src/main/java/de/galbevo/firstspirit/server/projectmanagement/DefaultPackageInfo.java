/*
 * Describes a package by name and zip flag, with per-language info texts and a version, and
 * renders them in toString.
 */
package de.galbevo.firstspirit.server.projectmanagement;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DefaultPackageInfo implements Serializable {

	static final long serialVersionUID = -6222528583724481977L;

	private final String _name;
	private final Map<String, String> _infos;
	private final boolean _isZip;
	private String _version;

	public DefaultPackageInfo(String name, boolean isZip) {
		_name = name;
		_isZip = isZip;
		_infos = new HashMap<String, String>();
	}

	public String getName() {
		return _name;
	}

	protected boolean isZip() {
		return _isZip;
	}

	/**
	 * Returns null when no text was stored for that language.
	 */
	public String getInfo(String language) {
		return _infos.get(language);
	}

	/**
	 * Merges into the existing map rather than replacing it, so languages absent from infos keep
	 * their earlier text; a null map throws.
	 */
	public void setInfos(Map<String, String> infos) {
		_infos.putAll(infos);
	}

	public String getVersion() {
		return _version;
	}

	protected void setVersion(final String version) {
		_version = version;
	}

  @Override
  public String toString() {
    return super.toString() + " (name=" + _name + ", version=" + _version + ", infos=" + _infos + ")";
  }

}
