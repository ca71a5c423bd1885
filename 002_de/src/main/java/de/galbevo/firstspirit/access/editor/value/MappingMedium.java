package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.access.editor.value.imagemap.Area;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.mediastore.Media;

import java.util.List;

/**
 * Describes all details of a mapping medium required to display the medium overlayed with defined areas.
 */
public interface MappingMedium extends BinaryMedium {
  /**
   * Provides the medium's resolution.
   *
   * @return the resolution
   */
  @ApiDoc(since = "4.0", comment = "Provides the medium's resolution.")
  Resolution getResolution();

  /**
   * Define the resolution to be used for the medium
   *
   * @param resolution the resolution
   */
  @ApiDoc(since = "4.0", comment = "Define the resolution to be used for the medium")
  void setResolution(Resolution resolution);

  /**
   * Provides the areas defined for mapping to links.
   *
   * @return the areas
   */
  @ApiDoc(since = "4.0", comment = "Provides the areas defined for mapping to links.")
  List<Area> getAreas();

  /**
   * Allows to define the areas mapping to links.
   *
   * @param areas the areas
   */
  @ApiDoc(since = "4.0", comment = "Allows to define the areas mapping to links.")
  void setAreas(final List<? extends Area> areas);

  /**
   * Provides the width of the medium.
   *
   * @return the width
   */
  @ApiDoc(since = "4.0", comment = "Provides the width of the medium.")
  int getWidth();

  /**
   * Provides the height of the medium.
   *
   * @return the heigth
   */
  @ApiDoc(since = "4.0", comment = "Provides the height of the medium.")
  int getHeight();

  /**
   * Provides the medium the map bases upon.
   *
   * @return the medium
   */
  @ApiDoc(since = "4.0", comment = "Provides the medium the map bases upon.")
  Media getImage();
}
