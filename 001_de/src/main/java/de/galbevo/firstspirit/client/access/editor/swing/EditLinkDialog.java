package de.galbevo.firstspirit.client.access.editor.swing;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.client.gui.GomModuleDialog;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.forms.rules.Rules;

import java.awt.Window;

/**
 * Opens the template-driven edit dialog for a link and writes the result back into the link.
 */
public class EditLinkDialog {

  /**
   * Öffnet einen Dialog zum editieren des Links.
   * @param host Host Objekt, u.a. für das Resource-Bundle und das Master-Frame.
   * @param parent owner-window der Modalen dialoge.
   * @param dialogLanguage language für den Titel des GomModuleDialog.
   * @param editable ob geschrieben werden kann.
   * @param link der link welcher bearbeitet werden soll.
   * @param storeType der storetype der edited section.
   * @param element das store-element.
   * @param containereType der containertype.
   * @return true wenn die Daten bearbeitet wurden, False sonst.
   */
  public static boolean editLink(final GuiHost host, Window parent, final Language dialogLanguage, final boolean editable, final Link link, final Store.Type storeType, final IDProvider element, final ContainerType containereType) {
    final LinkTemplate template = link.getTemplate();
    boolean dataWritten = false;
    // A link whose template cannot be resolved only gets an info dialog and is left unchanged.
    if (template == null) {
      CMSDialog.showInfoDialog(host.getMasterFrame(), host.getResourceBundle().getString("de.galbevo.firstspirit.client.views.ContentView.SectionContent.TemplateNotFound", link.getTemplateName()));
    } else if ("genericLink".equals(template.getEditorName())) {
      final GomModuleDialog dialog = GomModuleDialog.getBuilder()
                         .parent(parent)
                         .host(host)
                         .element(element)
                         .data(link.getData())
                         .ruleset(Rules.from(template))
                         .showTabs(false)
                         .storeType(storeType)
                         .gomSourceProvider(template)
                         .validateOnOk()
                         .containerType(containereType)
                         .build();

      dialog.setTitle("Link: " + template.getDisplayName(dialogLanguage));

      // The lock flag means editable, so a read-only call opens a view-only dialog.
      dialog.setLock(editable);

      // getResult is read before isOk is checked, so the dialog must have closed by then.
      final Data data = dialog.getResult();
      // Data is written only for an editable dialog confirmed with OK and actually changed.
      if (editable && dialog.isOk() && dialog.hasChanged()) {
        link.setData(data);
        dataWritten = true;
      }
    }
    return dataWritten;
  }
}
