/*
 * Supplies display names, icons, the display language, the main window and the busy status for the
 * GUI, mostly by delegating to the GuiHost and helper utilities with the host passed along. The
 * broker is used only to look up the LocalizationAgent for store type names. getDisplayLanguage
 * prefers the host's GUI language, falls back to the project's first editorial language, and
 * throws if neither exists.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.gui.tree.store.GuiProjectRoot;
import de.galbevo.firstspirit.server.taskmanagement.TaskUtil;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.workflow.model.WorkflowElement;

import java.awt.Image;
import java.awt.Window;
import java.util.List;

import javax.swing.ImageIcon;

public class UIAgentImpl implements UIAgent {

  private final SpecialistsBroker _broker;
  private final GuiHost _guiHost;

  public UIAgentImpl(final SpecialistsBroker broker, final GuiHost guiHost) {
    _broker = broker;
    _guiHost = guiHost;
  }

  @Override
  public String getDisplayName(final IDProvider element) {
    // Project root nodes are named after their project instead of going through the general
    // display name lookup.
    if (element instanceof GuiProjectRoot.ProjectRootElement) {
      return ((GuiProjectRoot.ProjectRootElement) element).getGuiStoreElement().getProject().getName();
    }
    return AccessImplUtil.getDisplayName(_guiHost, element);
  }

  @SuppressWarnings("deprecation")
  public ImageIcon getIcon(final IDProvider element) {
    // Falls back to the generic unknown thumbnail when StoreElementIcons has no icon for the
    // element.
    final ImageIcon icon = StoreElementIcons.getIcon(element);
    return icon != null ? icon : IconLibrary.thumbnailUNKNOWN;
  }

  @Override
  public String getHeadline(final Store store) {
    // With the host's show-UID option on, the result reads "<localized store name> (<uid>)";
    // otherwise only the localized name is returned.
    if (_guiHost.showUidAsTreeLabel()) {
      return getDisplayName(store.getType()) + " (" + store.getUid() + ")";
    } else {
      return getDisplayName(store.getType());
    }
  }

  public String getDisplayName(final Store.Type storeType) {
    // Looked up on every call rather than cached in a field.
    final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);

    switch (storeType) {
      case CONTENTSTORE:
        return localizationAgent.getMessage("fs-resource.fs.stores_contentStore");
      case GLOBALSTORE:
        return localizationAgent.getMessage("fs-resource.fs.stores_globalStore");
      case MEDIASTORE:
        return localizationAgent.getMessage("fs-resource.fs.stores_mediaStore");
      case PAGESTORE:
        return localizationAgent.getMessage("fs-resource.fs.stores_pageStore");
      case SITESTORE:
        return localizationAgent.getMessage("fs-resource.fs.stores_siteStore");
      case TEMPLATESTORE:
        return localizationAgent.getMessage("fs-resource.fs.stores_templateStore");
      // Any store type without a case gets an empty string rather than an exception; a null type
      // throws NullPointerException at the switch.
      default:
        return "";
    }
  }

  @Override
  public String getDisplayName(final Language language) {
    return AccessImplUtil.getDisplayName(_guiHost, language);
  }

  @Override
  public String getDisplayName(final Resolution resolution) {
    return AccessImplUtil.getResulutionName(_guiHost, resolution);
  }

  @Override
  public String getDescription(final Resolution resolution) {
    return AccessImplUtil.getResulutionDescription(_guiHost, resolution);
  }

  @Override
  public String getDisplayName(final WorkflowElement workflowElement) {
    return TaskUtil.getName(_guiHost, workflowElement);
  }

  @Override
  public String getDescription(final WorkflowElement workflowElement) {
    return TaskUtil.getDescription(_guiHost, workflowElement);
   }

  @Override
  public String getDisplayName(final TemplateSet templateSet) {
    return AccessImplUtil.getDisplayName(_guiHost, templateSet);
  }

  @Override
  public String getNoAccessLabel() {
    return AccessImplUtil.getNoAccessLabel(_guiHost);
  }

  @Override
  public Language getDisplayLanguage() {
    final Language language = _guiHost.getGuiLanguage();
    if (language != null) {
      return language;
    } else {
      // A missing project, or a project with an empty editorial language list, ends in the
      // IllegalStateException below.
      final Project project = _guiHost.getProject();
      if (project != null) {
        final List<Language> languages = project.getEditorialLanguages();
        if (!languages.isEmpty()) {
          return languages.get(0);
        }
      }
      throw new IllegalStateException("UI language undefined!");
    }
  }

  @Override
  public Window getApplicationWindow() {
    return _guiHost.getMasterFrame();
  }

  @Override
  public Image getApplicationIcon() {
    // The master frame must be non-null here because its icon is read directly, whereas
    // getApplicationWindow only returns the frame.
    return _guiHost.getMasterFrame().getIconImage();
  }

  /**
   * A null status throws NullPointerException at the switch.
   */
  @Override
  public void setStatus(final Status status) {
    // WAITING maps to STATUS_WAITING. Every other status maps to STATUS_DEFAULT.
    switch (status) {
      case WAITING:
        _guiHost.setStatus(GuiHost.STATUS_WAITING);
        break;
      default:
        _guiHost.setStatus(GuiHost.STATUS_DEFAULT);
        break;
    }
  }

}
