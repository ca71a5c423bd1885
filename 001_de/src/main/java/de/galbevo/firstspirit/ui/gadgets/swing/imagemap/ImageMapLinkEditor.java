/*
 * Lets the user attach or change the link of an image-map area. When the area has no link, a
 * creation dialog first produces one, limited to the allowed editors and the persistence language.
 * The link is then opened for editing with the persistence language and the store type. The area
 * only receives the link when that edit reports success; otherwise it returns false and the area
 * is left unchanged.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.imagemap;

import de.galbevo.common.util.OrderedSet;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.imagemap.AbstractArea;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.imagemap.graph.LinkEditorInterface;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.CreateLinkDialog;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.ui.util.LinkUISupport;

import java.awt.Window;
import java.util.Objects;

public class ImageMapLinkEditor implements LinkEditorInterface {

  private final SpecialistsBroker _broker;

  private final Language _persistencyLanguage;

  private final OrderedSet<String> _allowedEditors;

  private final Store.Type _storeType;

  /**
   * Constructor
   *
   * @param broker               broker to use
   * @param persistencyLanguage  language to persist the new link in
   * @param allowedEditors       valid aprofileUids for editor
   * @param storeType            store type of the new link
   */
  public ImageMapLinkEditor(final SpecialistsBroker broker,
                     final Language persistencyLanguage,
                     final OrderedSet<String> allowedEditors,
                     final Store.Type storeType) {
    this._broker              = broker;
    this._persistencyLanguage = persistencyLanguage;
    this._allowedEditors      = allowedEditors;
    this._storeType           = storeType;
  }

  @Override
  public boolean startEditing(final AbstractArea area) {
    // Throws a NullPointerException when no active window is found for the application window,
    // before any dialog opens.
    final Window window     = Objects.requireNonNull(GuiUtil.getActiveWindow(_broker.requireSpecialist(UIAgent.TYPE).getApplicationWindow()));
    Link         link       = area.getLink();
    // Remembered so the edit call learns whether the link is new; an area that already has a link
    // skips the creation dialog.
    final boolean createLink = link == null;
    if (createLink) {
      link = CreateLinkDialog.createLink(_broker, window, _allowedEditors, _persistencyLanguage);
    }
    // A null result from the creation dialog ends here, so nothing is edited and false is
    // returned.
    if (link != null) {
      if (LinkUISupport.edit(link, _persistencyLanguage, createLink, _storeType, _broker)) {
        area.setLink(link);
        return true;
      }
    }
    return false;
  }
}
