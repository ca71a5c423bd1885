/*
 * Holds an ordered list of preview viewports and a selected one, where null means the standard
 * view, and notifies registered listeners whenever the selection is set.
 */
package de.galbevo.firstspirit.client.gui.applications.mpp;

import de.galbevo.firstspirit.access.project.PreviewViewport;

import java.util.List;

/**
 * The viewport model.
 */
interface ViewportModel {

	List<PreviewViewport> getViewports();
	
	PreviewViewport getSelection();
	
	void setSelection(final PreviewViewport selection);


	interface SelectionListener {

		void onSelect(final PreviewViewport viewport);
		
	}


	public void addSelectionListener(final SelectionListener listener);

}
