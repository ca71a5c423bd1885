/*
 * Lets the user pick rows of a table template and returns them as entities. The constructor fixes
 * the broker, the release flag and the GUI host, and the setters supply the template, an optional
 * select and the UI type. perform passes all of these to SelectContentDialog and converts each
 * returned Dataset with getEntity. setTemplate has to be called before perform, which dereferences
 * the template first.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Entity;

import java.util.ArrayList;
import java.util.List;

@findbugs.SuppressWarnings("SE_BAD_FIELD")
public class SelectContentOperationImpl implements SelectContentOperation {

	private final SpecialistsBroker _broker;
	private final boolean _release;
	private final GuiHost _host;

	private TableTemplate _tableTemplate;
	private Select _select;
	private SelectUiType _selectUiType;

	public SelectContentOperationImpl(SpecialistsBroker broker, boolean release) {
		_broker = broker;
		_release = release;
		// The GUI host supplies the dialog title text and the language used by perform.
		_host = LookUp.getNotNull(GuiHost.class);
		// Defaults to the plain dialog until selectUiType is called.
		_selectUiType = SelectUiType.DIALOG;
	}

	@Override
	public void setTemplate(TableTemplate tableTemplate) {
		_tableTemplate = tableTemplate;
	}

	public void setSelect(Select select) {
		_select = select;
	}

	public void selectUiType(SelectUiType uiType) {
		_selectUiType = uiType;
	}

	/**
	 * Refreshes the template schema's session, then runs the dialog, which blocks until it closes.
	 * Cancel yields an empty list, and otherwise the entities keep the dialog's selection order.
	 */
	@Override
	public List<Entity> perform() {
		_tableTemplate.getSchema().getSession().refresh();

		final List<Entity> result = new ArrayList<Entity>();

		// Uses the GUI host's language and the operation's broker, with the active frame as the
		// owner, so the dialog matches the client UI and resolves data in the caller's context.
		final List<Dataset> datasets = new SelectContentDialog()
				.window(GuiUtil.getActiveFrame())
				.title(_host.getResourceBundle().getString("global_Choose"))
				.broker(_broker)
				.language(_host.getGuiLanguage())
				.template(_tableTemplate)
				.select(_select)
				.release(_release)
				.uiType(_selectUiType)
				.perform();

		for (Dataset dataset : datasets) {
			result.add(dataset.getEntity());
		}

		return result;
	}

	/**
	 * Leaves out _selectUiType.
	 */
	@Override
	public String toString() {
		return "SelectContentOperationImpl{" +
				"_broker=" + _broker +
				", _release=" + _release +
				", _host=" + _host +
				", _tableTemplate=" + _tableTemplate +
				", _select=" + _select +
				'}';
	}

}
