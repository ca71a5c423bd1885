/*
 * Builds a Swing file filter that hides local files breaking the project's media rules, and a text
 * describing those rules. The constructor picks one of four cases from the project's two switches,
 * the extension check and the size limit, and fixes the description once. accept() checks the same
 * switches again on each call, so it reflects the current project settings while the description
 * does not. The _isFile flag chooses between the general file limits and the picture limits, where
 * the picture extensions come from the media constraints agent. A static helper strips every
 * choosable filter from a chooser.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.StringUtil;
import de.galbevo.common.util.ArrayUtil;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.agency.MediaConstraintsAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.common.IgnoreCaseStringSet;
import de.galbevo.firstspirit.common.IgnoreCaseStringTreeSet;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class MediaConstraintsFileFilter extends FileFilter
{
  private final Project _project;
  /**
   * True means general media files: the max file size applies and, without an extension check, any
   * extension passes. False means pictures: the max image size and the picture extension list
   * apply.
   */
  private final boolean _isFile;
  private final String _description;

  @SuppressWarnings("deprecation")
  public MediaConstraintsFileFilter(final Project project,
                                    final boolean isFile,
                                    final javax.swing.filechooser.FileFilter oldAllFilter)
  {
    super();
    _project = project;
    _isFile = isFile;

    // With both switches on, only the project's allowed extensions are listed, whatever _isFile
    // is.
    if (_project.isMediaExtensionCheckEnabled() && _project.isMediaSizeLimitEnabled())
    {
      final IgnoreCaseStringTreeSet allowedExtensions = new IgnoreCaseStringTreeSet(_project.getMediaConstraints().getAllowedExtensions());
      final StringBuilder sb = new StringBuilder("(");
      for (final String ext : allowedExtensions)
      {
        // The builder already holds "(", so a separator goes in only after the first extension,
        // giving for example "(gif, jpg)".
        if (sb.length() > 1)
        {
          sb.append(", ");
        }
        sb.append(ext);
      }
      sb.append(')');
      _description = "max. "
              + StringUtil.getHumanReadableSize(getAllowedMediaSize(), StringUtil.SizeUnit.DYNAMIC, true,
                                                2) + ' ' + sb.toString();
    }
    else if (_project.isMediaSizeLimitEnabled())
    {
      // With only the size limit on, the size is followed by the old "all files" filter text for
      // files, or by the comma-joined picture extensions for pictures.
      _description = "max. " + StringUtil.getHumanReadableSize(getAllowedMediaSize(), StringUtil.SizeUnit.DYNAMIC, true, 2) + " - "
              + (_isFile ? oldAllFilter.getDescription() : ArrayUtil.toString(getPictureExtensions().toArray(new String[0]), ","));
    }
    else
    {
      if (_project.isMediaExtensionCheckEnabled())
      {
        final IgnoreCaseStringTreeSet allowedExtensions = new IgnoreCaseStringTreeSet(_project.getMediaConstraints().getAllowedExtensions());
        final StringBuilder sb = new StringBuilder();
        for (final String ext : allowedExtensions)
        {
          if (sb.length() > 0)
          {
            sb.append(", ");
          }
          sb.append(ext);
        }
        _description = sb.toString();
      }
      else
      {
        _description = !_isFile ? ArrayUtil.toString(getPictureExtensions().toArray(new String[0]), ",") : oldAllFilter.getDescription();
      }
    }
  }

  @Override
  public boolean accept(File file)
  {
    // Directories always pass so the user can still browse into them.
    if (file.isDirectory())
    {
      return true;
    }
    assert _project != null;

    if (_project.isMediaExtensionCheckEnabled() && _project.isMediaSizeLimitEnabled())
    {
      // The size is tested first, so the extension set is only built for files that fit.
      return isMaxFileSizeOk(file) && isFileExtensionAllowed(file, _project.getMediaConstraints().getAllowedExtensions());
    }
    else if (_project.isMediaSizeLimitEnabled())
    {
      return isMaxFileSizeOk(file) && (_isFile || isFileExtensionAllowed(file, getAllowedPictureExtensions()));
    }
    else if (_project.isMediaExtensionCheckEnabled())
    {
      return isFileExtensionAllowed(file, _project.getMediaConstraints().getAllowedExtensions());
    }
    else
    {
      // With no constraint enabled, plain files are all accepted by this filter.
      return _isFile || isFileExtensionAllowed(file, getAllowedPictureExtensions());
    }
  }

  @Override
  public String getDescription()
  {
    return _description;
  }

  /**
   * Picks the limit that matches _isFile. The description and the size test both use it, so they
   * agree.
   */
  private long getAllowedMediaSize()
  {
    long allowedSize;
    if (_isFile)
    {
      allowedSize = _project.getMediaConstraints().getMaxFileSize();
    }
    else
    {
      allowedSize = _project.getMediaConstraints().getMaxImageSize();
    }
    return allowedSize;
  }

  private boolean isMaxFileSizeOk(final File file)
  {
    final long allowedSize = getAllowedMediaSize();
    // A file exactly at the limit passes.
    return file.length() <= allowedSize;
  }

  private List<String> getPictureExtensions()
  {
    final SpecialistsBroker broker = UserServiceDelegatingSpecialistsBroker.from(_project.getUserService());
    return MediaConstraintsAgent.getPictureExtensions(broker);
  }

  private IgnoreCaseStringSet getAllowedPictureExtensions()
  {
    return new IgnoreCaseStringSet(getPictureExtensions());
  }

  private static boolean isFileExtensionAllowed(final File file, final Set<String> allowedExtensions)
  {
    final IgnoreCaseStringSet allowedExtensionsIgnoreCase = new IgnoreCaseStringSet(allowedExtensions);
    // The name is lowercased with a fixed locale before the suffix test. "Photo.JPG" becomes
    // "photo.jpg" and matches "jpg", and "a.tar.gz" matches "gz". A file named just "jpg" does not
    // match, because the dot is required.
    final String fileName = file.getName().toLowerCase(Locale.ENGLISH);
    for (final String allowed : allowedExtensionsIgnoreCase)
    {
      if (allowed != null && fileName.endsWith('.' + allowed))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Removes each filter from a copy of the chooser's list, so removing while iterating does not
   * disturb the loop.
   */
  public static void removeAllFileFilter(final JFileChooser jFileChooser)
  {
    final javax.swing.filechooser.FileFilter[] filters = jFileChooser.getChoosableFileFilters();
    for (final javax.swing.filechooser.FileFilter filter : filters)
    {
      jFileChooser.removeChoosableFileFilter(filter);
    }
  }
}
