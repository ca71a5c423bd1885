/*
 * Self-typed configuration contract for FS list forms. The parameter C names the concrete
 * configuration, so getConfigurationClass and factories typed ListDataFactory<T,C> return it
 * without casts. It supplies the list's actions, layout, columns, renderers, selection and
 * viewport modes, entry limit and language usage, and answers checks such as allowsEditing and
 * isEmptyValue. DefaultActionHandler calls createActions once and caches the result.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom.fslist;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomCheckable;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomColumnList;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLayout;
import de.galbevo.firstspirit.access.store.templatestore.gom.YesNo;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;
import de.galbevo.firstspirit.common.number.PositiveInteger;
import de.galbevo.firstspirit.ui.gadgets.renderer.FormDataCellRenderer;

import java.util.List;
import java.util.Map;

public interface CommonConfiguration<C extends CommonConfiguration<C>> extends GomCheckable {
	/**
	 * Action sets built by DefaultActions.noneOf and allOf. As interface constants they are
	 * created once and shared by every implementation.
	 */
	DefaultActions EMPTY_ACTIONS = DefaultActions.noneOf();
	DefaultActions DEFAULT_ACTIONS = DefaultActions.allOf();

	Class<C> getConfigurationClass();

	IDProvider.UidType getTemplateUidType();

	GomActionEntries getActions();

	GomActionEntries.GomActionEntry getActionEntry(String actionCommand);

	SelectionMode getSelectionMode();

	DefaultActions getProvidedActions();

	DefaultActions createActions();

	GomLayout getLayout();

	List<FormDataCellRenderer<?>> createFormDataRenderer(GadgetActionEvent.GadgetUIContext context, ListDataFactory<?, ?> factory);

	String getColumnName(int column, GadgetActionEvent.GadgetUIContext context);

	ViewportMode getViewportMode();

	GomColumnList getColumns();

	Map<Integer, String> getColumnMapping(SpecialistsBroker broker);

	boolean supportsDefaults();

	PositiveInteger getMaxEntries();

	YesNo getUseLanguages();

	void setMaxEntries(PositiveInteger maxEntries);

	boolean allowsRelations();

	boolean isEmptyValue(List<IdProvidingFormData> data);

	boolean allowsEditing(SpecialistsBroker broker);

	/**
	 * Selection modes for the list, each with a fixed int code from 0 to 2 that intValue returns
	 * for callers needing a numeric mode.
	 */
	enum SelectionMode {
		SINGLE_SELECTION(0),
		SINGLE_INTERVAL_SELECTION(1),
		MULTIPLE_INTERVAL_SELECTION(2);

		private final int _selectionMode;

		SelectionMode(final int selectionMode) {
			_selectionMode = selectionMode;
		}

		public int intValue() {
			return _selectionMode;
		}

		@HideJavaDoc
		@Override
		public String toString() {
			// For example, MULTIPLE_INTERVAL_SELECTION prints as
			// ListSelectionMode{selectionMode=MULTIPLE_INTERVAL_SELECTION=2}. The 60 is only the
			// builder's initial capacity.
			return new StringBuilder(60).append("ListSelectionMode{").//
											 append("selectionMode=").append(name()).append('=').append(_selectionMode).//
											 append('}').toString();
		}
	}
}
