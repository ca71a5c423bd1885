/*
 * Settings a renderable needs while drawing a cell: broker, language, release flag and row height.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

public interface RenderContext
{
	SpecialistsBroker getBroker();

	Language getPersistencyLanguage();

	boolean isRelease();

	int getRowHeight();
}
