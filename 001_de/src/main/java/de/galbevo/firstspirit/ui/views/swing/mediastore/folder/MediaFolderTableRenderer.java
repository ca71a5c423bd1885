package de.galbevo.firstspirit.ui.views.swing.mediastore.folder;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;

import java.awt.Dimension;

/**
 * Interface for the specific UI table renderers.
 */
public interface MediaFolderTableRenderer {

	/**
	 * Sets the preview language to use for rendering.
	 *
	 * @param language
	 * 		preview language to use
	 */
	void setPreviewLanguage(Language language);

	/**
	 * Row and column of the cell under the pointer; the list reads it back to pick the tool tip
	 * element.
	 */
	void setRolloverCell(int row, int column);

	/**
	 * Null when no cell is rolled over.
	 */
	Pair<Integer, Integer> getRolloverCell();

	Dimension getPreviewIconSize();

	/**
	 * Clears the renderer's cache.
	 */
	void clearCache();
}
