/*
 * Supplies a six-column table with one row per Resolution in the given list, showing the current
 * Picture's data for each resolution. setPicture switches the picture and empties a per-resolution
 * cache, which getPictureResolution refills on demand as getValueAt reads cells. reload refetches
 * one resolution and fires a row update so that only that row is redrawn. The static
 * setUpColumnModel sets column widths and renderers, and getComparator supplies sorting for the
 * dimension and file-size columns.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.picture;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.mediastore.PictureResolution;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

class ResolutionTableModel extends AbstractTableModel {

  private static final int COLUMN_RESOLUTION = 0;
  private static final int COLUMN_EXTENSION = 1;
  private static final int COLUMN_DIMENSION = 2;
  private static final int COLUMN_TYPE = 3;
  static final int COLUMN_FILESIZE = 4;
  private static final int COLUMN_CHECK = 5;

  /**
   * Static, so every model instance shares them; they are handed out by getComparator.
   */
  private static final PictureResolutionDimensionComparator DIMENSION_COMPARATOR
      = new PictureResolutionDimensionComparator();
  private static final PictureResolutionFilesizeComparator FILESIZE_COMPARATOR
      = new PictureResolutionFilesizeComparator();

  private final SpecialistsBroker _broker;
  private final List<Resolution> _resolutions;
  /**
   * Cache of the current picture's PictureResolution per Resolution, emptied by setPicture and
   * refilled lazily by getPictureResolution.
   */
  private final Map<Resolution, PictureResolution> _pictureResolutions;

  private Picture _picture;

  ResolutionTableModel(final SpecialistsBroker broker, final List<Resolution> resolutions) {
    _broker = broker;
    _resolutions = resolutions;
    _pictureResolutions = new HashMap<Resolution, PictureResolution>();
  }

  /**
   * TableColumnModel.getColumn takes view indexes, so this relies on the view order still matching
   * the model constants; the type and check columns are fixed at 20 pixels to hold a single icon.
   */
  public static void setUpColumnModel(TableColumnModel columnModel, SpecialistsBroker broker) {
    columnModel.getColumn(COLUMN_RESOLUTION).setPreferredWidth(100);
    columnModel.getColumn(COLUMN_RESOLUTION).setCellRenderer(new ResolutionRenderer(broker));

    columnModel.getColumn(COLUMN_EXTENSION).setMinWidth(60);
    columnModel.getColumn(COLUMN_EXTENSION).setMaxWidth(60);
    columnModel.getColumn(COLUMN_EXTENSION).setResizable(false);

    columnModel.getColumn(COLUMN_DIMENSION).setMinWidth(60);
    columnModel.getColumn(COLUMN_DIMENSION).setPreferredWidth(100);
    columnModel.getColumn(COLUMN_DIMENSION).setMaxWidth(120);
    columnModel.getColumn(COLUMN_DIMENSION).setCellRenderer(
        new PictureResolutionDimensionRenderer(broker.requireSpecialist(LocalizationAgent.TYPE)));

    columnModel.getColumn(COLUMN_TYPE).setMinWidth(20);
    columnModel.getColumn(COLUMN_TYPE).setMaxWidth(20);
    columnModel.getColumn(COLUMN_TYPE).setResizable(false);

    columnModel.getColumn(COLUMN_FILESIZE).setPreferredWidth(80);
    columnModel.getColumn(COLUMN_FILESIZE).setCellRenderer(new PictureResolutionFilesizeRenderer());

    columnModel.getColumn(COLUMN_CHECK).setMinWidth(20);
    columnModel.getColumn(COLUMN_CHECK).setMaxWidth(20);
    columnModel.getColumn(COLUMN_CHECK).setResizable(false);
  }

  public void setPicture(Picture picture) {
    _picture = picture;
    // Clearing the cache makes every cell read from the new picture on its next access.
    _pictureResolutions.clear();
  }

  private PictureResolution getPictureResolution(Resolution resolution) {
    PictureResolution pictureResolution = _pictureResolutions.get(resolution);
    // A miss, including a cached null, triggers a fetch; with no picture set nothing is stored, so
    // the result stays null and the row's cells show no picture data.
    if (pictureResolution == null) {
      refreshPictureResolutionFor(resolution);
      pictureResolution = _pictureResolutions.get(resolution);
    }
    return pictureResolution;
  }

  private void refreshPictureResolutionFor(Resolution resolution) {
    if (_picture != null) {
      PictureResolution pictureResolution = _picture.getPictureResolution(resolution);
      _pictureResolutions.put(resolution, pictureResolution);
    }
  }

  @Override
  public int getRowCount() {
    return _resolutions.size();
  }

  @Override
  public int getColumnCount() {
    // Matches the six column constants 0 to 5.
    return 6;
  }

  @Override
  public String getColumnName(int column) {
    switch (column) {
      case COLUMN_RESOLUTION:
        return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.global_Resolution");
      case COLUMN_DIMENSION:
        return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.gui.ui.views.ResolutionTableModel_PictureResolutionDimensions");
      case COLUMN_EXTENSION:
        return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("de.galbevo.firstspirit.client_FileType");
      case COLUMN_FILESIZE:
        return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.common.gui.MediaPreviewPanel_FileSize");
      // The type and check columns have empty headers.
      default:
        return "";
    }
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    switch (columnIndex) {
      case COLUMN_DIMENSION:
      case COLUMN_FILESIZE:
        // These cells receive the whole PictureResolution, so their renderers and the comparators
        // from getComparator can read dimensions and file size from it.
        return PictureResolution.class;
      case COLUMN_TYPE:
      case COLUMN_CHECK:
        return Icon.class;
      default:
        return super.getColumnClass(columnIndex);
    }
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    final Resolution resolution = _resolutions.get(rowIndex);
    // Runs for every cell, so the first cell read in a row fetches and caches that row's picture
    // data.
    final PictureResolution pictureResolution = getPictureResolution(resolution);
    switch (columnIndex) {
      case COLUMN_RESOLUTION:
        return resolution;
      case COLUMN_DIMENSION:
        return pictureResolution;
      case COLUMN_EXTENSION:
        String extension = pictureResolution != null ? pictureResolution.getExtension() : null;
        return extension != null ? extension : "";
      case COLUMN_TYPE:
        // No icon until a revision exists; crop data marks a generated resolution, otherwise the
        // picture was uploaded.
        if (pictureResolution == null || pictureResolution.getPictureRevision() == null) {
          return null;
        } else if (pictureResolution.getCropData() != null) {
          return IconLibrary.generatedResolution;
        } else {
          return IconLibrary.uploadedPicture;
        }
      case COLUMN_FILESIZE:
        return pictureResolution;
      case COLUMN_CHECK:
        // The original resolution never gets a check icon, and a deprecated picture shows a
        // warning before any dimension check is made.
        if (pictureResolution == null || resolution.isOriginal()) {
          return null;
        } else if (pictureResolution.isDeprecated()) {
          return IconLibrary.warning;
        } else if (!isDimensionValid(resolution)) {
          return IconLibrary.error;
        }
        return IconLibrary.ok_flag;
      default:
        // Column -1 and any other unknown column return the Resolution itself; the drop listener
        // reads a row's Resolution this way.
        return resolution;
    }
  }

  Comparator<?> getComparator(int column) {
    if (column == COLUMN_DIMENSION) {
      return DIMENSION_COMPARATOR;
    } else if (column == COLUMN_FILESIZE) {
      return FILESIZE_COMPARATOR;
    }
    // Other columns get no custom comparator.
    return null;
  }

  private boolean isDimensionValid(Resolution resolution) {
    // Dimensions are compared with the project's original resolution from the media store.
    Project project = _broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.MEDIASTORE).getProject();
    Resolution origResolution = project.getOriginalResolution();
    int origHeight = origResolution.getHeight();
    int oridWidth = origResolution.getWidth();
    int height = resolution.getHeight();
    int width = resolution.getWidth();

    PictureResolution picRes = getPictureResolution(resolution);

    // check if resolution has been generated or uploaded yet
    if (picRes == null || picRes.getPictureRevision() == null)
      return true;

    // With aspect ratio kept, the integer scale factors must agree and one side must match:
    // original 1000×800, picture 500×400, target 500×0 gives 800/400 = 2 and 1000/500 = 2, and the
    // width matches, so the result is valid.
    if (resolution.getKeepAspectRatio() && height > 0 && width > 0) {
      return (origHeight / picRes.getHeight()) == (oridWidth / picRes.getWidth())
          && (height == picRes.getHeight() || width == picRes.getWidth());
    } else if (height > 0 && width > 0) {
      return height == picRes.getHeight() && width == picRes.getWidth();
    } else if (height > 0) {
      return height == picRes.getHeight();
    } else if (width > 0) {
      return width == picRes.getWidth();
    }
    // With neither side set positive, any picture counts as valid.
    return true;
  }

  public void reload(Resolution resolution) {
    refreshPictureResolutionFor(resolution);

    // indexOf matches by equals; a resolution not in the list still has its cache entry refreshed,
    // but no update event is fired.
    int row = _resolutions.indexOf(resolution);
    if (row != -1) {
      fireTableRowsUpdated(row, row);
    }
  }

}
