package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.firstspirit.agency.Image;

/**
 * (Optional) This aspect allows customization of the DAM item's tile image in meta data reports.
 * <p/>
 * A frequent case is to provide content/markup (quality) reports via external services. Often these external reports
 * are uploaded to FirstSPIRIT as DAM items and are listed like every other data item.
 * <p/>
 * This aspect allows to define an icon as representation for these external reports. This icon appears as small image
 * in the result lists of the DAM as well as the big preview image in the details view above the descriptions/report
 * item boxes.
 * <p/>
 * If the reporting feature is not used the DAM will use the according images of the corresponding underlying data
 * item instead. A separate icon should only be used to visually distinguish the separate nature of those external
 * reports.
 *
 * <br/><footer><b>Important Note:</b> If your data implementation uses a {@link de.galbevo.firstspirit.client.plugin.dataaccess.reporting.UserCommentReportItemProvider ReportItemProviders},
 * its images won't be used.<br/>Instead, FirstSPIRIT will clip the images to their content area (min enclose rect) and re-render them
 * to fit the required report images sizes.</footer>
 */
public interface Reporting {
  /**
   * The aspect type of this aspect.
   */
  DataAccessAspectType<Reporting> TYPE = DataAccessAspectType.create(Reporting.class);

  /**
   * Returns an icon to be used for the reports. The size of the icon effects on the UI <!-->'s:
   * <footer>
   * 1) UnclippedIcon (Image.getDimension) @ 48x48 px (html size)<br/>
   * 2) ResizedIcon @ 22x22 px (html size)
   * </footer>
   *
   * <p/>
   * This icon is shown in two different places:
   * <ol>
   * <li>In the header bar as small icon in front of the report name</li>
   * <li>In the content area as the big image on the left side if an image report isn't available</li>
   * </ol>
   * <p/>
   * If your plugin implements only a specific report by extending {@link de.galbevo.firstspirit.client.plugin.dataaccess.reporting.UserCommentReportItemProvider},
   * you have no need to provide an image, because it will be chosen by FirstSPIRIT.
   *
   * @param small set to <code>true</code> when the expected image should be small. See UI - Remarks
   * @return the image icon
   */
  Image<?> getReportIcon(boolean small);
}
