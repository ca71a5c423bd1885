package de.galbevo.common.util;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

public class SuffixFileFilter extends FileFilter implements java.io.FileFilter {
  private final String _suffix;
  private final String _description;
  private final boolean _acceptDir;

  /**
   * @param suffix          the case-insensitive file suffix
   * @param description     description of the filter
   */
  public SuffixFileFilter(final String suffix, final String description) {
    this(suffix, description, false);
  }

  /**
   * @param suffix          the case-insensitive file suffix
   * @param description     description of the filter
   * @param acceptDir       indicates wether the this filter will accept directories
   */
  public SuffixFileFilter(final String suffix, final String description, final boolean acceptDir) {
    // The suffix is lowercased with a fixed locale so that matching does not depend on the default
    // locale.
    _suffix = suffix.toLowerCase(Locale.ENGLISH);
    _description = description;
    _acceptDir = acceptDir;
  }

  /**
   * Whether the given file is accepted or not by the filter.
   */
  @Override
  public boolean accept(final File f) {
    // Names are matched case-insensitively; directories are accepted only when acceptDir is set,
    // and a directory whose name ends in the suffix is accepted as well.
    return f != null && ( f.getName().toLowerCase(Locale.ENGLISH).endsWith(_suffix) && !f.getName().isEmpty() || (_acceptDir && f.isDirectory()) );
  }

  /**
   * Returns the description of this filter (used by JFileChooser)
   */
  @Override
  public String getDescription() {
    return _description;
  }

  public String getSuffix() {
    return _suffix;
  }
}
