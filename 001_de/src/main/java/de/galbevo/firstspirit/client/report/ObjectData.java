/*
 * Reports the properties of the element currently selected in the GUI host. The host's current
 * store element is read once, and its editorial and technical info maps are turned into leaf
 * sections. Both lists are wrapped as SUBSECTIONs under one localized SECTION, which get() appends
 * to the list inherited from Data.
 */
package de.galbevo.firstspirit.client.report;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.client.dialog.ShowPropertiesDialog;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.report.Data;
import de.galbevo.firstspirit.report.DefaultXmlReportSection;
import de.galbevo.firstspirit.report.ReportSection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ObjectData extends Data {
  /**
   * ASCII letters, digits, underscore and hyphen, passed to stripIllegalChars when a tag is
   * derived from an info key.
   */
  public static final String ALLOWED_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_-";
  private final GuiHost _guiHost;

  ObjectData(final GuiHost host) {
    super(host);
    _guiHost = host;
  }

  private void createData() {
    final List<ReportSection> subSections = new ArrayList<ReportSection>();
    final GuiStoreElement guiStoreElement = _guiHost.getCurrentGuiStoreElement();

    // The same infos object and element feed both the editorial and the technical collection.
    final ShowPropertiesDialog.GuiStoreElementInfos infos = new ShowPropertiesDialog.GuiStoreElementInfos(_guiHost, guiStoreElement);
    final List<ReportSection> editorialSubSections = convert(infos.collectEditorialInfos(guiStoreElement));
    final ReportSection editorial = new DefaultXmlReportSection(
        getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_Informations_Editorial"),
        editorialSubSections,
        "SUBSECTION",
        true,
        "editorial");
    subSections.add(editorial);

    final List<ReportSection> techniclaSubsections = convert(infos.collectTechnicalInfos(guiStoreElement));
    final ReportSection technical = new DefaultXmlReportSection(
        getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_Informations_Technical"),
        techniclaSubsections,
        "SUBSECTION",
        true,
        "technical");
    subSections.add(technical);

    final ReportSection reportSection = new DefaultXmlReportSection(
        getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_Object_Informations"),
        subSections, "SECTION", true,
        "objectinformations");
    _sections.add(reportSection);
  }

  /**
   * Keeps the map's iteration order. The key becomes the title and, run through stripIllegalChars
   * with ALLOWED_CHARS, the tag; the value becomes the content.
   */
  private static List<ReportSection> convert(final Map<String, String> infoMap) {
    final List<ReportSection> result = new ArrayList<ReportSection>();
    for (final Map.Entry<String, String> entry : infoMap.entrySet()) {
      // Rows whose value is "emptyRow" produce no section, so a map of five rows with one such
      // value yields four sections.
      if (!"emptyRow".equals(entry.getValue())) {
        result.add(new DefaultXmlReportSection(
            entry.getKey(),
            StringUtil.stripIllegalChars(entry.getKey(), ALLOWED_CHARS),
            entry.getValue(),
            false)
        );
      }
    }
    return result;
  }

  @Override
  public List<ReportSection> get() {
    createData();
    return _sections;
  }
}
