/*
 * Three presentation styles for a SnippetTable. Each one installs its own renderer, column
 * auto-resize policy and intercell spacing on the grid. next cycles through the modes in
 * declaration order and wraps around at the end.
 */
package de.galbevo.firstspirit.ui.common.swing.snippet;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.common.swing.snippet.renderer.DetailRenderer;
import de.galbevo.firstspirit.ui.common.swing.snippet.renderer.HeadingRenderer;
import de.galbevo.firstspirit.ui.common.swing.snippet.renderer.SymbolRenderer;

import java.awt.Dimension;

import javax.swing.JTable;

public enum SnippetViewMode {
	DETAILS {
		@Override
		<T> void setUp(final SnippetTable<T> grid, final SpecialistsBroker broker, final SnippetGridModel<T> model) {
			grid.setRenderer(new DetailRenderer<T>(broker, model));
			// DETAILS and HEADINGS share the same layout setup: subsequent columns absorb resizing
			// and cells have no spacing. Only their renderers differ.
			grid.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
			grid.setIntercellSpacing(new Dimension(0, 0));
		}
	},
	HEADINGS {
		@Override
		<T> void setUp(final SnippetTable<T> grid, final SpecialistsBroker broker, final SnippetGridModel<T> model) {
			grid.setRenderer(new HeadingRenderer<T>(broker, model));
			grid.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
			grid.setIntercellSpacing(new Dimension(0, 0));
		}
	},
	SYMBOLS {
		@Override
		<T> void setUp(final SnippetTable<T> grid, final SpecialistsBroker broker, final SnippetGridModel<T> model) {
			grid.setRenderer(new SymbolRenderer<T>(broker, model));
			// SYMBOLS turns automatic column resizing off and leaves 6 pixels between cells in
			// both directions.
			grid.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			grid.setIntercellSpacing(new Dimension(6, 6));
		}
	};

	abstract <T> void setUp(SnippetTable<T> grid, SpecialistsBroker broker, SnippetGridModel<T> model);

	public static SnippetViewMode next(final SnippetViewMode mode) {
		int next = mode.ordinal() + 1;
		// Past the last constant the cycle wraps to the first, so SYMBOLS is followed by DETAILS.
		if (next == values().length) {
			return values()[0];
		}
		return values()[next];
	}

}
