package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.common.FsResource;

import javax.swing.Icon;

/**
 * Service to retrieve class-specific resources.
 */
public interface FsResourceAgent
{
  /**
   * The Type definition for this specialist.
   */
  SpecialistType<FsResourceAgent> TYPE = new SpecialistType<FsResourceAgent>() {};

  /**
   * Get Icon for specific id.
   * @param icon id of icon.
   * @return Icon for the given id.
   */
  Icon getIcon (FsResource.FsIcon.ICON icon);
}
