/*
 * Extends Previewable with one method that previews externally within a given FocusCoordinator
 * view context.
 */
package de.galbevo.firstspirit.client.gui.tree;

import de.galbevo.firstspirit.client.gui.FocusCoordinator;

public interface GuiPreviewable extends Previewable {

    public void previewExternally(FocusCoordinator.Model viewContext);

}
